// A piece of the track: where it starts along the track (fixed point, 65536 a pixel), how long it is and what it is.
public final class Box
{
	public int flags;
	public int start;
	public int length;
}

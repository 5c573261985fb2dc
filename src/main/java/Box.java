// A piece of the track, or a mission's area: where it starts along the track, its foot (y, upwards), how long it is
// and how far it rises, in units of 65536; what it is (flags), whether it bears the rider, its lane and extra.
public final class Box
{
	public int flags;
	public int start;
	public int y;
	public int length;
	public int rise;
	public boolean solid;
	public int group;
	public int extra;
}

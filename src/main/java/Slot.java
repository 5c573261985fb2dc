// Where the rider was, and the frames of its six parts, for the trail drawn behind it.
public final class Slot
{
	public int snapX;
	public int snapY;
	public int[] frames = new int[6];
}

/**
 * The base of what runs each frame (Skater.tick calls advance); its own methods do nothing.
 */
public class Element2
{
	public Element2()
	{
	}

	public Element2(int kind)
	{
	}

	// One frame of the program's clock: time is the clock's reading, delta the milliseconds since the last one.
	public void advance(int time, int delta)
	{
	}

	// Reads (write false) or writes (write true) the property id through params.values.
	public void property(int id, boolean write, Bounds params)
	{
	}
}

import java.util.Vector;

public class Counter extends Element2
{
	public boolean running;
	public int value;
	// 65536 is the rate of the clock it is attached to
	public int rate;
	// the value wraps at this length, when it is set
	public int length;
	// the counters that run on this one's time
	public Vector attached;

	public Counter()
	{
		running = true;
		rate = 65536;
		attached = new Vector();
	}

	public void advance(int time, int delta)
	{
		if (!running)
			return;

		delta = (int)((long)delta * rate >> 16);
		value += delta;

		if (length > 0)
			value %= length;

		for (int i = 0; i < attached.size(); i++)
			((Counter)attached.elementAt(i)).advance(time, delta);
	}
}

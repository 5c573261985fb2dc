/**
 * Holds state for one loaded resource. One constructor leaves it empty with type 0; the other
 * copies the given name and loads it at once.
 */
public final class Context
{
	public int count;
	public int size;
	public Object[] extras;
	public Context[] children;
	public int x;
	public Object[] values;
	public int y;	
	public Bone fileName;
	public byte type;
	public int offset;
	public short index;
	public Context parent;
	public StreamReader reader;
	public int depth;
	public int[] table;

	public Context()
	{
		type = 0;
	}

	public Context(Bone source)
	{
		table = null;
		fileName = new Bone(source);
		Skater.loadContext(this);
	}
}

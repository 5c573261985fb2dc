// A text: Latin-1 bytes ended by a zero byte.
public final class Bone
{
	public byte[] data;

	public Bone()
	{
		data = new byte[16];
	}

	public Bone(Bone source)
	{
		this();
		Skater.appendBytes(source.data, this);
	}

	public Bone(byte number)
	{
		this((int)number);
	}

	public Bone(short number)
	{
		this((int)number);
	}

	public Bone(int number)
	{
		this(Skater.fromString(Integer.toString(number)));
	}
}

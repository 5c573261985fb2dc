import java.io.InputStream;

public final class StreamReader extends Counter {

public Bone buffer;
public byte[] data;
public byte kind;
public InputStream stream;
public int pos;
public byte mode;
public int total;
public int size;
public int offset;
public int limit;
public boolean eof;
public byte[] chunk;

public StreamReader(Bone path, byte mode, int kind)  {
	this.kind = (byte)kind;
	Skater.initReader(path, mode, 1024, true, this);
} //StreamReader

public StreamReader(Bone path, int kind)  {
	this.kind = (byte)kind;
	chunk = new byte[4];
	buffer = new Bone();

		Bone subpath = Skater.fromChar((byte)47);
	    subpath = Skater.combine(path.data, subpath);

		{
			Bone temp= Skater.fromChar((byte)46);
			Bone subpath2 = Skater.combine(temp.data, subpath);
			Skater.append(subpath2.data, 0, Skater.textLength(subpath2.data), buffer);
		}

	Skater.openStream(0, this);

	if (stream != null)
	{
		total= (4096);
		limit = total;
		int part1= (Skater.readInt(this));
		int part2= (Skater.readInt(this));
		int part3= (8);
		offset += part3;
		part1= (part1 == 0 || part2 < part1 ? part2 : part1);
		limit = part1;
		total = part2;
		size = part1;
		Skater.seek(0, this);
	}
}

} //class StreamReader

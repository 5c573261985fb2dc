/*
 * Reads data in parts, from a stream or a record store. The two-argument constructor builds a
 * prefix of a slash, the path and a dot, then opens part 0. If a stream opened, it reads a part
 * size and a total length from the first 8 bytes and seeks back to 0.
 */
import java.io.InputStream;

public final class StreamReader extends Counter {

// the name of its files, before their part number (a record store: its name)
public Bone prefix;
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
	prefix = new Bone();

		Bone subpath = Skater.fromChar((byte)47);
	    subpath = Skater.appendBytes(path.data, subpath);

		{
			Bone dot = Skater.fromChar((byte)46);
			Bone name = Skater.appendBytes(dot.data, subpath);
			Skater.append(name.data, 0, Skater.textLength(name.data), prefix);
		}

	Skater.openStream(0, this);

	if (stream != null)
	{
		total = 4096;
		limit = total;
		int partSize = Skater.readInt(this);
		int length = Skater.readInt(this);
		offset += 8;
		// A part size of 0, or one larger than the length, means a single part: with size 0 and
		// length 5000, the part is 5000 bytes.
		partSize = partSize == 0 || length < partSize ? length : partSize;
		limit = partSize;
		total = length;
		size = partSize;
		Skater.seek(0, this);
	}
}

} //class StreamReader

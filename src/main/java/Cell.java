/**
 * Holds public state for one cell. The constructor picks defaults by type number: type 1 gets a
 * limit of 16 and a zero timer, and every other type starts enabled. The type is kept as a byte.
 */
public final class Cell
{
	public byte type;
	public boolean active;
	public int score;
	public int timer;
	public int limit;
	public Box area;
	public boolean looping;
	public boolean hidden;
	public boolean paused;
	public boolean selected;
	public boolean locked;
	public boolean finished;
	public boolean enabled;
	public int count;
	public Box[] areas;
	public Cell[] steps;
	public int code;
	public int param;
	public int amount;
	public boolean autoComplete;
	public boolean ordered = true;
	public boolean started;
	public boolean completed;
	public boolean won;
	public boolean lost;

	public Cell(int type)
	{
		switch (type)
		{
			case 1:
				areas = null;
				limit = 16;
				timer = 0;
				break;

			default:
				steps = null;
				enabled = true;
				break;
		}

		this.type= (byte)type;
	}
}

/**
 * Holds the state of one run for the given rider. The constructor fixes array sizes at 27 poses
 * and 6 parts, properties and trail slots. It sets level 28 and the starting limitX, leaves every
 * part empty and gives each trail slot a new Slot.
 */
public final class GameState extends Node
{
	public int level;
	public int bonus;
	public int timer;
	public int limitX;
	public int frame;	
	public int trailNext;
	public int trailLength;
	public int stageIndex;
	public short shadowWidth;
	public short partsY;
	public short startCol;
	public short[][] poses;
	public Player2[] parts;
	public short partsX;
	public short flags;
	public Bounds[] properties;
	public Context buffer;

	public Skater rider;
	public Sprite shadow;

	public Task task;
	public Node root;
	public boolean paused;
	public Slot[] trailSlots;
	public int mapId;
	public int mode;
	public Counter scroller;
	public short scrollX;
	public short anchorX;
	public short anchorY;
	public short anchorWidth;
	public short hoverY;

	public GameState(Skater rider)
	{
		super(1);

		poses = new short[27][];
		parts = new Player2[6];
		properties = new Bounds[6];
		trailSlots = new Slot[6];
		this.rider = rider;
		level = 28;
		limitX = 1114112;

		for (int i = 0; i < parts.length; i++)
			parts[i] = null;

		for (int i = 0; i < 6; i++)
			trailSlots[i] = new Slot();
	}
}

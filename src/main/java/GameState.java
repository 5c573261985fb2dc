public final class GameState extends Node
{
	public int level;
	public int bonus;
	public int timer;
	public int limitX;
	public int frame;	
	public int depth;
	public int lives;
	public int stageIndex;
	public short score;
	public short speed;
	public short startCol;
	public short[][] grid;
	public Player2[] pages;
	public short delta;
	public short flags;
	public Bounds[] vars;
	public Context buffer;

	public Skater engine;
	public Sprite scene;

	public Task task;
	public Node root;
	public boolean paused;
	public Slot[] extras;
	public int mapId;
	public int mode;
	public Counter scroller;
	public short scrollX;
	public short anchorX;
	public short anchorY;
	public short anchorWidth;
	public short hoverY;

	public GameState(Skater engine)
	{
		super(1);

		grid = new short[27][];
		pages = new Player2[6];
		vars = new Bounds[6];
		extras = new Slot[6];
		this.engine = engine;
		level = 28;
		limitX = 1114112;

		for (int i = 0; i < pages.length; i++)
			pages[i] = null;

		for (int i = 0; i < 6; i++)
			extras[i] = new Slot();
	}
}

/**
 * Tracks progress by mode. A mode-0 instance builds three children with fixed counts and registers
 * itself as an updater; children use the inherited advance. In mode 0, elapsed grows once stage is
 * non-zero. The first time stage is 16 with elapsed of at least 3000, it clears five settings if a
 * reset is pending. It then zeroes every child's score and marks each one dirty.
 */
public final class Progress extends Element2
{
	public byte mode;
	public Progress[] children;
	public int elapsed;
	public int[] counts;
	public int stage;
	public int score;
	public boolean dirty;
	public boolean unlocked;
	public Progress(int mode)
	{
		this.mode = (byte)mode;

		counts = new int[2];
		children = null;

		stage = 0;
		children = new Progress[3];

		Skater.initProgress(this);

		{
			int[] values= new int[] {8, 8, 7};
			// Children fill slots 0, 2 and 1 in that order; each starts with elapsed 3 and mode 1.
			children[0] = new Progress(values, 3, 1);
		}

		{

			int[] values= new int[] {14, 14, 7};
			children[2] = new Progress(values, 3, 1);
		}

		{
			int[] values= new int[] {8, 8, 8};
			children[1] = new Progress(values, 3, 1);
		}

		Skater.addUpdater(this, Skater.game.screen.updaters);
	}
	public final void advance(int time, int delta)
	{
		if (mode != 0)
		{
			super.advance(time, delta);
		}
		else
		{
			if (stage != 0)
				elapsed += delta;
			if (unlocked || stage != 16)
				return;
			if (elapsed < 3000)
				return;
			unlocked = true;
			GameScreen2 screen = Skater.game.screen;
			if (screen.resetPending)
			{
				Skater.setSetting(9, 0, screen);
				Skater.setSetting(11, 0, screen);
				Skater.setSetting(12, 0, screen);
				Skater.setSetting(13, 0, screen);
				Skater.setSetting(15, 0, screen);
				screen.resetPending = false;
			}
			for (int i = 0; i < 3; i++)
			{
				Progress child= children[i];

				child.score = 0;
				child.dirty = true;
			}
		}
	}
	private Progress(int[] counts, int elapsed, int mode)
	{
		this.mode = (byte)mode;

		this.counts= null;
		this.counts= counts;
		this.elapsed = elapsed;

		dirty = true;
	}
}

/**
 * Normal-frame sprite that joins the given state and shows the model's current frame.
 */
public final class Player2 extends Sprite
{	
	public final void property(int id, boolean write, Bounds params)
	{
		super.property(id, write, params);
	}

	public Player2(GameState state, Atlas model)
	{
		super(NORMAL);
		Skater.setParent(state, this);
		this.model = model;
		Skater.setFrame(frame, this);
	}
}

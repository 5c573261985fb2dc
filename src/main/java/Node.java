import java.util.Vector;

// An entity that holds others: they are drawn in its place and within its bounds, in order.
public class Node extends Entity
{
	public Vector children = new Vector();
	// what the node is: its type id (see Skater.isOfType)
	public int nodeType;
	// the menu item or command it stands for
	public int itemId;
	public int action;
	// the child that is selected
	public int selected;
	// the states of a button: pressed down, held (repeated), and of a two-state item: on
	public boolean pressed;
	public boolean repeated;
	public boolean pushed;
	// it may be selected
	public boolean enabled = true;

	public Node(int kind)
	{
	}

	public void render(Clip context)
	{
		// The parent's offset and clip are kept here and put back after the children, which each
		// narrow them further.
		short offsetX = context.offsetX;
		short offsetY = context.offsetY;
		short clipX = context.clipX;
		short clipY = context.clipY;
		short clipWidth = context.clipWidth;
		short clipHeight = context.clipHeight;
		int x = offsetX + originX;
		int y = offsetY + originY;
		// The clip becomes the overlap of the parent's clip and this node's box, both in screen
		// coordinates.
		int left = Math.max(clipX, x);
		int top = Math.max(clipY, y);
		int right = Math.min(clipX + clipWidth, x + width);
		int bottom = Math.min(clipY + clipHeight, y + height);

		// Nothing of the node is on screen, so none of its children are drawn either.
		if (right <= left || bottom <= top)
			return;

		context.offsetX = (short)x;
		context.offsetY = (short)y;
		context.clipX = (short)left;
		context.clipY = (short)top;
		context.clipWidth = (short)(right - left);
		context.clipHeight = (short)(bottom - top);
		Skater.applyClip((DrawContext)context);

		for (int i = 0; i < children.size(); i++)
		{
			Entity child = (Entity)children.elementAt(i);

			// A hidden child is skipped, and its own children with it.
			if (child.visible)
				child.render(context);
		}

		// Restored so the parent's later children draw with its offset and clip, not this node's.
		context.offsetX = offsetX;
		context.offsetY = offsetY;
		context.clipX = clipX;
		context.clipY = clipY;
		context.clipWidth = clipWidth;
		context.clipHeight = clipHeight;
		Skater.applyClip((DrawContext)context);
	}
}

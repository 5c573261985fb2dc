/**
 * Handles input for an area the size of the given scene, whose bounds the constructor copies. For
 * press-like input from a node matching type 3, it updates that node's look. It either switches a
 * sprite frame or sets a font taken from pack 3. It then maps scroll and select ids to Skater
 * calls and reports whether the input was taken.
 */
public final class EventHandler extends Node {

public int kind;
public Node target;
public Entity last;
public PlayScene view;
public Node first;
public Node second;
public Entity current;

public EventHandler(int kind, PlayScene view)  {
	super(1);
	this.kind = kind;
	this.view = view;
	short[] rect = Skater.makeRect(view.originX, view.originY, view.width, view.height);
	Skater.setBounds(rect[0], rect[1], rect[2], rect[3], this);
} //EventHandler

public final boolean handleInput(Entity source, int id, int button)  {
	// Look updates are skipped for other ids and for -123 with button 0. The id switch further
	// down still runs for every input.
	if (!(id == -123 || id == -127 || id == -126 || id == -128 || id == -125) || (id == -123 && button == 0)) {
	}
	else
	{
		if (source instanceof Node)
			if (Skater.isOfType(((Node)source).nodeType, (byte)3))
		{
			Node node = (Node)source;
			boolean isPushed = node.pushed;
			boolean isPressed = node.pressed;
			boolean isRepeat = node.repeated;

			switch (node.nodeType)
			{
				case 2:
					{
						Sprite sprite = (Sprite)Skater.getChild(4, (Node)Skater.getChild(0, node));

						// Shows frame 0 or 1 while pressed, depending on repeat, and frame 2 once
						// released.
						if (isPressed)
							Skater.setFrame(isRepeat ? 1 : 0, sprite);
						else
							Skater.setFrame(2, sprite);
					}

					break;

				case 16:
					if (current != null && isPressed)
					{
						for (int i = 0; i < 4; i++)
							Skater.clearSlot(i, this);

						Skater.setVisible(isPressed, node);

						Context pack = Skater.loadPack(3, true, Skater.game.screen);
						Shape shape;

						// A pushed node moves current to one row above the node's originY and uses
						// resource 1; otherwise resource 0 is used.
						if (isPushed)
						{
							Skater.setPosition(current.originX, (short)(node.originY - 1), current);
							shape = (Shape)Skater.getResource(1, pack);
						}
						else
							shape = (Shape)Skater.getResource(0, pack);

						Skater.setFont(shape, (Sprite)Skater.getChild(0, node));
					}

					break;

				case 17:
					if (current != null)
					{
						Context pack = null;
						Shape shape = null;

						pack = Skater.loadPack(3, true, Skater.game.screen);

						if (isPushed)
						{
							Skater.setPosition(current.originX, (short)(node.originY - 1), current);
							shape = (Shape)Skater.getResource(1, pack);
						}
						else
							shape = (Shape)Skater.getResource(0, pack);

						Skater.setFont(shape, (Sprite)Skater.getChild(0, node));
					}

					break;

			}
		}
	}

	boolean handled = false;

	switch (id)
	{
		case -122:
			handled = Skater.scroll(button, true, this);
			break;

		case -121:
		case -120:
			handled = Skater.scroll(button, false, this);
			break;

		case -127:
			handled = false;
			break;

		case -126:
			handled = false;
			break;

		case -125:
			{
				Node node = (Node)source;
				// Selection happens only for button 0; any other button leaves the input reported
				// as not handled.
				boolean taken = button == 0;

				if (taken)
					handled = Skater.select(node.action, this);
			}

			break;
	}

	return handled;
}

} //class EventHandler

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
	short[] params2= Skater.makeRect(view.originX, view.originY, view.width, view.height);
	Skater.setBounds(params2[0], params2[1], params2[2], params2[3], this);
} //EventHandler

public final boolean handleInput(Entity source, int id, int button)  {
	if (!(id == -123 || id == -127 || id == -126 || id == -128 || id == -125) || (id == -123 && button == 0)) {
	}
	else
	{
		if (source instanceof Node)
			if (Skater.isOfType(((Node)source).nodeType, (byte)3))
		{
			Node lae= (Node)source;
			boolean isPushed = lae.pushed;
			boolean isPressed = lae.pressed;
			boolean isRepeat= lae.repeated;

			switch (lae.nodeType)
			{
				case 2:
					{
						Sprite lb= (Sprite)Skater.getChild(4, (Node)Skater.getChild(0, lae));

						if (isPressed)
							Skater.setFrame(isRepeat ? 1 : 0, lb);
						else
							Skater.setFrame(2, lb);
					}

					break;

				case 16:
					if (current != null && isPressed)
					{
						for (int i = 0; i < 4; i++)
							Skater.clearSlot(i, this);

						Skater.setVisible(isPressed, (Entity)lae);

						Context lq = Skater.loadPack(3, true, (GameScreen2)Skater.game.screen);
						Shape lg;

						if (isPushed)
						{
							Skater.setPosition(current.originX, (short)(lae.originY - 1), current);
							lg = (Shape)Skater.getValue(1, lq);
						}
						else
							lg= (Shape)Skater.getValue(0, lq);

						Skater.setShape(lg, (Sprite)Skater.getChild(0, lae));
					}

					break;

				case 17:
					if (current != null)
					{
						Context lq= null;
						Shape lg = null;

						lq = Skater.loadPack(3, true, (GameScreen2)Skater.game.screen);

						if (isPushed)
						{
							Skater.setPosition(current.originX, (short)(lae.originY - 1), current);
							lg = (Shape)Skater.getValue(1, lq);
						}
						else
							lg = (Shape)Skater.getValue(0, lq);

						Skater.setShape(lg, (Sprite)Skater.getChild(0, lae));
					}

					break;

			}
		}
	}

	boolean flag= false;

	switch (id)
	{
		case -122:
			flag = Skater.scroll(button, true, this);
			break;

		case -121:
		case -120:
			flag = Skater.scroll(button, false, this);
			break;

		case -127:
			flag = false;
			break;

		case -126:
			flag = false;
			break;

		case -125:
			{
				Node lae= (Node)source;
				boolean remove= button == 0;

				if (remove)
					flag = Skater.select(lae.action, this);
			}

			break;
	}

	return flag;
}

} //class EventHandler

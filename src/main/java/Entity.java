/**
 * Base for everything placed on screen, keeping a position, size, visibility flag and parent. It
 * reads and writes these through numbered properties, and subclasses extend them by falling back
 * to this method. Writes go through Skater's setters; reads put their results in values[4] and
 * values[5]. Deactivating the focused entity moves focus back to the screen.
 */
public abstract class Entity extends Element2 {

public Node owner;
public short originX;
public short originY;
public short width;
public short height;
public boolean visible = true;
public Entity parent;

public abstract void render(Clip context);

public void onStart()  {}

public void onStop()  {}

public void property(int id, boolean write, Bounds params)  {
	if (write) {
		short x = 0;
		short y = 0;

		switch (id) {
			case 1:
			case 2:
			case 3:
				{
					// When relative is set, the amounts in slots 4 and 5 are added, so values 3
					// and 10 give an x of 13.
					x = (short)(params.relative != 0 ? params.values[0] + params.values[4] : params.values[0]);
					y = (short)(params.relative != 0 ? params.values[1] + params.values[5] : params.values[1]);
				}

				break;
		}

		switch (id) {
			case 1:
				Skater.setPosition(x, y, this);
				break;

			case 2:
				Skater.setSize(x, y, this);
				break;

			case 3:
				// Resizes around the centre: with originX 10, width 20 and a new width of 8, x
				// becomes 10 + 10 - 4 = 16.
				Skater.setBounds((short)(originX + (width >> 1) - (x >> 1)), (short)(originY + (height >> 1) - (y >> 1)), x, y, this);
				break;

			case 4:
				{
					short[] rect = Skater.readRect(params);

					Skater.setBounds(rect[0], rect[1], rect[2], rect[3], this);
				}

				break;

			case 5:
				// Only the lowest bit decides visibility, so 2 hides the entity and 3 shows it.
				Skater.setVisible(((params.relative != 0 ? params.values[0] + params.values[4] : params.values[0]) & 1) != 0, this);

				break;

			default:
				super.property(id, write, params);

				break;
		}
	} else {
		switch (id) {
			case 1:
				params.values[4] = originX;
				params.values[5] = originY;

				break;

			case 3:
			case 2:
				params.values[4] = width;
				params.values[5] = height;

				break;

			case 4:
				Skater.writeRect(originX, originY, width, height, params);

				break;

			case 5:
				params.values[4] = visible ? 1 : 0;

				break;

			default:
				super.property(id, write, params);

				break;
		}
	}
}

public boolean handleInput(Entity source, int id, int arg)  {
		return false;
}

public boolean handleEvent(Entity source, int id, int arg)  {
	return false;
}

public Entity self()  {
	return this;
}

public void setActive(boolean active)  {
	if (!active) {
		GameScreen2 screen = Skater.game.screen;

		if (screen.focused == this) {
			Skater.setFocus(screen, Skater.game.screen);
		}
	}
}

}

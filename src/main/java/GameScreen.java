/*
 * Full-screen canvas that always reports a fixed 176 by 220 size and forwards hide and show to the
 * application's pause and start. It turns each raw key code into an action code. It then passes a
 * press as 0 or a release as 1 to Skater.keyEvent.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {

	public Graphics graphics;
	public DrawContext host;
	public boolean paused;
	public int softKeys[] = new int[2];
	public short lastAction;
	public short lastKey;
	public short lastX;
	public short lastY;
	public long lastTime;
	// the key held down, 0 when none
	public int pressed;

	public GameScreen()  {
		super(false);
		setFullScreenMode(true);

		softKeys[0] = -6;
		softKeys[1] = -7;

		graphics = getGraphics();
		host = (DrawContext)Skater.canvas;
	} //GameScreen

	public final void hideNotify() {
		Skater.app.pauseApp();
	}

	public final void showNotify() {
		Skater.app.startApp();
		Skater.invalidate(Skater.game.screen);
	}

	public final int getWidth() {
		return 176;
	}

	public final int getHeight() {
		return 220;
	}

	public final void sizeChanged(int width, int height) { }

	/**
	 * Digit, star and pound keys, and a few listed codes, pass through unchanged. The two soft
	 * keys become -9996 and -9997. Any other key uses the canvas mapping, where FIRE becomes
	 * 99999, or -9996 for key -5. A lookup that throws leaves Integer.MAX_VALUE as the result.
	 */
	public final int getGameAction(int key)  {
		if (key >= KEY_NUM0 && key <= KEY_NUM9 || key == KEY_POUND || key == KEY_STAR)
			return key;

		if (key == 1 || key == 6 || key == 5 || key == 2 || key == 99999)
			return key;

		if (key == -8 || key == 99999 || key == -11) {
			if (key != -6 && key != -7 && key != -5)
				return key;
		}

		if (key == softKeys[0]) {
			return -9996;
		}

		if (key == softKeys[1]) {
			return -9997;
		}

		int action = Integer.MAX_VALUE;
		try {
			action = super.getGameAction(key);
		} catch (Exception e) {
		}

		if (action == FIRE)
			if(key != -5) {
				return 99999;
			} else {
				return -9996;
			}
		else
			return action;
	} //getGameAction

	public final void keyPressed(int key)
	{
		Skater.keyEvent(getGameAction(key), 0, Skater.app);
	}

	public final void keyReleased(int key)
	{
		Skater.keyEvent(getGameAction(key), 1, Skater.app);
	}

} //class GameScreen

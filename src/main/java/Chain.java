/**
 * Links one node into a singly linked chain and reacts to event ids -119 to -116. An event that
 * reaches the last link resets the screen's chain so that it starts at that link.
 */
public class Chain extends Node {

public Chain next;

public final boolean handleEvent(Entity source, int id, int arg)  {
	switch (id) {

		case -119:
			Skater.setParent(null, source);
			return true;

		case -118:
			Skater.removeNode(this);
			return true;

		case -117:
			{
				Chain following;

				// Unlinks each link from the source up to, but not including, this one, reading
				// next before it is cleared.
				for (Chain e = (Chain)source; e != this; e = following) {
					following = e.next;
					e.next = null;
					Skater.sendEvent(e, -119, -1, following);
				}
			}

			return true;

		case -116:
		  if(next != null) {
			Skater.setParent(null, this);
			Skater.sendEvent(source, id, arg, next);
		  } else {
			GameScreen2 screen = Skater.game.screen;

			Skater.sendEvent(screen.chainHead, -117, -1, this);
			screen.chainHead = this;
			screen.chainCount = 0;
			Skater.setMode(-3);
		  }
			return true;

	}
	return false;
}

public Chain()  {
	super(1);
} //Chain

} //class Chain

/**
 * Fills clips and event bytes from loaded resources. Each advance returns early until the header,
 * and the footer when there is one, have loaded, so later calls retry. Entries 0 to 3 come from
 * the header and entry 4 from the footer, and the loader then registers itself as an updater. The
 * constructor takes the sound system's first channel.
 */
public final class SaveLoader extends Element2 {

public Context header;
public Context footer;
public Element[] clips;
public byte[] events;
public int[] counts;
public Element[] channels;

public final void advance(int mask, int index)  {
	if (header == null) {
		return;
	}

	if (!Skater.isLoaded(header))
		return;

	if (footer != null) {
		if (!Skater.isLoaded(footer)) {
			return;
		}
	}

	for (int i = 0; i < 4; i++) {
		clips[i] = (Element)Skater.getResource(i, header);
		events[i] = (byte)((Integer)Skater.getResource(i + 4, header)).intValue();
	}

	if (footer != null) {
		clips[4] = (Element)Skater.getResource(0, footer);

		events[4] = (byte)((Integer)Skater.getResource(1, footer)).intValue();
	}

	Skater.addUpdater(this, Skater.game.screen.updaters);
} //advance

public SaveLoader() {
	clips = new Element[5];
	events = new byte[5];
	counts = new int[1];
	channels = new Element[1];

	for (int i = 0; i < clips.length; i++)
		clips[i] = null;

	for (int i = 0; i < events.length; i++)
		events[i] = 0;

	for (int i = 0; i < 1; i++)
	{
		counts[i] = 5;
		channels[i] = Skater.getSoundSystem().channels[i];
	}
}

} //class SaveLoader

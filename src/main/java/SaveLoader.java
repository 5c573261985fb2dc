public final class SaveLoader extends Element2 {

public Context header;
public Context footer;
public Element[] slots;
public byte[] kinds;
public int[] counts;
public Element[] cells;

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
		slots[i] = (Element)Skater.getValue(i, header);
		kinds[i] = (byte)((Integer)Skater.getValue(i + 4, header)).intValue();
	}

	if (footer != null) {
		slots[4] = (Element)Skater.getValue(0, footer);

		kinds[4] = (byte)((Integer)Skater.getValue(1, footer)).intValue();
	}

	Skater.addUpdater(this, Skater.game.screen.updaters);
} //advance

public SaveLoader() {
	slots = new Element[5];
	kinds = new byte[5];
	counts = new int[1];
	cells = new Element[1];

	for (int i = 0; i < slots.length; i++)
		slots[i] = null;

	for (int i = 0; i < kinds.length; i++)
		kinds[i] = 0;

	for (int i = 0; i < 1; i++)
	{
		counts[i] = 5;
		cells[i] = Skater.getPrimary().items[i];
	}
}

} //class SaveLoader

public final class Element
{
	public byte kind;
	public AudioClip data;
	public Status info;
	public boolean enabled;
	public Element owner;
	public PlayerPool extra;
	public Element[] items;

	public Element(int kind)
	{
		this.kind= (byte)kind;

		switch (kind)
		{
			case 0:
				info = new Status();
				break;

			case 1:
				data = new AudioClip();
				break;

			case 2:
				{
					items= null;
					extra = new PlayerPool();
					Skater.game.rootElement= this;
					Element[] created = new Element[1];

					for (int i = 0; i < 1; i++)
						created[i] = new Element(0);

					items = created;
				}

				break;
		}
	}
}

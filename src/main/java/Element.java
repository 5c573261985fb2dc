/**
 * Audio element chosen by kind. Kind 0 owns a status and kind 1 an audio clip. Kind 2 is the sound
 * system: it registers itself on the game and builds one kind-0 channel.
 */
public final class Element
{
	public byte kind;
	public AudioClip clip;
	public Status channel;
	public boolean enabled;
	public Element owner;
	public PlayerPool players;
	public Element[] channels;

	public Element(int kind)
	{
		this.kind= (byte)kind;

		switch (kind)
		{
			case 0:
				channel = new Status();
				break;

			case 1:
				clip = new AudioClip();
				break;

			case 2:
				{
					channels= null;
					players = new PlayerPool();
					Skater.game.soundSystem= this;
					Element[] created = new Element[1];

					for (int i = 0; i < 1; i++)
						created[i] = new Element(0);

					channels = created;
				}

				break;
		}
	}
}

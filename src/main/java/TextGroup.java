// A course's texts and numbers.
public final class TextGroup
{
	public int value;
	public int kind;
	public Bone title;
	public Bone subtitle;
	public Bone info;
	public Bone hint;
	/**
	 * Each of these three arrays holds four texts, and every slot is null until assigned.
	 */
	public Bone[] primaryTexts = new Bone[4];
	public Bone[] secondaryTexts = new Bone[4];
	public Bone[] tertiaryTexts = new Bone[4];
}

/**
 * Holds a Bone text (Latin-1 bytes ended by zero) alongside a Sprite.
 */
public final class LabelSlot
{
	public Bone text;
	public Sprite sprite;
}

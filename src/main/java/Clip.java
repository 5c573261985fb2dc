// Where and how much of the screen an entity may draw on: the origin of its parent and the clip rectangle, in screen pixels.
public class Clip
{
	public short offsetX;
	public short offsetY;
	public short clipX;
	public short clipY;
	public short clipWidth;
	public short clipHeight;
	// the entity being drawn lies wholly inside the clip rectangle
	public boolean inside;
}

import javax.microedition.lcdui.Image;

// An image, cut into frames of cellWidth by cellHeight, left to right and top to bottom.
public final class Atlas
{
	public Image image;
	public short width;
	public short height;
	public short cellWidth;
	public short cellHeight;

	public Atlas(Image image, int cellWidth, int cellHeight)
	{
		this.image = image;
		width = (short)image.getWidth();
		height = (short)image.getHeight();
		this.cellWidth = (short)cellWidth;
		this.cellHeight = (short)cellHeight;
	}
}

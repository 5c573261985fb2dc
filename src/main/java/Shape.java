/**
 * Font data; the constructor clears colors for every kind except 2.
 */
public final class Shape
{
	public byte spacing;
	public short[] faceStyleSize;
	public Atlas model;
	public Shape parent;
	public short[] colors;

	public Shape(int kind)
	{
		switch (kind)
		{
			default:
				colors = null;
				break;

			case 2:
				break;
		}
	}
}

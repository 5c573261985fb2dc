// One property of an entity, read or written through Entity.property: values 0 to 3 are what is written
// (added to values 4 to 7, the values read, when relative is set).
public final class Bounds
{
	public Entity owner;
	public int id;
	public int offsetX;
	public int offsetY;
	/**
	 * Nonzero: values 0 to 3 are added to values 4 to 7 before they are written (readRect).
	 */
	public int relative;
	public int[] values = new int[8];
}

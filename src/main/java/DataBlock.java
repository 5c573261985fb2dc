/**
 * Wraps an int array, keeping the caller's own array rather than a copy.
 */
public final class DataBlock
{
	public int[] values;

	public DataBlock(int[] values)
	{
		this.values = values;
	}
}

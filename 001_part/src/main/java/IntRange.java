/**
 * Holds a start point and a size describing an integer range.
 */
public final class IntRange
	{
	int start;
	int size;

	public IntRange(int startPoint, int rangeSize)
		{
		start = startPoint;
		size = rangeSize;
		}
	}

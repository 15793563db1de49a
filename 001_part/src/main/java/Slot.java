public final class Slot
{
	String name;

	/** begin index */
	int startIndex = -1;

	/** end index */
	int endIndex = -1;
}

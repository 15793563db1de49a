/*
 * Holds vectors of values, types and names beside an int count.
 */
import java.util.Vector;

public final class RowSet
{
	public Vector values;

	public Vector types;

	public Vector names;

	public int count;
}

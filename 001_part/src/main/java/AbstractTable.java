import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class implements an abstract table of search filters.
 */
public abstract class AbstractTable
{
	/** search filters keyed by field index */
	protected Hashtable table = null;

	/**
	 * The method returns a copy of this object.
	 * 
	 * @return copy of this object.
	 */
	public abstract AbstractTable duplicate();

	/**
	 * The method normalizes this object.
	 * 
	 * @return original or effective table.
	 */
	public abstract AbstractTable normalize();

	/**
	 * The method compares both tables.
	 * 
	 * @param tbl
	 *            abstract table to compare.
	 * @return true when this abstract table and the argument table are
	 *         compatible; otherwise false.
	 */
	public abstract boolean isCompatible(AbstractTable tbl);

	/**
	 * This method gets the current size of the table.
	 * 
	 * @return the number of entries in this table.
	 */
	public abstract int getSize();

	/**
	 * @param index
	 *            of the element to get.
	 * @return the element corresponding to the index.
	 */
	public abstract int getByIndex(int index);

	/**
	 * This method sets a search filter for the given field and operator. In
	 * case of an unknown field or operator, the method returns false.
	 * 
	 * @param field
	 *            of search.
	 * @param value
	 *            to assign to the corresponding element.
	 * @param operator
	 *            to compare field and value.
	 * @return true if the specified operation could successfully be performed;
	 *         otherwise false.
	 */
	public final boolean setAttribute(
		String field,
		String value,
		String operator)
	{
		int index = StringOperators.indexOfOperator(operator), i =
			SearchFilter.indexOfField(field);

		if ((index != -1) && (i != -1))
		{
			SearchFilter filter =
				new SearchFilter(SearchFilter.typeOf(i));

			filter.setValue(index, value);
			this.table.put(new Integer(i), filter);

			return true;
		}
		return false;
	}

	/**
	 * This method checks the status of each assigned search filter. Filters
	 * with status 1 are removed; a filter with status 2 makes the method
	 * return false.
	 * 
	 * @return false if a filter has status 2; otherwise true.
	 */
	public final boolean validate()
	{
		Enumeration e = this.table.keys();
		Integer i;
		SearchFilter sf;
		byte sfState;

		while (e.hasMoreElements())
		{
			i = (Integer) e.nextElement();

			sf = (SearchFilter) this.table.get(i);

			sfState = sf.getStatus();

			if (sfState == 2)
				return false;
			else if (sfState == 1)
				this.table.remove(i);
		}

		return true;
	}

	/**
	 * The method returns the hashtable containing the search filters.
	 * 
	 * @return hashtable referenced and used by this abstract table object.
	 */
	public final Object getTable()
	{
		return this.table;
	}

}

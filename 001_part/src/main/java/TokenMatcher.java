import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One AND-group of agenda conditions of the query language (the agenda twin of ParamTable): the search filters of
 * the event fields SUMMARY and START, compared with the string operators and BEF/AFT.
 */
public final class TokenMatcher extends AbstractTable
	{
	/**
	 * The operators an agenda condition may use; getSize and getByIndex walk this list.
	 */
	public static final int[] operatorCodes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 18, 19};
	/**
	 * Only these two fields are merged by isCompatible.
	 */
	public static final int[] fieldCodes = {26, 27};

	public TokenMatcher()
		{
		table = new Hashtable();
		}

	public final AbstractTable duplicate()
		{
		// An empty group of the same kind. normalize is the call that copies the filters.
		return new TokenMatcher();
		}

	public final AbstractTable normalize()
		{
		AbstractTable copy = new TokenMatcher();

		Enumeration keys = table.keys();
		while (keys.hasMoreElements())
			{
			Integer key = (Integer) keys.nextElement();
			copy.table.put(key, ((SearchFilter) table.get(key)).copy());
			}

		return copy;
		}

	public final boolean isCompatible(AbstractTable other)
		{
		// Merges other into this group. A field only other has is added as the same filter object,
		// not a copy. On false, fields merged before the failing one stay changed.
		for (int s = 0; s < fieldCodes.length; s++)
			{
			Integer field = new Integer(fieldCodes[s]);
			SearchFilter ownFilter = (SearchFilter) table.get(field);
			SearchFilter otherFilter = (SearchFilter) ((Hashtable) other.getTable()).get(field);

			if (ownFilter != null)
				{
				if (otherFilter != null && !ownFilter.mergeWith(otherFilter, this))
					return false;
				}
			else if (otherFilter != null)
				table.put(field, otherFilter);
			}

		return true;
		}

	public final int getSize()
		{
		return operatorCodes.length;
		}

	public final int getByIndex(int pos)
		{
		return operatorCodes[pos];
		}

	/** True when the event uid of the list fulfils every condition of this group. */
	public final boolean matches(String uid, PimManager pim, Object eventList)
		{
		// An empty group matches every event. A field with no value fails the group, and every
		// operator the filter holds must pass.
		Enumeration fields = table.keys();
		while (fields.hasMoreElements())
			{
			Integer field = (Integer) fields.nextElement();
			SearchFilter test = (SearchFilter) table.get(field);
			Object compare = valueFor(uid, field.intValue(), pim, eventList);
			if (compare == null)
				return false;
			Enumeration operators = test.values.keys();
			while (operators.hasMoreElements())
				if (!test.matches(compare.toString(), ((Integer) operators.nextElement()).intValue()))
					return false;
			}
		return true;
		}

	/** The field of the event: its summary, or its start in milliseconds as text; null if there is none. */
	public static Object valueFor(String uid, int field, PimManager pim, Object eventList)
		{
		return pim.getEventField(uid, field, eventList);
		}
	}

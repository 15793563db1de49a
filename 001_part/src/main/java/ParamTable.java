/*
 * Maps Integer field ids to SearchFilter objects and tests a string value against contact data
 * fetched through a PimManager. normalize deep-copies every filter into a new table, while
 * isCompatible merges another table's filters into this one for the nine ids in idtableUpper.
 * matchAll needs every flag of every stored filter to pass against the value that evaluate derives
 * for that field.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class ParamTable extends AbstractTable
	{
	public static final int[] idtableUpper = {0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19};
	public static final int[] idtableLower = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f};

	public ParamTable()
		{
		table = new Hashtable();
		}

	public final AbstractTable duplicate()
		{
		return new ParamTable();
		}

	public final AbstractTable normalize()
		{
		SearchFilter member;
		AbstractTable copy = new ParamTable();

		Enumeration keys = table.keys();
		while (keys.hasMoreElements())
			{
			Integer key = (Integer) keys.nextElement();
			member = ((SearchFilter) table.get(key)).copy();
			copy.table.put(key, member);
			}

		return copy;
		}

    /**
     * Only ids in idtableUpper are examined. Where both tables hold a filter they are merged
     * through mergeWith, and the first failed merge returns false. Where only the other holds one,
     * that same filter object is stored here.
     */
    public final boolean isCompatible(AbstractTable other)
		{
		SearchFilter filter;
		SearchFilter otherFilter;

		// for each search array
		for(int s = 0; s < 9; s++)
			{
			// search for group and recurse
			filter = (SearchFilter) table.get(new Integer(idtableUpper[s]));
			otherFilter = (SearchFilter) ((Hashtable) other.getTable()).get(new Integer(idtableUpper[s]));

			if(filter != null)
				{
				if (otherFilter != null)
					{
					if (!filter.mergeWith(otherFilter, this))
						return false;
					}
				}
			else if (otherFilter != null)
				table.put(new Integer(idtableUpper[s]), otherFilter);
			}

		return true;
		}

	/**
	 * Sixteen matches the length of idtableLower, which getByIndex indexes. A pos outside 0 to 15
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public final int getSize()
		{
		return 16;
		}

	public final int getByIndex(int pos)
		{
		return idtableLower[pos];
		}

	/**
	 * An empty table matches. A null evaluation fails the whole match. A Boolean result decides by
	 * itself, whatever the flag. Any other result is compared as a string under each flag.
	 */
	public final boolean matchAll(String value, PimManager context, Object handle)
		{
		// this array is a match if all fields are
		Enumeration fields = table.keys();
		if (fields == null) return false;

		while (fields.hasMoreElements())
			{
			Integer field = (Integer) fields.nextElement();
			SearchFilter test = (SearchFilter) table.get(field);
			Enumeration flags = test.values.keys();

			while (flags.hasMoreElements())
				{
				Integer flag = (Integer) flags.nextElement();

				SearchFilter filter = (SearchFilter) table.get(field);
				Object compare;

				if (filter == null)
					continue;

				// if contacts list fields couldn't be found
				if ((compare = evaluate(value, field.intValue(), context, handle)) == null)
					return false;

				// save time - only check item for these
				if (compare instanceof Boolean)
					{
					if (!((Boolean) compare).booleanValue())
						return false;
					}
				else if (!filter.matches(compare.toString(), flag.intValue()))
					return false;
				}
			}

		return true;
		}

	public static Object evaluate(String value, int field, PimManager context, Object handle)
		{
		// True only when the contact list opens and findContact returns a contact. The list is
		// closed again after the lookup.
		if (field == 0x19)
			{
			Object contacts = context.openContactList(1);
			boolean found = false;
			if (contacts != null)
				{
				found = (context.findContact(value, contacts) != null);
				context.closeContactList(contacts);
				}
			if (!found)
				return new Boolean(false);
			return new Boolean(true);
			}
		else if (field == 0x18)
			return new Boolean(false);
		return context.getContactField(value, field, handle);
		}
	}

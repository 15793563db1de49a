import java.util.Vector;

/**
 * This class implements a sort order.
 */
public final class SortOrder
{

	/** sort direction */
	private int direction = -1;

	/** usage column */
	private int column = -1;

	/** the sort order's type */
	private byte sortType = -1;

	/**
	 * The constructor sets the sort direction, BY_ASC or BY_DESC.
	 * 
	 * @param dir
	 *            sort order direction.
	 */
	public SortOrder(String dir)
	{
		if (dir.equals("BY_ASC"))
		{
			this.direction = 0;
		}
		else if (dir.equals("BY_DESC"))
		{
			this.direction = 1;
		}
	}

	public final int getColumn()
	{
		return this.column;
	}

	public final void setColumn(String column)
	{
		this.column = SearchFilter.indexOfField(column);
		this.sortType = SearchFilter.typeOf(this.column);
	}

	/**
	 * The method finds the insertion position within the given vector of name
	 * and value and inserts appropriately the referenced information.
	 * 
	 * @param names
	 *            vector of names.
	 * @param name
	 *            string representation of the name to be inserted.
	 * @param vals
	 *            vector of values (corresponding with the name vector).
	 * @param val
	 *            string representation of the value to be inserted.
	 */
	public final void insertSorted(
		Vector names,
		String name,
		Vector vals,
		String val)
	{

		int i;
		int comp;

		for (i = 0; i < vals.size(); i++)
		{
			comp = 0;

			switch (this.sortType)
			{
				case 0 :

					comp =
						val.toLowerCase().compareTo(
							((String) vals.elementAt(i)).toLowerCase());

					break;

				case 1 :

					comp =
						-val.toLowerCase().compareTo(
							((String) vals.elementAt(i)).toLowerCase());

					break;

				case 2 :
					{
						try
						{
							int el =
								Integer.parseInt((String) vals.elementAt(i));
							int iv = Integer.parseInt(val);

							comp =
								(iv == el) ? 0 : ((iv > el) ? 1 : -1);
						}
						catch (Exception e)
						{
						}
						break;
					}
				case 3 :
					{
						try
						{
							long el =
								Long.parseLong((String) vals.elementAt(i));
							long iv = Long.parseLong(val);

							comp =
								(iv == el) ? 0 : ((iv > el) ? 1 : -1);
						}
						catch (Exception e)
						{
						}
						break;
					}
				default :

					break;
			}
			// sort only if there is another element in the list
			if (i < names.size())
			{
				switch (this.direction)
				{
					case 0 :
						{
							if (comp < 0)
							{
								names.insertElementAt(name, i);
								vals.insertElementAt(val, i);
								return;
							}
							break;
						}
					case 1 :
						{
							if (comp > 0)
							{
								names.insertElementAt(name, i);
								vals.insertElementAt(val, i);
								return;
							}
							break;
						}
					default :

						break;
				}
			}
		}
		// append as last element
		names.addElement(name);
		vals.addElement(val);
	}

}

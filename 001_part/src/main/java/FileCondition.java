import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One AND-group of file conditions of the query language (the file-system twin of ParamTable): the search filters
 * of the fields PATH..SIZE. A path is written as the file browser gives it back: "c/photos/a.jpg", the folder
 * "c/photos" (no leading or trailing "/"). A PATH = '...' condition limits the search to that folder; without one
 * every root is searched, sub-folders included. IS* fields hold when the file has that property.
 */
public final class FileCondition extends AbstractTable
	{
	public static final int[] operatorCodes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
	public static final int[] fieldCodes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

	public FileCondition()
		{
		table = new Hashtable();
		}

	public final AbstractTable duplicate()
		{
		// This gives an empty group of the same kind; normalize copies the filters.
		return new FileCondition();
		}

	public final AbstractTable normalize()
		{
		AbstractTable copy = new FileCondition();

		Enumeration keys = table.keys();
		while (keys.hasMoreElements())
			{
			Integer key = (Integer) keys.nextElement();
			copy.table.put(key, ((SearchFilter) table.get(key)).copy());
			}

		return copy;
		}

	/**
	 * This merges other's filters into this group. Fields only other has are shared, not copied.
	 * It can return false after some fields are already merged.
	 */
	public final boolean isCompatible(AbstractTable other)
		{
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

	/** The folder to search: "c/photos/" for a PATH = 'c/photos' condition, else "/*", all roots and below. */
	public final String getPattern()
		{
		SearchFilter path = (SearchFilter) table.get(new Integer(0));
		// Only the first EQ value of PATH (field 0) counts. "/c/photos/" becomes "c/photos/".
		Object[] equal = path == null ? null : (Object[]) path.values.get(new Integer(StringOperators.EQ));
		if (equal == null || equal.length == 0)
			return "/*";
		String dir = (String) equal[0];
		if (dir.startsWith("/"))
			dir = dir.substring(1);
		if (dir.endsWith("/"))
			dir = dir.substring(0, dir.length() - 1);
		return dir + "/";
		}

	public final boolean matchesDirectory(String dir)
		{
		String pattern = getPattern();
		// dir is compared as it stands after the leading "/", so it needs the trailing "/":
		// "c/photos/".
		return pattern.equals("/*") || pattern.equals(dir.startsWith("/") ? dir.substring(1) : dir);
		}

	/** True when the entry of the folder dir fulfils every condition of this group. */
	public final boolean matches(String dir, String entry, FileSystemHelper fs)
		{
		Enumeration fields = table.keys();
		while (fields.hasMoreElements())
			{
			Integer field = (Integer) fields.nextElement();
			SearchFilter test = (SearchFilter) table.get(field);
			// dir + entry is a plain join, so dir must end with "/".
			Object compare = getProperty(dir + entry, SearchFilter.nameOf(field.intValue()), fs);
			if (compare == null)
				return false;
			// An IS* field holds when its property is true; its operators are not looked at.
			if (compare instanceof Boolean)
				{
				if (!((Boolean) compare).booleanValue())
					return false;
				continue;
				}
			// Every operator of a field must hold.
			Enumeration operators = test.values.keys();
			while (operators.hasMoreElements())
				if (!test.matches(compare.toString(), ((Integer) operators.nextElement()).intValue()))
					return false;
			}
		return true;
		}

	/**
	 * A property of a file or folder: PATH (its folder), FULLNAME, EXTENSION, FULLPATH, SHORTNAME (the name without
	 * extension) as text, the IS* fields as Boolean, the dates as milliseconds and SIZE as bytes, both as text.
	 *
	 * @return the value, or null if there is no such file or property.
	 */
	public static Object getProperty(String path, String property, FileSystemHelper fs)
		{
		String p = path.startsWith("/") ? path.substring(1) : path;
		if (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		String file = p;
		// The path is tried as a file, then with "/" as a folder. The connection only tests that
		// it exists.
		Object connection = fs.openConnection(file, 1);
		if (connection == null)
			connection = fs.openConnection(file = p + "/", 1);
		if (connection == null)
			return null;
		fs.closeConnection(connection);

		// "c/x/a.tar.gz" gives EXTENSION "gz" and SHORTNAME "a.tar". At root level PATH is "".
		String name = p.substring(p.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		switch (SearchFilter.indexOfField(property))
			{
			case 0: return p.lastIndexOf('/') < 0 ? "" : p.substring(0, p.lastIndexOf('/'));
			case 1: return name;
			case 2: return dot < 0 ? "" : name.substring(dot + 1);
			case 3: return p;
			case 4: return dot < 0 ? name : name.substring(0, dot);
			case 5: return new Boolean(fs.isDirectory(file));
			case 6: return new Boolean(fs.isFile(file));
			// Fields 7 and 11, 8 and 12, and 13 and 15 give the same value.
			case 7:
			case 11: return new Boolean(fs.isReadOnly(file));
			case 8:
			case 12: return new Boolean(fs.isWritable(file));
			case 9: return new Boolean(fs.isHidden(file));
			case 10: return new Boolean(fs.isVisible(file));
			case 13:
			case 15: return String.valueOf(fs.getLastModified(file));
			case 14: return String.valueOf(fs.currentTime());
			case 16: return String.valueOf(fs.getFileSize(file));
			default: return null;
			}
		}
	}

/* Stand-in for JSR-75 javax.microedition.pim (absent from MicroEmulator 2.0.4): the phone's address book and agenda. */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A list kept in a text file under user.home/.microemulator/pim/: one item a line, its values separated by tabs, each
 * value "field,attributes,data" (strings URL-encoded, string arrays as encoded elements separated by commas with "~"
 * for an empty element, dates and ints as numbers), after a first line "#next N". Every commit and removal rewrites
 * the file at once, so the phone's data is there after a restart; a new item gets the number N as its UID.
 */
abstract class ItemList implements PIMList {

	private final File file;
	private final int uidField;
	/** field id -> data type (PIMItem.STRING ...) */
	private final Hashtable types = new Hashtable();
	private Vector items;
	/** UIDs are not used again: the file's first line keeps the next one ("#next N") */
	private int nextUid = 1;

	/** fields: the supported field ids, each followed by its data type */
	ItemList(String fileName, int uidField, int[] fields) throws PIMException {
		this.file = new File(System.getProperty("user.home"), ".microemulator/pim/" + fileName);
		this.uidField = uidField;
		types.put(new Integer(uidField), new Integer(PIMItem.STRING));
		for (int i = 0; i < fields.length; i += 2) {
			types.put(new Integer(fields[i]), new Integer(fields[i + 1]));
		}
		items = load();
	}

	abstract Item newItem();

	/** Completes an item before it is stored. */
	void complete(Item item) {
	}

	public Enumeration items() throws PIMException {
		return items.elements();
	}

	public Enumeration items(PIMItem matchingItem) throws PIMException {
		Vector found = new Vector();
		for (int i = 0; i < items.size(); i++) {
			if (((Item) items.elementAt(i)).matches((Item) matchingItem, uidField)) {
				found.addElement(items.elementAt(i));
			}
		}
		return found.elements();
	}

	public boolean isSupportedField(int field) {
		return types.containsKey(new Integer(field));
	}

	public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
		return arrayElement >= 0 && arrayElement < stringArraySize(stringArrayField);
	}

	public int stringArraySize(int stringArrayField) {
		return getFieldDataType(stringArrayField) == PIMItem.STRING_ARRAY ? 5 : 0;
	}

	public int getFieldDataType(int field) {
		Integer type = (Integer) types.get(new Integer(field));
		return type == null ? -1 : type.intValue();
	}

	public int[] getSupportedAttributes(int field) {
		return new int[0];
	}

	public String getAttributeLabel(int attribute) {
		return null;
	}

	public void close() throws PIMException {
	}

	/** Stores the item (new, or replacing the stored item of its UID). */
	final synchronized void commit(Item item) throws PIMException {
		items = load();
		complete(item);
		if (item.countValues(uidField) == 0) {
			item.addString(uidField, PIMItem.ATTR_NONE, String.valueOf(nextUid++));
		}
		int at = indexOf(item);
		if (at < 0) {
			items.addElement(item);
		} else {
			items.setElementAt(item, at);
		}
		save();
	}

	final synchronized void remove(PIMItem item) throws PIMException {
		items = load();
		int at = item.countValues(uidField) == 0 ? -1 : indexOf((Item) item);
		if (at < 0) {
			throw new PIMException("item not in the list");
		}
		items.removeElementAt(at);
		save();
	}

	private int indexOf(Item item) {
		String uid = item.getString(uidField, 0);
		for (int i = 0; i < items.size(); i++) {
			if (uid.equals(((Item) items.elementAt(i)).getString(uidField, 0))) {
				return i;
			}
		}
		return -1;
	}

	private Vector load() throws PIMException {
		Vector loaded = new Vector();
		if (!file.exists()) {
			return loaded;
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					if (line.startsWith("#next ")) {
						nextUid = Integer.parseInt(line.substring(6));
						continue;
					}
					Item item = newItem();
					String[] values = split(line, '\t');
					for (int i = 0; i < values.length; i++) {
						String[] parts = split(values[i], ',');
						int field = Integer.parseInt(parts[0]);
						item.add(field, Integer.parseInt(parts[1]), decode(getFieldDataType(field), parts));
					}
					loaded.addElement(item);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new PIMException("cannot read " + file + ": " + e);
		}
		return loaded;
	}

	private void save() throws PIMException {
		file.getParentFile().mkdirs();
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				out.write("#next " + nextUid + "\n");
				for (int i = 0; i < items.size(); i++) {
					out.write(((Item) items.elementAt(i)).encode() + "\n");
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new PIMException("cannot write " + file + ": " + e);
		}
	}

	private static Object decode(int type, String[] parts) throws UnsupportedEncodingException {
		if (type == PIMItem.DATE) {
			return new Long(parts[2]);
		}
		if (type == PIMItem.INT) {
			return new Integer(parts[2]);
		}
		if (type == PIMItem.STRING) {
			return URLDecoder.decode(parts[2], "UTF-8");
		}
		String[] array = new String[parts.length - 2];
		for (int i = 0; i < array.length; i++) {
			array[i] = parts[i + 2].equals("~") ? null : URLDecoder.decode(parts[i + 2], "UTF-8");
		}
		return array;
	}

	static String encode(Object data) throws UnsupportedEncodingException {
		if (!(data instanceof String[])) {
			return data instanceof String ? URLEncoder.encode((String) data, "UTF-8") : data.toString();
		}
		String[] array = (String[]) data;
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			s.append(i == 0 ? "" : ",").append(array[i] == null ? "~" : URLEncoder.encode(array[i], "UTF-8"));
		}
		return s.toString();
	}

	private static String[] split(String s, char separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int end = s.indexOf(separator); end >= 0; end = s.indexOf(separator, start)) {
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		parts.addElement(s.substring(start));
		String[] array = new String[parts.size()];
		parts.copyInto(array);
		return array;
	}
}

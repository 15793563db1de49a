/* Stand-in for JSR-75 javax.microedition.pim (absent from MicroEmulator 2.0.4): the phone's address book and agenda. */
package javax.microedition.pim;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/** An item of an ItemList: its values in the order they were added, each {field, attributes, data}. */
class Item implements PIMItem {

	private final ItemList list;
	private final Vector values = new Vector();

	Item(ItemList list) {
		this.list = list;
	}

	public PIMList getPIMList() {
		return list;
	}

	public void commit() throws PIMException {
		list.commit(this);
	}

	/**
	 * An unsupported field simply counts 0 here, while JSR-75 throws UnsupportedFieldException for
	 * a field the list does not support.
	 */
	public int countValues(int field) {
		int count = 0;
		for (int i = 0; i < values.size(); i++) {
			if (field(i) == field) {
				count++;
			}
		}
		return count;
	}

	/** The value array {field, attributes, data} of the index-th value of the field. */
	private Object[] value(int field, int index) {
		for (int i = 0; i < values.size(); i++) {
			if (field(i) == field && index-- == 0) {
				return (Object[]) values.elementAt(i);
			}
		}
		throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
	}

	private int field(int i) {
		return ((Integer) ((Object[]) values.elementAt(i))[0]).intValue();
	}

	final void add(int field, int attributes, Object data) {
		values.addElement(new Object[] { new Integer(field), new Integer(attributes), data });
	}

	private void set(int field, int index, int attributes, Object data) {
		Object[] value = value(field, index);
		value[1] = new Integer(attributes);
		value[2] = data;
	}

	public int getAttributes(int field, int index) {
		return ((Integer) value(field, index)[1]).intValue();
	}

	public String getString(int field, int index) {
		return (String) value(field, index)[2];
	}

	/**
	 * This stub adds the value without checking the field or its data type, unlike JSR-75, which
	 * throws UnsupportedFieldException for an unsupported field.
	 */
	public void addString(int field, int attributes, String value) {
		add(field, attributes, value);
	}

	public void setString(int field, int index, int attributes, String value) {
		set(field, index, attributes, value);
	}

	public String[] getStringArray(int field, int index) {
		return (String[]) ((String[]) value(field, index)[2]).clone();
	}

	public void addStringArray(int field, int attributes, String[] value) {
		add(field, attributes, value.clone());
	}

	public void setStringArray(int field, int index, int attributes, String[] value) {
		set(field, index, attributes, value.clone());
	}

	public long getDate(int field, int index) {
		return ((Long) value(field, index)[2]).longValue();
	}

	public void addDate(int field, int attributes, long value) {
		add(field, attributes, new Long(value));
	}

	public void addInt(int field, int attributes, int value) {
		add(field, attributes, new Integer(value));
	}

	/** True if this item has every value of the matching item: a string containing it (the UID: equal to it). */
	final boolean matches(Item matching, int uidField) {
		for (int i = 0; i < matching.values.size(); i++) {
			Object[] wanted = (Object[]) matching.values.elementAt(i);
			int field = matching.field(i);
			boolean found = false;
			for (int j = 0; j < countValues(field) && !found; j++) {
				Object[] have = value(field, j);
				int attributes = ((Integer) wanted[1]).intValue();
				found = (attributes & ((Integer) have[1]).intValue()) == attributes
						&& (field == uidField ? wanted[2].equals(have[2]) : contains(have[2], wanted[2]));
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	private static boolean contains(Object have, Object wanted) {
		if (wanted instanceof String[]) {
			String[] h = (String[]) have, w = (String[]) wanted;
			for (int i = 0; i < w.length; i++) {
				if (w[i] != null && (i >= h.length || !contains(h[i], w[i]))) {
					return false;
				}
			}
			return true;
		}
		if (wanted instanceof String) {
			return have != null && ((String) have).toLowerCase().indexOf(((String) wanted).toLowerCase()) >= 0;
		}
		return wanted.equals(have);
	}

	final String encode() throws UnsupportedEncodingException {
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < values.size(); i++) {
			Object[] value = (Object[]) values.elementAt(i);
			line.append(i == 0 ? "" : "\t").append(value[0]).append(',').append(value[1]).append(',')
					.append(ItemList.encode(value[2]));
		}
		return line.toString();
	}
}

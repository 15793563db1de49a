/* Stand-in for JSR-75 javax.microedition.pim (absent from MicroEmulator 2.0.4): the phone's address book and agenda. */
package javax.microedition.pim;

/** One entry of a list: a sequence of values, each a field id, its attributes and its data. */
public interface PIMItem {

	int DATE = 2;
	int INT = 3;
	int STRING = 4;
	int STRING_ARRAY = 5;

	int ATTR_NONE = 0;

	PIMList getPIMList();

	void commit() throws PIMException;

	int countValues(int field);

	int getAttributes(int field, int index);

	String getString(int field, int index);

	void addString(int field, int attributes, String value);

	void setString(int field, int index, int attributes, String value);

	String[] getStringArray(int field, int index);

	void addStringArray(int field, int attributes, String[] value);

	void setStringArray(int field, int index, int attributes, String[] value);

	long getDate(int field, int index);

	void addDate(int field, int attributes, long value);

	void addInt(int field, int attributes, int value);
}

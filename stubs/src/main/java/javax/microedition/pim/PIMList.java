/* Stand-in for JSR-75 javax.microedition.pim (absent from MicroEmulator 2.0.4): the phone's address book and agenda. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

	/** All items of the list. */
	Enumeration items() throws PIMException;

	/** The items having every value of the matching item (strings: contained, ignoring case; UIDs: equal). */
	Enumeration items(PIMItem matchingItem) throws PIMException;

	boolean isSupportedField(int field);

	boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

	int stringArraySize(int stringArrayField);

	int getFieldDataType(int field);

	int[] getSupportedAttributes(int field);

	String getAttributeLabel(int attribute);

	void close() throws PIMException;
}

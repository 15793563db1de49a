/* Stand-in for JSR-75 javax.microedition.pim (absent from MicroEmulator 2.0.4): the phone's address book and agenda. */
package javax.microedition.pim;

public interface Contact extends PIMItem {

	int EMAIL = 103;
	int FORMATTED_NAME = 105;
	int NAME = 106;
	int NICKNAME = 107;
	int TEL = 115;
	int UID = 117;

	/** Elements of the NAME array. */
	int NAME_FAMILY = 0;
	int NAME_GIVEN = 1;

	int ATTR_HOME = 8;
	int ATTR_MOBILE = 16;
	int ATTR_WORK = 512;
}

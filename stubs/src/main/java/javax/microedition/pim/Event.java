/* Stand-in for JSR-75 javax.microedition.pim (absent from MicroEmulator 2.0.4): the phone's address book and agenda. */
package javax.microedition.pim;

public interface Event extends PIMItem {

	int ALARM = 100;
	int START = 106;
	int SUMMARY = 107;
	int UID = 108;
}

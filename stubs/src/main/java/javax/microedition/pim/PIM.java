/* Stand-in for JSR-75 javax.microedition.pim (absent from MicroEmulator 2.0.4): the phone's address book and agenda,
   kept in files under the emulator's home (user.home/.microemulator/pim/contacts.txt and events.txt). */
package javax.microedition.pim;

public class PIM {

	public static final int CONTACT_LIST = 1;
	public static final int EVENT_LIST = 2;

	public static final int READ_ONLY = 1;
	public static final int READ_WRITE = 3;

	private static final PIM instance = new PIM();

	protected PIM() {
	}

	public static PIM getInstance() {
		return instance;
	}

	/** Opens the address book or the agenda; the mode is not enforced. */
	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		if (pimListType == CONTACT_LIST) {
			return new ContactBook();
		}
		if (pimListType == EVENT_LIST) {
			return new Agenda();
		}
		throw new PIMException("no PIM list of type " + pimListType);
	}
}

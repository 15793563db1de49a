/* Stand-in for JSR-75 javax.microedition.pim (absent from MicroEmulator 2.0.4): the phone's address book, kept in
   user.home/.microemulator/pim/contacts.txt. */
package javax.microedition.pim;

class ContactBook extends ItemList implements ContactList {

	ContactBook() throws PIMException {
		super("contacts.txt", Contact.UID, new int[] { Contact.EMAIL, PIMItem.STRING, Contact.FORMATTED_NAME, PIMItem.STRING,
				Contact.NAME, PIMItem.STRING_ARRAY, Contact.NICKNAME, PIMItem.STRING, Contact.TEL, PIMItem.STRING });
	}

	/** Numbers and e-mail addresses are home, mobile or work ones. */
	public int[] getSupportedAttributes(int field) {
		if (field == Contact.TEL || field == Contact.EMAIL) {
			return new int[] { Contact.ATTR_HOME, Contact.ATTR_MOBILE, Contact.ATTR_WORK };
		}
		return new int[0];
	}

	public String getAttributeLabel(int attribute) {
		return attribute == Contact.ATTR_HOME ? "Home" : attribute == Contact.ATTR_MOBILE ? "Mobile"
				: attribute == Contact.ATTR_WORK ? "Work" : null;
	}

	Item newItem() {
		return new Entry(this);
	}

	public Contact createContact() {
		return new Entry(this);
	}

	public void removeContact(Contact contact) throws PIMException {
		remove(contact);
	}

	/** As phones do, a contact stored without a formatted name gets one made of its given and family names. */
	void complete(Item item) {
		if (item.countValues(Contact.FORMATTED_NAME) == 0 && item.countValues(Contact.NAME) > 0) {
			String[] name = item.getStringArray(Contact.NAME, 0);
			String given = name[Contact.NAME_GIVEN] == null ? "" : name[Contact.NAME_GIVEN];
			String family = name[Contact.NAME_FAMILY] == null ? "" : name[Contact.NAME_FAMILY];
			item.addString(Contact.FORMATTED_NAME, PIMItem.ATTR_NONE, (given + " " + family).trim());
		}
	}

	private static final class Entry extends Item implements Contact {
		Entry(ItemList list) {
			super(list);
		}
	}
}

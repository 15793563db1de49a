/*
 * Gives script code read and write access to the device's address book and calendar through the
 * standard PIM API, using one shared instance created on first use. Most operations follow the
 * same path: open a contact or event list, find an item by matching its UID field against a
 * template, read or change one field, commit, then close. Methods that take an Object list use the
 * caller's list and leave it open; when that argument is null, or the method has none, they open
 * their own list and close it themselves. Numeric field codes 17 to 23 are turned into a PIM field
 * and a subfield by mapFieldCodes, and codes 26 and 27 select an event's summary or start.
 * Failures, including denied permission, are caught and reported as -1, null or false.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class PimManager {
	
	/**
	 * Created by the first getInstance call and then reused for every later call.
	 */
	private static PimManager instance = null;

	private PimManager() 
	{
	}
	
	public static PimManager getInstance() 
	{
		if (instance == null)
			instance = new PimManager();
		return instance;
	}

	/** 
	 * List all contact names and their uids.
	 * 
	 * @return int number of contacts, -1 on error.
	 */
	public final int listContactNames(Vector names, Vector uids)
	{
		// A null argument is replaced by a local Vector, so the count is still returned but the
		// caller cannot see the entries.
		if (names == null)
			names = new Vector();
		if (uids == null)
			uids = new Vector();

		// Clearing first means the result reflects only this call, and entry i of names pairs with
		// entry i of uids.
		names.removeAllElements();
		uids.removeAllElements();
		
		try {
			PIM p = PIM.getInstance();
			ContactList cl = (ContactList) p.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			Enumeration contacts = cl.items();
			while (contacts.hasMoreElements()) {
				Contact contact = (Contact) contacts.nextElement();
				
				// various places may have a name for the contact...
				if (cl.isSupportedField(Contact.FORMATTED_NAME)) {
					// FORMATTED_NAME is preferred; the NAME array is used only when it is
					// unsupported, and with neither, no name is added for this contact.
					names.addElement(contact.getString(Contact.FORMATTED_NAME, 0));
				} 
				else if (cl.isSupportedField(Contact.NAME)) {					
					// Example: an array with "Ana" at index 1 and "Diaz" at index 0 gives "Ana
					// Diaz"; with only index 0 set, the result is " Diaz", with a leading space.
					String compoundName = "";
					// given name followed by family name
					String[] stringArray = contact.getStringArray(Contact.NAME, 0);
					// Index 1 is taken as the given name and index 0 as the family name, matching
					// codes 17 and 18 in mapFieldCodes.
					if (stringArray[1] != null) {
						compoundName += stringArray[1];
					}
					if (stringArray[0] != null) {						
						compoundName += " " + stringArray[0];
					}					
					names.addElement(compoundName);
				} 
				
				// see if this contact has a uid
				if (cl.isSupportedField(Contact.UID))
					uids.addElement(contact.getString(Contact.UID, 0));	
			}
			// Equal sizes show that every contact added both a name and a uid, so the vectors line
			// up. On a mismatch the list is still closed, and the call returns -1.
			if (uids.size() == names.size()) {
				cl.close();
				return names.size();
			} 
			else {
				cl.close();
				return -1; // names and uids don't match
			}
		} 
		catch (SecurityException s) {
			// Entries added before the failure stay in the vectors even though -1 is returned.
			return -1;
		} 
		catch (Exception e) {
			return -1;
		}
	}
	
	/** 
	 * Fetch all phone numbers and their labels for the contact with this uid.
	 * 
	 * @return int number of numbers, -1 if not found or on error.
	 */
	public final int getContactNumbers(String uid, Vector labels, Vector numbers)
	{
		if (labels == null)
			labels = new Vector();
		if (numbers == null)
			numbers = new Vector();

		labels.removeAllElements();
		numbers.removeAllElements();
		
		try {
			// find the contact with this uid
			PIM p = PIM.getInstance();
			ContactList cl = (ContactList) p.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			PIMList pl = cl;
			Contact template = cl.createContact();
			// The template carries the uid only when the list supports UID fields.
			if (pl.isSupportedField(Contact.UID))
				template.addString(Contact.UID, 0, uid);
			Enumeration contacts = pl.items(template);
			// Returns -1 when nothing matches; otherwise only the first matching contact is read.
			if (!contacts.hasMoreElements()) {
				pl.close();
				return -1;
			}
			Contact contact = (Contact) contacts.nextElement();
			if (pl.isSupportedField(Contact.TEL)) {
				// get all the values
				int numValues = contact.countValues(Contact.TEL);
				// get the list of possible attributes
				int[] attr= contact.getPIMList().getSupportedAttributes(Contact.TEL);
				// Each supported attribute bit set on a number adds one label/number pair. A
				// number flagged both MOBILE and WORK appears twice, once under each label, and a
				// number with no supported bit is skipped.
				for (int i=0;i<numValues;i++) {
					// check the labels to see which one is which
					int contactAttributes = contact.getAttributes(Contact.TEL, i);
					for (int j=0;j<attr.length;j++) {
						if ((contactAttributes & attr[j]) != 0) {
							labels.addElement(contact.getPIMList().getAttributeLabel(attr[j]));
							numbers.addElement(contact.getString(Contact.TEL, i));
						}
					}
				}
			}
			// Both vectors grow together inside the loop, so the returned count is the number of
			// label/number pairs.
			if (labels.size() == numbers.size()) {
				pl.close();
				return labels.size();
			} 
			else {
				pl.close();
				return -1; // labels and numbers don't match
			}
		} 
		catch (SecurityException s) {
			return -1;
		} 
		catch (Exception e) {			
			return -1;
		}
	}

	/**
	 * Returns {PIM field, subfield}. For NAME the subfield is an index into the name array, for
	 * NICKNAME it is passed as a value index or attribute, and for TEL it is an attribute mask,
	 * where 0 means any label. Unknown codes give {-1, -1}.
	 */
	private static int[] mapFieldCodes(int field) {
		int retField = -1;
		int retSubField = -1;
		
		if (field == 17) {
			// given name
			retField = Contact.NAME;
			retSubField = 1;
		}
		else if (field == 18) {
			// family name
			retField = Contact.NAME;
			retSubField = 0;
		}
		else if (field == 19) {
			// nickname
			retField = Contact.NICKNAME;
			retSubField = 0;
		}
		else if (field == 20) {
		    // any phone
			retField = Contact.TEL;
			// A subfield of 0 makes getContactField search home, then mobile, then work, and makes
			// setContactField store the number as home.
			retSubField = 0;
		}
		else if (field == 21) {
		    // mobile phone
			retField = Contact.TEL;
			retSubField = Contact.ATTR_MOBILE;
		}
		else if (field == 22) {
			// work phone
			retField = Contact.TEL;
			retSubField = Contact.ATTR_WORK;
		}
		else if (field == 23) {
		    // home phone
			retField = Contact.TEL;
			retSubField = Contact.ATTR_HOME;
		}
		return new int[] { retField, retSubField };
	}

	/**
	 * Returns the list as a plain Object so callers need no PIM types, or null on failure; the
	 * caller must close it with closeContactList.
	 */
	public final Object openContactList(int mode) {
		ContactList cl  = null;
		try {
			PIM p = PIM.getInstance();			
			cl = (ContactList) p.openPIMList(PIM.CONTACT_LIST, mode);			
			return cl;
		} 
		catch (SecurityException s) {
			if (cl != null) {
				try { cl.close(); } catch (PIMException pe) { };
			}
			return null;
		} 
		catch (Exception e) {
			if (cl != null) {
				try { cl.close(); } catch (PIMException pe) { };
			}
			return null;
		}
	}

	public final void closeContactList(Object contactList) {
		// The instanceof test turns null or any other object into a no-op, and close errors are
		// ignored.
		if (contactList instanceof ContactList) {
			try { ((ContactList)contactList).close(); } catch (PIMException pe) { };
		}		
	}
	
	// contactList must be a ContactList
	public final Object findContact(String uid, Object contactList) {
		// Returns the first contact whose UID equals uid, or null.
		Contact match = null;

		// A null list, or a null, empty or single-space uid, returns null without touching the
		// list.
		if (contactList == null || 
			uid == null || 
			uid.equals("") || 
			uid.equals(" ")) 
		{
			return null;
		}
		
		try {
			// find the contact with this uid
			Contact template = ((ContactList)contactList).createContact();
			// When UID is unsupported, no search is made and null is returned.
			if (((PIMList)contactList).isSupportedField(Contact.UID)) {
				template.addString(Contact.UID, 0, uid);
				Enumeration contacts = ((PIMList)contactList).items(template);
				if (contacts.hasMoreElements()) {
					match = (Contact)contacts.nextElement();
				}
			}
		} 
		catch (SecurityException s) {
			// A failure closes the list even though the caller passed it in.
			if (contactList != null) {
				try { ((ContactList)contactList).close(); } catch (PIMException pe) { };
			}
			return null;
		} 
		catch (Exception e) {			
			if (contactList != null) {
				try { ((ContactList)contactList).close(); } catch (PIMException pe) { };
			}
			return null;
		}

		return match;
	}

	/**
	 * Collects the UID string of each contact, not its displayed name. The result is null when UID
	 * is unsupported, the list is empty, or an error occurs.
	 */
	public final Vector getContactNames(Object contactList) {
		boolean closeList = true; 
		PIMList cl = null;
		if (contactList == null) {
			cl = (ContactList) openContactList(PIM.READ_ONLY);
			if (cl == null) {
				return null;
			}
		}
		else {
			// caller is responsible for closing
			closeList = false;
			// The caller's list is used as is, and closeList stays false so it remains open.
			cl = (ContactList)contactList;
		}
		
		Vector contactNames = new Vector();
		try {
			Enumeration contacts = cl.items();

			if (cl.isSupportedField(Contact.UID)) {
				while (contacts.hasMoreElements()) {
					Contact contact = (Contact) contacts.nextElement();
					contactNames.addElement(contact.getString(Contact.UID, 0));	
				}
				// No contacts gives null rather than an empty Vector.
				if (contactNames.size() > 0) {
					return contactNames;
				}
			}
		} 
		catch (SecurityException s) {
			return null;
		} 
		catch (Exception e) {			
			return null;
		} finally {
			// The finally block also runs after the return above, so a list opened here is closed
			// before the caller gets the vector.
			if (closeList == true && cl != null) {
				try { cl.close(); } catch (PIMException pe) { };
			}
		}
		return null;
	}

	/**
	 * Reads one field, chosen by a code from mapFieldCodes, from the contact with this uid.
	 * Returns null if the contact, the field or the value is missing.
	 */
	public final String getContactField(String uid, int field, Object contactList) {
		String retField = null;

		boolean closeList = true; 
		PIMList cl = null;
		if (contactList == null) {
			cl = (ContactList) openContactList(PIM.READ_ONLY);
			if (cl == null) {
				return null;
			}
		}
		else {
			// caller is responsible for closing
			closeList = false;
			cl = (ContactList)contactList;
		}
		
		Contact c = (Contact)findContact(uid, cl);
		if (cl != null && c != null) {
			// if we found the contact, try to get the field
			try {
				int[] fieldAndLabel = mapFieldCodes(field);
				int searchField = fieldAndLabel[0];
				int label = fieldAndLabel[1];

				if (cl.isSupportedField(searchField)) {
					if (searchField == Contact.NAME) {
						// names
						String[] stringArray = c.getStringArray(Contact.NAME, 0);
						// The label is 0 or 1 here, selecting the family or the given name.
						if (stringArray[label] != null) {						
							retField = stringArray[label];
						}
					}
					else if (searchField == Contact.NICKNAME) {
						// nickname
						retField = c.getString(Contact.NICKNAME, label);
					}
					else if (searchField == Contact.TEL) {
						// phone numbers						
						int numValues = c.countValues(Contact.TEL);
						// Any-phone search: pass 0 looks for home, pass 1 for mobile and pass 2
						// for work. Attributes must match exactly, so a number flagged HOME and
						// MOBILE together matches none.
						if (label == 0) {
							boolean found = false;
							for (int labelIdx = 0; labelIdx < 3 && !found; labelIdx++) {
								// The inner loop keeps scanning after a hit, so the last match in
								// a pass wins. Example: home numbers at indexes 0 and 2 give the
								// number at index 2.
								for (int i=0;i<numValues;i++) {
									// check the labels to see if we have a match
									int contactAttributes = c.getAttributes(Contact.TEL, i);
									if (contactAttributes == Contact.ATTR_HOME &&
										labelIdx == 0) 
									{
										// check home first
										retField = c.getString(Contact.TEL, i);
										found = true;
									} 
									else if (contactAttributes == Contact.ATTR_MOBILE &&
											 labelIdx == 1) 
									{
										// check mobile second
										retField = c.getString(Contact.TEL, i);
										found = true;
									} 
									else if (contactAttributes == Contact.ATTR_WORK &&
											 labelIdx == 2) 
									{
										// work last
										retField = c.getString(Contact.TEL, i);
										found = true;
									}
								}
							}
						}
						else {
							for (int i=0;i<numValues;i++) {
								// check the labels to see if we have a match
								int contactAttributes = c.getAttributes(Contact.TEL, i);
								// Exact attribute equality again, and the last matching number is
								// the one returned.
								if (contactAttributes == label) {									
									retField = c.getString(Contact.TEL, i);
								}
							}
						}						
					}
				}				
			} 
			catch (SecurityException s) {
				retField = null;
			} 
			catch (Exception e) {			
				retField = null;
			} finally {
				// Only a list this method opened is closed; a caller's list stays open.
				if (closeList == true && cl != null) {
					try { cl.close(); } catch (PIMException pe) { };
				}
			}
		}
		else if (closeList == true && cl != null) {
			// The contact was not found, so a self-opened list is closed here instead.
			try { cl.close(); } catch (PIMException pe) { };
		}
		return retField;
	}
	
	/**
	 * Always opens its own read-write list and closes it on every path, using the finally block or
	 * the else branch.
	 */
	public final boolean setContactField(String uid, int field, String val) {
		boolean retVal = false;
		PIMList cl = (ContactList) openContactList(PIM.READ_WRITE);
		Contact c = (Contact)findContact(uid, cl);

		// if we found the contact, try to set the field
		if (cl != null && c != null) {
			try {
				int[] fieldAndLabel = mapFieldCodes(field);
				int searchField = fieldAndLabel[0];
				int label = fieldAndLabel[1];

				if (cl.isSupportedField(searchField)) {
					if (searchField == Contact.NAME) {
						// add the name
						String[] names = new String[5];
						names[label] = val;
						// keep the other part of the name
						String[] stringArray = c.getStringArray(Contact.NAME, 0);
						if (label == 1 && stringArray[0] != null) {
							names[0] = stringArray[0];
						}
						else if (label == 0 && stringArray[1] != null) {
							names[1] = stringArray[1];
						}
						c.setStringArray(Contact.NAME, 0, PIMItem.ATTR_NONE, names);
					}
					else if (searchField == Contact.NICKNAME) {
						// nickname
						c.setString(Contact.NICKNAME, 0, label, val);
					}
					else if (searchField == Contact.TEL) {
						// phone numbers
						if (label == 0) {
							// An any-phone code stores the number under the home label.
							label = Contact.ATTR_HOME;
						}						
						// the number with that label; a contact without one gets it
						int index = c.countValues(Contact.TEL) - 1;
						// Scans from the last value down, so it finds the last number whose
						// attribute equals the label exactly. Example: labels [home, work, home]
						// with label home replace index 2. When none match, the number is added as
						// a new value.
						while (index >= 0 && c.getAttributes(Contact.TEL, index) != label) {
							index--;
						}
						if (index < 0) {
							c.addString(Contact.TEL, label, val);
						} else {
							c.setString(Contact.TEL, index, label, val);
						}
					}
					else {
						// Returning inside the try still runs the finally that closes the list.
						return false;
					}
					// Without commit the change would not be saved to the list.
					c.commit();
					retVal = true;
				}
				else {
					retVal = false;
				}
			} 
			catch (SecurityException s) {
				retVal = false;
			} 
			catch (Exception e) {			
				retVal = false;
			} finally {
				if (cl != null) {
					try { cl.close(); } catch (PIMException pe) { };
				}
			}
		}
		else if (cl != null) {
			try { cl.close(); } catch (PIMException pe) { };
		}
		return retVal;
	}
	
	/**
	 * Removes the contact with this uid through its own read-write list; false if not found or on
	 * failure.
	 */
	public final boolean deleteContact(String uid) {
		boolean retVal = false;
		ContactList cl = (ContactList) openContactList(PIM.READ_WRITE);
		Contact c = (Contact)findContact(uid, cl);
		// if we found the contact, delete it
		if (cl != null && c != null) {
			try {
				cl.removeContact(c);
				retVal = true;
			} 
			catch (SecurityException s) {
				retVal = false;
			} 
			catch (Exception e) {			
				retVal = false;
			} finally {
				if (cl != null) {
					try { cl.close(); } catch (PIMException pe) { };
				}
			}
		}
		else if (cl != null) {
			try { cl.close(); } catch (PIMException pe) { };
		}
		return retVal;	
	}

	public final boolean addContact(String firstName, String lastName, String secondName,
							 String mainPhone, String mobilePhone, String workPhone, 
							 String homePhone, String storage) {
		// The SIM book is refused; any other storage value, including null, uses the default
		// contact list.
		if (storage != null && storage.equals("SIM")) {			
			// explicitly fail if the sim book is requested
			return false;
		}
		
		ContactList cl = (ContactList) openContactList(PIM.READ_WRITE);
		Contact c  = null;
		if (cl == null) {
			return false;
		}
		
		try {
			c = cl.createContact();
			if (c == null) {
				return false;
			}
			
			// Last name goes to index 0 and first name to index 1, the layout mapFieldCodes uses.
			// The name field is added only if at least one of them is given.
			String[] names = new String[5];
			boolean addName = false;
			if (firstName != null) {
				names[1] = firstName;
				addName = true;
			}
			if (lastName != null) {
				names[0] = lastName;
				addName = true;
			}
			if (addName) {
				c.addStringArray(Contact.NAME, 0, names);
			}
			if (secondName != null) {
				c.addString(Contact.NICKNAME, 0, secondName);
			}
			// mainPhone is stored as home only when no homePhone is given, so with both set,
			// mainPhone is dropped.
			if (mainPhone != null) {
				if (homePhone == null) {
					c.addString(Contact.TEL, Contact.ATTR_HOME, mainPhone);
				}
			}
			if (mobilePhone != null) {
				c.addString(Contact.TEL, Contact.ATTR_MOBILE, mobilePhone);
			}
			if (workPhone != null) {
				c.addString(Contact.TEL, Contact.ATTR_WORK, workPhone);
			}
			if (homePhone != null) {
				c.addString(Contact.TEL, Contact.ATTR_HOME, homePhone);
			}
			c.commit();
		} 
		catch (SecurityException s) {
			return false;
		} 
		catch (Exception e) {			
			return false;
		} finally {
			if (cl != null) {
				try { cl.close(); } catch (PIMException pe) { };
			}
		}

		// True is reached only after commit succeeds; the early returns above still pass through
		// the finally that closes the list.
		return true;
	}

	/**
	 * Creates an event with a summary, a start time and an alarm value of 0, each added only if
	 * the list supports that field. The list is closed only when commit succeeds.
	 */
	public final boolean addEvent(String title, long startTime) {
		
		PIM p = PIM.getInstance();

		EventList el  = null;
		Event e = null;
	    
		try {
			el = (EventList) p.openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
			e = el.createEvent();

			if (el.isSupportedField(Event.SUMMARY)) {			
				e.addString(Event.SUMMARY, 0, title);
			}

			if (el.isSupportedField(Event.START)) {			
	    		e.addDate(Event.START, 0, startTime);
	    	}
			
			if (el.isSupportedField(Event.ALARM)) {			
	    		e.addInt(Event.ALARM, 0, 0);
	    	}
	    
			e.commit();   
			el.close();
			return true;
		} 
		catch (SecurityException s) {
			return false;
		} 
		catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Same contract as openContactList, but for the event list.
	 */
	public final Object openEventList(int mode) {
		EventList el = null;
		try {
			PIM p = PIM.getInstance();			
			el = (EventList) p.openPIMList(PIM.EVENT_LIST, mode);			
			return el;
		} 
		catch (SecurityException s) {
			if (el != null) {
				try { el.close(); } catch (PIMException pe) { };
			}
			return null;
		} 
		catch (Exception e) {
			if (el != null) {
				try { el.close(); } catch (PIMException pe) { };
			}
			return null;
		}
	}

	public final void closeEventList(Object eventList) {
		if (eventList instanceof EventList) {
			// Any other exception raised by close is ignored as well.
			try { ((EventList)eventList).close(); } catch (PIMException pe) { } catch (Exception e) { };
		}		
	}
	
	/**
	 * The title argument is compared with each event's UID field, not its summary, so callers pass
	 * the strings getEventTitles returns.
	 */
	private static Object findEvent(String title, Object eventList) {
		Event event = null;

		if (eventList == null || title == null ||	title.equals("") || title.equals(" ")) {
			return null;
		}
		
		try {
			// find the event with this uid
			Event template = ((EventList)eventList).createEvent();
			if (((PIMList)eventList).isSupportedField(Event.UID)) {
				template.addString(Event.UID, 0, title);
				Enumeration events = ((EventList)eventList).items(template);
				if (events.hasMoreElements()) {
					event = (Event)events.nextElement();
				}
			}
		} 
		catch (SecurityException s) {
			if (eventList != null) {
				try { ((EventList)eventList).close(); } catch (PIMException pe) { };
			}
			return null;
		} 
		catch (Exception e) {			
			if (eventList != null) {
				try { ((EventList)eventList).close(); } catch (PIMException pe) { };
			}
			return null;
		}

		return event;
	}

	/**
	 * Returns the UID of each event, or null when there are none, UID is unsupported, or an error
	 * occurs; the list is closed in every case.
	 */
	public final Vector getEventTitles() {

		Vector eventTitles = new Vector();
		EventList el = null;
		try {
			el = (EventList) openEventList(PIM.READ_ONLY);
			if (el == null) {
				return null;
			}
			Enumeration events = el.items();

			while (events.hasMoreElements()) {
				Event nextEvent = (Event)events.nextElement();
				if (el.isSupportedField(Event.UID)) {
					eventTitles.addElement(nextEvent.getString(Event.UID, 0));	
				}
			}	
			if (eventTitles.size() > 0) {
				return eventTitles;
			}
		}
		catch (SecurityException s_) {
		}
		catch (Exception e) {
		} finally {
			if (el != null) {
				try { el.close(); } catch (PIMException pe) { };
			}
		}
		return null;
	}

	public final String getEventField(String title, int field, Object eventList) {

		String retField = null;
		Event e = null;
		
		boolean closeList = true; 
		PIMList el = null;
		if (eventList == null) {
			// If opening fails, el is null, findEvent returns null, and the method returns null.
			el = (EventList) openEventList(PIM.READ_ONLY);
		}
		else {
			// caller is responsible for closing
			closeList = false;
			el = (EventList)eventList;
		}
		
		e = (Event)findEvent(title, el);
		
		// Stays -1 unless the code is 26 (summary) or 27 (start).
		int searchField = -1;
				
		if (el != null && e != null) {
			// if we found the event, we can try to grab the field
			try {
				if (field == 26) {
					searchField = Event.SUMMARY;
				}
				else if (field == 27) {
					searchField = Event.START;
				}

				if (el.isSupportedField(searchField)) {
					int fieldType = el.getFieldDataType(searchField);
					// A date is returned as the decimal string of its long value; for example,
					// 1000 becomes "1000".
					if (fieldType == PIMItem.DATE) {
						long date = e.getDate(searchField, 0);
						retField = date + "";
					}
					else if (fieldType == PIMItem.STRING) {
						retField = e.getString(searchField, 0);
					}
					else {
						retField = null;
					}
				} 
				else {
					// This early return still runs the finally that closes a self-opened list.
					return null;
				}				
			} 
			catch (SecurityException s) {
				retField = null;
			} 
			catch (Exception ex) {			
				retField = null;
			} finally {
				if (closeList == true && el != null) {
					try { el.close(); } catch (PIMException pe) { };
				}
			}
		}
		else {
			if (closeList == true && el != null) {
				try { el.close(); } catch (PIMException pe) { };
			}
		}

		return retField;
	}
	
	/**
	 * Always opens its own read-write list and closes it on every path.
	 */
	public final boolean setEventField(String title, String value, int field) {
		boolean retVal = false;
		int searchField = -1;
		
		EventList el = (EventList) openEventList(PIM.READ_WRITE);
		Event e = (Event)findEvent(title, el);

		// if we found the event, try to set the field 
		if (el != null && e != null) {
			try {
				if (field == 26) {
					// summary
					searchField = Event.SUMMARY;
				}
				else if (field == 27) {
					// start (scheduled time)
					searchField = Event.START;
				}

				if (el.isSupportedField(searchField)) {
					final int dataType = el.getFieldDataType(searchField);
					// A date change replaces the event: the new event gets the old summary and a
					// start parsed from value, and no other fields are copied. parseLong runs
					// before removeEvent, so a non-numeric value fails and leaves the old event in
					// place.
					if (dataType == PIMItem.DATE) {
						// a date is changed by replacing the event with a new one
						Event nuevo = el.createEvent();
						if (el.isSupportedField(Event.SUMMARY)) {
							nuevo.addString(Event.SUMMARY, 0, e.getString(Event.SUMMARY, 0));
						}
						if ((el.isSupportedField(Event.START))) {
							nuevo.addDate(Event.START, 0, Long.parseLong(value));
						}
						el.removeEvent(e);
						nuevo.commit();
						retVal = true;
					}
					else if (dataType == PIMItem.STRING) {
						// String fields such as the summary are changed in place on the existing
						// event.
						e.setString(searchField, 0, PIMItem.ATTR_NONE, value);
						e.commit();	
						retVal = true;
					}
					else {
						// not a string or date field
						retVal = false;
					}
				}
				else {
					// field not supported
					retVal = false;
				}
			} 
			catch (SecurityException s) {
				retVal = false;
			} catch (Exception ex) {			
				retVal = false;
			} finally {
				if (el != null) {
					try { el.close(); } catch (PIMException pe) { };
				}
			}
		}
		else {
			if (el != null) {
				try { el.close(); } catch (PIMException pe) { };
			}
		}
		
		return retVal;
	}
	
	/**
	 * Removes the event whose UID equals title; false if it is not found or on failure.
	 */
	public final boolean deleteEvent(String title) {
		boolean retVal = false;
		EventList el = (EventList) openEventList(PIM.READ_WRITE);
		Event e = (Event)findEvent(title, el);
		// if we found the event, delete it
		if (el != null && e != null) {
			try {
				el.removeEvent(e);
				retVal = true;
			} 
			catch (SecurityException s) {
				retVal = false;
			} 
			catch (Exception ex) {			
				retVal = false;
			} finally {
				if (el != null) {
					try { el.close(); } catch (PIMException pe) { };
				}
			}
		}
		else  {
			if (el != null) {
				try { el.close(); } catch (PIMException pe) { };
			}
			retVal = false;
		}		
		return retVal;
	}
	
}

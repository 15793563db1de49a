/* Stand-in for JSR-75 javax.microedition.pim (absent from MicroEmulator 2.0.4): the phone's agenda, kept in
   user.home/.microemulator/pim/events.txt. */
package javax.microedition.pim;

class Agenda extends ItemList implements EventList {

	Agenda() throws PIMException {
		super("events.txt", Event.UID, new int[] { Event.ALARM, PIMItem.INT, Event.START, PIMItem.DATE, Event.SUMMARY,
				PIMItem.STRING });
	}

	Item newItem() {
		return new Entry(this);
	}

	public Event createEvent() {
		return new Entry(this);
	}

	public void removeEvent(Event event) throws PIMException {
		remove(event);
	}

	private static final class Entry extends Item implements Event {
		Entry(ItemList list) {
			super(list);
		}
	}
}

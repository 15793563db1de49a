/* Stand-in for JSR-75 javax.microedition.pim (absent from MicroEmulator 2.0.4): the phone's address book and agenda. */
package javax.microedition.pim;

public interface EventList extends PIMList {

	Event createEvent();

	void removeEvent(Event event) throws PIMException;
}

/*
 * Keeps a process-wide table of name and value pairs, sorted by name so that lookups can use a
 * binary search. register and lookup share the static list and the insert position that find
 * leaves behind, and both are synchronized on the class.
 */
package app.action;

import app.util.AppException;
import java.util.Vector;

public final class LocalRegistration {
	private String name;
	private String value;

	private static Vector entries = new Vector(10,10);
	private static int insert_pos;


	public LocalRegistration(String lname,String lvalue) {
		this.name = lname.toUpperCase().trim(); // find compares with the name in this form
		this.value = lvalue;
	}

	public synchronized static void register(LocalRegistration local_entry) throws AppException{
		int index;

		if((index = find(local_entry.name)) != -9999999) {
			throw new AppException("Duplicate Local Registration: " + local_entry.name);
		}
		else {
                    // insert_pos was set by the find call just above, so inserting there keeps the
                    // names in sorted order.
                    entries.insertElementAt(local_entry, insert_pos);
		}
	}


	public synchronized static String lookup(String name) {
		int index;
		LocalRegistration entry;

		if((index = find(name)) != -9999999) {
			entry = (LocalRegistration)entries.elementAt(index);
			return entry.value;
		}
		else return null;
	}

	/**
	 * On a miss, find returns -9999999 and sets insert_pos. For example, with A and C stored and
	 * key B: middle 0 gives res 1, so first moves to 1; then C gives res -1, which leaves
	 * insert_pos at 1.
	 */
	private static int find(String name) {
		int last = entries.size()-1, first = 0, res, middle;

		if (last < 0) {
			insert_pos = 0;
			return -9999999;
		}

		while(true) {
			middle = (last+first)/2;
			res =  -( ((LocalRegistration)entries.elementAt(middle)).name.compareTo(name.toUpperCase().trim()));

			if (res == 0) return middle;
			else {
				if (last == first) { // one element
					if (res < 0)last = last;
					else last = last + 1;

					insert_pos = last;
					return -9999999;
				} else {
					if (res < 0) last = middle;
					else {
						if (first == middle) {
							if (last == first +1) first = last;
							else {
								insert_pos = first + 1;
								return -9999999;
							}
						} else {
							first = middle;
						}
					}
				}
			}
		}
	}
}

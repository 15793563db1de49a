/*
 * Lets the user pick a contact, and optionally one of its numbers, from lists that the PimManager
 * scheduler fills into shared vectors and shows through media.showChoiceList. lookup runs the
 * contact choice; for a single match with donumbers set, findIndex runs a second choice over that
 * contact's number labels. Both methods write the ambiguous flag, so an ambiguous number choice
 * also yields the ambiguous code.
 */
import java.util.Vector;

public final class Autocomplete extends MediaBase {

	private boolean ambiguous = false;
	private Vector names = new Vector();
	private Vector uids = new Vector();
	private Vector numberLabels = new Vector();
	private Vector numbers = new Vector();
	
	/**
	 * Returns null when inactive. Otherwise it returns a String "uid:number" or "uid:null" on a
	 * single match, Integer -2 when a choice was ambiguous, and Integer -1 for no match or any
	 * exception. The finally block restores the canvas on every path past the active check.
	 */
	public final Object lookup(String value, boolean donumbers) {
		String result = null;

		if (!active) return null;
		
		try {
			String txt = value;
			if (txt == null) txt = "";
			ambiguous = false;
			String key = null;

			// build search category
			PimManager manager = (PimManager)stats.getScheduler();
			int count;
			int[] state = null;
			// With no contacts, count is zero, ids and options are empty arrays, and state is the
			// single entry {1} instead of {0, 1}.
			if ((count = manager.listContactNames(names, uids)) != 0) {

				state = new int[2];
				state[0] = 0;
				state[1] = 1;
			} else {
				state = new int[1];
				state[0] = 1;
			}
				
			int[] ids = new int[count];
			String[] options = new String[count];
			for (int i = 0; i < count; i++) {
				ids[i] = i;
				options[i] = (String)names.elementAt(i);
			}				

			int[] found = media.showChoiceList(txt, ids, options, state);
			
			// second entry: 1 = ambiguous, 0 = single match at index found[0]
			int val = -1;
			if (found[1] == 1) {
				ambiguous = true;
			} else if (found[1] == 0) {
				val = found[0];
			}
			
			if (val >= 0) {
				key = (String)uids.elementAt(val);
				if (donumbers) {
					// do contact lookup
					int numVal = findIndex(txt, key);
					if (numVal >= 0) {
						String numKey = (String)numbers.elementAt(numVal);
						result = key + ":" + numKey;
					}
				} else {
					result = key + ":null";
				}
			}
			
		} catch (Exception ex) {
			return new Integer(-1);
		}
		finally {
			media.setCanvasCurrent(true);
		}
		
		if (result == null) {
			return ambiguous ? new Integer(-2) : new Integer(-1);
		} else {
			return result;
		}
	}

	private int findIndex(String text, String key) {
		ambiguous = false;
		
		// build numbers search category
		PimManager pim = (PimManager)stats.getScheduler();
		int count;
		int[] state = null;
		if ((count = pim.getContactNumbers(key, numberLabels, numbers)) != 0) {

			state = new int[2];
			state[0] = 0;
			state[1] = 1;
		} else {
			state = new int[1];
			state[0] = 1;
		}
			
		int[] ids = new int[count];
		String[] options = new String[count];
		for (int i = 0; i < count; i++) {
			ids[i] = i;
			options[i] = (String)numberLabels.elementAt(i);
		}				

		int[] found = media.showChoiceList(text, ids, options, state);

		if (found[1] == 1) {
			ambiguous = true;
			return -1;
		} else if (found[1] == 0) {
			return found[0];
		} else {
			return -1;
		}
	
	}
 
}

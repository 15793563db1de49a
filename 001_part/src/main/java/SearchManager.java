/*
 * Runs contact queries through the PIM layer and keeps their results in static tables under a
 * caller-chosen key. search parses the query, takes its sort order and limit, and collectMatches
 * opens the contact list, tests each name against the parsed ParamTable conditions, inserts
 * matches in sorted order, trims to the limit and closes the list. Both the matched names and the
 * parsed conditions are stored, so refreshAll and refreshAfterChange can edit contacts and rerun
 * every stored query, and removeItem can prune deleted ids. The other methods copy stored results
 * into scene variables through SceneController and then start a success or error node. getInstance
 * must run before search because it fills the static operator name arrays that the parser needs.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SearchManager {
    private static SearchManager instance = null;
    private SceneController storage = null;
    private PimManager pimManager = null;
    /**
     * Maps a search key to the Vector of matching contact names, in sort order and trimmed to the
     * limit.
     */
    private static Hashtable resultsByKey = new Hashtable();
    /**
     * Maps a search key to its parsed conditions so the query can be rerun after contacts change.
     */
    private static Hashtable rawResultsByKey = new Hashtable();
    private static String[] ascNames = null;
    private static String[] descNames = null;
    /**
     * Passed to SortOrder.insertSorted with the result vector; emptied before each collection so
     * values from an earlier run are not mixed in.
     */
    private Vector sortValues = new Vector();
    private SortOrder sortOrder = null;
    private int sortIndex = -1;
    /**
     * -1 means no cap on the number of results.
     */
    private int limit = -1;
    /**
     * Filled at most once, by refreshRecord when no search results exist; nothing here reloads it
     * afterwards.
     */
    private Vector cachedContactNames = null;

    private SearchManager(PimManager pimManager_, SceneController sceneStorage) {
        this.pimManager = pimManager_;
        this.storage = sceneStorage;
        // Until a query supplies its own ordering, results sort ascending by LASTNAME.
        this.sortOrder = new SortOrder("BY_ASC");
        this.sortOrder.setColumn("LASTNAME");
    }

    /**
     * The arguments matter only on the first call; later calls return the existing instance and
     * ignore them.
     */
    public static SearchManager getInstance(PimManager pimManager_, SceneController sceneStorage) {
        if (instance == null) {
            instance = new SearchManager(pimManager_, sceneStorage);
            ascNames = new String[16];
            for (int i = 0; i < 16; i++) {
                ascNames[i] = StringOperators.operatorName(ParamTable.idtableLower[i]);
            }
            descNames = new String[9];
            for (int i = 0; i < 9; i++) {
                descNames[i] = SearchFilter.nameOf(ParamTable.idtableUpper[i]);
            }
        }
        return instance;
    }

    /**
     * Drops only the singleton; the static result tables survive, and the next getInstance
     * rebuilds the name arrays.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Does nothing when key or query is null. A parsed ordering replaces sortOrder and stays for
     * later searches, while the limit is overwritten on every call.
     */
    public final void search(String key, String queryString) {
        if (key != null && queryString != null) {
            Vector vector;
            QueryParser parser = new QueryParser(this.storage, new ParamTable());
            parser.parse(queryString, ascNames, descNames);
            AbstractTable[] conditions = parser.getConditions();
            if (parser.getOrderBy() != null) {
                this.sortOrder = parser.getOrderBy();
            }
            this.limit = parser.getLimit();
            this.sortValues.removeAllElements();
            if (this.sortOrder != null) {
                this.sortIndex = this.sortOrder.getColumn();
            }
            // Results are stored only if conditions were parsed and the contact list could be
            // read; otherwise any earlier entry under this key is kept.
            if (conditions != null && (vector = collectMatches(conditions)) != null) {
                resultsByKey.put(key, vector);
                rawResultsByKey.put(key, conditions);
            }
        }
    }

    /**
     * Removes only the names; the stored conditions remain, so a later refreshAll or
     * refreshAfterChange recreates this key's results.
     */
    public static void clearResults(String key) {
        resultsByKey.remove(key);
        System.gc();
    }

    /**
     * Returns null if the contact list cannot be opened or its names cannot be read, closing the
     * list in the second case.
     */
    private Vector collectMatches(AbstractTable[] conditions) {
        Vector vector = new Vector();
        Object contactList = this.pimManager.openContactList(1);
        if (contactList == null) {
            return null;
        }
        Vector contactNames = this.pimManager.getContactNames(contactList);
        if (contactNames == null) {
            this.pimManager.closeContactList(contactList);
            return null;
        }
        int size = contactNames.size();
        for (int i = 0; i < size; i++) {
            boolean matched = false;
            String name = (String) contactNames.elementAt(i);
            // Conditions combine as alternatives: the first matching ParamTable adds the name and
            // stops the inner loop, so a name is added at most once.
            for (int j = 0; j < conditions.length && !matched; j++) {
                ParamTable table = null;
                AbstractTable condition = conditions[j];
                if (!(condition == null || !(condition instanceof ParamTable) || (table = (ParamTable) condition) == null)) {
                    if (table.matchAll(name, this.pimManager, contactList)) {
                        matched = true;
                        if (this.sortOrder == null || this.sortIndex == -1) {
                            vector.addElement(name);
                        } else {
                            Object sortValue = ParamTable.evaluate(name, this.sortIndex, this.pimManager, contactList);
                            if (sortValue == null) {
                                // A contact lacking the sort field gets an empty sort value rather
                                // than being dropped.
                                sortValue = "";
                            }
                            this.sortOrder.insertSorted(vector, name, this.sortValues, (String) sortValue);
                        }
                    }
                }
            }
        }
        this.pimManager.closeContactList(contactList);
        // With limit 3 and 5 matches, only the first 3 in sorted order are kept.
        if (this.limit != -1 && this.limit < vector.size()) {
            Vector trimmed = new Vector(this.limit);
            for (int i = 0; i < this.limit; i++) {
                trimmed.addElement(vector.elementAt(i));
            }
            vector = trimmed;
        }
        return vector;
    }

    /**
     * Returns null for an unknown key or an index at or past the end; a negative index such as -1
     * makes elementAt throw, which is also turned into null.
     */
    private static String getResultAt(String key, int index) {
        Vector vector;
        if ((vector = (Vector) resultsByKey.get(key)) == null || index >= vector.size()) {
            return null;
        }
        try {
            return (String) vector.elementAt(index);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Copies a window of stored results into targetVars and starts a node for each slot; slots
     * holding "NULLID" in the name arrays are passed over. Returns how many slots had a result and
     * a usable found node.
     */
    public final int updateRecords(String key, String indexVar, String anchorId, Integer offset, String[] targetVars, String[] foundNodes, String[] missingNodes) {
        Vector vector;
        int count = 0;
        // Proceeds only when the key has results and either indexVar alone is given or both
        // anchorId and offset are given.
        if (((Vector) resultsByKey.get(key)) == null || ((indexVar == null || anchorId != null || offset != null) && (anchorId == null || offset == null))) {
            return 0;
        }
        int start = 0;
        boolean found = false;
        if (indexVar == null || anchorId != null || offset != null) {
            // position is taken relative to the given id in the stored results
            start = (vector = (Vector) resultsByKey.get(key)) != null ? vector.indexOf(anchorId) : -1;
            if (start != -1) {
                // The window starts offset places before the anchor: anchor at position 7 with
                // offset 2 gives start 5, which is also written back to indexVar when one is
                // named.
                start -= offset.intValue();
                if (indexVar != null) {
                    try {
                        this.storage.setVariable(indexVar, new Integer(start));
                    } catch (Exception e) {
                    }
                }
                found = true;
            }
        } else {
            try {
                // Without an anchor, the start position is read from the scene variable named by
                // indexVar; a failed read leaves found false and nothing is written.
                start = this.storage.getVariable(indexVar);
                found = true;
            } catch (Exception e) {
            }
        }
        if (found) {
            // Example: 3 targets, start 5 and 6 stored results fill slot 0 from index 5, while
            // indexes 6 and 7 lie past the end.
            for (int index = start; index < start + targetVars.length; index++) {
                String node = null;
                String resultAt = getResultAt(key, index);
                if (resultAt == null || !resultAt.equals("NULLID")) {
                    if (!(resultAt == null || foundNodes == null || foundNodes[index - start].equals("NULLID"))) {
                        count++;
                        node = foundNodes[index - start];
                    }
                } else if (missingNodes != null && !missingNodes[index - start].equals("NULLID")) {
                    node = missingNodes[index - start];
                }
                try {
                    if ((resultAt != null && !resultAt.equals("NULLID")) || targetVars[index - start].equals("NULLID")) {
                        if (!resultAt.equals("NULLID") && !targetVars[index - start].equals("NULLID")) {
                            this.storage.setTextContent(targetVars[index - start], resultAt);
                        }
                    } else {
                        if (missingNodes != null && !missingNodes[index - start].equals("NULLID")) {
                            node = missingNodes[index - start];
                        }
                        // A slot past the end clears its target to an empty string and uses that
                        // slot's missing node.
                        this.storage.setTextContent(targetVars[index - start], "");
                    }
                    this.storage.startNode(node);
                } catch (Exception e) {
                }
            }
        }
        return count;
    }

    /**
     * Looks up one field of the contact named by key, writes it to outVar according to valueType
     * and then starts successNode or errorNode.
     */
    public final void refreshRecord(String key, String fieldName, String outVar, String valueType, String successNode, String errorNode) {
        String nextNode = successNode;
        boolean found = true;
        int indexOfField = SearchFilter.indexOfField(fieldName);
        // With stored results, the contact must appear in one of them; without any, it is checked
        // against the full contact list, read once and cached.
        if (!resultsByKey.isEmpty()) {
            boolean inResults = false;
            Enumeration keys = resultsByKey.keys();
            while (true) {
                if (!keys.hasMoreElements()) {
                    break;
                }
                Vector vector = (Vector) resultsByKey.get((String) keys.nextElement());
                if (vector != null && vector.contains(key)) {
                    inResults = true;
                    break;
                }
            }
            found = inResults;
        } else {
            if (this.cachedContactNames == null) {
                Object contactList = this.pimManager.openContactList(1);
                if (contactList != null) {
                    this.cachedContactNames = this.pimManager.getContactNames(contactList);
                    this.pimManager.closeContactList(contactList);
                }
            }
            if (this.cachedContactNames == null || !this.cachedContactNames.contains(key)) {
                found = false;
            }
        }
        if (found) {
            Object fieldValue = ParamTable.evaluate(key, indexOfField, this.pimManager, null);
            if (fieldValue == null) {
                if (valueType == null || valueType.equals("STRING")) {
                    try {
                        this.storage.setTextContent(outVar, "");
                    } catch (Exception e) {
                    }
                }
                // A missing field value sends control to errorNode, after clearing a STRING
                // output.
                nextNode = errorNode;
            }
            if (fieldValue != null) {
                if (valueType != null && !valueType.equals("STRING")) {
                    // For STARTTIME, outVar names a node that is started when the value is true;
                    // for ACTIVE it names a node whose active state is set to the value.
                    if (valueType.equals("STARTTIME")) {
                        if (fieldValue instanceof Boolean) {
                            try {
                                if (((Boolean) fieldValue).booleanValue()) {
                                    this.storage.startNode(outVar);
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else if (valueType.equals("ACTIVE") && fieldValue instanceof Boolean) {
                        try {
                            this.storage.setNodeActive(outVar, ((Boolean) fieldValue).booleanValue());
                        } catch (Exception e) {
                        }
                    }
                } else {
                    try {
                        this.storage.setTextContent(outVar, fieldValue.toString());
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            nextNode = errorNode;
        }
        try {
            // A found contact whose value does not fit the requested type still ends at
            // successNode.
            this.storage.startNode(nextNode);
        } catch (Exception e) {
        }
    }

    /**
     * Writes the text of sourceVar into the named contact field, then reruns every stored query so
     * results reflect the edit.
     */
    public final void refreshAll(String key, String fieldName, String sourceVar, String valueType, String successNode, String errorNode) {
        boolean updated = false;
        String value = null;
        String nextNode;
        try {
            value = this.storage.getTextContent(sourceVar);
        } catch (Exception e) {
        }
        // Only STRING values are written; any other valueType leads straight to errorNode.
        if (valueType == null || valueType.equals("STRING")) {
            boolean known = false;
            int i;
            for (i = 0; i < SearchFilter.fieldNames.length && !known; i++) {
                if (fieldName.equals(SearchFilter.fieldNames[i])) {
                    known = true;
                }
            }
            if (known) {
                // The loop has already advanced past the match, so i - 1 is its index: a match at
                // position 2 leaves i at 3 and passes 2.
                updated = this.pimManager.setContactField(key, i - 1, value);
            } else {
                updated = known;
            }
        }
        if (updated) {
            Enumeration keys = rawResultsByKey.keys();
            while (keys.hasMoreElements()) {
                this.sortValues.removeAllElements();
                String resultKey = (String) keys.nextElement();
                resultsByKey.put(resultKey, collectMatches((AbstractTable[]) rawResultsByKey.get(resultKey)));
            }
            nextNode = successNode;
        } else {
            nextNode = errorNode;
        }
        try {
            if (nextNode != null) {
                this.storage.startNode(nextNode);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the contact, then removes every occurrence of its id from each stored result; stored
     * conditions are left as they are.
     */
    public final void removeItem(String id, String successNode, String errorNode) {
        try {
            if (this.pimManager.deleteContact(id)) {
                Enumeration keys = resultsByKey.keys();
                while (keys.hasMoreElements()) {
                    Vector vector = (Vector) resultsByKey.get((String) keys.nextElement());
                    while (vector.contains(id)) {
                        vector.removeElement(id);
                    }
                }
                if (successNode != null) {
                    this.storage.startNode(successNode);
                    return;
                }
                return;
            }
            if (errorNode != null) {
                this.storage.startNode(errorNode);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The storage parameter goes to addContact and is separate from the storage field. If the
     * contact is added, every stored query is rerun; on failure nothing changes.
     */
    public final void refreshAfterChange(String firstName, String lastName, String secondName, String mainPhone, String mobilePhone, String workPhone, String homePhone, String storage) {
        if (this.pimManager.addContact(firstName, lastName, secondName, mainPhone, mobilePhone, workPhone, homePhone, storage)) {
            Enumeration keys = rawResultsByKey.keys();
            while (keys.hasMoreElements()) {
                this.sortValues.removeAllElements();
                String resultKey = (String) keys.nextElement();
                resultsByKey.put(resultKey, collectMatches((AbstractTable[]) rawResultsByKey.get(resultKey)));
            }
        }
    }
}

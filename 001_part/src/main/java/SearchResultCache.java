/*
 * Runs queries over event titles from a PimManager, caches the matching names per caller key, and
 * ties them to numbered alias keys that scene actions use to show, edit and delete events.
 * runQuery parses a query into TokenMatcher conditions and filterResults matches and sorts the
 * titles. Both the results and the conditions are kept in static tables, so bindAlias can re-run
 * every query after an edit. buildAliases must run before the alias-based methods, which look up
 * an event through aliasMap and report back by starting the onSuccess or fallback node on the
 * SceneController.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SearchResultCache {
    /**
     * Single instance handed out by create; the result and condition tables are static, so they
     * outlive clearInstance.
     */
    private static SearchResultCache instance = null;
    private SceneController store = null;
    private PimManager reader = null;
    /**
     * Query key to its Vector of matching event names; tokensByKey keeps the parsed conditions
     * under the same key.
     */
    private static Hashtable resultsByKey = new Hashtable();
    private static Hashtable tokensByKey = new Hashtable();
    /**
     * Alias key, a decimal counter string, to event name; filled by buildAliases and bindAlias.
     */
    private Hashtable aliasMap = new Hashtable();
    private int aliasCounter = 0;
    private static String[] columnNames = null;
    private static String[] labelNames = null;
    /**
     * Sort values passed alongside results to insertSorted; cleared before every filtering pass.
     */
    private Vector filterValues = new Vector();
    private SortOrder sortOrder = null;
    private int sortColumn = -1;
    /**
     * -1 means no limit on the number of results.
     */
    private int maxResults = -1;
    private Object scope = null;

    private SearchResultCache(PimManager reader, SceneController store) {
        this.reader = reader;
        this.store = store;
        sortOrder = new SortOrder("BY_ASC");
        sortOrder.setColumn("START");
    }

    public static SearchResultCache create(PimManager reader, SceneController store) {
        // Only the first call builds the instance and the name tables; later calls return it and
        // ignore their arguments.
        if (instance == null) {
            instance = new SearchResultCache(reader, store);
            columnNames = new String[18];
            for (int i = 0; i < 18; i++) {
                columnNames[i] = StringOperators.operatorName(TokenMatcher.operatorCodes[i]);
            }
            labelNames = new String[2];
            for (int i = 0; i < 2; i++) {
                labelNames[i] = SearchFilter.nameOf(TokenMatcher.fieldCodes[i]);
            }
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    public final void runQuery(String key, String query) {
        if (key != null && query != null) {
            QueryParser parser;
            (parser = new QueryParser(store, new TokenMatcher())).parse(query, columnNames, labelNames);
            AbstractTable[] tables = parser.getConditions();
            // An ORDER BY in the query replaces the current sort; without one the previous order,
            // ascending by START at first, stays.
            if (parser.getOrderBy() != null) {
                sortOrder = parser.getOrderBy();
            }
            maxResults = parser.getLimit();
            filterValues.removeAllElements();
            if (sortOrder != null) {
                sortColumn = sortOrder.getColumn();
            }
            Vector results;
            // Results and conditions are stored only when parsing produced conditions and the
            // event titles could be read; otherwise earlier entries for key remain.
            if (tables != null && (results = filterResults(tables)) != null) {
                resultsByKey.put(key, results);
                tokensByKey.put(key, tables);
            }
        }
    }

    /**
     * Drops only the results; the conditions in tokensByKey remain, so a later bindAlias re-run
     * puts this key back.
     */
    public static void evict(String key) {
        resultsByKey.remove(key);
        System.gc();
    }

    private Vector filterResults(AbstractTable[] tables) {
        Vector results = new Vector();
        Vector names = reader.getEventTitles();
        // The event list is opened before the null check and closed after matching; its scope is
        // passed to every matcher and value lookup.
        scope = reader.openEventList(1);
        if (names == null) {
            return null;
        }
        int size = names.size();
        for (int i = 0; i < size; i++) {
            boolean matched = false;
            String name = (String)names.elementAt(i);
            // A name is added at most once: the inner loop stops at the first TokenMatcher that
            // accepts it, and other table types are ignored.
            for (int j = 0; j < tables.length && !matched; j++) {
                TokenMatcher matcher = null;
                AbstractTable table;
                if ((table = tables[j]) != null && table instanceof TokenMatcher) {
                    matcher = (TokenMatcher)table;
                }
                if (matcher != null && matcher.matches(name, reader, scope)) {
                    matched = true;
                    if (sortOrder != null && sortColumn != -1) {
                        Object value;
                        // A missing sort value is sorted as an empty string.
                        if ((value = TokenMatcher.valueFor(name, sortColumn, reader, scope)) == null) {
                            value = "";
                        }
                        sortOrder.insertSorted(results, name, filterValues, (String)value);
                    } else {
                        results.addElement(name);
                    }
                }
            }
        }
        reader.closeEventList(scope);
        // Example: a limit of 5 with 8 matches keeps the first 5 in sorted order.
        if (maxResults != -1 && maxResults < results.size()) {
            Vector trimmed = new Vector(maxResults);
            for (int i = 0; i < maxResults; i++) {
                trimmed.addElement(results.elementAt(i));
            }
            results = trimmed;
        }
        return results;
    }

    private static String getResult(String key, int index) {
        Vector results;
        // Null for an unknown key or an index at or beyond the list size.
        if ((results = (Vector)resultsByKey.get(key)) != null && index < results.size()) {
            try {
                return (String)results.elementAt(index);
            } catch (ArrayIndexOutOfBoundsException e) {
                return null;
            }
        }
        return null;
    }

    private String findAliasKey(String value) {
        // Reverse lookup: a linear scan for the alias key whose name equals value, or null.
        Enumeration keys = aliasMap.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if (aliasMap.get(key).equals(value)) {
                return key;
            }
        }
        return null;
    }

    private String getAlias(String key) {
        return (String)aliasMap.get(key);
    }

    // Writes one page of results, starting at the resolved index, into the named text fields; "NULLID" marks an empty slot
    public final int fillRowValues(String key, String alias, String value, Integer offset, String[] names, String[] values, String[] defaults) {
        Vector vector = (Vector)resultsByKey.get(key);
        int count = 0;
        // Two call forms: alias alone reads the start index from that scene variable; value with
        // offset finds value in the results and starts offset rows before it, saving that start
        // into alias if given.
        if (vector != null && (alias != null && value == null && offset == null || value != null && offset != null)) {
            int start = 0;
            boolean found = false;
            if (alias != null && value == null && offset == null) {
                try {
                    start = store.getVariable(alias);
                    found = true;
                } catch (Exception e) {}
            } else {
                Vector results;
                if ((start = (results = (Vector)resultsByKey.get(key)) != null ? results.indexOf(value) : -1) != -1) {
                    // Example: value at index 7 with offset 2 gives start 5, so rows 5 to 5 +
                    // names.length - 1 are filled.
                    start -= offset.intValue();
                    if (alias != null) {
                        try {
                            store.setVariable(alias, new Integer(start));
                        } catch (Exception e) {}
                    }
                    found = true;
                }
            }
            if (found) {
                // Page row i uses names[i], values[i] and defaults[i]; a row with a real result
                // shows its alias key, while a missing or "NULLID" result blanks the field and may
                // select the default node.
                for (int index = start; index < start + names.length; index++) {
                    String selected = null;
                    String current;
                    if ((current = getResult(key, index)) != null && current.equals("NULLID")) {
                        if (defaults != null && !defaults[index - start].equals("NULLID")) {
                            selected = defaults[index - start];
                        }
                    } else if (current != null && values != null && !values[index - start].equals("NULLID")) {
                        // Only rows that have a result and a usable values entry are counted, and
                        // that count is the return value.
                        count++;
                        selected = values[index - start];
                    }
                    try {
                        if (current != null && (current == null || !current.equals("NULLID")) || names[index - start].equals("NULLID")) {
                            if (!current.equals("NULLID") && !names[index - start].equals("NULLID")) {
                                store.setTextContent(names[index - start], findAliasKey(current));
                            }
                        } else {
                            if (defaults != null && !defaults[index - start].equals("NULLID")) {
                                selected = defaults[index - start];
                            }
                            store.setTextContent(names[index - start], "");
                        }
                        // Each row starts its selected node, which stays null when neither values
                        // nor defaults apply; exceptions are swallowed per row so later rows still
                        // run.
                        store.startNode(selected);
                    } catch (Exception e) {}
                }
            }
        }
        return count;
    }

    public final void applyStringField(String key, String fieldName, String alias, String type, String onSuccess, String fallback, String format) {
        String target = onSuccess;
        int fieldIndex = SearchFilter.indexOfField(fieldName);
        String raw;
        // An unknown alias key starts the fallback node and stops.
        if ((raw = getAlias(key)) == null) {
            if (fallback != null) {
                try {
                    store.startNode(fallback);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
        Object value;
        // The field lookup uses no open scope; a null value clears the text field for the STRING
        // type and switches the node to start to fallback.
        if ((value = TokenMatcher.valueFor(raw, fieldIndex, reader, null)) == null) {
            if (type == null || type.equals("STRING")) {
                try {
                    store.setTextContent(alias, "");
                } catch (Exception e) {}
            }
            target = fallback;
        }
        if (value != null && (type == null || type.equals("STRING"))) {
            // For field index 27 with a format, the value is read as a long and formatted by
            // DateFormatter before it is shown.
            if (fieldIndex == 27 && format != null) {
                String text = value.toString();
                value = new DateFormatter(format, Long.parseLong(text)).format();
            }
            try {
                store.setTextContent(alias, value.toString());
            } catch (Exception e) {}
        }
        try {
            store.startNode(target);
        } catch (Exception e) {
            if (fallback != null) {
                try {
                    store.startNode(fallback);
                } catch (Exception e1) {}
            }
        }
    }

    public final void bindAlias(String key, String fieldName, String textField, String type, String onSuccess, String fallback) {
        String raw;
        if ((raw = getAlias(key)) == null) {
            if (fallback != null) {
                try {
                    store.startNode(fallback);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
        int fieldIndex = SearchFilter.indexOfField(fieldName);
        try {
            String text;
            // A missing text value counts as failure; a non-STRING type returns without changing
            // anything or starting a node.
            if ((text = store.getTextContent(textField)) == null) {
                if (fallback != null) {
                    store.startNode(fallback);
                }
                return;
            }
            if (type != null && !type.equals("STRING")) {
                return;
            }
            if (fieldIndex == 27) {
                DateFormatter formatter = new DateFormatter();
                // For field 27 the text is parsed by DateFormatter and the resulting number is
                // stored as text; a parse result of 0 is treated as failure.
                if ((text = String.valueOf(formatter.parse(text))).equals("0")) {
                    if (fallback != null) {
                        store.startNode(fallback);
                    }
                    return;
                }
            }
            if (reader.setEventField(raw, text, fieldIndex)) {
                // Re-run every stored query, then map the key to the first result that has no alias yet
                Enumeration enumeration = tokensByKey.keys();
                while (enumeration.hasMoreElements()) {
                    // Cleared before each query so sort values from one query do not mix with the
                    // next.
                    filterValues.removeAllElements();
                    String tokenKey = (String)enumeration.nextElement();
                    Vector vector = filterResults((AbstractTable[])tokensByKey.get(tokenKey));
                    resultsByKey.put(tokenKey, vector);
                }
                Enumeration aliasValues = aliasMap.elements();
                Vector aliased = new Vector();
                while (aliasValues.hasMoreElements()) {
                    aliased.addElement((String)aliasValues.nextElement());
                }
                Enumeration resultLists = resultsByKey.elements();
                String found;
                // Result lists are scanned in Hashtable order, so which list supplies the name is
                // unspecified. Example: results [a, b] with a already aliased maps key to b.
                scan: while (true) {
                    if (!resultLists.hasMoreElements()) {
                        found = null;
                        break;
                    }
                    Vector results = (Vector)resultLists.nextElement();
                    int i = 0;
                    do {
                        if (i >= results.size()) {
                            continue scan;
                        }
                        String candidate = (String)results.elementAt(i);
                        if (!aliased.contains(candidate)) {
                            found = candidate;
                            break scan;
                        }
                        i++;
                    } while (true);
                }
                // If every result already has an alias, key keeps its previous mapping, yet
                // onSuccess still starts.
                if (found != null) {
                    aliasMap.put(key, found);
                }
                if (onSuccess != null) {
                    store.startNode(onSuccess);
                }
                return;
            }
            if (fallback != null) {
                store.startNode(fallback);
            }
            return;
        } catch (Exception e) {
            if (fallback != null) {
                try {
                    store.startNode(fallback);
                } catch (Exception e1) {}
            }
            return;
        }
    }

    public final void removeAlias(String key, String onSuccess, String fallback) {
        String raw;
        if ((raw = getAlias(key)) == null) {
            if (fallback != null) {
                try {
                    store.startNode(fallback);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
        try {
            // After a delete, onSuccess starts before the name is removed from every cached result
            // list, all occurrences included.
            if (reader.deleteEvent(raw)) {
                if (onSuccess != null) {
                    store.startNode(onSuccess);
                }
                Enumeration enumeration = resultsByKey.keys();
                while (enumeration.hasMoreElements()) {
                    String resultKey = (String)enumeration.nextElement();
                    Vector vector = (Vector)resultsByKey.get(resultKey);
                    while (vector.contains(raw)) {
                        vector.removeElement(raw);
                        aliasMap.remove(raw);
                    }
                }
                return;
            }
            if (fallback != null) {
                store.startNode(fallback);
            }
            return;
        } catch (Exception e) {
            if (fallback != null) {
                try {
                    store.startNode(fallback);
                } catch (Exception e1) {}
            }
            return;
        }
    }

    public final void buildAliases(String key) {
        Vector vector;
        if ((vector = (Vector)resultsByKey.get(key)) == null) {
            return;
        }
        for (int i = 0; i < vector.size(); i++) {
            // contains tests the names, not the keys, so a name already aliased keeps its key.
            // Example: counter 3 and results [x, y] with x aliased gives y the key "3".
            if (!aliasMap.contains(vector.elementAt(i))) {
                aliasMap.put(new StringBuffer().append("").append(aliasCounter).toString(), vector.elementAt(i));
                aliasCounter++;
            }
        }
    }
}

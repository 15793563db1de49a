/*
 * Runs file searches described by a query string and keeps each result set in a static table under
 * a caller-chosen key, so later calls can page through it. A search parses the query into file
 * conditions, reduces their patterns to a set of start directories, walks the file system through
 * the helper, and records each match as a "pathIndex:entryIndex" string indexing two lists of
 * distinct directories and entry names. Results may be inserted in sorted order and cut to a limit
 * taken from the query. restoreSelection and findIndex read a stored set to write result paths
 * into scene nodes and start actions; updateProperty reads one file property into the scene.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResultCache
{
    /**
     * Maps each search key to a three-element array of Vectors: distinct directory strings,
     * distinct entry names, and result ids that point into those two lists.
     */
    private static Hashtable cache = new Hashtable();
    /**
     * Filled only on the first getInstance call and passed to every query parse, so no query can
     * be parsed before an instance exists.
     */
    private static String[] operators = null;
    private static String[] typeNames = null;
    private static ResultCache instance = null;
    private FileSystemHelper fs;
    private SceneController scene;
    private SortOrder sortOrder;
    /**
     * Holds the column code taken from sortOrder during a search; -1 means results are appended
     * unsorted.
     */
    private int sortField;
    /**
     * Result count cap from the last parsed query; -1 means no cap.
     */
    private int limit;
    /**
     * Passed to SortOrder.insertSorted with each sorted insert and emptied before each search.
     */
    private Vector selection;

    private ResultCache(FileSystemHelper fs, SceneController scene)
    {
        this.selection = null;
        this.fs = null;
        this.scene = null;
        this.selection = new Vector();
        this.sortOrder = null;
        this.sortField = -1;
        this.limit = -1;
        this.fs = fs;
        this.scene = scene;
        // Until a query supplies its own order, results sort ascending by FULLNAME, though sorting
        // only takes effect once search copies the column into sortField.
        this.sortOrder = new SortOrder("BY_ASC");
        this.sortOrder.setColumn("FULLNAME");
    }

    /**
     * Only the first call builds the instance and the name tables; the arguments of any later call
     * are ignored and the same instance is returned.
     */
    public static ResultCache getInstance(FileSystemHelper fs, SceneController scene)
    {
        if (ResultCache.instance == null)
        {
            ResultCache.instance = new ResultCache(fs, scene);
            ResultCache.operators = new String[20];
            for (int i = 19; i >= 0; i--)
                ResultCache.operators[i] = StringOperators.operatorName(FileCondition.operatorCodes[i]);
            ResultCache.typeNames = new String[17];
            for (int i = 16; i >= 0; i--)
                ResultCache.typeNames[i] = SearchFilter.nameOf(FileCondition.fieldCodes[i]);
        }
        return ResultCache.instance;
    }

    public final void search(String key, String query)
    {
        Vector names = null;
        if (key == null || query == null)
            return;
        Vector paths = new Vector();
        Vector entries = new Vector();
        Vector results = new Vector();
        Vector[] tables = {
            paths,
            entries,
            results
        };
        QueryParser parser = null;
        (parser = new QueryParser(this.scene, new FileCondition())).parse(query, ResultCache.operators, ResultCache.typeNames);
        AbstractTable[] conditions = parser.getConditions();
        if (parser.getOrderBy() != null)
            this.sortOrder = parser.getOrderBy();
        this.limit = parser.getLimit();
        this.selection.removeAllElements();
        if (this.sortOrder != null)
            this.sortField = this.sortOrder.getColumn();
        // With no parsed conditions nothing is stored, so any earlier result set under this key is
        // left as it was.
        if (conditions != null)
        {
            names = collectNames(conditions);
            this.collectResults(conditions, names, tables);
            // The tables are stored only after collectResults runs, so the limit has already
            // replaced tables[2] with the truncated Vector.
            ResultCache.cache.put(key, tables);
        }
    }

    public static void invalidate(String key)
    {
        ResultCache.cache.remove(key);
        // Only asks the JVM for a collection; dropping the entry is what frees the tables.
        System.gc();
    }

    public static void clearAll()
    {
        ResultCache.cache.clear();
        System.gc();
    }

    private static Vector collectNames(AbstractTable[] conditions)
    {
        Vector names = new Vector();
        for (int i = 0; i < conditions.length; i++)
        {
            String pattern = ((FileCondition)conditions[i]).getPattern();
            if (pattern.endsWith("*"))
            {
                if (pattern.compareTo("/*") == 0)
                {
                    names.removeAllElements();
                    names.addElement(pattern);
                    return names;
                }
                // A wildcard pattern replaces the names it already covers
                Vector covered = new Vector();
                for (int j = 0; j < names.size(); j++)
                {
                    String name = (String)names.elementAt(j);
                    if (name.startsWith(pattern.substring(0, pattern.length() - 1)))
                        covered.addElement(name);
                }
                // Removal runs only after the scan because removing while iterating names by index
                // would skip elements.
                for (int j = covered.size() - 1; j >= 0; j--)
                    names.removeElement(covered.elementAt(j));
            }
            names.addElement(pattern);
        }
        return names;
    }
    
    private void collectResults(AbstractTable[] conditions, Vector names, Vector[] tables)
    {
        boolean recursive = false;
        Enumeration patterns = names.elements();
        this.selection.removeAllElements();
        while (patterns.hasMoreElements())
        {
            String dir;
            recursive = false;
            dir = (String)patterns.nextElement();
            // A trailing "*" marks the directory for a recursive walk; the star is stripped before
            // listing.
            if (dir.endsWith("*"))
            {
                recursive = true;
                dir = dir.substring(0, dir.length() - 1);
            }
            walkPath(dir, conditions, recursive, tables);
        }
        Vector results = tables[2];
        // Keeps only the first limit entries in their current (possibly sorted) order; for a limit
        // of 5 and 8 results, ids 0 to 4 remain.
        if (this.limit != -1 && this.limit < results.size())
        {
            Vector limited = new Vector(this.limit);
            for (int i = 0; i < this.limit; i++)
                limited.insertElementAt(results.elementAt(i), i);
            tables[2] = limited;
        }
    }
    
    /**
     * Recurses depth-first into each subdirectory entry before testing that entry against the
     * conditions, so deeper matches are added before their parent directory entry. All results go
     * into the shared tables, and a null listing yields nothing.
     */
    private void walkPath(String dir, AbstractTable[] conditions, boolean recursive, Vector[] tables)
    {
        AbstractTable condition = null;
        Enumeration children = this.fs.listDirectory(dir);
        Vector paths = tables[0];
        Vector entries = tables[1];
        Vector results = tables[2];
        while (children != null && children.hasMoreElements())
        {
            String entry = (String)children.nextElement();
            if (recursive && entry.endsWith("/"))
                this.walkPath((dir.equals("/") ? "" : dir) + entry, conditions, true, tables);
            for (int i = 0; i < conditions.length; i++)
            {
                condition = conditions[i];
                FileCondition fileCondition = (FileCondition)condition;
                if (fileCondition != null &&
                fileCondition.matchesDirectory(dir) && fileCondition.matches(dir, entry, this.fs))
                {
                    String path = dir;
                    // Stored directories lose their leading slash and entries lose their trailing
                    // slash, so one file reached through different conditions maps to the same
                    // pair of indices.
                    if (dir.startsWith("/"))
                        path = path.substring(1, dir.length());
                    int pathIndex = paths.indexOf(path);
                    if (pathIndex == -1)
                    {
                        paths.addElement(path);
                        pathIndex = paths.size() - 1;
                    }
                    if (entry.endsWith("/"))
                        entry = entry.substring(0, entry.length() - 1);
                    int entryIndex = entries.indexOf(entry);
                    if (entryIndex == -1)
                    {
                        entries.addElement(entry);
                        entryIndex = entries.size() - 1;
                    }
                    // Results are stored as "pathIndex:entryIndex" pairs
                    String resultId = pathIndex + ":" + entryIndex;
                    // An entry matched by several conditions is stored once because the id string
                    // is the same each time.
                    if (!results.contains(resultId))
                        if (this.sortOrder != null &&
                        this.sortField != -1)
                        {
                            Object value = null;
                            // The sort value is read from the stored path plus entry; a missing
                            // value sorts as the empty string.
                            value = FileCondition.getProperty(path + entry, SearchFilter.nameOf(this.sortField), this.fs);
                            if (value != null)
                                this.sortOrder.insertSorted(results, resultId, this.selection, value.toString());
                            else
                                this.sortOrder.insertSorted(results, resultId, this.selection, "");
                        }
                        else
                            results.addElement(resultId);
                }
            }
        }
    }

    /**
     * Returns true when any condition parsed from the query matches the path, without touching the
     * stored results, sort order or limit.
     */
    public final boolean matchesPath(String path, String query)
    {
        boolean matched = false;
        
        String normalized = path.replace('\\', '/');
        if (!normalized.endsWith("/"))
            normalized += "/";
        int slash = 0;
        
        // After this loop slash is one past the last "/", and the decrement moves it onto that
        // slash; dir keeps everything through it and name is what follows.
        while (normalized.indexOf("/", slash) != -1)
            slash = normalized.indexOf("/", slash) + 1;
        
        slash--;
        
        String dir = normalized.substring(0, slash + 1);
        String name = normalized.substring(slash + 1);
        QueryParser parser = null;
        (parser = new QueryParser(this.scene, new FileCondition())).parse(query, ResultCache.operators, ResultCache.typeNames);
        AbstractTable[] conditions = parser.getConditions();
        if (conditions != null)
            for (int i = 0; i < conditions.length; i++)
                matched = (matched || ((FileCondition)conditions[i]).matches(dir, name, this.fs));
        else
            matched = false;
        return matched;
    }

    /**
     * Writes up to targets.length consecutive result paths from the stored set into target nodes
     * and starts a found or missing action per slot. It returns how many slots had a result and a
     * found action other than "NULLID". The action arrays, if given, need at least targets.length
     * elements.
     */
    public final int restoreSelection(String key, String variable, String item, Integer offset, String[] targets, String[] foundActions, String[] missingActions)
    {
        int found = 0;
        int position = 0;
        Vector[] tables = (Vector[])ResultCache.cache.get(key);
        if (tables == null)
            return found;
        // Only two call forms pass: a variable alone, whose value gives the start index, or an
        // item with an offset, with the variable optional.
        if ((variable == null || item != null || offset != null) && (item == null || offset == null))
            return found;
        int start = 0;
        boolean positioned = false;
        if (variable != null && item == null && offset == null)
            try
            {
                start = this.scene.getVariable(variable);
                positioned = true;
            }
            catch (Exception e) {}
        else
        {
            if ((start = this.findIndex(key, item, offset)) != -1)
            {
                // The window starts offset rows before the item; an item at index 7 with offset 2
                // gives start 5, so three targets show rows 5, 6 and 7.
                start -= offset;
                if (variable != null)
                    try
                    {
                        this.scene.setVariable(variable, new Integer(start));
                    }
                    catch (Exception e) {}
                positioned = true;
            }
        }
        if (positioned)
        {
            String resultPath = null;
            for (int i = start; i < start + targets.length; i++)
            {
                resultPath = "NULLID";
                position = i;

                tables = (Vector[])ResultCache.cache.get(key);
                Vector paths = tables[0];
                Vector entries = tables[1];
                Vector results = tables[2];
                String dir = "";
                // A position outside the result list yields the "NULLID" marker, so that slot
                // takes the missing action and its target text is left unchanged.
                if (position < results.size() && position >= 0)
                {
                    String resultId = (String)results.elementAt(position);
                    int pathIndex = Integer.valueOf(
                                                        resultId.substring(0, resultId.indexOf(":"))).intValue();
                    int entryIndex = Integer.valueOf(resultId.substring(resultId.indexOf(":") + 1)).intValue();
                    dir = (String)paths.elementAt(pathIndex);

                    resultPath = dir + entries.elementAt(entryIndex);
                }
                else
                    resultPath = "NULLID";
                
                String action = null;
                if (resultPath == null || !resultPath.equals("NULLID"))
                {
                    if (resultPath != null && foundActions != null &&
                        !foundActions[i - start].equals("NULLID"))
                    {
                        found++;
                        action = foundActions[i - start];
                    }
                }
                else if (missingActions != null &&
                    !missingActions[i - start].equals("NULLID"))
                {
                    action = missingActions[i - start];
                }
                try
                {
                    if (!resultPath.equals("NULLID") &&
                        !targets[i - start].equals("NULLID"))
                        this.scene.setTextContent(targets[i - start], resultPath);
                    // Runs even when no action was chosen, passing null; any exception here is
                    // swallowed so the remaining slots are still processed.
                    this.scene.startNode(action);
                }
                catch (Exception e) {}
            }
        }
        return found;
    }

    public final void updateProperty(String path, String property, String target, String type, String successAction, String failAction, String dateFormat)
    {
        String normalized = path.replace('\\', '/');
        String action = successAction;
        Object value = null;
        Object connection = null;
        // If opening the plain path fails, it is retried with a trailing slash, so a directory
        // given without one can still be opened.
        if ((connection = this.fs.openConnection(normalized, 1)) == null)
        {
            if (!normalized.endsWith("/") && !normalized.equals(""))
                normalized += "/";
            connection = this.fs.openConnection(normalized, 1);
        }
        if (connection != null)
        {
            if ((value = FileCondition.getProperty(normalized, property, fs)) == null)
                action = failAction;
            this.fs.closeConnection(connection);
        }
        else
            action = failAction;
        if (connection != null && value != null)
            if (type == null || type.equals("STRING"))
            {
                // Under the STRING type a Boolean value writes nothing but keeps the success
                // action.
                if (!(value instanceof Boolean))
                    try
                    {
                        // Date properties are parsed as a long and formatted only when a format is
                        // given; a value that is not a number raises an exception and switches to
                        // the fail action.
                        if (value.toString() != null &&
                        (property.equals("CREATIONDATE") || property.equals("ACCESSDATE")
                        || property.equals("MODIFICATIONDATE")) && dateFormat != null)
                            value = (new DateFormatter(dateFormat, Long.parseLong(
                            value.toString()))).format();
                        this.scene.setTextContent(target, value.toString());
                    }
                    catch (Exception e)
                    {
                        action = failAction;
                    }
            }
            else if (type.equals("STARTTIME"))
            {
                if (value instanceof Boolean)
                    try
                    {
                        if (((Boolean)value).booleanValue())
                            this.scene.startNode(target);
                    }
                    catch (Exception e)
                    {
                        action = failAction;
                    }
            }
            else if (type.equals("ACTIVE") && value instanceof Boolean)
                try
                {
                    this.scene.setNodeActive(target, ((Boolean)value).booleanValue());
                }
                catch (Exception e)
                {
                    action = failAction;                  
                }
        try
        {
            // Whichever action remains, success or fail, is started last; a failure here is
            // ignored.
            this.scene.startNode(action);
        }
        catch (Exception e) {}
    }
    /**
     * Requires a stored set for key. Looks up the item's PATH (with a "/" added if non-empty) and
     * FULLNAME among the stored lists and returns the index of their combined id, or -1; an
     * unknown directory or name gives an index of -1, whose id cannot be in the results.
     */
    private int findIndex(String key, String item, Integer offset)
    {
        Vector entries;
        Vector[] tables = (Vector[])ResultCache.cache.get(key);
        Vector paths = tables[0];
        entries = tables[1];
        Vector results = tables[2];
        String dir = (String)FileCondition.getProperty(item,
            "PATH", this.fs);
        if (dir != null && dir.length() > 0)
            dir = dir + "/";
        String name = (String)FileCondition.getProperty(item,
            "FULLNAME", this.fs);
        int pathIndex = paths.indexOf(dir);
        int entryIndex = entries.indexOf(name);
        return results.indexOf(pathIndex + ":" + entryIndex);
    }
    

}

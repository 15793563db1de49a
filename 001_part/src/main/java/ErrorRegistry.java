/*
 * Keeps a shared list of error entries and answers whether an error code has a path that the scene
 * controller can open. parseError turns a dotted key into a Slot holding a category number and a
 * specific code. addEntry appends these Slots to the static list and updateEntry removes matching
 * ones, so neither needs the instance. hasError first tries entries for the exact code. It then
 * maps the code to a category, and hasErrorCategory climbs from narrow to broad categories until a
 * path loads or the chain reaches 0.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class ErrorRegistry
{
    /**
     * Created by the first getInstance call; later calls return it even when they pass a different
     * controller.
     */
    private static ErrorRegistry instance = null;
    private SceneController storage = null;
    /**
     * Holds Slot objects with startIndex as the category (1 error, 2 system, 3 network, 4 HTTP, 5
     * script) and endIndex as the specific code, or -1 for an entry covering a whole category;
     * duplicates are kept.
     */
    private static Vector entries = new Vector();

    private ErrorRegistry(SceneController storage)
    {
        this.storage = storage;
    }

    /**
     * Only the call that creates the instance uses its storage argument; synchronization stops two
     * racing first calls from building two instances.
     */
    public static synchronized ErrorRegistry getInstance(SceneController storage)
    {
        if (ErrorRegistry.instance == null)
        {
            ErrorRegistry.instance = new ErrorRegistry(storage);
        }

        return ErrorRegistry.instance;
    }

    /**
     * Every entry with this exact code is tried and the last one decides. Only a false result
     * moves on to the category switch. For example, code 17 (error.network.http.request) with no
     * exact entry tries category 4, then 3, then 1, then stops at 0.
     */
    public final boolean hasError(int code)
    {
        boolean result = false;

        Enumeration enumeration = entries.elements();

        while (enumeration.hasMoreElements())
        {
            Slot entry = (Slot) enumeration.nextElement();

            if (code == entry.endIndex)
            {
                result = isLoadable(entry.name);
            }
        }

        // Grouping follows parseError: 4, 12 to 15 and 20 to 22 are network codes (category 3); 16
        // to 19, 23 and 24 are HTTP (4); 1 to 3 and 5 to 11 are system (2); anything else,
        // including 0, goes to category 0, which is always false.
        if (!result) switch (code)
            {
                case 20:
                case 22:
                {
                    result = hasErrorCategory(3);
                    break;
                }
                case 25:
                case 26:
                {
                    result = hasErrorCategory(5);
                    break;
                }
                case 16:
                case 17:
                case 18:
                case 19:
                case 23:
                case 24:
                {
                    result = hasErrorCategory(4);
                    break;
                }
                case 12:
                case 13:
                case 14:
                case 15:
                case 21:
                case 4:
                {
                    result = hasErrorCategory(3);
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                {
                    result = hasErrorCategory(2);
                    break;
                }
                default:
                {
                    result = hasErrorCategory(0);
                }
            }

        return result;
    }

    /**
     * Only category-wide entries (endIndex -1) of this category count, with the last match
     * deciding. The fallback then goes 4 to 3, 2, 3 and 5 to 1, and 1 to 0, so every chain ends at
     * 0 within three steps.
     */
    private boolean hasErrorCategory(int code)
    {
        boolean result = false;

        if (code != 0)
        {
            Enumeration enumeration = entries.elements();

            while (enumeration.hasMoreElements())
            {
                Slot entry = (Slot) enumeration.nextElement();

                if (code == entry.startIndex && entry.endIndex == -1)
                {
                    result = isLoadable(entry.name);
                }
            }

            if (!result) switch (code)
                {
                    case 4:
                    {
                        result = hasErrorCategory(3);
                        break;
                    }
                    case 2:
                    case 3:
                    case 5:
                    {
                        result = hasErrorCategory(1);
                        break;
                    }
                    default:
                    {
                        result = hasErrorCategory(0);
                    }
                }
        }

        return result;
    }

    /**
     * An unknown key or a null path is ignored, and a null key throws NullPointerException inside
     * parseError.
     */
    public static void addEntry(String error, String path)
    {
        Slot entry = null;

        if ((entry = parseError(error)) != null && path != null)
        {
            entry.name = path;
            entries.addElement(entry);
        }
    }

    /**
     * Removes entries rather than changing them. A category key removes category-wide entries of
     * that category, and a specific key removes entries with the same code. Either way only
     * entries whose path equals the given one are removed, or all of them when path is null.
     */
    public static void updateEntry(String error, String path)
    {
        Slot entry = parseError(error);

        boolean isCategory = false;

        if (entry != null)
        {
            entry.name = path;
            if (entry.endIndex == -1) isCategory = true;

            /* Collect matching entries first, then remove them outside the enumeration. */
            Vector matches = new Vector();
            Enumeration enumeration = entries.elements();

            while (enumeration.hasMoreElements())
            {
                Slot target = (Slot) enumeration.nextElement();

                if (isCategory)
                {
                    if (target.endIndex == -1 && target.startIndex == entry.startIndex)
                    {
                        // Stored names are never null because addEntry, the only place entries are
                        // added, rejects a null path.
                        if (path == null || entry.name.compareTo(target.name) == 0)
                        {
                            matches.addElement(target);
                        }
                    }
                }
                else if (target.endIndex == entry.endIndex)
                {
                    if (path == null || entry.name.compareTo(target.name) == 0)
                    {
                        matches.addElement(target);
                    }
                }
            }

            // Vector's enumeration walks by index, so a removal inside the first loop would shift
            // the next element into place and skip it.
            enumeration = matches.elements();

            while (enumeration.hasMoreElements())
            {
                Slot target = (Slot) enumeration.nextElement();

                entries.removeElement(target);
            }
        }
    }

    /**
     * Empties the list for all callers while the instance keeps its controller; with no entries
     * hasError returns false for every code.
     */
    public static void clear()
    {
        entries.removeAllElements();
    }

    /**
     * Loadable means startNode returns without throwing. Any Exception gives false, including the
     * NullPointerException from a null controller.
     */
    private boolean isLoadable(String path)
    {
        boolean result = false;

        try
        {
            storage.startNode(path);
            result = true;
        }
        catch (Exception e)
        {
            result = false;
        }

        return result;
    }

    /**
     * Maps a key by prefix to a category and sets a code for each listed leaf name; the bare
     * category name gets endIndex -1. Unlisted text under error, error.system, error.network or
     * error.network.http returns null. Every key under error.script is accepted with only the
     * category set. Example: error.network.http.redirect gives startIndex 4, endIndex 19.
     */
    private static Slot parseError(String key)
    {
        Slot entry = new Slot();

        if (key.startsWith("error"))
        {
            entry.startIndex = 1;

            if (key.startsWith("error.system"))
            {
                entry.startIndex = 2;

                if(key.equals("error.system.general"))
                {
                    entry.endIndex = 1;
                }
                else if(key.equals("error.system.panic"))
                {
                    entry.endIndex = 2;
                }
                else if(key.equals("error.system.resource"))
                {
                    entry.endIndex = 3;
                }
                else if(key.equals("error.system.argument"))
                {
                    entry.endIndex = 5;
                }
                else if(key.equals("error.system.corrupted"))
                {
                    entry.endIndex = 6;
                }
                else if(key.equals("error.system.notavailable"))
                {
                    entry.endIndex = 7;
                }
                else if(key.equals("error.system.notsupported"))
                {
                    entry.endIndex = 8;
                }
                else if(key.equals("error.system.completion"))
                {
                    entry.endIndex = 9;
                }
                else if(key.equals("error.system.timeout"))
                {
                    entry.endIndex = 10;
                }
                else if(key.equals("error.system.malformed"))
                {
                    entry.endIndex = 11;
                }
                else if(key.equals("error.system"))
                {
                    entry.endIndex = -1;
                }
                else
                {
                    entry = null;
                }
            }
            else if (key.startsWith("error.network"))
            {
                entry.startIndex = 3;

                if(key.equals("error.network.notfound"))
                {
                    entry.endIndex = 4;
                }
                else if(key.equals("error.network.dns"))
                {
                    entry.endIndex = 12;
                }
                else if(key.equals("error.network.request"))
                {
                    entry.endIndex = 13;
                }
                else if(key.equals("error.network.open"))
                {
                    entry.endIndex = 14;
                }
                else if(key.equals("error.network.refused"))
                {
                    entry.endIndex = 15;
                }
                else if(key.equals("error.network.connection"))
                {
                    entry.endIndex = 21;
                }
                else if(key.equals("error.network.cancel"))
                {
                    entry.endIndex = 22;
                }
                else if(key.equals("error.network.offline"))
                {
                    entry.endIndex = 20;
                }
                else if (key.startsWith("error.network.http"))
                {
                    // Overwrites the network category set above, so HTTP keys belong to category
                    // 4.
                    entry.startIndex = 4;

                    if(key.equals("error.network.http.header"))
                    {
                        entry.endIndex = 16;
                    }
                    else if(key.equals("error.network.http.request"))
                    {
                        entry.endIndex = 17;
                    }
                    else if(key.equals("error.network.http.response"))
                    {
                        entry.endIndex = 18;
                    }
                    else if(key.equals("error.network.http.redirect"))
                    {
                        entry.endIndex = 19;
                    }
                    else if(key.equals("error.network.http.nosecuresupport"))
                    {
                        entry.endIndex = 23;
                    }
                    else if(key.equals("error.network.http.invalidcertificate"))
                    {
                        entry.endIndex = 24;
                    }
                    else if(key.equals("error.network.http"))
                    {
                        entry.endIndex = -1;
                    }
                    else
                    {
                        entry = null;
                    }
                }
                else if(key.equals("error.network"))
                {
                    entry.endIndex = -1;
                }
                else
                {
                    entry = null;
                }

            }
            else if (key.startsWith("error.script"))
            {
                // No code is assigned, so the Slot keeps whatever endIndex it was created with.
                entry.startIndex = 5;
            }
            else if(key.equals("error"))
            {
                entry.endIndex = -1;
            }
            else
            {
                entry = null;
            }
        }
        else
        {
            entry = null;
        }

        return entry;
    }
}

/*
 * Holds the app's named store of values and text, and performs the actions that read and change
 * it. Entries live in one static list that is searched linearly by lower-cased name. The register
 * methods replace an entry with the same name in place, or else append a new one, and return its
 * position. A value can be filled lazily from an allocator on first access and dropped again by
 * releaseAllocated. Building an instance registers it with Action as the handler for seven action
 * kinds, and perform dispatches on those kinds.
 */
package app.action;

import app.data.PageXml;
import app.util.AppException;
import app.util.Log;
import java.util.Vector;

public final class Registry implements ActionHandler {
    /**
     * Each element is a RegistryEntry whose name is stored lower-cased. Positions returned by the
     * register methods stay valid until clear, since entries are only replaced or appended, never
     * removed one by one.
     */
    private static Vector entries = new Vector(10,10);

    /**
     * Constructing a Registry is what binds these action kinds to this handler through
     * Action.registerHandler.
     */
    public Registry() {
        Action.registerHandler(Action.DISPLAY, this);

        Action.registerHandler(Action.SETVAR, this);
        Action.registerHandler(Action.SETIMG, this);

        Action.registerHandler(Action.IF, this);
        Action.registerHandler(Action.CALC, this);

        Action.registerHandler(Action.MULTI, this);
        Action.registerHandler(Action.ALLOCATE, this);
    }


    public static synchronized Object getValue(String name) {
        int index;
        RegistryEntry entry;

        if((index = indexOf(name)) == -9999999) {
            return null;
        } else {
            entry = (RegistryEntry)entries.elementAt(index);
            // Lazy allocation: an allocatable entry with no value gets one from its allocator on
            // first read. The second null check, inside the allocator's lock, keeps two callers
            // from both allocating.
            if ( (entry.value == null) && entry.allocatable) {
                Log.log("Name in Registry: -" + entry.name + "-", 3);

                // An allocatable entry with no allocator only logs and returns null. This check
                // also avoids synchronizing on a null allocator.
                if (entry.allocator == null && entry.value == null) {
                    Log.log("ALLOCATE attempted on NULL, Non-Allocatable Item: " + entry.name, 0);
                } else {
                    synchronized(entry.allocator) {
                        if(entry.value == null) {
                            entry.value = entry.allocator.allocate();
                        }
                    }
                }
            }

            return entry.value;
        }
    }


    public static synchronized void setValue(String name, Object value) throws AppException{
        int index;
        RegistryEntry entry;

        // Unlike setText, an unknown name here raises AppException instead of returning false.
        if((index = indexOf(name)) == -9999999)
            {
                throw new AppException("Unknown Registry Item: " + name);
            }
        else {
            entry = (RegistryEntry)entries.elementAt(index);
            entry.value = value;
            entries.setElementAt(entry, index);
        }
    }

    public static synchronized String getText(String name) {
        int index;
        RegistryEntry entry;

        if((index = indexOf(name)) == -9999999) {
            return null;
        } else {
            entry = (RegistryEntry)entries.elementAt(index);
            // Returns a String copy of the entry's text buffer, or null for an unknown name.
            return entry.text.toString();
        }
    }


    public static synchronized boolean setText(String name, String text) {
        int index;
        RegistryEntry entry;

        if((index = indexOf(name)) == -9999999) {
            return false;
        } else {
            entry = (RegistryEntry)entries.elementAt(index);
            // The buffer is cleared and refilled in place, so the entry keeps the same
            // StringBuffer object.
            entry.text.setLength(0);
            entry.text.append(text);
            return true;
        }
    }

    /**
     * Drops every value that has an allocator, so the next getValue or DISPLAY builds it again.
     * Values set directly on entries without an allocator are kept.
     */
    public static synchronized void releaseAllocated() {
        RegistryEntry entry;
        int size = entries.size();
        for(int i = 0; i < size; i++) {
            entry  = (RegistryEntry)entries.elementAt(i);
            if(entry.value != null && entry.allocator != null) {
                entry.value = null;
            }
        }
        Log.collectGarbage();

    }

    public static synchronized void clear() {
        entries.removeAllElements();
    }


    /**
     * Only the key is lower-cased, so matches depend on every register method storing names
     * lower-cased. -9999999 means not found.
     */
    private static synchronized int indexOf(String name) {
        RegistryEntry entry;
        int size = entries.size();

        for(int i = 0; i < size; i++) {
            entry = (RegistryEntry)entries.elementAt(i);
            if(entry.name.compareTo(name.toLowerCase())==0)
                return i;
        }

        return -9999999;
    }


    /**
     * Re-registering an existing name replaces the whole entry with a fresh one, so its value and
     * text are lost, but it keeps its position.
     */
    public synchronized static int register(String name) throws AppException{
        int index;

        if(name==null) {
            throw new AppException("Attempt to add NULL Name to Registry");
        }

        if((index = indexOf(name.toLowerCase())) != -9999999) {
            RegistryEntry entry = new RegistryEntry(name.toLowerCase());
            entries.setElementAt(entry, index);
            Log.log("SET REG: " + name, 10);
            return index;
        } else {
            RegistryEntry entry = new RegistryEntry(name.toLowerCase());
            entries.addElement(entry);
            Log.log("ADD REG: " + name, 10);
            return entries.size()-1;
        }
    }


    public synchronized static int registerValue(int type, String name, Object obj) throws AppException{
        int index;

        if(name == null) {
            throw new AppException("Attempt to add NULL Name to Registry");
        }

        if((index = indexOf(name.toLowerCase())) != -9999999) {
            RegistryEntry entry = new RegistryEntry(type, name.toLowerCase(), obj);
            entries.setElementAt(entry,index);
            Log.log("SET REG: " + name, 10);
            return index;
        } else {
            RegistryEntry entry = new RegistryEntry(type, name.toLowerCase(), obj);
            entries.addElement(entry);
            Log.log("ADD REG: " + name, 10);
            return entries.size()-1;
        }
    }


    // register an allocatable item
    public synchronized static int registerAllocator(int type, String name, PageXml allocator, boolean displayable) throws AppException {
        int index;
        if(name == null) {
            throw new AppException("Attempt to add NULL Name to Registry");
        }

        // indexOf lower-cases the key itself, so passing the raw name still finds a lower-cased
        // entry.
        if((index = indexOf(name)) != -9999999) {
            RegistryEntry entry = new RegistryEntry(10, name.toLowerCase(),allocator, displayable);
            entries.setElementAt(entry,index);
            Log.log("SET REG: " + name, 10);
            return index;
        } else {
            RegistryEntry entry = new RegistryEntry(10, name.toLowerCase(),allocator, displayable);
            entries.addElement(entry);
            Log.log("ADD REG-DA: " + name, 10);
            return entries.size()-1;
        }
    }


    /** register an entry that can be shown using action DISPLAY */
    public synchronized static int registerDisplayable(int type, String name, app.ui.ActionHandler entry, boolean displayable) throws AppException{
        int index;

        if(name == null) {
            throw new AppException("Attempt to add NULL Name to Registry");
        }

        if(entry == null) {
            throw new AppException("Attempt to add NULL Displayable to Registry");
        }

        if((index = indexOf(name.toLowerCase())) != -9999999) {
            RegistryEntry re = new RegistryEntry(type, name.toLowerCase(), entry, true);
            entries.setElementAt(re,index);
            Log.log("SET REG: " + name, 10);
            return index;
        } else {
            RegistryEntry re = new RegistryEntry(type, name.toLowerCase(), entry, true);
            entries.addElement(re);
            Log.log("ADD REG: " + name, 10);
            return entries.size()-1;
        }
    }


    /**
     * value carries a small text form for each subtype: SETIMG and SETVAR take name=text, CALC
     * takes name=expression, IF takes condition?then:else, MULTI takes a comma list of action
     * names, and DISPLAY and ALLOCATE take one entry name. A leading '@' on a name is dropped. The
     * method returns false when parsing or execution throws inside a try, or when an entry can't
     * be shown; otherwise it returns true.
     */
    public final boolean perform(int subType, String value) {
        String name, actionName, text;
        int index, i;

        Action action, action1;

        // SETIMG stores the parsed literal as the entry's value object; for example, "@img=x"
        // targets entry img. setValue throws for an unknown name, and the catch turns that into
        // false.
        if (subType == Action.SETIMG) {
            try {
                name = value.substring(0, value.indexOf("="));
                text = value.substring(value.indexOf("=") + 1);

                if (name.charAt(0) == '@') {
                    name = name.substring(1);
                }


                setValue(name, Expression.parseLiteral(text));
            } catch (Exception e1) {
                Log.log("SET Action: Wrong Context: " + value, 0);
                return false;
            }
        } else if (subType == Action.SETVAR) {
            try {
                name = value.substring(0, value.indexOf("="));
                text = value.substring(value.indexOf("=") + 1);

                if (name.charAt(0) == '@') {
                    name = name.substring(1);
                }

                // setText returns false for an unknown name, but that result is not checked here,
                // so SETVAR still returns true.
                setText(name, Expression.expandVariable(text));
            } catch (Exception e1) {
                Log.log("SET Action: Wrong Context: " + value, 0);
                return false;
            }
        } else if (subType == Action.CALC) {
            try {
                name = value.substring(0, value.indexOf('='));
                text = value.substring(value.indexOf('=') + 1);

                // The expression is evaluated before the '@' is stripped from the name, and its
                // result is stored as the entry's text.
                Expression expr = new Expression(text);
                text = expr.evaluate();

                if (name.charAt(0) == '@') {
                    name = name.substring(1);
                }

                setText(name, text);
            } catch (Exception e1) {
                Log.log("CALCULATE Action: Wrong Context: " + value, 0);
                return false;
            }
        } else if (subType == Action.IF) {
            try {
                // For example, "c?@a:@b" gives condition c, then-action a and else-action b. Both
                // actions are looked up before the condition is evaluated. An unknown name gives
                // null, and calling execute on null throws, which the catch turns into false.
                name = value.substring(0, value.indexOf('?'));
                text = value.substring(value.indexOf('?') + 1);

                actionName = text.substring(0, text.indexOf(':'));
                text = text.substring(text.indexOf(':') + 1);

                if (actionName.charAt(0) == '@') {
                    actionName = actionName.substring(1);
                }

                if (text.charAt(0) == '@') {
                    text = text.substring(1);
                }

                action = (Action) Registry.getValue(actionName);
                action1 = (Action) Registry.getValue(text);

                // A plain condition is expanded as a value and anything else is evaluated as an
                // expression; parseBoolean of the result picks the branch.
                if (Expression.isPlain(name)) {
                    text = Expression.expandValue(name);
                } else {
                    Expression expr = new Expression(name);
                    text = expr.evaluate();
                }

                if (Expression.parseBoolean(text)) {
                    action.execute();
                } else {
                    action1.execute();
                }

                // The condition's result is stored as text under the condition string itself.
                setText(name, text);
            } catch (Exception e1) {
                Log.log("CALCULATE Action: Wrong Context: " + value, 0);
                return false;
            }

        }

        else if (subType == Action.MULTI) {
            try {
                text = value;

                // With "a,@b,c", the loop runs a and then b, leaving "c", which runs after the
                // loop. The test is > 0, so a comma at position 0 stops the loop early.
                while (text.indexOf(',') > 0) {
                    actionName = text.substring(0, text.indexOf(','));
                    text = text.substring(text.indexOf(',') + 1);

                    if (actionName.charAt(0) == '@') {
                        actionName = actionName.substring(1);
                    }

                    action = (Action) Registry.getValue(actionName);

                    action.execute();
                }

                name = text;

                if (name.charAt(0) == '@')
                    name = name.substring(1);

                action = (Action) Registry.getValue(name);

                action.execute();
            } catch (Exception e1) {
                Log.log("COMPOSITE Action: Wrong Context: " + value,
                            0);

                return false;
            }

        } else if (subType == Action.DISPLAY || subType == Action.ALLOCATE) {
            // Variables in the name are expanded before the lookup.
            name = Expression.expandVariable(value);

            if ((index = indexOf(name)) == -9999999) {
                Log.log("Name NOT in Registry: -" + name + "-", 0);
                return false;
            } else {
                RegistryEntry entry;

                entry = (RegistryEntry) entries.elementAt(index);
                Log.log("Name in Registry: -" + name + "-", 3);

                // Goes ahead only if the entry can be allocated or already holds a value.
                if (entry.allocatable || entry.value != null) {
                    if (entry.allocator != null) {
                        synchronized (entry.allocator) {
                            if ((entry.allocator != null) &&
                                    entry.value == null) {
                                Log.log("Dynamic Allocation Requested <<",
                                            3);
                                entry.value = entry.allocator.
                                              allocate();
                            }
                        }
                    }

                    // ALLOCATE ends here, once the value is known to exist.
                    if (subType == Action.ALLOCATE) {
                        return true;
                    }

                    if (entry.displayable) {
                        i = 0;

                        // Before the entry is shown, its bound actions name.action.1,
                        // name.action.2 and so on run in order, stopping at the first number that
                        // has no value.
                        while ((action1 = (Action) Registry.getValue(name +
                                    ".action." + (++i))) != null) {
                            action1.execute();
                        }

                        app.ui.ActionHandler displayable;

                        // This branch has no try, so a value that is not an app.ui.ActionHandler,
                        // or is null, throws out to the caller instead of returning false.
                        displayable = (app.ui.ActionHandler) entry.value;

                        if (displayable.getClass().getName().compareTo(
                                    "InputForm") == 0) {

                        }

                        displayable.execute();
                    } else {
                        Log.log(
                                "DISPLAY action attempt on Non-Displayable Item: " +
                                name, 0);

                        return false;
                    }
                } else {
                    Log.log(
                            "DISPLAY action attempt on NULL, Non-Allocatable Item: " +
                            name, 0);

                    return false;
                }
            }
        } else {
            return false;
        }


        return true;
    }
}

/*
 * Maps integer action codes to handlers and runs actions through them. Handlers register per code
 * with registerHandler into a static 31-slot table shared by all instances. execute then looks up
 * the slot for the action's main type and passes the sub-type and value to that handler's perform.
 * Registration must happen before execute, or the action returns false. The main type only picks
 * the handler; the sub-type tells the handler which operation to run.
 */
package app.action;

import app.util.Log;

public final class Action {
    public final static int UNSUPPORTED = -1;
    public final static int USER = 0;
    public final static int URL = 1;
    public final static int SMS = 2;
    public final static int MMS = 3;
    public final static int CALL = 4;
    public final static int EXIT = 5;
    public final static int DISPLAY = 6;

    public final static int SETIMG = 7;
    public final static int SETVAR = 8;
    public final static int ALERT = 9;

    public final static int MULTI = 10;
    public final static int IF = 11;
    public final static int CALC = 12;

    public final static int ALLOCATE = 13;
    public final static int NONE = 14;

    public final static int DISP_SHOW = 15;
    public final static int DISP_HIDE = 16;
    public final static int OPENAPP = 17;

    public final static int SELECT = 18;
    public final static int UNSELECT = 19;

    public final static int LINK  = 20;
    public final static int DIL  = 21;

    public final static int TIMERSET = 22;
    public final static int TIMERSTART = 23;
    public final static int TIMERSTOP = 24;

    public final static int ANIMATE = 25;
    public final static int EDIT = 26;

    public final static int INDIRECT = 27;
    public final static int SAVEVAR = 28;
    public final static int REFRESH = 29;
    public final static int STARTWIN = 30;



    /**
     * Indexed by main type code 0 to 30; a later registerHandler for the same code replaces the
     * earlier handler.
     */
    private static ActionHandler[] registeredHandlers = new ActionHandler[31];

    /**
     * Indexed like registeredHandlers and used only for logging, so code 0 logs as USER_DEFINED
     * and codes 15 and 16 as SHOW and HIDE.
     */
    static private String[] actionNames = {"USER_DEFINED", "URL",
					       "SMS", "MMS", "CALL", "EXIT",
						   "DISPLAY", "SETIMG", "SETVAR", "ALERT", "MULTI", "IF", "CALC", "ALLOCATE", "NONE",
                                                   "SHOW", "HIDE", "OPENAPP", "SELECT", "UNSELECT", "LINK", "DIL",
                                                       "TIMERSET", "TIMERSTART", "TIMERSTOP", "ANIMATE", "EDIT", "INDIRECT", "SAVEVAR", "REFRESH", "STARTWIN"
						};

    private int type;
    private int subType;
    private String value;


    /**
     * Single-type form: the sub-type equals the type, so Action(URL, v) reaches the URL handler
     * with sub-type 1.
     */
    public Action(int type, String value) {
	this.type = type;
        this.subType = type;
        this.value = value;
    }

    /** action constructor, with two types, where type is the main type, while subType is the real type */
    public Action(int type, int subType, String value) {
	this.type = type;
        this.subType = subType;
        this.value = value;
    }


    public final int getSubType() {
        return this.subType;
    }


    /**
     * There is no bounds check, so a code outside 0 to 30, including UNSUPPORTED, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void registerHandler(int action, ActionHandler handler) {
        registeredHandlers[action] = handler;
    }


    public final boolean execute() {
        boolean success = true;

        Log.log("Action: type " + type, 10);
        // UNSUPPORTED is rejected first, so together with the range check only codes 0 to 30 reach
        // the handler lookup.
        if (type == UNSUPPORTED) {
            return false;
        }

        // check range of types
        if(type < UNSUPPORTED || type >= registeredHandlers.length)  {
            Log.log("Invalid Action Type: " + type, 0);
            return false;
        }

        // delegate to registered execution handler
        if (registeredHandlers[type] != null) {
            // The handler receives the sub-type, not the type, and its boolean becomes the result.
            success = registeredHandlers[type].perform(subType, value);
            Log.log("Action " + actionNames[type] + "/"+ subType + "/" + this.value + " : " + (success ? "true" : "false"), 3);
        } else {
            success = false;
            Log.log("Unregistered Action Type: " + type, 0);
        }

        return success;
    }
}

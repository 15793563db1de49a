/*
 * Carries out phone-platform actions for a MIDlet: dialing, opening URLs, showing alerts and
 * exiting. Constructing it registers the one instance for the CALL, URL, EXIT and ALERT codes, so
 * Action.execute routes those types here. perform first expands variables in the value, then
 * branches on the sub-type. CALL and URL go through MIDlet.platformRequest and may end the MIDlet,
 * depending on its return value and two localization flags.
 */
package app.action;

import app.config.Localization;
import app.util.Log;
import javax.microedition.midlet.MIDlet;

public final class PlatformActionHandler implements ActionHandler {
    private MIDlet midlet;

    public PlatformActionHandler(MIDlet m) {
        midlet = m;
        Action.registerHandler(Action.CALL, this);
        Action.registerHandler(Action.URL, this);
        Action.registerHandler(Action.EXIT, this);
        Action.registerHandler(Action.ALERT, this);
    }


    public final boolean perform(int subType, String value) {
        boolean endMidlet = false;
        String now_value = Expression.expandVariable(value);

        if (subType == Action.CALL) {
            try {
                // Short values skip the prefix test, so substring(0, 4) never runs on fewer than
                // four characters; "112" becomes "tel:112", while "tel:555" is passed unchanged.
                if (now_value.length() <= 4) {
                    endMidlet = midlet.platformRequest("tel:" + now_value);
                } else if (now_value.substring(0, 4).compareTo("tel:") == 0) {
                    endMidlet = midlet.platformRequest(now_value);
                } else {
                    endMidlet = midlet.platformRequest("tel:" + now_value);
                }

                // Here MUST_NEVER_QUIT only cancels the QUIT_ANYWAY case. When platformRequest
                // returns true, which MIDP uses to say the MIDlet must exit first, the MIDlet
                // still quits.
                if (endMidlet
                    || (Localization.getBoolean("L_PLATFORM_ACTION_QUIT_ANYWAY")
                        && !Localization.getBoolean("L_PLATFORM_ACTION_MUST_NEVER_QUIT"))) {

                    midlet.notifyDestroyed();
                }
            } catch (Exception e) {
                Log.logException("CALL Platform Request Failed", e);
            }
        } else if (subType == Action.URL) {
            Log.log("---- BEGIN ----", 2);
            try {
                Log.log("specifer=" + now_value, 2);

                // prefix http:// when it is missing
                if (now_value.length() <= 7) {
                    Log.log("midlet.platformRequest3", 2);
                    endMidlet = midlet.platformRequest("http://" + now_value);
                } else if (now_value.indexOf("://") > 0) {
                    Log.log("midlet.platformRequest1", 2);
                    endMidlet = midlet.platformRequest(now_value);
                } else {
                    Log.log("midlet.platformRequest2", 2);
                    endMidlet = midlet.platformRequest("http://" + now_value);

                }

                Log.log("---- MIDDLE ----", 2);

                // quit when the platform request has returned true,
                // or when this is forced by configuration,
                // unless quitting is never allowed.

                // TODO: review the question of the quitAnyway...
                if ((endMidlet
                    || Localization.getBoolean("L_PLATFORM_ACTION_QUIT_ANYWAY"))
                    && !Localization.getBoolean("L_PLATFORM_ACTION_MUST_NEVER_QUIT")) {

                    Log.log("L_PLATFORM_ACTION_MUST_NEVER_QUIT", 2);

                    // Unlike CALL, MUST_NEVER_QUIT here blocks quitting even when platformRequest
                    // returned true.
                    midlet.notifyDestroyed();
                }
            } catch (Exception e) {
                Log.logException("URL Platform Request Failed", e);
            }

            Log.log("---- END ----", 2);
        } else if (subType == Action.ALERT) {
            Log.showAlert(now_value);
        } else if (subType == Action.EXIT) {
            try {
                midlet.notifyDestroyed();
            }
            catch(Exception e) {
                Log.logException("Action.EXIT", e);
            }
        }

        // Always true: failures are only logged, and unknown sub-types do nothing.
        return true;
    }
}

/*
 * Callback contract for Action.execute: it receives the sub-type and value and reports success.
 */
package app.action;

public interface ActionHandler {
    public boolean perform(int type, String value);
}

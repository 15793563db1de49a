/*
 * Keeps two kinds of Event2 handlers: keyed ones grouped in lists per key, and slot triggers held
 * in a 32-entry array of arrays. markPending and dispatch only append events to a queue. flush
 * later walks that queue: it starts pipeline nodes for handlers matching a keyed event, and for
 * kind 1 events it calls startAt(-17) on matching active trigger nodes. Key/value pairs that
 * register records when the pipeline reports a repeat narrow which handlers the next keyed event
 * starts. getInstance lazily creates one shared registry, and setPipeline must be called before
 * dispatch or flush reach the pipeline.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PipeEventRegistry {

    private SceneController pipeline = null;
    private Hashtable handlersByKey = null;
    /**
     * pendingKeys and pendingValues are parallel: entry i of each forms one pair. hasPendingSync
     * is set once any pair is recorded.
     */
    private boolean hasPendingSync = false;
    private Vector pendingKeys = null;
    private Vector pendingValues = null;
    /**
     * Indexed by slot number; each entry is a plain array rebuilt one element longer on every
     * registration.
     */
    private Event2[][] slots = null;
    /**
     * Events waiting for flush, filled by markPending and dispatch.
     */
    private Vector queue = null;
    private static PipeEventRegistry instance = null;

    public PipeEventRegistry() {
        queue = new Vector();
        slots = new Event2[32][];
        pendingKeys = new Vector();
        pendingValues = new Vector();
    }

    public static PipeEventRegistry getInstance() {
        if (instance == null) instance = new PipeEventRegistry();
        return instance;
    }

    public final void setPipeline(SceneController pipeline) {
        this.pipeline = pipeline;
    }

    public final void reset() {
        if (handlersByKey != null) handlersByKey.clear();
        // Drops handlers of both kinds but leaves the queue and any pending pairs in place.
        if (slots != null) slots = new Event2[32][];
    }

    public static boolean isDirectionKey(String key) {
        // Exact, case-sensitive matches only; key must not be null.
        return key.equals("text.direction.right_off")
                || key.equals("text.direction.right_on")
                || key.equals("text.direction.left_off")
                || key.equals("text.direction.left_on")
                || key.equals("text.direction.top_off")
                || key.equals("text.direction.top_on")
                || key.equals("text.direction.bottom_off")
                || key.equals("text.direction.bottom_on");
    }

    public static boolean isPipeEventKey(String key) {
        return key.equals("pipe.requestReadContent")
                || key.equals("pipe.beginReadContent")
                || key.equals("pipe.endReadContent")
                || key.equals("pipe.stopReadContent")
                || key.equals("pipe.beginProcessContent")
                || key.equals("pipe.endProcessContent")
                || key.equals("pipe.stopProcessContent")
                || key.equals("pipe.HTTP.lowNetworkPerformance")
                || key.equals("pipe.cache.hit")
                || key.equals("pipe.cache.miss")
                || key.equals("pipe.network.active")
                || key.equals("pipe.network.inactive");
    }

    // kind 0 is a keyed handler, kind 1 a slot trigger
    public final void register(Event2 handler) {
        if (handler.kind == 0) {
            if (handlersByKey == null) handlersByKey = new Hashtable(20);
            String key = handler.key;
            // The first handler for a key gets a new list, which enters the table only if the
            // handler is actually added.
            Vector handlers = (Vector) handlersByKey.get(key);
            if (handlers == null) handlers = new Vector();
            // isRegistered compares tag and value, so a repeat of the same key, tag and value is
            // ignored.
            if (!isRegistered(handler)) {
                handlers.addElement(handler);
                handlersByKey.put(key, handlers);
                try {
                    // Runs for each newly added keyed handler; when triggerRepeat returns true,
                    // its key and value become a pending pair. Exceptions here, including those
                    // from a null pipeline, are swallowed after the handler is already stored.
                    pipeline.triggerBbRepeat(handler.tag);
                    if (pipeline.triggerRepeat(handler.tag)) {
                        pendingKeys.addElement(key);
                        pendingValues.addElement(handler.value);
                        hasPendingSync = true;
                    }
                } catch (Exception ignorable) {
                }
            }
        }

        else if (handler.kind == 1) {
            synchronized (slots) {
                // slots 11 to 14 are all kept in slot 7
                if (handler.slot == 11 || handler.slot == 12 ||
                        handler.slot == 13 || handler.slot == 14)
                    handler.slot = 7;
                if (slots[handler.slot] == null) {
                    slots[handler.slot] = new Event2[1];
                    slots[handler.slot][0] = handler;
                } else {
                    Event2[] old = slots[handler.slot];
                    // For example, with two triggers in slot 3, a three-element array replaces the
                    // old one, with the new handler last.
                    slots[handler.slot] = new Event2[old.length + 1];
                    System.arraycopy(old, 0, slots[handler.slot], 0, old.length);
                    slots[handler.slot][old.length] = handler;
                }
            }
        }
    }

    public final void unregister(Event2 handler) {
        // Only keyed handlers are removed here; slot triggers stay until reset.
        if (handler.kind == 0 && handlersByKey != null) {
            String key = handler.key;
            Vector vec = (Vector) handlersByKey.get(key);
            if (vec != null) {
                for (int i = 0; i < vec.size(); i++) {
                    Event2 v = (Event2) vec.elementAt(i);
                    // Only the first handler with equal value and tag is removed. The return right
                    // after it makes the index shift from removeElementAt harmless.
                    if (v.value.equals(handler.value) && v.tag.equals(handler.tag)) {
                        vec.removeElementAt(i);
                        handlersByKey.put(key, vec);
                        return;
                    }
                }
            }
            if (vec == null) handlersByKey.remove(key);
        }
    }

    public final void unregisterKeys(String sourceTag, String[] values) {
        if (handlersByKey == null) return;
        Enumeration keysEnum = handlersByKey.keys();
        if (keysEnum == null) return;
        while (keysEnum.hasMoreElements()) {
            String tempKey = (String) keysEnum.nextElement();
            // Every key is tried with every value under sourceTag, so each key/value pair present
            // loses at most one handler.
            for (int j = values.length - 1; j >= 0; --j) {
                String value = values[j];
                unregister(new Event2(tempKey, sourceTag, value));
            }
        }
    }

    public final void clearHandlers() {
        if (handlersByKey != null) handlersByKey.clear();
    }

    private boolean isRegistered(Event2 evt) {
        if (evt.kind != 0) return false;
        if (handlersByKey == null) return false;
        String key = evt.key;
        Vector vec = (Vector) handlersByKey.get(key);
        if (vec != null) {
            for (int i = 0; i < vec.size(); i++) {
                Event2 v = (Event2) vec.elementAt(i);
                // A null value in the probe acts as a wildcard, matching any handler with that key
                // and tag; markPending relies on this.
                if (v.tag.equals(evt.tag) && (v.value.equals(evt.value) ||
                        evt.value == null)) return true;
            }
            return false;
        } else return false;
    }

    private void cancelMatching(byte slot, TypedValue text) {
        if (slots == null) return;
        synchronized (slots) {
            Event2[] vec = slots[slot];
            if (vec != null) {
                for (int i = 0; i < vec.length; i++) {
                    // A trigger matches when its match has the same string form as text and its
                    // node value holds a Node; only active nodes get startAt(-17).
                    if (text.toString().equals(vec[i].match.toString()) &&
                            vec[i].nodeValue.reserved != null &&
                            vec[i].nodeValue.reserved instanceof Node) {
                        Node n = (Node) vec[i].nodeValue.reserved;
                        if (n != null && n.isActive()) n.startAt(-17);
                    }
                }
            }
        }
    }

    public final boolean markPending(String key, String tag) {
        if (isRegistered(new Event2(key, tag, null))) {
            // The queued copy carries no value, and flush matches handlers by key and tag only. So
            // every such handler is started, unless pending pairs narrow the set.
            queue.addElement(new Event2(key, tag, null));
            return true;
        }
        return false;
    }

    public final void dispatch(byte slot, TypedValue text) {
        // setAlpha receives every slot, including those filtered out just below.
        pipeline.setAlpha(slot);
        // slots 0x60 to 0x6f are not forwarded to triggers
        if ((slot & 240) == 96) return;
        // slots 11 to 14 are all kept in slot 7 (see register)
        if (slot == 11 || slot == 12 || slot == 13 || slot == 14) slot = 7;

        synchronized (slots) {
            Event2[] vec = slots[slot];
            if (vec != null) {
                for (int i = 0; i < vec.length; i++) {
                    TypedValue t = vec[i].match;

                    // The reserved object of the trigger's match decides whether its source or its
                    // target is compared with text. On equality, that object's value is queued in
                    // a new Event2 with the already folded slot number.
                    if (t == null);
                    else if (t.reserved instanceof SpriteLayer) {
                        SpriteLayer sl = (SpriteLayer) t.reserved;
                        if (sl.getSource().equals(text)) {
                            TypedValue value = sl.getValue();
                            queue.addElement(new Event2(slot, value, null));
                        }
                    } else if (t.reserved instanceof ObjectElement) {
                        ObjectElement el = (ObjectElement) t.reserved;
                        if (el.getTarget().equals(text)) {
                            TypedValue value = el.getValue();
                            queue.addElement(new Event2(slot, value, null));
                        }
                    } else if (t.reserved instanceof ImageLayer) {
                        ImageLayer il = (ImageLayer) t.reserved;
                        if (il.getSource().equals(text)) {
                            TypedValue value = il.getValue();
                            queue.addElement(new Event2(slot, value, null));
                        }
                    }
                }
            }
        }
    }

    public final void flush() {
        // queue.size() is re-read on each pass, so events appended during the loop are handled too
        // before the final clear.
        for (int i = 0; i < queue.size(); i++) {
            Event2 evt = (Event2) queue.elementAt(i);

            if (evt.kind == 0) {
                String key = evt.key;
                String tag = evt.tag;

                Vector matched = null;
                // matched ends up null when the table or the key's list is missing, which gives a
                // length of 0.
                if (handlersByKey != null) {
                    matched = new Vector();
                    Vector vec = (Vector) handlersByKey.get(key);
                    if (vec != null) {
                        for (int j = 0; j < vec.size(); j++) {
                            Event2 e = (Event2) vec.elementAt(j);
                            if (e.tag.equals(tag)) matched.addElement(e);
                        }
                    } else matched = null;
                }

                final Vector list = matched;
                int length = (list != null) ? list.size() : 0;

                for (int count = 0; count < length; count++) {
                    try {
                        // while a sync is pending only the recorded key/value pairs are started
                        if (hasPendingSync) for (int ii = 0; ii < pendingKeys.size(); ii++) {
                            // There is no break, so a handler equal to a pair recorded twice is
                            // started twice.
                            if (((Event2) list.elementAt(count)).key.equals(pendingKeys.elementAt(ii)) &&
                                    ((Event2) list.elementAt(count)).value.equals(pendingValues.elementAt(ii))) {
                                pipeline.startNode(((Event2) list.elementAt(count)).value);
                            }
                        } else {
                            String value = ((Event2) list.elementAt(count)).value;
                            pipeline.startNode(value);
                        }
                    } catch (Exception ignorable) {
                    }
                }
                // Pending pairs are cleared after every keyed event, even one with no matched
                // handlers, so only the first keyed event flushed sees them.
                hasPendingSync = false;
                pendingKeys = new Vector();
                pendingValues = new Vector();
            } else if (evt.kind == 1) cancelMatching(evt.slot, evt.match);
        }
        queue.removeAllElements();
    }

}

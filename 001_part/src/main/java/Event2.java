/**
 * One event handler of PipeEventRegistry. Kind 0 is a keyed handler: when the event named key fires for the source
 * tag ("" for pipe events), the node whose id is value starts. Kind 1 is a slot trigger: a media or image event of
 * that slot on the node referenced by match.
 */
public final class Event2 {

    public int kind;
    public String key;
    public String tag;
    public String value;
    public byte slot;
    public TypedValue match;
    public TypedValue nodeValue;

    public Event2(String key, String tag, String value) {
        this.kind = 0;
        this.key = key;
        this.tag = tag;
        this.value = value;
    }

    public Event2(byte slot, TypedValue match, TypedValue nodeValue) {
        this.kind = 1;
        this.slot = slot;
        this.match = match;
        this.nodeValue = nodeValue;
    }
}

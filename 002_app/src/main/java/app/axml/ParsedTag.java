package app.axml;

/**
 * ParsedTag is the Tag Object which carries tag information produced by the parser.
 * The comprised of the TAG_NAME, TAG_ATTRIBUTES and TAG_PCDATA.
 * Additionally, a payload Object can be stored here.
 */
public final class ParsedTag {
    /**
     * The name of the parsed tag.
     */
    public  String name            = null;
    /**
     * The attributes of the parsed tag.
     */
    public  String attributes      = null;
    /**
     * The PC_DATA of the parsed tag.
     */
    public  String text            = null ;
    /**
     * payload object resulting from the tag handling.
     */
    public  Object payload         = null;
    /**
     * Constructor ParsedTag
     */
    protected ParsedTag ( ) {
    }
    /**
     * Describe the tag as a String
     * @return java.lang.String
     */
    public final String describe ( ) {
        return name + ":|:" + attributes + ":|:" + text;
    }

}

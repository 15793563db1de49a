package app.axml;

/**
 *
 * This is the listener interface for AxmlParser.
 * <br>p_action: 0 = opening tag, 1 = closing tag, 2 = self-closing tag.
 *
 */
public interface TagListener {
    
    public void onTag(AxmlParser p_parser, ParsedTag p_tag, int p_action) throws AxmlParseException;
}

package app.axml;

import app.config.Localization;
import app.util.Log;
import app.util.TagAttributes;
import app.util.TextFileReader;

import java.util.Vector;

/**
 * Simple token parser for AXML documents.
 * <p>The character '$' is used as the end-of-buffer marker.
 */
public final class AxmlParser
        implements TagListener {

    //--- CONSTANTS
    private static final int    EXCELLENT       =   10;
    private static final int    PRE             =   0;
    private static final int    POST            =   1;
    private static final int    SIMPLE          =   2;

    public static final int     CONSTANTS       =   4;
    public static final int     FIELDS          =   5;
    public static final int     ACTIONS         =   6;

    //--- BEANS
    private TagListener         listener;
    /**
     * Shared by every parser instance: a registration affects all of them. There are 11 slots, so
     * valid indexes are 0 to 10.
     */
    private static TagListener[]  handlers = new TagListener[11];
    private static String[]         handlerTags = new String[11];

    //--- STATE
    private StringBuffer        buffer;
    private int                 pos             =   0;
    private int                 tagStart        =   0;
    /**
     * Kept equal to tagStack.size(), because peekTag and onTag index the stack with depth - 1.
     */
    private int                 depth           =  0;
    private boolean             fastAdvance;
    private boolean             failed;
    private Vector              tagStack        = new Vector ( 10 , 10 );

    /**
     * Creates a parser that reports tags to the given listener.
     * @see         #setListener
     */
    public AxmlParser(TagListener p_listener) {
        listener = p_listener;
        depth    = 0;
    }
    /**
     * Default Constructor.
     * <br>The parser itself is used as the listener.
     */
    public AxmlParser() {
        listener = this;
        depth    = 0;
    }
    /**
     * On an Open Tag, allows you to skip the contents between matching open/close tags.
     * <br>Fast-advance is reset once it has been applied to a tag.
     */
    public final void enableFastAdvance() {
        fastAdvance = true;
    }
    /**
     * setListener tells the parser which handler to use
     */
    public final void setListener(TagListener p_listener) {
        listener = p_listener;
    }
    /**
     * Register a tag handler with a specific tagname.
     */
    public static void registerHandler(int p_index, TagListener p_listener, String p_tag) {
        // A later registration at the same index replaces the earlier one.
        handlers[p_index] = p_listener;
        handlerTags[p_index] = p_tag;
    }
    /**
     * Sets the text buffer of the XML and resets the parser state.
     */
    public final void setBuffer(StringBuffer p_buffer) {
        buffer = p_buffer;
        // Clearing depth and the stack here lets parseDocument run on a fresh buffer.
        // parseDocument itself resets only pos and the flags.
        depth = 0;
        pos   = 0;
        tagStack.removeAllElements();
    }
    /**
     * getTag gets a specific tag from the stack.
     * depth <b>3</b> means go 3 levels into the tree
     */
    public final ParsedTag getTag ( int p_depth ) {
        // The index is 1-based: getTag(1) is the root and getTag(getTagCount()) is the innermost
        // open tag. Out of range gives null.
        if (  tagStack.size ( ) >= p_depth
           && p_depth >= 1 ) {
            return (ParsedTag) tagStack.elementAt ( p_depth - 1 );
        }
        return null;
    }
    /**
     * peekTag gets the last tag pushed on the stack.
     */
    private ParsedTag peekTag ( ) {
        if ( tagStack.size ( ) < 1 ) {
            return null;
        }
        return (ParsedTag) tagStack.elementAt ( depth - 1 );
    }
    /**
     * get the current depth of the handled tag
     */
    public final int getTagCount ( ) {
        return tagStack.size ( );
    }
    /**
     * get the tag start buffer position
     */
    public final int getStart() {
        return tagStart;
    }
    /**
     * Get the text substring from p_start to buffer pos
     */
    public final String getTextFrom ( int p_start ) {
        // p_start is usually getStart(), which gives the raw text of the item just parsed.
        return buffer.toString().substring ( p_start , pos );
    }
    /**
     * Parse the entire document.
     * <br><i>NOTE: this is recursive</i>
     * @return true if a parse error occurred
     */
    public final boolean parseDocument ( ) {
        pos = 0;
        boolean l_tag = true;
        failed = false;
        fastAdvance = false;
        while ( l_tag ) {
            // False means either the end was reached or there was an error; the failed flag tells
            // them apart.
            l_tag         = parseNext();
        }
        Log.log ( "--- END PARSE" , 10 );
        return failed;
    }
    private boolean parseNext ( ) {
        ParsedTag l_tag = new ParsedTag ( );
        // Recorded before whitespace and text are skipped, so getTextFrom(getStart()) includes
        // them.
        tagStart = pos;
        skipWhitespace ( );
        if ( peekChar ( ) == '$' ) {
            //type - end of stream
            if ( tagStack.size ( ) == 0 ) {
                return false;
            }
            return fail ( "Closing Tag missing" + peekTag ( ).describe ( ) );
        } else if ( peekChar ( ) != '<' ) {
            //type - pcdata, appended to the current parent
            String l_body = readUntil ( '<' );
            ParsedTag l_parent = peekTag ( );
            if ( l_parent == null ) {
                //no open tag to take the text (before or after the root): dropped
                return true;
            }
            if ( l_body.length() > 0 ) {
                if ( l_parent.text == null ) {
                    l_parent.text = l_body;
                } else {
                    l_parent.text = l_parent.text + l_body;
                }
            }
            l_parent.payload = null;
        }
        // Steps over the '<' that every path reaching here stops on.
        pos++;
        skipWhitespace ( );

        if ( peekChar ( ) == '?'
          || peekChar ( ) == '!' ) {
            //type - control tag
            readUntil ( '>' );
            pos++;
            l_tag.payload = null;
            return true;
        } else if ( peekChar ( ) == '/' ) {
            //type - closing tag
            pos++;
            skipWhitespace ( );
            String l_strTag = readName ( );
            skipWhitespace ( );

            if ( l_strTag.length () <= 0 ) {
                return fail ( "Empty Tag Name" );
            }
            l_tag.name = l_strTag;
            ParsedTag l_parent = null;

            if ( tagStack.size ( ) <= 0 ) {
                l_parent = null;
            } else {
                l_parent = (ParsedTag) tagStack.elementAt ( tagStack.size ( ) - 1 );
                // Popped before the name check, so on a mismatch the tag is already removed.
                tagStack.removeElementAt ( tagStack.size ( ) - 1 );
                depth--;
            }
            if ( l_parent == null ) {
                // A closing tag with nothing open ends the parse without setting failed.
                return false;
            }
            if ( l_parent.name.compareTo ( l_tag.name ) != 0 ) {
                return fail ( "Mismatched closing tag: "
                        + "Expected " + l_parent.name
                        + ", got " + l_tag.name );
            }
            skipWhitespace ( );
            if ( peekChar ( ) != '>' ) {
                return fail ( "Expected '>' " );
            }
            pos++;
            // Listener exceptions are only logged, and parsing continues.
            try {
                //ACTION/POST
                listener.onTag ( this , l_parent , POST );
                Log.log (  "ACT: " + l_parent.describe() + " POST" , EXCELLENT );
            } catch ( Exception e ) {
                Log.logException ( "ACT/POST @" + l_parent.describe() , e );
            }
            l_tag.payload = null;
            l_parent.payload = null;
            return true;
        }
        skipWhitespace ( );
        String l_strTag = readName ( );
        skipWhitespace ( );
        if ( l_strTag.length ( ) <= 0 ) {
            return fail ( "Empty Tag Name" );
        }
        l_tag.name = l_strTag;
        skipWhitespace ( );
        // The attribute text is kept raw here and split later by TagAttributes.
        if ( peekChar ( ) != '/'
             && peekChar ( ) != '>' ) {
             l_tag.attributes = readAttribute ( );
             if ( l_tag.attributes.length ( ) <= 0 ) {
                 return fail ( "Illegal Attribute" );
             }
        }
        if ( peekChar ( ) == '/' ) {
            //type - self-closing tag
            pos++;
            skipWhitespace ( );
            if ( peekChar ( ) != '>' ) {
                return fail ( "Expected '>' " );
            }
            pos++;

            //ACTION/SIMPLE
            try {
                listener.onTag ( this , l_tag , SIMPLE );
                Log.log (  "ACT: " + l_tag.describe() + " SIMPLE" , EXCELLENT );
            } catch ( Exception e ) {
                Log.logException ( "ACT/SIMPLE @" + l_tag.describe() , e );
            }
            l_tag.payload = null;
            return true;
        } else if ( peekChar ( ) == '>' ) {
            //type - opening tag
            pos++;
            try {
                //ACTION/PRE
                listener.onTag ( this , l_tag , PRE );
                Log.log (  "ACT: " + l_tag.describe() + " PRE" , EXCELLENT );
                if ( fastAdvance ) {
                    // **
                    // ** Cursor advance
                    // **
                    fastAdvance = false;
                    String l_posTest = "</" + l_tag.name + ">";
                    String l_buffer = buffer.toString ();
                    // The search starts at the '>' just passed. Only the exact text </name>
                    // matches, and the first one wins, so a nested tag with the same name ends the
                    // skip early. The tag is never pushed, and POST follows at once.
                    pos = l_buffer.indexOf ( l_posTest , pos - 1 );
                    if ( pos < 0 ) {
                        pos = l_buffer.length ( );
                        return fail ( "Closing Tag missing" + l_tag.describe ( ) );
                    }
                    pos += l_posTest.length();
                    Log.log ( "FAST_ADVANCE TO: " + buffer.charAt(pos) , EXCELLENT );
                    //ACTION/POST
                    listener.onTag ( this , l_tag , POST );
                    Log.log (  "ACT: " + l_tag.describe() + " POST" , EXCELLENT );
                    l_tag.payload = null;
                    return true;
                } else {
                    // **
                    // ** Nest
                    // **
                    tagStack.addElement ( l_tag );
                    depth++;
                }
            } catch ( Exception e ) {
                Log.logException ( "ACT/PRE @" + l_tag.describe() , e );
            }

            // now read PCDATA until next tag start
            String l_text   = readUntil ( '<' );
            if ( l_text.length ( ) <= 0 ) {
                l_tag.text = null;
            } else {
                l_tag.text = l_text;
            }

            // return the next tag...
            return parseNext ( );
        } else {
            return fail ( "Expected: '>' " );
        }
    }

    private String readName ( ) {
        // The leading space is removed by trim. A name ends at a space, '/' or '>'.
        String  l_name = " ";                   //this is the init value of the buffer!
        char    l_currCh;
        // A literal '$' in the text stops reading the same way the end of the buffer does.
        while ( ( l_currCh = peekChar () ) != '$' ) {
            if ( l_currCh  == ' '
              || l_currCh  == '/'
              || l_currCh  == '>' ) {
                return l_name.trim ( );
            }
            l_name += l_currCh;
            pos++;
        }
        return l_name.trim ( );
    }
    private String readAttribute ( ) {
        char    l_currCh     = ' ';
        boolean l_quotes     = false;
        String  l_name       = " ";
        while ( pos < buffer.length ( ) ) {
            l_currCh = peekChar ();
            if ( l_currCh == '/'
               ||  l_currCh == '>' ) {
                // Inside quotes, '/' and '>' belong to the value, e.g. href="a/b" is kept whole.
                if ( l_quotes == true ) {
                    // IN QUOTES: must close quotes!
                    l_name += l_currCh;
                    pos++;
                } else {
                    break;
                }
            }
            l_currCh = peekChar ();
            if ( l_currCh == '"' ) {
                l_quotes = ! l_quotes;
            }
            l_name += l_currCh;
            pos++;
        }
        return l_name.trim ( );
    }
    private String readUntil ( char p_terminal ) {
        String  l_name = " ";
        char    l_currCh;
        while ( ( l_currCh = peekChar () ) != '$' ) {
            if ( l_currCh  == p_terminal ) {
                return l_name.trim ( );
            }
            l_name += l_currCh;
            pos++;
        }
        return l_name.trim ( );
    }
    private void skipWhitespace ( ) {
        char    l_currCh    = ' ';
        while ( l_currCh != '$' ) {
            l_currCh  = peekChar ();
            switch ( l_currCh ) {
                case ' '  :
                case '\r' :
                case '\n' :
                case '\t' :
                    pos++;
                    break;
                default:
                    return;
            }
        }
    }
    private char peekChar ( ) {
        if ( pos >= buffer.length ( ) ) {
            return '$';
        }
        return buffer.charAt ( pos );
    }
    /**
     * Returns false so that "return fail(...)" stops the parse loop.
     */
    private boolean fail ( String p_message ) {
        Log.log (  "Parse: " + p_message
                + " (at " + peekChar ( ) + ")"
                , 1 );
        failed = true;
        return false;
    }
    /**
     * Reads the given file into the buffer and parses it.
     * @see         #parseDocument
     */
    public final void parse ( String p_inputFileName ) {
        buffer = new StringBuffer();
        // Only this path passes the whole text through TagAttributes.unescape. The UTF-8 path
        // parses the text as read.
        if ( ! Localization.getBoolean ( "L_USE_UTF8" ) ) {
            TextFileReader textReader = new TextFileReader ( p_inputFileName );
            textReader.readChars ( buffer );
            String l_buff = buffer.toString();
            l_buff = TagAttributes.unescape ( l_buff );
            buffer = new StringBuffer ( l_buff );
        } else {
            TextFileReader textReader = new TextFileReader ( p_inputFileName , "UTF-8" );
            textReader.readBytes ( buffer );
        }
        depth = 0;
        pos   = 0;
        tagStack.removeAllElements();
        parseDocument ( );
    }
    /**
     * Default handler: on an opening tag directly under &lt;axml&gt;,
     * switches this parser's listener to the handler registered for that tag name.
     */
    public final void onTag(AxmlParser p_parser, ParsedTag p_tag, int p_action) throws AxmlParseException {
        String l_tagName = p_tag.name;
        TagAttributes l_attrs = new TagAttributes ( p_tag.attributes );
        if ( l_tagName.compareTo ( "axml" ) == 0 ) {
            return;
        }
        //validate tags
        if ( p_parser.getTagCount() < 1 ) {
            throw new AxmlParseException ( "<" + l_tagName + "> out of context: no parent" );
        }
        //we handle OPEN tag on axml ONLY
        if ( ( (ParsedTag) p_parser.tagStack.elementAt ( p_parser.depth - 1 ) ).name.compareTo ( "axml" ) == 0
                && p_action == PRE ) {
            // find tag listener
            for ( int l_i = 0 ; l_i < handlers.length ; l_i++ ) {
                if ( handlers[l_i] == null ) {
                    continue;
                }
                if ( handlerTags[l_i] == null ) {
                    continue;
                }
                if ( handlerTags[l_i].compareTo ( l_tagName ) == 0 ) {
                    listener = handlers[l_i];
                    return;
                }
            }
            return;
        }
        // Reached for POST and SIMPLE events of level-1 tags and for any deeper tag. parseNext
        // catches the exception and logs it.
        throw new AxmlParseException ( "Unrecognized LEVEL-1 axml tag: "
                + "<" + l_tagName + "> "
                + l_attrs.getValue () );
    }


}

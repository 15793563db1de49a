/*
 * Handles the tags found inside the constants, fields and actions sections of a layout. The
 * constructor registers one instance with AxmlParser for all three sections, and onTag then
 * dispatches on the tag name and the action code. Simple set, txt, img and act tags store entries
 * in the static LocalRegistration and Registry stores. Closing one of the section tags hands the
 * listener role back to the parser. Because act values starting with '$' are resolved through
 * LocalRegistration, a set tag must be processed before any act tag that refers to it.
 */
package app.axml;

import app.action.Action;
import app.action.Expression;
import app.action.LocalRegistration;
import app.action.Registry;
import app.ui.AppImage;
import app.util.Log;
import app.util.TagAttributes;

/**
 * Handles the tags inside &lt;constants&gt;, &lt;fields&gt; and &lt;actions&gt;.
 * <br><br><b>Tags handled:</b>
 * <br>&lt;set&gt;
 * <br>&lt;txt&gt;
 * <br>&lt;img&gt;
 * <br>&lt;act&gt;
 * <br>
 *
 */
public final class LayoutTagHandler
        implements TagListener {

    //--- CONSTANTS
    private static final int              POST              = 1;
    /**
     * onTag matches p_action only against POST and SIMPLE, so any other code makes it ignore the
     * tag.
     */
    private static final int              SIMPLE            = 2;

    /**
     * Default Constructor.
     */
    public LayoutTagHandler() {
        // register
        AxmlParser.registerHandler ( AxmlParser.CONSTANTS, this, "constants" );
        // All three section names map to this same instance.
        AxmlParser.registerHandler ( AxmlParser.FIELDS, this, "fields" );
        AxmlParser.registerHandler ( AxmlParser.ACTIONS, this, "actions" );

    }
    /**
     * Handle a tag from a token buffer.
     *
     */
    public final void onTag(AxmlParser p_parser, ParsedTag p_tag, int p_action) {

        String l_tagName = p_tag.name;
        // The raw attributes are wrapped once, and every branch reads them through getAttribute.
        TagAttributes l_attrs = new TagAttributes ( p_tag.attributes );

        //
        // set/get tags
        //
        if ( l_tagName.compareTo ( "set" ) == 0
             && p_action == SIMPLE ) {
            // The name and the value are both expanded before they are registered as a local pair.
            // Any exception is logged, and later tags are still handled.
            try {
                //put local
                LocalRegistration l_dv = new LocalRegistration (
                        Expression.expandVariable ( l_attrs.getAttribute ( "name" ) ),
                        Expression.expandVariable ( l_attrs.getAttribute ( "value" ) ) );
                LocalRegistration.register( l_dv );
            } catch ( Exception e ) {
                Log.logException ( "add SET Definition failed: " + l_attrs.getValue() , e );
            }
        } else if ( l_tagName.compareTo ( "txt" ) == 0
                    && p_action == SIMPLE ) {
            // process mapping
            String l_val = l_attrs.getAttribute ( "init" );
            try {
                // The field is registered before its initial text is set. When there is no init
                // attribute, setText is passed null.
                Registry.register( l_attrs.getAttribute ( "name" ) );
                //initialize
                Registry.setText( l_attrs.getAttribute ( "name" ) , l_val );
            } catch ( Exception e ) {
                Log.logException ( "add TXT field failed: " + l_attrs.getValue() , e );
            }
        } else if ( l_tagName.compareTo ( "img" ) == 0
                    && p_action == SIMPLE ) {
            // process mapping
            String l_val = l_attrs.getAttribute ( "init" );
            // This stays null when init is absent, so the field is still registered, just without
            // an image.
            AppImage l_img = null;
            try {
                if ( l_val != null ) {
                    l_img = AppImage.fromPath ( l_val );
                }
                Registry.registerValue( 1, l_attrs.getAttribute ( "name" ) , l_img );
            } catch ( Exception e ) {
                Log.logException ( "add IMG field failed: " + l_attrs.getValue() , e );
            }
        } else if ( l_tagName.compareTo ( "act" ) == 0
                    && p_action == SIMPLE ) {
            Action l_actionObj = null;
            // process mapping
            l_actionObj = buildAction ( l_attrs );
            try {
                Registry.registerValue( 3, l_attrs.getAttribute ( "name" ) , l_actionObj );
            } catch ( Exception e ) {
                Log.logException ( "add ACTION failed: " + l_attrs.getValue() , e );
            }
        }

        //
        // on closing a section, hand control back to the parser
        //
        else if ( l_tagName.compareTo ( "constants" ) == 0
             && p_action == POST ) {
            // Making the parser its own listener again hands the tags after this section back to
            // the parser.
            p_parser.setListener( p_parser );
        } else if ( l_tagName.compareTo ( "fields" ) == 0
             && p_action == POST ) {
            p_parser.setListener( p_parser );
        } else if ( l_tagName.compareTo ( "actions" ) == 0
             && p_action == POST ) {
            p_parser.setListener( p_parser );
        }
    }

    public static Action buildAction ( TagAttributes p_attrs ) {
        Action l_actionObj;

        String l_strAction = p_attrs.getAttribute ( "action" );
        if ( l_strAction == null ) {
            return null;
        }
        // The '$' substitution runs before the '@' check, so a local value can itself name a
        // registered action.
        if ( l_strAction.charAt ( 0 ) == '$' ) {
            l_strAction = LocalRegistration.lookup ( l_strAction.substring ( 1 ) );
            }
        if ( l_strAction.charAt ( 0 ) == '@' ) {
            //named action
            l_actionObj = (Action) Registry.getValue ( l_strAction.substring ( 1 ) );
        } else {
            // For example, action="5" with subtype="2" builds new Action(5, 2, context).
            int l_actionType = Expression.parseIntOrDefault ( l_strAction );
            int l_actionSubType = Expression.parseIntOrDefault (
                    p_attrs.getAttribute ( "subtype" ) );
            // When the subtype equals -9999999, the constructor without a subtype is used.
            if ( l_actionSubType == -9999999 ) {
                l_actionObj = new Action ( l_actionType , p_attrs.getAttribute ( "context" ) );
            } else {
                l_actionObj = new Action ( l_actionType, l_actionSubType , p_attrs.getAttribute ( "context" ) );
            }
        }
          return l_actionObj;
    }

}

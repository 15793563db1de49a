/*
 * Replaces the text of a referenced TextItem with the session's localized string. The lookup uses
 * this node's optional name and the item's current text. render does this once, then disables the
 * node, and read fills the name and reference from the stream.
 */
import java.io.IOException;

public final class StringOverride extends Node
{
    public String name = null;
    private TypedValue sourceRef = null;
    
    private StringOverride(RenderContext ctx) {
        super(ctx);
    }
    
    protected final void render(int frameTime, boolean frameChanged, Matrix transform, Node parent) {
        
        Node source = null;

        if (!visible) return;
        
        if (sourceRef != null) {
            
            source = RenderContext.elementOf(sourceRef);
            
            if (source != null && source instanceof TextItem) {
                String changeString = ((TextItem)source).getText();
                TextItem target = (TextItem)source;
                // The current text is passed along with the name, so localize gets both; name
                // stays null when the stream omitted it.
                changeString = context.session.localize(name, changeString);
                target.setText(changeString);
            }
        }
        // Disabling happens even when the reference does not resolve to a TextItem.
        setEnabled(false);
    }
    
    public static StringOverride read(ContentPipe in) throws IOException 
    {
        StringOverride target = new StringOverride(in.context);
        
        in.readNodeProps(target);
        
        target.sourceRef = in.readCacheRef();
        
        if (in.readBit()) 
            target.name = in.readString()[0];
            
        return target;
    }

    public final void dispose() {
        super.dispose();
        ContentPipe.releaseRef(sourceRef);
    }
}

/*
 * Moves a GroupLayer by a per-value offset. The rate reported by the session selects one entry
 * from a table read from the stream. On each visible render, the node registers itself as the
 * session's host listener and resolves its target once. It then looks for the first entry whose id
 * equals the session value and adds that entry's dx and dy to the target transform's xz and yz
 * fields. The shifted translation is then concatenated back onto the target.
 */
import java.io.IOException;
import java.util.Vector;

public final class FilterEffect extends Node
{
    private FilterEffect(RenderContext ctx) {
        super(ctx);
    }
    
    /**
     * Resolved lazily from sourceRef on the first render where it is a GroupLayer. It is then kept
     * for later renders.
     */
    protected GroupLayer target;
    private TypedValue sourceRef = null;
    private Vector entries = new Vector();
    /**
     * Reused scratch pair for the new translation; its initial 4096 values are overwritten before
     * each use.
     */
    private IntPair buffer = new IntPair(4096, 4096);
 
    protected final void render(int frameTime, boolean frameChanged, Matrix transform, Node parent) 
    {
        if (!visible) return;
        
        int frameNumber = context.session.getCurrentRate();
        
        context.session.setHostListener(this);

        Node source;
 
        if ((target == null) && ((source = RenderContext.elementOf(sourceRef)) instanceof GroupLayer))
            target = (GroupLayer)source;
            
        // Nothing is moved while no GroupLayer target is found or when the session value is 5.
        if ((target == null) || (frameNumber == 5))
            return;
            
        // Only the first entry with a matching id is applied; the return inside the loop stops the
        // search.
        for (int i = 0; i < entries.size(); i++)
        {
            if (frameNumber == ((Entry)entries.elementAt(i)).id)
            {
                int dx = ((Entry)entries.elementAt(i)).x;
                int dy = ((Entry)entries.elementAt(i)).y;

                transform = target.getTransform();
                
                buffer.height = transform.yz;
                buffer.height = FixedMath.add(buffer.height, dy);
                buffer.width = transform.xz;
                buffer.width = FixedMath.add(buffer.width, dx);
            
                transform.setTranslation(buffer);
            
                target.concatenateTransform(transform);
            
                return;
            }
        }
    }

    /**
     * Each entry takes 32 bits: an 8-bit id, then two 12-bit fields converted with toSigned12 into
     * the x and y offsets.
     */
    public static FilterEffect read(ContentPipe in, RenderContext ctx) throws IOException
    {
        FilterEffect o = new FilterEffect(ctx);
        
        Entry e;
        int dx, dy, id, count;
        in.readNodeProps(o);
        o.sourceRef = in.readCacheRef();
        
        count = in.readBits(in.getState().entryCount);
        
        for (int i = 0; i < count; i++)
        {
            id = in.readBits(8);
            dx = in.toSigned12(in.readBits(12));
            dy = in.toSigned12(in.readBits(12));
            
            e = new Entry();
            e.id = id;
            e.x = dx;
            e.y = dy;
            
            o.entries.addElement(e);
        }
        return o;
    }

    public final void dispose() {
        super.dispose();
        ContentPipe.releaseRef(sourceRef);
    }
}

/*
 * Animates the colour of another node by blending between a list of keyframe colours, each held
 * for a time span. read builds the animator from a ContentPipe stream into two parallel lists of
 * spans and colours. render then works out a frame position on each call, either from elapsed
 * frames since startTime or from an attached StatProbe, and passes it to interpolateColor. That
 * method finds the span the position falls in and blends the two neighbouring colours per channel.
 * dispose releases the source reference and the probe.
 */
import java.io.IOException;
import java.util.Vector;

public final class ColorAnimator extends Node
{
    /**
     * Parallel to spans: colors[i] is the colour reached at the end of spans[i], so both lists
     * always have the same length.
     */
    private Vector colors = new Vector();
    private Vector spans = new Vector();
    private TypedValue sourceRef = null;
    private Node current = null;
    /**
     * Sum of every span. It is used to detect the end of a non-wrapping animation and as the
     * length that wrapping folds over.
     */
    private int totalSpan = 0;
    private boolean wrap = false;
    /**
     * Set after a non-clocked frame falls past startTime + totalSpan without wrap, so later
     * renders return before touching the target.
     */
    private boolean pastEnd = false;
    private StatProbe clock = null;
    /**
     * Holds the blend weight from the last successful divide, not an index. It is reused when the
     * division for the current span throws.
     */
    private int lastIndex = 0;

    /**
     * Instances are built only through read.
     */
    private ColorAnimator(RenderContext ctx) {
        super(ctx);
        super.sticky = true;
    }

    public final void setClock(StatProbe statProbe) {
        clock = statProbe;
    }

    public final void startAt(int startTime) 
    {
        dirty = true;
        this.startTime = startTime;
    }
    
    private int colorAt(int index) {
        return ((Integer)colors.elementAt(index)).intValue();
    }
    
    private int spanAt(int index) {
        return ((Integer)spans.elementAt(index)).intValue();
    }

    /**
     * Chooses between clock-driven and time-driven positioning, then recolours the resolved node
     * only when it reports needsUpdate.
     */
    protected final void render(int frameTime, boolean frameChanged, Matrix transform, Node parent) 
    {
        if (!visible) 
            return;
        
        long maximum = -1;
        long value = -1;
        int frame = frameTime;
        boolean isClockValid = false;
        
        // -17 marks a start time that has not been set yet
        if (startTime == -17) {
            startTime = frame;
        }
        
        if (clock != null) 
        {
            isClockValid = true;
            clock.sample(frame);
            value = clock.getValue();
            maximum = clock.getMaximum();
            
            // A negative sample or a non-positive maximum means the probe has no usable value this
            // frame, so nothing is drawn.
            if (value < 0 || maximum <= 0)
                return;
        }
        
        // Skips the frame before the animation starts, when startTime was reset to -1 by an
        // earlier clocked frame but no clock is attached now, or once a non-wrapping run has
        // already ended.
        if (frame < startTime || (startTime == -1 && isClockValid == false) || 
           (frame > startTime + totalSpan && wrap == false && pastEnd)) 
            return;

        current = RenderContext.elementOf(sourceRef);
        
        if (current != null && current.needsUpdate())
        {
            if (isClockValid) 
            {
                if (clock.isEnabled()) {
                    if ((int)maximum > 0) {
                        // Scales the probe value onto the animation length; for example, value 50,
                        // maximum 100 and totalSpan 30 give frame 15.
                        frame = (int)value * totalSpan / (int)maximum;
                    } 
                    else
                        frame = 0;
                }
                else {
                    frame = (int)value;
                }
                // Zeroing startTime makes interpolateColor treat the clock-derived frame as an
                // absolute position.
                startTime = 0;
            }
            current.setColor(interpolateColor(frame));
        }
        
        if (isClockValid) {
            // A clocked frame resets startTime to -1, so it no longer acts as a real start time.
            startTime = -1;
        }
        else {
            pastEnd = (frame > startTime + totalSpan && wrap == false);
        }
    }
    
    /**
     * Finds the first span i whose running total exceeds frame and blends colour i-1 toward colour
     * i by the fraction of span i already elapsed. For example, spans 10 and 20 with frame 15 give
     * t = 5/20 = 0.25, which is 25% of colour 1 and 75% of colour 0.
     */
    private int interpolateColor(int frame) 
    {
        int size = colors.size();
        int index = size;
        int t = 0;
        frame -= startTime;
        
        // With wrap set, the position repeats every totalSpan frames; the zero check avoids a
        // modulo by zero when there are no spans.
        if (wrap && totalSpan != 0) 
            frame %= totalSpan;
        
        if (frame < 0) frame = 0;
        
        int sum = 0;
        
        for (int i = 0; i < size; i++) 
        {
            sum += spanAt(i);
            
            if (frame < sum) {
                index = i - 1;
                
                try {
                    t = FixedMath.divide(frame - sum + spanAt(i), spanAt(i));
                }
                catch (Exception e) {
                    t = lastIndex;
                }

                lastIndex = t;
                break;
            }
        }
        
        // The frame lies inside the first span, so there is no earlier colour to blend from and
        // colour 0 is returned unchanged.
        if (index == -1) 
            return colorAt(0);
            
        // No span total exceeded the frame, so the animation has finished and holds the last
        // colour.
        if (index == size) 
            return colorAt(colors.size() - 1);
            
        int source = colorAt(index + 1);
        int target = colorAt(index);
        
        int sour_r = FixedMath.toFixed(ContentPipe.getHigh16(source) & 255);
        int sour_g = FixedMath.toFixed((source >> 8) & 255);
        int sour_b = FixedMath.toFixed(ContentPipe.identity(source) & 255);
        
        // Weight for the earlier colour, one minus t, so the two weights always sum to one.
        int targ_r = FixedMath.subtract(FixedMath.toFixed(1), t);
        
        int sour_rg = FixedMath.multiply(sour_r, t);
        
        int sour_rgb = FixedMath.multiply(sour_g, t);
        int sour_rgbg = FixedMath.multiply(sour_b, t);
        
        sour_rg = FixedMath.add(sour_rg, FixedMath.multiply(
            FixedMath.toFixed(ContentPipe.getHigh16(target) & 255), targ_r)
        );
        
        sour_rgb = FixedMath.add(sour_rgb, FixedMath.multiply(
            FixedMath.toFixed((target >> 8) & 255), targ_r)
        );
        
        sour_rgbg = FixedMath.add(sour_rgbg, FixedMath.multiply(
            FixedMath.toFixed(ContentPipe.identity(target) & 255), targ_r)
        );

        sour_rg = FixedMath.roundToInt(sour_rg);
        sour_rgb = FixedMath.roundToInt(sour_rgb);
        sour_rgbg = FixedMath.roundToInt(sour_rgbg);
        
        // Rounding can push a channel just outside 0..255, so each channel is clamped before it is
        // packed.
        if (sour_rg > 255) sour_rg = 255;
        if (sour_rgb > 255) sour_rgb = 255;
        if (sour_rgbg > 255) sour_rgbg = 255;
        
        if (sour_rg < 0) sour_rg = 0;
        if (sour_rgb < 0) sour_rgb = 0;
        if (sour_rgbg < 0) sour_rgbg = 0;
        
        return ContentPipe.toHigh16(sour_rg) + (sour_rgb << 8) + ContentPipe.unchanged(sour_rgbg);
    }

    /**
     * Stream order: node properties, source reference, an optional start time behind a flag bit,
     * the wrap bit, and then a counted list of (span, colour index) pairs.
     */
    public static ColorAnimator read(ContentPipe in) throws IOException {
        ColorAnimator o = new ColorAnimator(in.context);
        
        in.readNodeProps(o);
        o.sourceRef = in.readCacheRef();
        
        if (in.readBit()) {
            o.startAt(in.readInt32());
        }
        
        o.dirty = true;
        o.wrap = in.readBit();

        // The entry count and the colour-index width both come from bit sizes in the pipe's
        // current state.
        int count = in.readBits(in.getState().entryCount);

        for (int i = 0; i < count; i++) {

            int span = in.readInt32();
            int colorIdx = in.readBits(in.getState().indexBits);

            // Colour index 0 drops the entry together with its span; other indexes are 1-based
            // into the layout's value table, hence the pre-decrement.
            if (colorIdx > 0) {

                Integer c = (Integer)in.getState().layout.values.elementAt(--colorIdx);

                int v = c.intValue();
                int d = span;

                o.dirty = true;
                
                o.spans.addElement(new Integer(d));
                o.totalSpan += d;
                o.colors.addElement(new Integer(v));
            }
        }
        return o;
    }

    /**
     * The probe is released here as well, so a clock set through setClock is owned by this
     * animator.
     */
    public final void dispose() {
        super.dispose();
       
        ContentPipe.releaseRef(sourceRef);
       
        if (clock != null) {
            clock.release();
        }
    }
}

/*
 * Animates a target node over time from a list of keyframes, each a Matrix or an IntPair with a
 * duration. read or readSimple decode the keyframes from a ContentPipe and append them through
 * addSegment or addPoint, which also sum totalLength. On each render the target is looked up from
 * source, and either elapsed time or a StatProbe value is turned into a position along the track.
 * getValueAt or getPointAt then blends the two neighbouring keyframes at that position. Once any
 * point keyframe exists, the track sets origin, zoom, scale or box size instead of concatenating a
 * transform.
 */
import java.io.IOException;
import java.util.Vector;

public final class KeyframeTrack extends Node {
    /**
     * Keyframes in the order read; segmentLengths holds the duration for the same index, and
     * totalLength is their sum.
     */
    private Vector segments = new Vector();
    private Vector segmentLengths = new Vector();
    private Node target = null;
    private TypedValue source = null;
    private int totalLength = 0;
    private boolean repeat = false;
    /**
     * Set once a non-repeating track has rendered past its end; render then stops updating the
     * target.
     */
    private boolean ended = false;
    /**
     * Reused output of getValueAt, so a returned Matrix is overwritten by the next call.
     */
    private Matrix scratch = Matrix.identity();
    private boolean hasPoints = false;
    private StatProbe callback = null;
    /**
     * Last fraction computed by getValueAt, reused when the division throws.
     */
    private int lastIndex = 0;

    private KeyframeTrack(RenderContext context) {
        super(context);
        super.sticky = true;
    }

    public final void setCallback(StatProbe callback) {
        this.callback = callback;
    }

    public final void startAt(int offset) {
        dirty = true;
        super.startTime = offset;
    }

    private void setRepeating(boolean repeat) {
        dirty = true;
        this.repeat = repeat;
    }

    private void addSegment(int length, Matrix matrix) {
        dirty = true;
        segmentLengths.addElement(new Integer(length));
        totalLength += length;
        segments.addElement(matrix);
    }

    private void addPoint(int length, IntPair point) {
        dirty = true;
        segmentLengths.addElement(new Integer(length));
        totalLength += length;
        this.hasPoints = true;
        segments.addElement(point);
    }

    private Object getItem(int index) {
        return segments.elementAt(index);
    }

    private int getSegmentLength(int index) {
        return ((Integer)segmentLengths.elementAt(index)).intValue();
    }

    private Object getLastItem() {
        return getItem(segments.size() - 1);
    }

    protected final void render(int time, boolean flag, Matrix matrix, Node node) {
        if (!visible) {
            return;
        }
        boolean active = false;
        long value = -1;
        long maximum = -1;
        // A start time of -17 is replaced by the first rendered time, so the track counts from
        // that frame.
        if (super.startTime == -17) {
            super.startTime = time;
        }
        if (callback != null) {
            active = true;
            callback.sample(time);
            value = callback.getValue();
            maximum = callback.getMaximum();
            // A negative value or a non-positive maximum from the callback skips this frame
            // entirely.
            if (value < 0 || maximum <= 0) {
                return;
            }
        }
        // Runs once the start is reached, and then while inside the track, repeating, or not yet
        // marked ended; a start of -1 keeps the timeline off unless a callback drives it.
        if (time >= super.startTime && (super.startTime != -1 || active) && (time <= super.startTime + totalLength || repeat || !ended)) {
            target = RenderContext.elementOf(source);
            // The target is resolved again on every frame; a GroupLayer that reports it is
            // rendering is left untouched.
            if (target != null && (!(target instanceof GroupLayer) || !((GroupLayer)target).isRendering())) {
                if (active) {
                    // The callback's value drives the time, scaled to the track length when enabled
                    if (callback.isEnabled()) {
                        int max;
                        if ((max = (int)maximum) > 0) {
                            // Example: value 30, maximum 60 and totalLength 1000 give time 500,
                            // halfway along the track.
                            time = (int) value * totalLength / max;
                        } else {
                            time = 0;
                        }
                    } else {
                        time = (int) value;
                    }
                    // Start set to 0 so the offset computed in getValueAt and getPointAt equals
                    // the callback-derived time.
                    super.startTime = 0;
                }
                if (hasPoints) {
                    if (target instanceof GroupLayer) {
                        ((GroupLayer)target).setOriginPoint(getPointAt(time));
                    } else if (target instanceof ImageLayer) {
                        ((ImageLayer)target).setZoom(getPointAt(time));
                    } else if (target instanceof SpriteLayer) {
                        ((SpriteLayer)target).setScale(getPointAt(time));
                    } else if (target instanceof TextItem) {
                        IntPair point = getPointAt(time);
                        ((TextItem)target).setBoxWidthSpec(point.width);
                        ((TextItem)target).setBoxHeightSpec(point.height);
                    }
                } else if (target instanceof GroupLayer) {
                    ((GroupLayer)target).concatenateTransform(getValueAt(time));
                }
            }
            if (active) {
                // Reset to -1 after a callback frame, which keeps the plain timeline off so the
                // next frame again depends on the callback.
                super.startTime = -1;
                return;
            }
            // The first frame past the end has already applied the last keyframe before ended is
            // set.
            ended = time > super.startTime + totalLength && !repeat;
            return;
        }
    }

    private Matrix getValueAt(int time) {
        int size = segments.size();
        int value = 0;
        // When repeating, the offset wraps modulo totalLength; the zero check avoids an integer
        // division by zero, and negative offsets clamp to the first keyframe.
        int offset = time - super.startTime;
        if (repeat && totalLength != 0) {
            offset %= totalLength;
        }
        if (offset < 0) {
            offset = 0;
        }
        int cumulative = 0;
        int index = size;
        // Finds the segment whose cumulative end lies beyond the offset. Example: lengths 100 and
        // 200 with offset 150: the second segment ends at 300, so index is 0 and the fraction is
        // 50/200, blending keyframes 0 and 1.
        for (int k = 0; k < size; k++) {
            cumulative += getSegmentLength(k);
            if (offset < cumulative) {
                index = k - 1;
                try {
                    value = FixedMath.divide(offset - cumulative + getSegmentLength(k), getSegmentLength(k));
                } catch (Exception e) {
                    value = lastIndex;
                }
                lastIndex = value;
                break;
            }
        }
        // An offset inside the first segment gives index -1 and returns keyframe 0 unblended; an
        // offset past every segment returns the last keyframe.
        if (index == -1) {
            return (Matrix)getItem(0);
        }
        if (index == size) {
            return (Matrix)getLastItem();
        }
        // The later keyframe is passed first, then the earlier one.
        Matrix.interpolate(value, (Matrix)getItem(index + 1), (Matrix)getItem(index), scratch);
        return scratch;
    }

    private IntPair getPointAt(int time) {
        int size = segments.size();
        int value = 0;
        int offset = time - super.startTime;
        if (repeat && totalLength != 0) {
            offset %= totalLength;
        }
        int cumulative = 0;
        int index = size;
        for (int k = 0; k < size; k++) {
            cumulative += getSegmentLength(k);
            if (offset < cumulative) {
                index = k - 1;
                value = FixedMath.divide(offset - cumulative + getSegmentLength(k), getSegmentLength(k));
                break;
            }
        }
        if (index == -1) {
            // A Matrix keyframe contributes its xz and yz fields as the pair.
            return getItem(0) instanceof Matrix ? new IntPair(((Matrix)getItem(0)).xz, ((Matrix)getItem(0)).yz) : (IntPair)getItem(0);
        }
        if (index == size) {
            return getLastItem() instanceof Matrix ? new IntPair(((Matrix)getLastItem()).xz, ((Matrix)getLastItem()).yz) : (IntPair)getLastItem();
        }
        IntPair before;
        IntPair after = null;
        if (getItem(index + 1) instanceof Matrix) {
            after = new IntPair(((Matrix)getItem(index + 1)).xz, ((Matrix)getItem(index + 1)).yz);
        } else if (getItem(index + 1) instanceof IntPair) {
            after = (IntPair)getItem(index + 1);
        }
        before = null;
        if (getItem(index) instanceof Matrix) {
            // An earlier keyframe that is a Matrix uses getTranslation rather than its xz and yz
            // fields.
            before = ((Matrix)getItem(index)).getTranslation();
        } else if (getItem(index) instanceof IntPair) {
            before = (IntPair)getItem(index);
        }
        int fraction = value;
        IntPair result = new IntPair(after.width, after.height);
        // complement of the fraction, with 4096 standing for 1.0
        int complement = FixedMath.subtract(4096, fraction);
        // Each axis is blended only when the two keyframes differ, as after times fraction plus
        // before times its complement; an equal axis keeps the later value exactly.
        if (after.width != before.width) {
            result.width = FixedMath.add(FixedMath.multiply(result.width, fraction), FixedMath.multiply(complement, before.width));
        }
        if (after.height != before.height) {
            result.height = FixedMath.add(FixedMath.multiply(result.height, fraction), FixedMath.multiply(complement, before.height));
        }
        return result;
    }

    public static KeyframeTrack read(ContentPipe pipe) throws IOException {
        KeyframeTrack track = new KeyframeTrack(pipe.context);
        pipe.readNodeProps(track);
        track.source = pipe.readCacheRef();
        if (pipe.readBit()) {
            track.startAt(pipe.readInt32());
        }
        track.setRepeating(pipe.readBit());
        int count = pipe.readBits(pipe.getState().countBits);
        boolean flag = true;
        for (int i = 0; i < count; i++) {
            int length = pipe.readInt32();
            // Streams of version 173 and later carry a per-keyframe bit choosing Matrix or point;
            // older streams leave flag true, so every keyframe is a Matrix.
            if (pipe.getVersion() >= 173) {
                flag = pipe.readBit();
            }
            if (flag) {
                track.addSegment(length, pipe.readMatrix());
            } else {
                // A point is two 12-bit fields, each passed through toSigned12.
                track.addPoint(length, new IntPair(pipe.toSigned12(pipe.readBits(12)), pipe.toSigned12(pipe.readBits(12))));
            }
        }
        return track;
    }

    /**
     * Same layout as read, but the per-keyframe type bit is always read whatever the stream
     * version.
     */
    public static KeyframeTrack readSimple(ContentPipe pipe) throws IOException {
        KeyframeTrack track = new KeyframeTrack(pipe.context);
        pipe.readNodeProps(track);
        track.source = pipe.readCacheRef();
        if (pipe.readBit()) {
            track.startAt(pipe.readInt32());
        }
        track.setRepeating(pipe.readBit());
        int count = pipe.readBits(pipe.getState().countBits);
        for (int i = 0; i < count; i++) {
            int length = pipe.readInt32();
            if (pipe.readBit()) {
                track.addSegment(length, pipe.readMatrix());
            } else {
                track.addPoint(length, new IntPair(pipe.toSigned12(pipe.readBits(12)), pipe.toSigned12(pipe.readBits(12))));
            }
        }
        return track;
    }

    /**
     * Releases the source reference and the callback after the base disposal.
     */
    public final void dispose() {
        super.dispose();
        ContentPipe.releaseRef(source);
        if (callback != null) {
            callback.release();
        }
    }
}

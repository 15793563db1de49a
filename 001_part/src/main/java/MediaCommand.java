/*
 * Exposes scene-node queries and updates to scripts through a numeric method index, in the same
 * send-then-process pattern as other ProtocolHandler subclasses. process gets a SceneController
 * from ctx.value.getContext() and switches on the index. Each method names its node with
 * args[base] as a string, and setters read their value from args[base+1]. Getters convert raw
 * scene results into script values, with NULL_VALUE or a default for missing data, while setters
 * report TRUE_VALUE or FALSE_VALUE. Unknown indices raise code 20, other unexpected exceptions
 * raise code 24, and everything is rethrown unchecked.
 */
import java.util.Vector;

public final class MediaCommand extends ProtocolHandler {
    public static final String[] methodNames = {
        "getActionUrl\u539b\u86a2", "getBitmapRotate\ucf15\uc84d", "", "", "", 
        "getNodeActive\u81e4\uc019", "", "", "getSceneSize\uc4fd\u8206", "", "getScreenSize\uc4fd\u8206", "", "getShapeFilled\u81e4\uc019", "", "getShapeLineWidth\ucf15\uc84d", "", 
        "", "getTextInputTitle\u539b\u86a2", "", "getTextString\u539b\u86a2", "", "", "", "getVideoRotate\ucf15\uc84d", "", "nodeExist\u81e4\uc019", "setActionUrl\u3ee2\ub28a", 
        "setBitmapRotate\ud0d6\ud375", "setBitmapScale\u4867\ud35f", "", "setMatrix\u4867\ud35f", "setMedia\u3ee2\ub28a", "setNodeActive\u27fa\u3b01", "setShapePoints\u4867\ud35f", "setShapeColor\u8303\ubb48", "setShapeFilled\u27fa\u3b01", 
        "setShapeLineColor\u8303\ubb48", "setShapeLineWidth\ud0d6\ud375", "setTextColor\u8303\ubb48", "setTextDisplayRect\u4867\ud35f", "setTextProperties\u8303\ubb48", 
        "setTextString\u3ee2\ub28a", "setTransformChoice\u8303\ubb48", "setTransformDelta\u4867\ud35f", "setTransformScale\u4867\ud35f", "setTransformTranslation\u4867\ud35f", 
        "setVideoClippingBox\u4867\ud35f", "setVideoRotate\ud0d6\ud375", "setVideoScale\u4867\ud35f", "startNode\u81e4\uc019", "startNodeAfter\u8303\ubb48"
    };
    
    /**
     * Shared by every instance and returned by getChannel; send resolves method indices against
     * this table.
     */
    public static final CacheTable decoder = new CacheTable();
    
    public MediaCommand() {
    }
    
    /**
     * Returns true only for a DelegatingNode whose target is a MediaCommand; null and any other
     * Value return false.
     */
    public final boolean accept(Value object) {
        if (!(object instanceof DelegatingNode)) return false;
        if (!(((DelegatingNode) object).target instanceof MediaCommand)) return false;
        return true;
    }
        
	/**
	 * The cast assumes the table stores IndexValue entries; process switches on the returned
	 * index.
	 */
	public final IndexValue send(int methodId, byte[] argBuf, int offset, int length) {
        return (IndexValue) decoder.get(methodId, argBuf, offset, length);        
    }        
    
    /**
     * Results go into ctx.result, and nothing is returned. Several cases preallocate a two-slot
     * int buffer that the scene fills in place, and they return it only when the scene reports
     * success.
     */
    public final void process(final Context ctx, final IndexValue methodId, final Value[] args, final int base) {
        try {
            // The scene is fetched once, before the inner try. An exception here skips the code-24
            // mapping and leaves through the outer catch with its original type.
            final SceneController scene = ctx.value.getContext();
            try {
                switch (methodId.index) {
                    case 0x00: {
                        String result;
                        // A missing URL yields NULL_VALUE rather than an empty string.
                        if ((result = scene.getMediaUrl(args[base].asString())) != null) {
                             ctx.result = new StringValue(result);
                            break;
                        }
                        ctx.result = Context.NULL_VALUE;
                        break;
                    }
                            
                    case 0x01: {
                        Integer rawResult;
                        if ((rawResult = scene.getCursorRadius(args[base].asString())) != null) {
                             // The raw value is fixed point with 12 fractional bits, so dividing
                             // by 0x1000 (4096) turns 6144 into 1.5. A null raw value yields 0.0.
                             ctx.result = new FloatValue(((float) rawResult.intValue() / (float) 0x1000));
                            break;
                        }
                        ctx.result = new FloatValue(0.0f);
                        break;
                    }
                            
                    case 0x02: {
                        ScriptFPArray originBuf = new ScriptFPArray();
                        // getPosition fills this two-slot buffer in place, and the buffer is
                        // returned only when that call reports true.
                        originBuf.values = new int[2];
                        
                        if (scene.getPosition(args[base].asString(), originBuf.values)) {                            
                            ctx.result = new ObjectValue(originBuf);
                            break;
                        }
                        ctx.result = Context.NULL_VALUE;
                        break;
                    }
                    
                    case 0x03: {
                        int[] rawIndices;
                        if ((rawIndices = scene.getItemIndices(args[base].asString())) != null) {
                            final ArrayValue indices = new ArrayValue();
                            indices.elements = new Value[rawIndices.length];
                            
                            // Each index is boxed as an IntValue with refCount -1, the same value
                            // ListCommand sets on the elements it stores.
                            for (int i = 0; i < rawIndices.length; i++) {                                
                                indices.elements[i] = new IntValue(rawIndices[i]);
                                indices.elements[i].refCount = -1;
                            }
                            ctx.result = indices;
                            break;
                        }
                        ctx.result = Context.NULL_VALUE;
                        break;
                    }
                            
                    case 0x04: {
                        ScriptFPArray boundsBuf = new ScriptFPArray();
                        // The scene's array is wrapped as is, with no length check. A null array
                        // becomes NULL_VALUE.
                        boundsBuf.values = scene.getSliderBounds(args[base].asString());
                        
                        if (boundsBuf.values != null) {
                            ctx.result = new ObjectValue(boundsBuf);
                            break;
                        }
                        ctx.result = Context.NULL_VALUE;
                        break;
                    }
                    
                    case 0x05: {
                        try {
                            // Any exception during the lookup is caught here and reported as
                            // FALSE_VALUE rather than code 24.
                            if (scene.isNodeActive(args[base].asString())) {
                                ctx.result = Context.TRUE_VALUE;
                            } else {
                                ctx.result = Context.FALSE_VALUE;
                            }                            
                        } catch (Exception e) {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                            
                    case 0x06: {
                        // The scene's node type int is returned unchanged.
                        ctx.result = new IntValue(scene.getNodeType(args[base].asString()));
                        break;
                    }
                            
                    case 0x07: {
                        ScriptFPArray pointsBuf = new ScriptFPArray();
                        
                        Vector pointGroups;
                        if ((pointGroups = scene.getSegments(args[base].asString())) != null) {
                            Vector subGroup;
                            // Only the first group is read, and any further groups are ignored. An
                            // empty group list makes elementAt(0) throw, and the generic handler
                            // turns that into code 24.
                            if ((subGroup = (Vector)pointGroups.elementAt(0)) != null) {
                                // Points are flattened as width, height pairs: three IntPairs give
                                // a six-slot array [w0, h0, w1, h1, w2, h2].
                                pointsBuf.values = new int[subGroup.size()<<1];
                                
                                for (int i = 0; i < subGroup.size(); i++) {
                                    IntPair point = (IntPair)subGroup.elementAt(i);
                                    
                                    pointsBuf.values[i*2] = point.width;
                                    pointsBuf.values[i*2+1] = point.height;
                                }
                                
                                ctx.result = new ObjectValue(pointsBuf);
                            } else {
                                ctx.result = Context.NULL_VALUE;
                            }
                        } else {
                            ctx.result = Context.NULL_VALUE;
                        }
                        break;
                    }
                        
                    case 0x08: {
                        ScriptFPArray rootSizeBuf = new ScriptFPArray();
                        rootSizeBuf.values = new int[2];
                        // Unlike getPosition, this call has no success flag to check, so the
                        // two-slot buffer is returned with whatever getRootSize wrote.
                        scene.getRootSize(rootSizeBuf.values);
                        
                        ctx.result = new ObjectValue(rootSizeBuf);
                        break;
                    }
                    
                    case 0x09: {
                        // Needs no node name; args are not read.
                        ctx.result = new IntValue(scene.getNodeCount());
                        break;
                    }
                        
                    case 0x0A: {
                        ScriptFPArray viewSizeBuf = new ScriptFPArray();
                        viewSizeBuf.values = new int[2];
                        
                        // As in case 0x08, the filled buffer is returned without a success check.
                        scene.getViewSize(viewSizeBuf.values);
                        
                        ctx.result = new ObjectValue(viewSizeBuf);
                        break;
                    }
                    
                    case 0x0B: {
                        try {
                            // OR-ing with 0xFF000000 sets the top byte, so 0x00336699 becomes
                            // 0xFF336699. If the lookup throws, the result is 0xFF000000 with the
                            // low three bytes zero.
                            ctx.result = new IntValue(0xFF000000 | scene.getShapeColor(args[base].asString()));
                        } catch (Exception e) {
                            ctx.result = new IntValue(0xFF000000);
                        }
                        break;
                    }
                            
                    case 0x0C: {
                        if (scene.isShapeFilled(args[base].asString())) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                            
                    case 0x0D: {
                        Integer opacity;
                        // A null result and -1 both fall back to 0xFF000000. Any other value gets
                        // its top byte set, as in case 0x0B.
                        if ((opacity = scene.getShapeOpacity(args[base].asString())) != null && opacity != -1) {
                            ctx.result = new IntValue(0xFF000000 | opacity.intValue());
                        } else {
                            ctx.result = new IntValue(0xFF000000);
                        }
                        break;
                    }
                    
                    case 0x0E: {
                        Integer lineWidth;
                        if ((lineWidth = scene.getShapeStroke(args[base].asString())) != null) {
                            // A null stroke defaults to 1.0. Otherwise the int is converted
                            // directly, without the 4096 scaling used by cases 0x01 and 0x17.
                            ctx.result = new FloatValue(lineWidth.intValue());
                        } else {
                            ctx.result = new FloatValue(1.0f);
                        }
                        break;
                    }
                    
                    case 0x0F: {
                        try {
                            // Same top-byte handling and exception fallback as the shape color in
                            // case 0x0B.
                            ctx.result = new IntValue(0xFF000000 | scene.getTextColor(args[base].asString()));
                        } catch (Exception e) {
                            ctx.result = new IntValue(0xFF000000);
                        }
                        break;
                    }
                    
                    case 0x10: {
                        ScriptFPArray textBoundsBuf = new ScriptFPArray();
                        textBoundsBuf.values = new int[2];
                        
                        // getTextBounds fills the buffer in place, and a false result yields
                        // NULL_VALUE.
                        if (scene.getTextBounds(args[base].asString(), textBoundsBuf.values)) {
                            ctx.result = new ObjectValue(textBoundsBuf);
                        } else {
                            ctx.result = Context.NULL_VALUE;
                        }
                        break;
                    }
                            
                    case 0x11: {
                        String mediaUrl;
                        // A null text becomes NULL_VALUE rather than an empty string.
                        if ((mediaUrl = scene.getItemText(args[base].asString())) != null) {
                            ctx.result = new StringValue(mediaUrl);
                        } else {
                            ctx.result = Context.NULL_VALUE;
                        }
                        break;
                    }
                            
                    case 0x12: {
                        // The length int is returned unchanged, with no missing-node check here.
                        ctx.result = new IntValue(scene.getTextLength(args[base].asString()));
                        break;
                    }
                            
                    case 0x13: {
                        try {
                            // Any exception during the lookup yields NULL_VALUE instead of code
                            // 24.
                            ctx.result = new StringValue(scene.getTextContent(args[base].asString()));
                        } catch (Exception e) {
                            ctx.result = Context.NULL_VALUE;
                        }
                        break;
                    }
                    
                    case 0x14: {
                        Integer sliderValue;
                        if ((sliderValue = scene.getSliderValue(args[base].asString())) != null) {
                            ctx.result = new IntValue(sliderValue);
                        } else {
                            // A null value becomes -3 rather than NULL_VALUE, so callers always
                            // receive an int here.
                            ctx.result = new IntValue(-3);
                        }
                        break;
                    }
                    
                    case 0x15: {
                        ScriptFPArray sliderPositionBuf = new ScriptFPArray();
                        sliderPositionBuf.values = new int[2];
                        
                        // getSliderPosition fills the buffer, and a false result yields
                        // NULL_VALUE.
                        if (scene.getSliderPosition(args[base].asString(), sliderPositionBuf.values)) {
                            ctx.result = new ObjectValue(sliderPositionBuf);
                        } else {
                            ctx.result = Context.NULL_VALUE;
                        }
                        break;
                    }
                    
                    case 0x16: {
                        ScriptFPArray positionBuf = new ScriptFPArray();
                        positionBuf.values = new int[2];
                        
                        // getDragOffset fills the buffer, and a false result yields NULL_VALUE.
                        if (scene.getDragOffset(args[base].asString(), positionBuf.values)) {
                            ctx.result = new ObjectValue(positionBuf);
                        } else {
                            ctx.result = Context.NULL_VALUE;
                        }
                        break;
                    }
                    
                    case 0x17: {
                        Integer interval;
                        if ((interval = scene.getDragStep(args[base].asString())) != null) {
                            // Uses the same 12-bit fixed-point conversion as case 0x01: 2048
                            // becomes 0.5. A null value yields 0.0.
                            ctx.result = new FloatValue((float) interval.intValue() / (float)0x1000);                            
                        } else {
                            ctx.result = new FloatValue(0.0f);
                        }
                        break;
                    }
                    
                    case 0x18: {
                        ScriptFPArray dragOffsetBuf = new ScriptFPArray();
                        dragOffsetBuf.values = new int[2];
                        
                        // getCursorPosition fills the buffer, and a false result yields
                        // NULL_VALUE.
                        if (scene.getCursorPosition(args[base].asString(), dragOffsetBuf.values)) {
                            ctx.result = new ObjectValue(dragOffsetBuf);
                        } else {
                            ctx.result = Context.NULL_VALUE;
                        }
                        break;
                    }
                    
                    case 0x19: {
                        // The scene's boolean maps directly to TRUE_VALUE or FALSE_VALUE.
                        if (scene.hasNode(args[base].asString())) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x1A: {
                        // Both arguments are read as strings, and the scene's boolean result
                        // becomes the script result.
                        if (scene.setMediaUrl(args[base].asString(), args[base+1].asString())) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x1B: {
                        // The radius is passed as an unscaled int, while case 0x01 divides the
                        // stored value by 4096 on read.
                        if (scene.setCursorRadius(args[base].asString(), args[base+1].asInt()) != false) {
                            ctx.result = Context.TRUE_VALUE;
                        } else { 
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x1C: {
                        Value cursorPositionBoxBuf = args[base + 1];
                        // The second argument must wrap an object whose getContext().getValue() is
                        // an int[]. Any other payload throws ClassCastException, which is reported
                        // as code 24.
                        int[] cursorPosition = (int[]) (cursorPositionBoxBuf.getContext().getValue());
                        
                        if (scene.setCursorPosition(args[base].asString(), cursorPosition)) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x1D: {
                        
                        // Only an ArrayValue is accepted, and anything else returns FALSE without
                        // calling the scene. Each element is converted with asInt, so three
                        // IntValues become an int[3].
                        if (args[base+1] instanceof ArrayValue) {
                            ArrayValue indexBoxBuf = (ArrayValue)args[base+1];                            
                            int[] rawIndices = new int[indexBoxBuf.elements.length];
                            
                            for (int i = 0; i < rawIndices.length; i++) {
                                rawIndices[i] = indexBoxBuf.elements[i].asInt();
                            }
                            
                            if (scene.setItemIndices(args[base].asString(), rawIndices) != false) {
                                ctx.result = Context.TRUE_VALUE;
                            } else {
                                ctx.result = Context.FALSE_VALUE;
                            }
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x1E: {
                        Value sliderBoundsBoxBuf = args[base + 1];
                        // Same int[] payload rule as case 0x1C; the array is passed to the scene
                        // without a length check.
                        int[] sliderBounds = (int[]) (sliderBoundsBoxBuf.getContext().getValue());
                        
                        if (scene.setSliderBounds(args[base].asString(), sliderBounds)) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        
                        break;
                    }
                    
                    case 0x1F: {
                        try {
                            // setItemText returns nothing, so TRUE means only that no exception
                            // was thrown.
                            scene.setItemText(args[base].asString(), args[base+1].asString());
                            ctx.result = Context.TRUE_VALUE;
                        } catch (Exception e) {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x20: {
                        try {
                            // Only the int 1 means true; 0, 2 and -1 all pass false. A thrown
                            // exception yields FALSE.
                            scene.setNodeActive(args[base].asString(), 1 == args[base+1].asInt());
                            ctx.result = Context.TRUE_VALUE;
                        } catch (Exception e) {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x21: {
                        
                        Vector shapePoints = new Vector();
                        
                        int[] shapePointsParam = ((int[])(args[base+1].getContext().getValue()));
                            
                        // Consecutive ints form points, and an odd length drops the last value:
                        // five ints give the two IntPairs (x0, y0) and (x1, y1).
                        for (int i = 0, n = shapePointsParam.length / 2; i < n; i++) {
                            IntPair shapePointPair = new IntPair(shapePointsParam[i*2], shapePointsParam[i*2+1]);
                            shapePoints.addElement(shapePointPair);
                        }
                            
                        if (scene.setShapePoints(args[base].asString(), shapePoints) != false) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                            
                        break;
                    }
                    
                    case 0x22: {
                        try {
                            // The color int is passed as given; TRUE means the call did not throw.
                            scene.setShapeColor(args[base].asString(), args[base+1].asInt());
                            ctx.result = Context.TRUE_VALUE;
                        } catch (Exception e) {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x23: {
                        // As in case 0x20, only the int 1 is treated as true.
                        if (scene.setShapeFilled(args[base].asString(), 1 == args[base+1].asInt())) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x24: {
                        // Masking with 0x00FFFFFF clears the top byte that case 0x0D adds on read,
                        // so 0xFF336699 is passed as 0x00336699.
                        if (scene.setShapeOpacity(args[base].asString(), 0x00FFFFFF & args[base+1].asInt())) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x25: {
                        // The stroke is passed unscaled, which matches the direct conversion in
                        // case 0x0E.
                        if (scene.setShapeStroke(args[base].asString(), args[base+1].asInt())) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x26: {
                        try {
                            // Clears the top byte that case 0x0F sets on read, as case 0x24 does
                            // for shapes; a thrown exception yields FALSE.
                            scene.setTextColor(args[base].asString(), 0x00FFFFFF & args[base+1].asInt());
                            ctx.result = Context.TRUE_VALUE;
                        } catch (Exception e) {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x27: {
                        Value textBoundsBoxBuf = args[base + 1];
                        // Same int[] payload rule as case 0x1C.
                        int[] textBounds = (int[]) (textBoundsBoxBuf.getContext().getValue());
                        
                        if (scene.setTextBounds(args[base].asString(), textBounds)) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x28: {
                        // The scene's boolean for the given int is returned as TRUE_VALUE or
                        // FALSE_VALUE.
                        if (scene.checkTextFit(args[base].asString(), args[base+1].asInt())) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x29: {
                        try {
                            // setTextContent returns nothing, so TRUE means only that no exception
                            // was thrown.
                            scene.setTextContent(args[base].asString(), args[base+1].asString());
                            ctx.result = Context.TRUE_VALUE;
                        } catch (Exception e) {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x2A: {
                        // The slider value is passed as a plain int, and the scene's boolean is
                        // the result.
                        if (scene.setSliderValue(args[base].asString(), args[base+1].asInt())) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x2B: {
                        Value sliderPositionBoxBuf = args[base + 1];
                        // Same int[] payload rule as case 0x1C; cases 0x2C, 0x2D, 0x2E and 0x30
                        // follow the same pattern for their own setters.
                        int[] sliderPosition = (int[]) (sliderPositionBoxBuf.getContext().getValue());
                        
                        if (scene.setSliderPosition(args[base].asString(), sliderPosition)) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x2C: {
                        Value sliderMaxBoxBuf = args[base + 1];
                        int[] sliderMaxPosition = (int[]) (sliderMaxBoxBuf.getContext().getValue());
                        
                        if (scene.setSliderMax(args[base].asString(), sliderMaxPosition)) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x2D: {
                        Value sliderMinBoxBuf = args[base + 1];
                        int[] sliderMinPosition = (int[]) (sliderMinBoxBuf.getContext().getValue());
                        
                        if (scene.setSliderMin(args[base].asString(), sliderMinPosition)) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x2E: {
                        Value positionBoxBuf = args[base + 1];
                        int[] position = (int[]) (positionBoxBuf.getContext().getValue());
                        
                        if (scene.setPosition(args[base].asString(), position)) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }                        
                        break;
                    }
                    
                    case 0x2F: {
                        // Shifting left by 12 turns a whole number into the 12-bit fixed point
                        // that case 0x17 divides out on read, so 3 becomes 12288. Any fraction is
                        // already lost because asInt is used.
                        if (scene.setDragStep(args[base].asString(), args[base+1].asInt() << 12)) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x30: {
                        Value dragOffsetBoxBuf = args[base + 1];
                        int[] dragOffset = (int[]) (dragOffsetBoxBuf.getContext().getValue());
                                               
                        if (scene.setDragOffset(args[base].asString(), dragOffset)) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;                        
                    }
                    
                    case 0x31: {
                        try {
                            // startNode returns nothing, so TRUE means only that no exception was
                            // thrown.
                            scene.startNode(args[base].asString());
                            ctx.result = Context.TRUE_VALUE;
                        } catch (Exception e) {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    case 0x32: {
                        // The int offset is passed unchanged, and the scene's boolean is the
                        // result.
                        if (scene.setNodeOffset(args[base].asString(), args[base+1].asInt())) {
                            ctx.result = Context.TRUE_VALUE;
                        } else {
                            ctx.result = Context.FALSE_VALUE;
                        }
                        break;
                    }
                    
                    default:
                        // Unsupported method
                        throw new ScriptException(20, -1);
                }
            } catch (ScriptException se) {
                // Script errors, including code 20 from the default case, pass through unchanged
                // instead of being rewrapped as code 24.
                throw se;
            } catch (Exception e) {
                // Every other exception from a case, such as a ClassCastException from a wrong
                // payload or a NullPointerException, is reported as code 24.
                throw new ScriptException(24, -1);
            }
        } catch (Throwable x) {
            // Routing through rethrow means process needs no throws clause, while
            // ScriptExceptions, errors and other throwables leave with their original type.
            throw rethrow(x);
        }        
    }

	public final String getKey() {
		return "".substring(0, "".length() - 2);
	}
    
    public final CacheTable getChannel() {
        return decoder;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check runs and the original throwable propagates
        // unchanged. The RuntimeException return type lets callers write throw rethrow(x),
        // although the method never returns normally.
        throw (T) thrown;
    }
}

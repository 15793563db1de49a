/**
 * Fills the shared component table in one pass. For each of ten handler types it creates an
 * instance, loads that type's static string array into its static codec with submitAll, and wraps
 * the instance in a DelegatingNode. It then stores the node both in the given table, under the
 * hash of an encoded image, and in the components array at slots 1 through 10, so slot 0 stays
 * null. Any exception during this pass becomes script error 9. loadEntry works in the opposite
 * direction: it finds an entry's byte image in a handler's codec and returns getKey's result
 * together with that image's text minus its last four characters, or null.
 */
public final class Registry {
	public static final DelegatingNode[] components = new DelegatingNode[11];

	public static void registerAll(CacheTable table) throws ScriptException
	{
        try {
        	TextBuffer compTextBuffer = new TextBuffer();
        	ProtocolHandler.submitAll(TextBuffer.blanks, TextBuffer.codec);
        	DelegatingNode delegTextBuffer = new DelegatingNode(compTextBuffer);
        	byte[] imageTextBuffer = ProtocolHandler.encode("");
        	table.putKeyed(ProtocolHandler.computeHash(imageTextBuffer), imageTextBuffer ,delegTextBuffer);
        	components[1] = delegTextBuffer;
        	
        	MathComponent compMathComponent = new MathComponent();
        	ProtocolHandler.submitAll(MathComponent.blanks, MathComponent.codec);
        	DelegatingNode delegMathComponent = new DelegatingNode(compMathComponent);
        	byte[] imageMathComponent = ProtocolHandler.encode("");
        	table.putKeyed(ProtocolHandler.computeHash(imageMathComponent), imageMathComponent ,delegMathComponent);
        	components[2] = delegMathComponent;
        	
        	ControlOps compControlOps = new ControlOps();
        	ProtocolHandler.submitAll(ControlOps.blanks, ControlOps.codec);
        	DelegatingNode delegControlOps = new DelegatingNode(compControlOps);
        	byte[] imageControlOps = ProtocolHandler.encode("");
        	table.putKeyed(ProtocolHandler.computeHash(imageControlOps), imageControlOps ,delegControlOps);
        	components[3] = delegControlOps;

        	ControlComponent compControlComponent = new ControlComponent();
        	ProtocolHandler.submitAll(ControlComponent.blanks, ControlComponent.codec);
        	DelegatingNode delegControlComponent = new DelegatingNode(compControlComponent);
        	byte[] imageControlComponent = ProtocolHandler.encode("");
        	table.putKeyed(ProtocolHandler.computeHash(imageControlComponent), imageControlComponent ,delegControlComponent);
        	components[4] = delegControlComponent;

        	ListCommand compListCommand = new ListCommand();
        	ProtocolHandler.submitAll(ListCommand.placeholders, ListCommand.decoder);
        	DelegatingNode delegListCommand = new DelegatingNode(compListCommand);
        	byte[] imageListCommand = ProtocolHandler.encode("");
        	table.putKeyed(ProtocolHandler.computeHash(imageListCommand), imageListCommand ,delegListCommand);
        	components[5] = delegListCommand;
        	
        	MediaCommand compMediaCommand = new MediaCommand();
        	ProtocolHandler.submitAll(MediaCommand.methodNames, MediaCommand.decoder);
        	DelegatingNode delegMediaCommand = new DelegatingNode(compMediaCommand);
        	byte[] imageMediaCommand = ProtocolHandler.encode("");
        	table.putKeyed(ProtocolHandler.computeHash(imageMediaCommand), imageMediaCommand ,delegMediaCommand);
        	components[6] = delegMediaCommand;
        	
        	FixedPointOperator compFixedPointOperator = new FixedPointOperator();
        	ProtocolHandler.submitAll(FixedPointOperator.opNames, FixedPointOperator.functionFactory);
        	DelegatingNode delegFixedPointOperator = new DelegatingNode(compFixedPointOperator);
        	byte[] imageFixedPointOperator = ProtocolHandler.encode("");
        	table.putKeyed(ProtocolHandler.computeHash(imageFixedPointOperator), imageFixedPointOperator ,delegFixedPointOperator);
        	components[7] = delegFixedPointOperator;
        	
        	NumericOps compNumericOps = new NumericOps();
        	ProtocolHandler.submitAll(NumericOps.blanks, NumericOps.codec);
        	DelegatingNode delegNumericOps = new DelegatingNode(compNumericOps);
        	byte[] imageNumericOps = ProtocolHandler.encode("");
        	table.putKeyed(ProtocolHandler.computeHash(imageNumericOps), imageNumericOps ,delegNumericOps);
        	components[8] = delegNumericOps;

        	ScriptFPArray compScriptFPArray = new ScriptFPArray();
        	ProtocolHandler.submitAll(ScriptFPArray.nameTable, ScriptFPArray.codec);
        	DelegatingNode delegScriptFPArray = new DelegatingNode(compScriptFPArray);
        	byte[] imageScriptFPArray = ProtocolHandler.encode("");
        	table.putKeyed(ProtocolHandler.computeHash(imageScriptFPArray), imageScriptFPArray ,delegScriptFPArray);
        	components[9] = delegScriptFPArray;
        	
			ParamValue compParamValue = new ParamValue();
			ProtocolHandler.submitAll(ParamValue.blanks, ParamValue.codec);
			DelegatingNode delegParamValue = new DelegatingNode(compParamValue);
			byte[] imageParamValue = ProtocolHandler.encode("");
			table.putKeyed(ProtocolHandler.computeHash(imageParamValue), imageParamValue ,delegParamValue);
			components[10] = delegParamValue;
		}
        catch (Exception e) {throw new ScriptException(9, -1); }
	}

    public static String[] loadEntry(ProtocolHandler instance, IndexValue entry) {
        CacheTable codec = instance.getChannel();  String[] res = null;
        byte[] image = (codec != null) ? codec.keyOf(entry) : null;
        if (image != null) {
            String s = new String(image);
            res = new String[] {
                instance.getKey(), s.substring(0, s.length() - 4) };
        }
        return res;
    }
};

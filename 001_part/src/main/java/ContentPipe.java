import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads the scenes and plays the current one. A scene URL set by setPendingSource (lres://, http://, https://,
 * file:///, or the post:// and posts:// form URLs of the action nodes) is read through DeviceBridge on the next
 * tick; each tick then renders the scene tree into the DeviceBridge buffer under frameLock and runs the actions the
 * nodes queued in the render context.
 *
 * The scene format (".stz"). A file is the bytes 'S' 'T' 'Z', a version byte (174), then a bit stream read most
 * significant bit first. "x:n" is an n-bit unsigned field, "[flag:1 ...]" a part present when its bit is 1.
 *   scene   := width:16 height:16 layout:2 fps:8 indexBits:5 countBits:5 colorBits:5 entryCount:5 offsetBits:5
 *              e:5 bitCount:5 colors:16 {rgb:24}*colors mappings:8 {prefix:string replacement:string}*mappings
 *              [state:1 row:16 col:16] root:node
 *   node    := tag:4 props body                        tag 0 = no node; 1 text, 2 shape, 3 action, 4 group,
 *              5 video, 6 bitmap, 7 audio, 8 keyframes, 9 sequence, 10 colour animation, 11 script block,
 *              12 timed block, 13 key move, 14 text input, 15 scroller; the body is the one the node class's
 *              reader reads (GroupLayer.load, TextItem.read, ...), with the widths of the header
 *   props   := [id:1 string] active:1 [triggers:1 count:4 {event:5 target:ref}*count]
 *   string  := length:16 {byte:8}*length                UTF-8
 *   ref     := [present:1 string]                       the id of a node, given before or after that node
 *   matrix  := [scale:1 xx:32 yy:32] [turn:1 xy:32 yx:32] xz:32 yz:32
 *   bitmap  := scaled:1 inline:1 (length:32 align {byte:8}*length | url:string)     a PNG file
 *   media   := inline:1 (codec:3 length:32 align {byte:8}*length | url:string)      codec 2 MPEG-4, 3 H.263, 4 AMR, 5 AAC
 *   block   := group:ref count:indexBits {node}*count   the data of a timed block: nodes added to the group
 *   script  := [start:1 time:32] align length:32 {byte:8}*length    the body of a script block: a script chunk
 *                                                       (ChunkReader's format), run from its module function 0
 * Numbers are 20.12 fixed point (4096 = 1.0); the scene origin is its centre and y points up (layouts 0 and 2).
 * Layout 0 scales the width x height scene to fit the screen, 1 draws in pixels from the top-left corner, 2 centres
 * it unscaled. fps 0 keeps the frame rate. Colours are 1-based indexes into the colour table, 0 = none. A mapping
 * adds its replacement (e.g. ";jsessionid=1") to the http(s) URLs of the scene's host under the path prefix. With
 * the state part, the states of the scene's nodes that have an id are kept in RMS under row/col when the scene is
 * left and given back when it is loaded. A trigger starts its target when the node sends that media event
 * (29 bitmap loaded, 30 bitmap failed, 5 started, 6 stopped, 7 error, 8 end of media).
 */
public final class ContentPipe
{
	public RenderContext context;
	public SceneController platform;
	public String url = null;
	public int elapsed = 0;
	public int currentTimestamp = 0;
	public final Object frameLock = new Object();
	/**
	 * bitMasks[k] holds the lowest k-1 bits set, e.g. bitMasks[9] = 0xFF. The long shift lets
	 * bitMasks[33] come out as -1 (all 32 bits); an int shift by 32 would wrap to a shift by 0.
	 */
	public int[] bitMasks = new int[34];

	private String pendingSource = null;
	private boolean stopped = false;
	private String message = "";
	private GroupLayer root = null;
	private long sceneStart;
	private int regionWidth = 1, regionHeight = 1;
	private int version = 174;
	private int stateRow = -1, stateCol;
	private Hashtable refs = new Hashtable();
	private RenderState state = new RenderState();
	private byte[] data;
	private int position;
	private int inlineCount = 0;

	public ContentPipe(RenderContext context)
	{
		this.context = context;
		platform = context.session;
		context.pending = new Vector();
		for (int k = 1; k < bitMasks.length; k++)
			bitMasks[k] = (int) ((1L << (k - 1)) - 1);
	}

	/**
	 * Only the latest URL is kept: a second call before the next tick replaces the first. It also
	 * clears stopped, so an earlier stopReading does not cancel this load.
	 */
	public final synchronized void setPendingSource(String url)
	{
		pendingSource = url;
		stopped = false;
		PipeEventRegistry.getInstance().markPending("pipe.requestReadContent", "");
	}

	/**
	 * A read in progress sees stopped after its current chunk and returns code 9. load then
	 * reports no error for it.
	 */
	public final synchronized void stopReading()
	{
		pendingSource = null;
		stopped = true;
	}

	public final void showMessage(String text)
	{
		message = text;
	}

	/** the cache dropped the data of that URL; the pipe keeps no copy of it */
	public final void endRecording(String key)
	{
	}

	public final int getRegionWidth()
	{
		return regionWidth;
	}

	public final int getRegionHeight()
	{
		return regionHeight;
	}

	public final int getVersion()
	{
		return version;
	}

	public final int getPrevVersion()
	{
		return version;
	}

	public final RenderState getState()
	{
		return state;
	}

	/** loads the pending scene, then renders one frame of the current scene and runs the actions it queued */
	public final void tick()
	{
		String source;
		// The URL is taken and cleared under this monitor, but loaded outside it. That way
		// stopReading and setPendingSource can run while the read blocks. A URL set during the
		// load waits for the next tick.
		synchronized (this)
		{
			source = pendingSource;
			pendingSource = null;
		}
		if (source != null)
			load(source);
		synchronized (frameLock)
		{
			DeviceBridge bridge = context.stats;
			bridge.clearScreen();
			// With no scene yet, the showMessage text is drawn at the top-left corner.
			if (root == null)
			{
				bridge.drawText(message, 0, 0);
				return;
			}
			// This is in milliseconds since the scene was loaded, so it restarts at 0 with each
			// new scene.
			elapsed = currentTimestamp = (int) (System.currentTimeMillis() - sceneStart);
			root.render(elapsed, false, null, null);
			context.updateAll();
			context.clear();
		}
	}

	private void load(String source)
	{
		PipeEventRegistry events = PipeEventRegistry.getInstance();
		if (source.startsWith("http://") || source.startsWith("https://"))
			source = platform.rewriteUrl(source);
		Object read = read(source);
		if (read instanceof Integer)
		{
			events.markPending("pipe.stopReadContent", "");
			// A read ended by stopReading is not reported.
			if (!stopped)
				platform.reportError(((Integer) read).intValue());
			return;
		}
		events.markPending("pipe.endReadContent", "");
		events.markPending("pipe.beginProcessContent", "");
		boolean loaded = false;
		synchronized (frameLock)
		{
			// The old scene's node states are saved before refs is replaced, because nodeRefs
			// reads refs.
			if (root != null && stateRow >= 0)
				platform.saveRecords(stateRow, stateCol, nodeRefs());
			// The tables are swapped before parsing, since node readers register into them through
			// this pipe. The old ones are put back if parsing fails, so the current scene keeps
			// playing.
			Hashtable oldRefs = refs;
			Vector oldPending = context.pending;
			int oldVersion = version;
			RenderState oldState = state;
			refs = new Hashtable();
			context.pending = new Vector();
			state = new RenderState();
			data = (byte[]) read;
			position = 0;
			try
			{
				// Only the three magic bytes are checked. Any version byte is accepted and
				// returned by getVersion.
				if (data.length < 4 || data[0] != 'S' || data[1] != 'T' || data[2] != 'Z')
					throw new IOException("not a scene");
				// position counts bits, so 32 skips the 4 header bytes.
				position = 32;
				version = data[3] & 0xFF;
				int width = readBits(16), height = readBits(16), layout = readBits(2), fps = readBits(8);
				state.indexBits = readBits(5);
				state.countBits = readBits(5);
				state.colorBits = readBits(5);
				state.entryCount = readBits(5);
				state.offsetBits = readBits(5);
				state.e = readBits(5);
				state.bitCount = readBits(5);
				for (int n = readBits(16); n > 0; n--)
					state.layout.values.addElement(new Integer(readBits(24)));
				// Two strings per mapping, prefix then replacement: mappings[2i] and
				// mappings[2i+1].
				String[] mappings = new String[2 * readBits(8)];
				for (int i = 0; i < mappings.length; i++)
					mappings[i] = readString()[0];
				int row = -1, col = 0;
				if (readBit())
				{
					row = readBits(16);
					col = readBits(16);
				}
				Node scene = readNode(-1);
				if (!(scene instanceof GroupLayer))
					throw new IOException("no root group");
				// The old root is released only after the new tree has parsed in full.
				if (root != null)
				{
					root.releaseChildren(this);
					root.release();
				}
				root = (GroupLayer) scene;
				url = source;
				regionWidth = width;
				regionHeight = height;
				stateRow = row;
				stateCol = col;
				// Mappings, frame rate, records and layout are applied only for a scene that
				// loaded.
				for (int i = 0; i < mappings.length; i += 2)
					platform.addUrlMapping(mappings[i], mappings[i + 1]);
				if (fps != 0)
					platform.setFrameRate(fps);
				if (row >= 0)
					platform.loadRecords(row, col);
				platform.setLayoutMode(layout);
				sceneStart = System.currentTimeMillis();
				loaded = true;
			}
			catch (Exception e)
			{
				// This catches the IllegalArgumentException of readBits and readNode at the end of
				// the data or on a bad node.
				refs = oldRefs;
				context.pending = oldPending;
				version = oldVersion;
				state = oldState;
			}
		}
		if (!loaded)
		{
			events.markPending("pipe.stopProcessContent", "");
			platform.reportError(6);
			return;
		}
		events.markPending("pipe.endProcessContent", "");
		platform.dispatchEvent(6);
	}

	/** the bytes at that URL, or the Integer error code of DeviceBridge */
	private Object read(String source)
	{
		PipeEventRegistry events = PipeEventRegistry.getInstance();
		DeviceBridge bridge = context.stats;
		String agent = platform.getClientInfo();
		if (agent == null)
			agent = platform.buildUserAgent(null);
		boolean network = !source.startsWith("lres:") && !source.startsWith("file:");
		Object stream = null;
		boolean fetched = false;
		// The content cache is looked up only for http(s). A post is always sent.
		if (source.startsWith("http://") || source.startsWith("https://"))
		{
			stream = CacheManager.getInstance().openStream(source);
			events.markPending(stream != null ? "pipe.cache.hit" : "pipe.cache.miss", "");
		}
		if (stream == null && (source.startsWith("post://") || source.startsWith("posts://")))
		{
			int body = source.indexOf("?--STZ");
			stream = bridge.postData("http" + source.substring(4, body),
					agent, source.substring(body + 1));
		}
		else if (stream == null)
		{
			stream = bridge.openDataStream(source, agent);
			// Only a cache miss fetched over http(s) is stored afterwards. A cache hit is not put
			// back.
			fetched = source.startsWith("http");
		}
		if (stream == null)
			return new Integer(14);
		if (stream instanceof Integer)
			return stream;
		events.markPending("pipe.beginReadContent", "");
		ThroughputMonitor monitor = ThroughputMonitor.getInstance();
		long start = System.currentTimeMillis();
		monitor.recordEvent(start);
		InputStream in = (InputStream) stream;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			// stopped is checked after each chunk of up to 1024 bytes.
			for (int n; (n = in.read(chunk)) != -1 && !stopped;)
			{
				out.write(chunk, 0, n);
				monitor.addBytes(n);
				monitor.updateThreshold(out.size());
				monitor.checkPerformance(System.currentTimeMillis());
			}
			if (stopped)
				return new Integer(9);
			// a scene fetched over the network is kept in the content cache (RMS, kept across runs) until
			// clrcltcache, cleanrmsdata or the cleaning strategy drops it
			if (fetched)
				CacheManager.getInstance().put(source, out.toByteArray(), true, false, 0, 128);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			return new Integer(13);
		}
		finally
		{
			// This runs on every exit, including the code 9 return. Math.max keeps the measured
			// duration at 1 ms or more.
			monitor.clearSlow();
			if (network)
				monitor.updateThroughput(Math.max(1, System.currentTimeMillis() - start));
			bridge.closeStream(in);
			bridge.closeConnection();
		}
	}

	/**
	 * These are the refs whose reserved object is a Node; the other refs in the table are left
	 * out.
	 */
	private TypedValue[] nodeRefs()
	{
		Vector found = new Vector();
		for (Enumeration e = refs.elements(); e.hasMoreElements();)
		{
			TypedValue ref = (TypedValue) e.nextElement();
			if (ref.reserved instanceof Node)
				found.addElement(ref);
		}
		TypedValue[] list = new TypedValue[found.size()];
		found.copyInto(list);
		return list;
	}

	/** decodes the data of a timed block: nodes added to a group of the scene */
	public final void decodeBlock(byte[] block) throws IOException
	{
		// A block shares the scene's bit reader. Its data and cursor are restored in finally, even
		// when the block fails.
		byte[] sceneData = data;
		int scenePosition = position;
		data = block;
		position = 0;
		try
		{
			Node group = RenderContext.elementOf(readCacheRef());
			for (int n = readBits(state.indexBits); n > 0; n--)
			{
				Node node = readNode(-1);
				// Nodes are read even when the target is not a GroupLayer, and are then dropped.
				if (group instanceof GroupLayer)
					((GroupLayer) group).addChild(node);
			}
		}
		finally
		{
			data = sceneData;
			position = scenePosition;
		}
	}

	public final Node readNode(int type)
	{
		// A negative type reads the 4-bit tag. Otherwise the caller gives the type and the stream
		// holds no tag. Tag 0 yields null.
		int tag = type < 0 ? readBits(4) : type;
		Node node;
		try
		{
			switch (tag)
			{
				case 1: node = TextItem.read(this); break;
				case 2: node = PathSegment.read(this, false); break;
				case 3: node = UrlRequest.read(this); break;
				case 4: node = GroupLayer.load(this); break;
				case 5: node = SpriteLayer.read(this); break;
				case 6: node = ImageLayer.read(this); break;
				case 7: node = ObjectElement.read(this); break;
				case 8: node = KeyframeTrack.read(this); break;
				case 9: node = SequenceNode.read(this); break;
				case 10: node = ColorAnimator.read(this); break;
				case 11: node = BlockNode.read(this); break;
				case 12: node = TimedElement.read(this); break;
				case 13: node = FilterEffect.read(this, context); break;
				case 14: node = StringOverride.read(this); break;
				case 15: node = AutoScroller.readFrom(this); break;
				default: return null;
			}
		}
		catch (IOException e)
		{
			// This lets readNode declare no checked exception. load catches it as an Exception.
			throw new IllegalArgumentException(e.getMessage());
		}
		// Video and audio nodes are also queued in context.pending.
		if (node instanceof SpriteLayer || node instanceof ObjectElement)
			context.pending.addElement(node);
		return node;
	}

	public final void readNodeProps(Node node)
	{
		if (readBit())
			node.setCacheRef(lookupByteRef(readBytes8(readBits(16))));
		node.visible = readBit();
		// A trigger's target may be a node read later. lookupByteRef makes the entry now, and the
		// node with that id fills it.
		if (readBit())
			for (int n = readBits(4); n > 0; n--)
				PipeEventRegistry.getInstance().register(new Event2((byte) readBits(5), node.getValue(), readCacheRef()));
	}

	public final TypedValue readCacheRef()
	{
		if (!readBit())
			return null;
		return lookupByteRef(readBytes8(readBits(16)));
	}

	public final TypedValue readRef(int type, int flags)
	{
		// The scaled bit exists only for bitmaps (type 13), the codec field only for media.
		boolean scaled = type == 13 && readBit();
		TypedValue ref;
		if (readBit())
		{
			int codec = type == 13 ? 0 : readBits(3);
			int length = readBits(32);
			alignToByte();
			byte[] bytes = readBytes(length);
			// Inline data gets the keys "#0", "#1", and so on. The counter is never reset, so keys
			// differ across scenes.
			ref = TypedValue.ofObject(new ByteKey(("#" + inlineCount++).getBytes()), null, null);
			if (type == 13)
				ref.reserved = image(bytes, scaled);
			else
			{
				ContentBuffer buffer = new ContentBuffer((byte) codec, ref);
				buffer.appendChunk(bytes);
				buffer.finish();
				ref.reserved = buffer;
			}
			return ref;
		}
		String source = readString()[0];
		ref = lookupByteRef(source.getBytes());
		if (type == 13)
		{
			Object read = read(source);
			// A bitmap given by URL is read during the scene load. A failed read leaves reserved
			// null.
			ref.reserved = read instanceof byte[] ? image((byte[]) read, scaled) : null;
		}
		else
		{
			ref.reserved = new MediaItem(source, ref);
			((MediaPlayback) ref.reserved).finish();
		}
		return ref;
	}

	private static RawData image(byte[] bytes, boolean scaled)
	{
		RawData raw = new RawData();
		raw.data = bytes;
		raw.compressed = scaled;
		return raw;
	}

	public final Matrix readMatrix()
	{
		Matrix m = Matrix.identity();
		if (readBit())
		{
			m.xx = readInt32();
			m.yy = readInt32();
		}
		if (readBit())
		{
			m.xy = readInt32();
			m.yx = readInt32();
		}
		m.xz = readInt32();
		m.yz = readInt32();
		return m;
	}

	public final String[] readString()
	{
		byte[] bytes = readBytes8(readBits(16));
		try
		{
			return new String[] { new String(bytes, "UTF-8") };
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			return new String[] { new String(bytes) };
		}
	}

	private byte[] readBytes8(int n)
	{
		byte[] bytes = new byte[n];
		for (int i = 0; i < n; i++)
			bytes[i] = (byte) readBits(8);
		return bytes;
	}

	public final boolean readBit()
	{
		return readBits(1) != 0;
	}

	/**
	 * Bits are read most significant first from bit offset position. With data[0] = 0xA0,
	 * readBits(3) = 0b101 = 5. With n = 32, a value of 2^31 or more comes out negative.
	 */
	public final int readBits(int n)
	{
		int value = 0;
		for (int i = 0; i < n; i++, position++)
		{
			if ((position >> 3) >= data.length)
				throw new IllegalArgumentException("end of scene data");
			value = (value << 1) | ((data[position >> 3] >> (7 - (position & 7))) & 1);
		}
		return value;
	}

	public final int readInt32()
	{
		return readBits(32);
	}

	public final void alignToByte()
	{
		// This rounds up to a multiple of 8, e.g. 13 -> 16; 16 stays.
		position = (position + 7) & ~7;
	}

	public final byte[] readBytes(int n)
	{
		byte[] bytes = new byte[n];
		// Call this after alignToByte: the low three bits of position are ignored.
		System.arraycopy(data, position >> 3, bytes, 0, n);
		position += n << 3;
		return bytes;
	}

	/** a 12-bit signed number of pixels, as 20.12 fixed point */
	public final int toSigned12(int v)
	{
		// This sign-extends the low 12 bits and multiplies by 4096. 3 -> 12288; 0xFFF -> -1 ->
		// -4096.
		return (v << 20) >> 8;
	}

	/** an n-bit signed number */
	public final int toSignedByHeader(int v, int n)
	{
		// n = 0 is special-cased because a shift by 32 is a shift by 0 in Java. Example: n = 5, v
		// = 31 -> -1.
		return n == 0 ? 0 : (v << (32 - n)) >> (32 - n);
	}

	/** a signed 20.12 fixed point number of 12 + offsetBits bits */
	public final int toSignedRange(int v)
	{
		// With offsetBits 4 the field is 16 bits wide.
		return toSignedByHeader(v, 12 + state.offsetBits);
	}

	public final TypedValue findByteRef(byte[] id)
	{
		return (TypedValue) refs.get(new ByteKey(id));
	}

	public final TypedValue lookupByteRef(byte[] key)
	{
		// All uses of the same id bytes share one TypedValue.
		TypedValue ref = findByteRef(key);
		if (ref == null)
		{
			ref = TypedValue.ofObject(new ByteKey(key), null, null);
			refs.put(ref.value, ref);
		}
		return ref;
	}

	public final TypedValue resolveRef(TypedValue key)
	{
		return key.isDirect ? findByteRef(((ByteKey) key.value).bytes) : null;
	}

	/** references are kept until the scene goes; nothing to free one by one */
	public static void releaseRef(TypedValue ref)
	{
	}

	public static int getHigh16(int color)
	{
		return color >> 16;
	}

	public static int identity(int color)
	{
		return color;
	}

	public static int toHigh16(int red)
	{
		return red << 16;
	}

	public static int unchanged(int blue)
	{
		return blue;
	}
}

/**
 * Samples one runtime statistic, chosen by kind, into value and sometimes maximum, which callers
 * then read through getValue and getMaximum. sample(rate) throttles most kinds by interval; with
 * interval -1 it samples only once. mode chooses between a current reading (MODE_VALUE and the
 * default branches, which MODE_MAX falls into for most kinds) and MODE_NORMALIZED, which stores a
 * scale instead. Readings come from the SceneController's document, nodes looked up by key, cache
 * and throughput singletons, or the Java runtime. The SensorReader set by setHandle stays open
 * until release closes it.
 */
public final class StatProbe
{
	// constants for StatProbes
	public static final byte	TYPE_SCRIPT			= 0x00;
	public static final byte	TYPE_PLAYTIME		= 0x01;
	public static final byte	TYPE_LOAD_PROGRESS	= 0x02;
	public static final byte	TYPE_MEM_USED		= 0x03;
	public static final byte	TYPE_NET_PROGRESS	= 0x04;
	public static final byte	TYPE_PRESENTATION_TIME = 0x05;
	public static final byte	TYPE_CACHE_SIZE		= 0x06;
	public static final byte	TYPE_TEXTROLL_POS	= 0x07;
	public static final byte	TYPE_TEXTROLL_TOP	= 0x08;
	public static final byte	TYPE_TEXTSCROLL_POS = 0x09;
	public static final byte	TYPE_TEXTSCROLL_LEFT = 0x0a;
	public static final byte	TYPE_DEVICE_VOLUME	= 0x0b;
	public static final byte	TYPE_PLAYTIME_REMAIN = 0x0c;
	public static final byte	TYPE_MOVIEFRAME_FLEXREF = 0x0d;
	public static final byte	TYPE_MOVIEFILE_FLEXREF	= 0x0e;
	public static final byte	TYPE_NETSPEED				= 0x0f;
	public static final byte	TYPE_MOUSE_LEFT			= 0x10;
	public static final byte	TYPE_MOUSE_TOP			= 0x11;

	public static final byte	MODE_VALUE					= 0x00;
	public static final byte	MODE_MAX						= 0x01;
	public static final byte	MODE_NORMALIZED		= 0x02;

	// system reference to make callbacks
	private SceneController	context;
	private Object handle = null;
	private SensorReader flexbody = null;

	// internal probe state
	private String	key;
	/**
	 * Defaults to MODE_MAX, so probes refresh maximum wherever a kind supports it.
	 */
	private byte	mode = MODE_MAX;
	private long	maximum = 10000;
	private long	value = 0;
	private byte	kind = -1;
	/**
	 * -1 makes the probe sample only once (see sample).
	 */
	private long interval = -1;
	private long lastSample = 0;
	private boolean finished = false;

	// constructor
	public StatProbe(SceneController context, byte type, Object handle, String targetName)
		{
		this.context = context;
		this.kind = type;
		this.handle = handle;
		this.key = targetName;
		}

	/**
	 * Returns false for TYPE_PLAYTIME and for MODE_VALUE or MODE_NORMALIZED. Any other mode,
	 * including an unrecognised one, returns true.
	 */
	public final boolean isEnabled()
		{
		switch(this.kind) {
			case TYPE_PLAYTIME:       return false;
			}

		switch(this.mode) {
			case MODE_VALUE:	      return false;
			case MODE_NORMALIZED:     return false;
			}
		return true;
		}

	public final long getValue()
		{
			return value;
		}

	public final long getMaximum()
		{
			return maximum;
		}

	public final void setMaximum(long maxVal)
		{
			maximum = maxVal;
		}

	public final void setMode(byte val)
		{
			mode = val;
		}

	public final void setInterval(long val)
		{
		interval = val;
		}

	public final void sample(int rate)
		{
		if (context == null) return;

		// these need to be linked to objects
		if(	(kind == TYPE_TEXTROLL_POS || kind == TYPE_TEXTROLL_TOP || kind == TYPE_TEXTSCROLL_POS || kind == TYPE_TEXTSCROLL_LEFT || kind == TYPE_PLAYTIME_REMAIN)
		    && key == null) return;

		// TYPE_SCRIPT and TYPE_PLAYTIME sample on every call. With interval 200 and lastSample
		// 1000, rate 1150 returns early, while 1200 samples and stores 1200. With interval -1, the
		// first sample that passes sets finished, which blocks every later call.
		if (kind != TYPE_SCRIPT && kind != TYPE_PLAYTIME)
			{
			if(rate - lastSample < interval) return;
			if(finished) return;
			if(interval == -1) finished = true;
			lastSample = rate;
			}

		// do the appropriate update
		switch (kind)
			{
			case TYPE_NETSPEED: {
				ThroughputMonitor DT = ThroughputMonitor.getInstance();
				// Shifting left by 3 multiplies the kbps figure by 8.
				value = DT.getThroughputKbps() << 3;
				break;
				}

			case TYPE_MOUSE_LEFT: {
				Location point = context.getCurrentPoint();
				int bw = context.getDocument().getBufferWidth();

				switch(mode) {
					case MODE_VALUE:
					default:
						// With bw 240 and point.left 40960, value is 120 + 10 = 130. With no
						// point, value is -1.
						if(point != null) value = bw/2 + point.left/4096 ;
						else value = -1;
						break;
					case MODE_NORMALIZED:
						value = bw;
						break;
					}
				}
				break;

			case TYPE_MOUSE_TOP: {
				Location point = context.getCurrentPoint();
				int bh = context.getDocument().getBufferHeight();

				switch(mode) {
					case MODE_VALUE:
					default:
						// The vertical reading is flipped. With bh 320 and point.top 8192, value
						// is 320 - (160 + 2) = 158.
						if(point != null) value = bh - (bh/2 + point.top/4096);
						else value = -1;
						break;
					case MODE_NORMALIZED:
						value = bh;
						break;
					}
				}
				break;

			case TYPE_MOVIEFRAME_FLEXREF: {
				switch(mode) {
					case MODE_VALUE:
					default:
						DeviceBridge md = context.getDocument();
						// flexbody stays null until setHandle is called.
						if(md != null) value = md.readHandle(flexbody, 0, 0);
						break;

					case MODE_NORMALIZED:
						value = 100;
						break;
					}
				}
				break;

			case TYPE_MOVIEFILE_FLEXREF: {
				switch(mode) {
					case MODE_VALUE:
					default:
						DeviceBridge md = context.getDocument();
						if(md != null) value = md.readHandle(flexbody, 0, 0);
						break;

					case MODE_NORMALIZED:
						value = 100;
						break;
					}
				}
				break;

			case TYPE_TEXTROLL_TOP: {
				// A missing node keeps the old value and maximum. A node that is not a TextItem
				// throws ClassCastException.
				TextItem txt = (TextItem) context.findNode(key);
				if (txt == null) break;
				long [] range = txt.getVerticalRange();

				switch(mode) {
					case MODE_VALUE:
					default:
						// For range {500, 120}, maximum is 500 and value is 380. TEXTROLL_POS
						// would store 120 instead.
						maximum = range[0];
						value = maximum - range[1];
						break;

					case MODE_NORMALIZED:
						value = range[0];
						break;
					}
				}
				break;

			case TYPE_TEXTROLL_POS: {
				TextItem txt = (TextItem) context.findNode(key);
				if (txt == null) break;
				long [] range = txt.getVerticalRange();

				switch(mode) {
					case MODE_VALUE:
					default:
						maximum = range[0];
						value = range[1];
						break;

					case MODE_NORMALIZED:
						value = range[0];
						break;
					}
				}
				break;

			case TYPE_TEXTSCROLL_LEFT: {
				TextItem txt = (TextItem) context.findNode(key);
				if (txt == null) break;
				long [] range = txt.getHorizontalRange();

				switch(mode) {
					case MODE_VALUE:
					default:
						maximum = range[0];
						value = maximum - range[1];
						break;

					case MODE_NORMALIZED:
						value = range[0];
						break;
					}
				}
				break;

			case TYPE_TEXTSCROLL_POS: {
				TextItem txt = (TextItem) context.findNode(key);
				if (txt == null) break;
				long [] range = txt.getHorizontalRange();

				switch(mode) {
					case MODE_VALUE:
					default:
						maximum = range[0];
						value = range[1];
						break;

					case MODE_NORMALIZED:
						value = range[0];
						break;
					}
				}
				break;

			case TYPE_DEVICE_VOLUME: {
				switch(mode) {
					case MODE_VALUE:
					default:
						DeviceBridge md = context.getDocument();
						// value changes only while the document exists, otherwise it keeps its
						// last reading.
						if(md != null) value = md.getSettingValue();
						break;

					case MODE_NORMALIZED:
						value = 100;
						break;
					}
				}
				break;

			case TYPE_PRESENTATION_TIME: {
				DeviceBridge md = context.getDocument();
				if(md != null) value = SceneController.currentTime();
				}
				break;

			case TYPE_SCRIPT:
			case TYPE_PLAYTIME: {
				DeviceBridge md = context.getDocument();
				// handle is read as a TypedValue whose reserved object is a SpriteLayer or an
				// ObjectElement. Its source's reserved object is the MediaPlayback.
				if (md != null && handle != null && ((TypedValue) handle).reserved != null)
					{
					Object obj = ((TypedValue) handle).reserved;
					TypedValue source = null;
					if (obj instanceof SpriteLayer)
						source = ((SpriteLayer) obj).getSource();
					else if (obj instanceof ObjectElement)
						source = ((ObjectElement) obj).getTarget();

					if (source != null && source.reserved != null)
						{
						MediaPlayback media = (MediaPlayback) source.reserved;
						// Task time is divided by 1000, so 75400 becomes 75. Only TYPE_SCRIPT also
						// refreshes maximum.
						long time = md.getTaskTime(media)/1000;
						if (kind == TYPE_SCRIPT) maximum = md.getTaskDuration(media)/1000;
						value = time;
						}
					}
				}
				break;

			case TYPE_PLAYTIME_REMAIN: {
				DeviceBridge md = context.getDocument();
				Node sp = context.findNode(key);
				TypedValue source = null;
				if (sp instanceof SpriteLayer)
					source = ((SpriteLayer) sp).getSource();
				else if (sp instanceof ObjectElement)
					source = ((ObjectElement) sp).getTarget();
				MediaPlayback media = source != null ? (MediaPlayback) source.reserved : null;
				switch(mode) {
					case MODE_VALUE:
					default:
						if(md != null && media != null) {
							long time = md.getTaskTime(media)/1000;
							// MODE_MAX reaches this default branch and refreshes maximum, whereas
							// MODE_VALUE stores only value.
							if(mode == MODE_MAX) maximum = md.getTaskDuration(media)/1000;
							value = time;
							}
						break;

					case MODE_NORMALIZED:
						if(md != null && media != null) value = md.getTaskDuration(media)/1000;
						break;
					}
				}
				break;

			case TYPE_CACHE_SIZE:
				switch(this.mode)
					{
					case MODE_VALUE:
					default:
						// Shifting right by 10 divides by 1024, so 5120 becomes 5.
						value = ((Integer) CacheManager.getInstance().getSize()).intValue() >> 10;
						break;

					case MODE_MAX:
						// A String total sets maximum to 0. Any other non-Integer leaves maximum
						// unchanged.
						Object oTotalSize = CacheManager.getInstance().getTotalSize();
						if (oTotalSize instanceof Integer)
							maximum = ((Integer) oTotalSize).intValue() >> 10; // convert to KB
						else if (oTotalSize instanceof String)
							maximum = 0;
						value = ((Integer) CacheManager.getInstance().getSize()).intValue() >> 10;
						break;

					case MODE_NORMALIZED:
						oTotalSize = CacheManager.getInstance().getTotalSize();
						if (oTotalSize instanceof Integer)
							value = ((Integer) oTotalSize).intValue() >> 10; // convert to KB
						else if (oTotalSize instanceof String)
							value = 0;
						break;
					}
				break;

			case TYPE_NET_PROGRESS: {
				DeviceBridge md = context.getDocument();
				if (md != null)
					value = DownloadManager.getProgress();
				}
				break;

			case TYPE_MEM_USED:
				switch(this.mode)
					{
					case MODE_VALUE:
					default:
						// Garbage collection runs first. For a total of 4194304 and free memory of
						// 1048576, value is 3072.
						System.gc();
						value = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1024;
						break;
					case MODE_MAX:
						// The int cast applies to totalMemory before the division.
						maximum = (int) Runtime.getRuntime().totalMemory()/1024;
						System.gc();
						value = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1024;
						break;
					case MODE_NORMALIZED:
						value = (int) Runtime.getRuntime().totalMemory()/1024;
						break;
					}
				break;

			case TYPE_LOAD_PROGRESS:
				switch(this.mode)
					{
						case MODE_VALUE:
						default:
							DeviceBridge md = context.getDocument();
							if (md != null)
								{
								value = md.getVolume();
								// The reading is clamped to 0..100, so 130 becomes 100 and -5
								// becomes 0.
								if(value < 0) value = 0;
								if(value > 100) value = 100;
								}
							break;

						case MODE_NORMALIZED:
							value = 100;
							break;
						}
					break;
			}
		}

	public final void setHandle(SensorReader handle)
		{
		this.flexbody = handle;
		}

	public final void release()
		{
		// flexbody is cleared after closing, so a second release call does nothing.
		if(flexbody != null) { flexbody.close(); flexbody = null; }
		}
}

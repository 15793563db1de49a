import java.io.IOException;

public final class TimedElement extends Node
	{
	private byte[] data = null;
	private ContentPipe stream = null;
	private RenderState state = null;

	private TimedElement(RenderContext pc)
		{
		super(pc);
		sticky = true;
		}

	public final void startAt(int startTimeout)
		{
		dirty = true;
		startTime = startTimeout;
		}

	protected final void render(int type, boolean cb, Matrix offset, Node context)
		{
		if(!visible) return;

		// resolve an indefinite value for post-creation stop time
		if(startTime == -17) startTime = type;

		// this event is scheduled - if it is ready send it
		if(type >= startTime && startTime != -1)
			{
			// queue this fragment for decoding
			this.context.add(this);

			// no longer scheduled
			startTime = -1;
			return;
			}
		}

	public final void save()
		{
		try
			{
			RenderState snapshot = new RenderState();
			snapshot.copyFrom(stream.getState());

			stream.getState().copyFrom(state);
			stream.decodeBlock(data);

			stream.getState().copyFrom(snapshot);
			}
			catch (Exception e) { e.printStackTrace(); }
		}

	public static TimedElement read(ContentPipe stream) throws IOException
		{
		// create the fragment then header
		TimedElement frag = new TimedElement(stream.context);

		// version 173 and later carry full node properties
		if(stream.getVersion() >= 173) stream.readNodeProps(frag);
			else frag.setCacheRef(stream.readCacheRef());

		// check for a timeout child event
		if (stream.readBit()) frag.startAt(stream.readInt32());

		// copy length-prefixed program data
		stream.alignToByte();
		frag.data = stream.readBytes(stream.readBits(0x10));

		// copy current environment state
		frag.state = new RenderState();
		frag.state.copyFrom(stream.getState());
		frag.stream = stream;

		return frag;
		}
	}

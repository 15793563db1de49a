/*
 * Node that links to a media playback and, once render reaches its scheduled start time, asks the
 * device bridge to focus that playback, passing the reverse flag. read builds it from a
 * ContentPipe in a fixed order: node properties, reverse flag, an optional start time, then the
 * target reference. setTarget and dispose give the tracked playback back through registerTask and
 * release the target reference.
 */
import java.io.IOException;

public final class ObjectElement extends Node
	{
	// child asset references
	private TypedValue target;
	private MediaPlayback tracked = null;

	// internal scheduling state
	private boolean reverse = false;


	private ObjectElement(RenderContext context)
		{
		super(context);
		sticky = true;
		}

	public final void setTarget(TypedValue target)
		{
		DeviceBridge md = context.stats;

		// Any playback taken from the old target is handed back, so render resolves it again from
		// the new target's reserved field.
		if (this.tracked != null)
			{
			md.registerTask(this.tracked);
			this.tracked = null;
			}

		if (this.target != null)
			ContentPipe.releaseRef(this.target);

		this.target = target;
		dirty = true;
		}

	public final TypedValue getTarget()
		{
		return target;
		}

	public final void startAt(int time)
		{
		dirty = true;
		startTime = time;
		}

	protected final void render(int time, boolean parentDirty, Matrix parentTransform, Node parentNode)
		{
		DeviceBridge md = this.context.stats;
		if(!visible) return;

		// resolve an indefinite value for create time
		if(startTime == -17) startTime = time;

		// -1 means nothing is scheduled. With startTime 500, a render at 400 does nothing and one
		// at 520 focuses the playback once, then clears startTime.
		if (startTime != -1 && startTime <= time)
			{
			if (tracked != null)
				{
				md.setTaskFocus(tracked, reverse);
				startTime = -1;
				}
			else
				{
				// reserved may still be null; startTime then stays set and later renders retry.
				tracked = (MediaPlayback) target.reserved;
				if (tracked != null)
					{
					md.setTaskFocus(tracked, reverse);
					startTime = -1;
					}
				}
			}

		if (tracked != null)
			tracked.ready = true;
		}

	public static ObjectElement read(ContentPipe stream) throws IOException
		{
		// create the video then header
		ObjectElement element = new ObjectElement(stream.context);
		stream.readNodeProps(element);

		element.dirty = true;
		element.reverse = stream.readBit();
		if (stream.readBit())
			element.startAt(stream.readBits(0x20));
		element.setTarget(stream.readRef(6, 65536));

		return element;
		}

	public final void dispose()
		{
		super.dispose();
		context.stats.registerTask(this.tracked);
		ContentPipe.releaseRef(target);
		}
	}

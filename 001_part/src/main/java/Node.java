/**
 * Base of the scene graph. ContentPipe reads each node from the scene file; every frame the root
 * GroupLayer renders its children, and each node draws itself or runs its timed behaviour in render.
 * A node holds its active flag, its dirty flag, its start time and the reference of its id.
 */
public abstract class Node
{
	protected RenderContext context;
	protected Node parent = null;

	/** the node is active: drawn, or running when it is an animation or an action */
	public boolean visible = true;

	/** the node changed since it was last rendered */
	public boolean dirty = true;

	/** the text direction events of the node are to be sent again */
	public boolean directionsDirty = false;

	/** start time in scene milliseconds; -1 not scheduled, -17 the next frame */
	public int startTime = -1;

	/** the node has a start time (media, timed blocks, actions, animations) */
	protected boolean sticky = false;

	/** the node state can be saved in RMS */
	protected boolean persistent = false;

	/** the node draws into the frame by itself */
	protected boolean renderable = false;

	/** the reference of the node's id, null if it has none */
	protected TypedValue ref = null;

	public Node(RenderContext context)
	{
		this.context = context;
	}

	public final void setParent(Node parent)
	{
		this.parent = parent;
	}

	protected void render(int time, boolean parentDirty, Matrix parentTransform, Node parentNode)
	{
	}

	public void startAt(int time)
	{
		dirty = true;
		startTime = time;
	}

	public final boolean isActive()
	{
		return visible;
	}

	public final boolean needsUpdate()
	{
		return visible;
	}

	public void setEnabled(boolean enabled)
	{
		dirty = true;
		visible = enabled;
	}

	public final boolean isPromotable()
	{
		return sticky;
	}

	public final boolean isPersistent()
	{
		return persistent;
	}

	public byte[] saveState()
	{
		return toBytes();
	}

	public final void loadState(byte[] state)
	{
		fromBytes(state);
	}

	public byte[] toBytes()
	{
		return new byte[0];
	}

	public void fromBytes(byte[] state)
	{
	}

	/** runs the action of a node that queued itself in the render context this frame */
	public void save()
	{
	}

	public final void repeat()
	{
		directionsDirty = true;
	}

	public void release()
	{
		dispose();
	}

	public void dispose()
	{
	}

	public void setColor(int argb)
	{
	}

	public final void setCacheRef(TypedValue ref)
	{
		this.ref = ref;
		if (ref != null) ref.reserved = this;
	}

	public final TypedValue getValue()
	{
		return ref;
	}

	public final TypedValue getId()
	{
		return ref;
	}

	public final Node getOwner()
	{
		return ref != null ? this : null;
	}

	public String toString()
	{
		return String.valueOf(ref);
	}

	public static void writeInt(byte[] b, int off, int v)
	{
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	public static int readInt(byte[] b, int off)
	{
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
	}
}

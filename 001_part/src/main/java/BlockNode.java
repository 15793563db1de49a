import java.io.IOException;

/**
 * A script block of the scene: it holds a script chunk, and once started (at its start time, by an action, an event
 * or a command) it queues itself in the render context, which runs it through save().
 */
public final class BlockNode extends Node
{
	public final Block block = new Block();

	private BlockNode(RenderContext context)
	{
		super(context);
		sticky = true;
	}

	protected final void render(int time, boolean parentDirty, Matrix parentTransform, Node parentNode)
	{
		if (!visible) return;
		if (startTime == -17) startTime = time;
		if (startTime != -1 && time >= startTime)
		{
			context.add(this);
			startTime = -1;
		}
	}

	/** runs the script chunk in the script context of the scene engine */
	public final void save()
	{
		Context.of(context.session).run(block.data);
	}

	public static BlockNode read(ContentPipe pipe) throws IOException
	{
		BlockNode node = new BlockNode(pipe.context);
		pipe.readNodeProps(node);
		if (pipe.readBit()) node.startAt(pipe.readInt32());
		pipe.alignToByte();
		node.block.data = pipe.readBytes(pipe.readBits(32));
		return node;
	}
}

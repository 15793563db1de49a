/*
 * Collects Node objects in insertion order so that updateAll can call save on each non-null entry,
 * and clear empties the list. elementOf returns the Node kept in a TypedValue's reserved field.
 */
import java.util.Vector;

public final class RenderContext
	{
	public DeviceBridge stats = null;
	public SceneController session = null;
	private Vector elements = new Vector();
	public ContentPipe stream = null;
	public Vector pending = null;

	public final void add(Node fragment)
		{
		elements.addElement(fragment);
		}

	public final void clear()
		{
		elements.removeAllElements();
		}

	public final void updateAll()
		{
		Node current;
		for (int p = 0; p < elements.size(); p++)
			if ((current = (Node) elements.elementAt(p)) != null)
				current.save();
		}

	public static Node elementOf(TypedValue ref)
		{
		if (ref != null)
			return (Node) ref.reserved;
		return null;
		}
	}

/*
 * Bundles twelve int settings with a RowSet layout. The constructor gives that layout three fresh,
 * empty Vectors for names, types and values.
 */
import java.util.Vector;

public final class RenderState
	{
	public int indexBits;
	public int countBits;
	public int colorBits;
	public int entryCount;
	public int offsetBits;
	public int e;
	public int bitCount;
	public int slot7;
	public int slot8;
	public int slot9;
	public int slot10;
	public int slot11;
	public RowSet layout;

	public RenderState()
		{
		layout = new RowSet();
		layout.names = new Vector();
		layout.types = new Vector();
		layout.values = new Vector();
		}

	public final void copyFrom(RenderState state)
		{
		indexBits = state.indexBits;
		countBits = state.countBits;
		colorBits = state.colorBits;
		entryCount = state.entryCount;
		offsetBits = state.offsetBits;
		e = state.e;
		bitCount = state.bitCount;
		slot7 = state.slot7;
		slot8 = state.slot8;
		slot9 = state.slot9;
		slot10 = state.slot10;
		slot11 = state.slot11;
		// The int fields are copied, but layout is shared by reference, so later changes to its
		// Vectors show through both states.
		layout = state.layout;
		}
	}

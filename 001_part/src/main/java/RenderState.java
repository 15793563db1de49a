import java.util.Vector;

public final class RenderState
	{
	public int slot0;
	public int slot1;
	public int slot2;
	public int slot3;
	public int slot4;
	public int slot5;
	public int slot6;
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
		slot0 = state.slot0;
		slot1 = state.slot1;
		slot2 = state.slot2;
		slot3 = state.slot3;
		slot4 = state.slot4;
		slot5 = state.slot5;
		slot6 = state.slot6;
		slot7 = state.slot7;
		slot8 = state.slot8;
		slot9 = state.slot9;
		slot10 = state.slot10;
		slot11 = state.slot11;
		layout = state.layout;
		}
	}

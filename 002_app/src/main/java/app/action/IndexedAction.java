package app.action;

/** pairs an index with the action bound to it. */
public final class IndexedAction {
	public int index;
	public Action action;

	public IndexedAction(){
		this.index = -9999999;
		this.action = null;
	}

	public IndexedAction(int index, Action action){
		this.index = index;
		this.action = action;
	}

}

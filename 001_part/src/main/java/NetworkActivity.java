/**
 * Lazily created singleton that counts open network activities. It posts a pipe event when the
 * count leaves zero and again when it returns to zero.
 */
public final class NetworkActivity
{
	private NetworkActivity()
	{
	}

	public static NetworkActivity getInstance()
	{
		if (instance == null) instance = new NetworkActivity();
		return instance;
	}

	public final void opened()
	{
		if (activeCount == 0)
			PipeEventRegistry.getInstance().markPending("pipe.network.active", "");
		// Listeners are notified only on the second concurrent open, while the count is still one.
		if (activeCount == 1)
			ListenerRegistry.getInstance().notifyListeners();
		activeCount++;
	}

	public final void closed()
	{
		// Extra closes never push the count below zero, but each close at zero posts the inactive
		// event again.
		if (activeCount > 0) activeCount--;
		if (activeCount == 0) PipeEventRegistry.getInstance().markPending("pipe.network.inactive", "");
	}

	public final int getActiveCount() { return activeCount; }

	private static NetworkActivity instance = null;
	private int activeCount = 0;
}

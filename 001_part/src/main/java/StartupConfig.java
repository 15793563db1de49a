/**
 * The startup options of RichMedia. A normal launch has no start scripts and no arguments: the MIDlet shows its
 * canvas and navigates to its start scene.
 */
public final class StartupConfig
{
	public boolean hasArguments = false;
	public boolean singleScript = false;
	public String startResource = null;
	public String startUrl = null;

	public final boolean hasMoreScripts()
	{
		return false;
	}

	public final void attachUI(RichMedia midlet)
	{
	}

	public final void setEngine(SceneController engine)
	{
	}

	public final void onEngineReady()
	{
	}

	public final void close()
	{
	}
}

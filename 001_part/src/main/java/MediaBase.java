public abstract class MediaBase
	{
	public DeviceBridge stats;
	public RichMedia media;

	// internal playback state
	public boolean active = false;
	}

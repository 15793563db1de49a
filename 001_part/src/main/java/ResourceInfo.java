/**
 * Records one resource's name, url, byte range, access flags and times, and the constructor sets
 * every field from its arguments with a count of one.
 */
final class ResourceInfo
{

	public String name;

	public String url;

	public int offset;

	public int length;

	public int count;

	public boolean readOnly;

	public boolean hidden;

	public boolean dirty;

	public long timestamp;

	public long expiry;

	public ResourceInfo(
		String url,
		String name,
		long timestamp,
		boolean hidden,
		boolean readonly,
		int length,
		int offset,
		long expires)
	{
		this.name = name;
		this.url = url;
		this.offset = offset;
		this.length = length;
		this.readOnly = readonly;
		this.hidden = hidden;
		// Every new record starts with dirty false.
		this.dirty = false;

		// a timestamp of -1 is stored as 0
		if (timestamp == -1L)
			this.timestamp = 0L;
		else
			this.timestamp = timestamp;
		// The expiry is stored as given, with no mapping for -1.
		this.expiry = expires;

		this.count = 1;
	}

}

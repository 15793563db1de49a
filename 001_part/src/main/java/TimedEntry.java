/**
 * Entry with a key, a priority, a hit count and an optional expiration time.
 */
public final class TimedEntry
{
	public String key;

	/** priority data field */
	public int priority;

	/** number of hits for such an entry */
	public int hits;

	/** time of creation */
	public long createdAt;

	/** time of last access */
	public long lastAccess;

	/** time of expiration */
	public long expiresAt;

	/** resource validation flag */
	public boolean valid;

	public int refCount;


	/**
	 * Constructor for class TimedEntry. Creates a new instance from the
	 * incoming arguments.
	 * 
	 * @param key
	 *            entry's key.
	 * @param priority
	 *            priority field used to define an order.
	 * @param hits
	 *            number of hits.
	 * @param validated
	 *            flag for validation.
	 * @param expiry
	 *            lifetime in milliseconds; values of 0 or less are stored
	 *            unchanged.
	 */
	public TimedEntry(
		String key,
		int priority,
		int hits,
		boolean validated,
		long expiry)
	{
		this.key = key;
		this.priority = priority;
		this.hits = hits;
		createdAt = System.currentTimeMillis();
		lastAccess = createdAt;
		if(expiry >0){
			expiresAt = createdAt + expiry;
		}
		else
			expiresAt = expiry;
		this.valid = validated;
		this.refCount = 0;
	}

	/**
	 * Constructor for class TimedEntry. Creates a new instance defined by
	 * default parameters. The key is assigned to null, the priority and the
	 * number of hits are set to 0.
	 */
	public TimedEntry()
	{
		this.key = null;
		this.priority = 0;
		this.hits = 0;
		this.createdAt = System.currentTimeMillis();
		this.lastAccess = createdAt;
		this.expiresAt = -1;
		this.valid = true;
		this.refCount = 0;
	}


	/**
	 * Determines if this entry has expired yet.
	 * 
	 * @return <code>true</code> if this entry has expired.
	 */
	public final boolean isExpired()
	{
		if((expiresAt >0) && (expiresAt < System.currentTimeMillis()))
			return true;
		else
			return false;
	}
}

/*
 * Keeps a persistent cache of byte payloads keyed by URL in the record store behind DeviceBridge,
 * along with side stores for grid blocks, downloads, lcm data and a stored key. Each cached
 * payload sits in its own timestamp-named ".co" record and is indexed in memory by the entries
 * table; persist writes that index to the "cat" record and loadIndex reads it back during init. A
 * size reservation is held by zero-filled ".rr" filler records: setCacheSize sizes them, put and
 * persist release filler before evicting, and syncPadding restores filler after changes so cached
 * bytes plus filler stay at reservedBytes. When filler is not enough, reserveSpace evicts expired
 * entries first and then entries chosen by one of nine policies. init must run before any other
 * call because it sets the store, and loadDownloadHeaders must run before the download methods
 * because it creates downloadMap.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Most reads and writes of shared state happen while holding the monitor of the entries table;
 * init alone synchronizes on the instance itself.
 */
public final class CacheManager {
    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static CacheManager instance = null;

    /**
     * Target size in bytes for cached data plus filler records; setCacheSize sets it and
     * resetStore zeroes it.
     */
    private int reservedBytes = 0;
    /**
     * Total bytes currently held in ".rr" filler records, which can be released to make room for
     * new cached objects.
     */
    private int padBytes      = 0;
    /**
     * Index of the highest filler record, named "<index>.rr"; -1 means no filler record exists,
     * and deletions always start from this top index.
     */
    private int padIndex      = -1;
    /**
     * Size of the top filler record when it is a partial block, or 0 when every filler record is a
     * full blockSize chunk.
     */
    private int lastPadSize   = 0;
    /**
     * Size of each full filler record; 0 until setCacheSize picks a chunk size, and shrinkPadding
     * counts every non-partial record as this many bytes.
     */
    private int blockSize     = 0;

    /**
     * Selects how findVictim and reserveSpace rank eviction candidates; values 0 to 8 are accepted
     * by setPolicy, and the default 1 evicts the entry with the oldest createdAt.
     */
    private byte    evictionPolicy = 1;
    /**
     * When true, reserveSpace evicts an invalid entry before considering any valid one, whatever
     * the policy says.
     */
    private boolean strictEviction = false;

    /**
     * clearCurrent resets this pair under the entries lock.
     */
    private TimedEntry currentEntry = null;
    private String     currentKey   = null;

    /**
     * Maps a session-stripped URL key to its TimedEntry; the entry's own key field names the ".co"
     * record holding the bytes.
     */
    private Hashtable entries;

    /**
     * Both stay null until init runs; removeEntry reports each removed key to the listener before
     * deleting anything.
     */
    private DeviceBridge store    = null;
    private StreamWriter listener = null;

    /**
     * Maps a download key to the name of its ".dl" record; stays null until loadDownloadHeaders
     * builds it.
     */
    private Hashtable downloadMap;
    /**
     * Maps an lcm key to the timestamp-named ".lcm" record holding its bytes; guarded by its own
     * monitor rather than the entries lock.
     */
    private Hashtable lcmNames = new Hashtable();

    /**
     * Starts with an empty index; the store is attached later by init.
     */
    protected CacheManager() {
        this.entries = new Hashtable();
    }

    /**
     * Creates the instance on the first call without any locking, so it relies on the first call
     * happening before concurrent use.
     */
    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * Removes a ";jsessionid=" segment so the same resource maps to one key. For
     * "/p;jsessionid=AB?x=1", start is 2 and end is the "?" at 16, giving "/p?x=1"; for
     * "/p;jsessionid=AB" no "?" follows, so end becomes the length and the result is "/p". A path
     * without the marker comes back unchanged.
     */
    private static String stripSessionId(String path) {
        String[] cookiePattern = {";jsessionid="};
        String[] pathPattern = {"?", "&"};
        for (int i = 0; i < cookiePattern.length; i++) {
            int start = path.indexOf(cookiePattern[i]);
            int end = path.indexOf(pathPattern[i], start);
            if (end == -1) {
                end = path.length();
            }
            if (start >= 0) {
                if (path.length() > end + 1) {
                    if (path.charAt(end) == '&') {
                        end++;
                    }
                } else {
                    if (path.charAt(start - 1) == '&' || path.charAt(start - 1) == '?') {
                        start--;
                    }
                }
            }
            if (start >= 0 && end >= 0) {
                path = path.substring(0, start).concat(path.substring(end, path.length()));
            }
        }
        return path;
    }

    /**
     * Values outside 0 to 8 fall through the switch, so both fields keep their old values; valid
     * values are written under the entries lock so an eviction in progress sees a consistent pair.
     */
    public final void setPolicy(byte policy, boolean strict) {
        switch (policy) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                synchronized (this.entries) {
                    this.evictionPolicy = policy;
                    this.strictEviction = strict;
                }
        }
    }

    /**
     * Stores objectBytes in a new ".co" record and indexes it under the stripped key. Returns
     * false for an empty key, for an existing fresh entry when updateIfExisting is false, or when
     * no space or record could be obtained.
     */
    public final boolean put(final String rawKey, final byte[] objectBytes, final boolean updateIfExisting,
                             final boolean freshFlag, final long expiresAt, final int priorityBucket) {
        if (rawKey == null || rawKey.length() == 0) {
            return false;
        }
        int  blocksWritten = 0;
        boolean saved      = false;
        // Stripping first means "x;jsessionid=A" and "x;jsessionid=B" replace each other instead
        // of creating two entries.
        final String key   = stripSessionId(rawKey);

        synchronized (this.entries) {
            // The lookup also matches the same URL under the other of http/https, so a put
            // replaces an entry stored under either scheme.
            final TimedEntry existing = this.getEntry(key);
            if (existing != null) {
                // An expired entry is always replaced, even when the caller asked not to update.
                if (updateIfExisting || existing.isExpired()) {
                    this.removeEntry(key);
                } else {
                    return false;
                }
            }

            // A null payload is treated as size 0 and still gets an entry.
            final int objectSize = (objectBytes == null) ? 0 : objectBytes.length;
            // Filler records are released first, since they exist only to be given up; free memory
            // must then strictly exceed the object size.
            this.shrinkPadding(objectSize, false);

            if (this.store.getFreeMemory() > objectSize) {
                blocksWritten = 1;
            } else {
                // Only when released filler is not enough are entries evicted, expired ones first
                // and then by policy.
                this.reserveSpace(objectSize, false);
                if (this.store.getFreeMemory() > objectSize) {
                    blocksWritten = 1;
                }
            }
            if (blocksWritten != 0) {
                // two puts in the same millisecond must not share a record
                long stamp = System.currentTimeMillis();
                while (this.store.hasRecordStore(stamp + ".co")) {
                    ++stamp;
                }
                // The record name is the chosen millisecond stamp plus ".co", and that same name
                // is kept in the TimedEntry so openStream and removeEntry can find the bytes.
                final String ctr = new StringBuffer()
                        .append(Long.toString(stamp))
                        .append(".co").toString();
                final int storeId = this.store.writeRecord(ctr, objectBytes, 0, objectSize);
                // A failed write (-1) leaves no index entry, so the map never points at a record
                // that was not created.
                if (storeId != -1) {
                    final TimedEntry entry = new TimedEntry(ctr, objectSize, priorityBucket, freshFlag, expiresAt);
                    this.entries.put(key, entry);
                    saved = true;
                }
            }
        }
        // Runs outside the lock in both success and failure paths after space work, rebuilding
        // filler so cached bytes plus filler return to reservedBytes.
        this.syncPadding();
        return saved;
    }

    /**
     * Clears the current key and entry, then rebalances filler records.
     */
    private void clearCurrent() {
        synchronized (this.entries) {
            this.currentKey   = null;
            this.currentEntry = null;
        }
        this.syncPadding();
    }

    private TimedEntry getEntry(final String key) {
        TimedEntry entry = (TimedEntry) this.entries.get(key);
        if (entry != null) {
            return entry;
        }
        if (key.startsWith("http://")) {
            entry = (TimedEntry) this.entries.get(new StringBuffer().append("https").append(key.substring(4)).toString());
            return entry;
        }
        if (key.startsWith("https://")) {
            entry = (TimedEntry) this.entries.get(new StringBuffer().append("http").append(key.substring(5)).toString());
            return entry;
        }
        return entry;
    }

    // the key an entry found by getEntry is stored under (the same URL with the other of http/https)
    private String storedKey(final String key) {
        // Returns the key unchanged when it is indexed as given or not indexed in either form, so
        // callers can always pass the result to the table.
        if (this.entries.containsKey(key) || this.getEntry(key) == null) {
            return key;
        }
        return key.startsWith("https://") ? "http".concat(key.substring(5)) : "https".concat(key.substring(4));
    }

    /**
     * Returns a stream over the cached bytes for a fresh entry, or null for an empty key, a
     * missing or expired entry, or an empty or unreadable record.
     */
    public final DataInputStream openStream(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        key = stripSessionId(key);
        synchronized (this.entries) {
            // Translating to the stored key first makes the later put calls update the existing
            // slot instead of adding a second key under the other scheme.
            key = this.storedKey(key);
            if (!this.isFresh(key)) {
                return null;
            }
            final TimedEntry tc = this.getEntry(key);
            if (tc == null) {
                return null;
            }
            // tc.key is the record name, not the URL key.
            final byte[] b = this.readBytes(tc.key);

            if (b != null && b.length > 0) {
                // Access time and reference count feed the policies that rank by lastAccess (5, 6)
                // and refCount (3, 4).
                tc.lastAccess = System.currentTimeMillis();
                ++tc.refCount;
                this.entries.put(key, tc);

                return new DataInputStream(new ByteArrayInputStream(b, 0, b.length));
            }
            // An entry whose record reads back empty or missing is marked invalid, so eviction can
            // treat it separately and persist drops it on the next save.
            tc.valid = false;
            this.entries.put(key, tc);

            return null;
        }
    }

    private boolean isFresh(final String key) {
        final TimedEntry entry = this.getEntry(key);
        return entry != null && !entry.isExpired();
    }

    /**
     * With a key, reports whether a fresh entry exists for it; otherwise, with a prefix, it judges
     * only the first table key in enumeration order that starts with the prefix. Returns false
     * when both arguments are null or nothing matches.
     */
    public final boolean isCached(String key, final String prefix) {
        if (key != null) {
            key = stripSessionId(key);
            synchronized (this.entries) {
                return this.isFresh(key);
            }
        }
        if (prefix != null) {
            final String keyPrefix = stripSessionId(prefix);
            synchronized (this.entries) {
                final Enumeration keys = this.entries.keys();
                String entryKey;
                // Skips keys that do not start with the prefix; the loop exits either with a
                // matching key or by returning false when the keys run out.
                do {
                    if (!keys.hasMoreElements()) {
                        return false;
                    }
                    entryKey = (String) keys.nextElement();
                } while (!entryKey.startsWith(keyPrefix) || this.getEntry(entryKey) == null);
                return !this.getEntry(entryKey).isExpired();
            }
        }
        return false;
    }

    /**
     * Frees space until free memory strictly exceeds requiredSpace, returning whether it did. A
     * negative request returns false immediately; with expiredOnly set, only expired entries may
     * go.
     */
    private boolean reserveSpace(final int requiredSpace, final boolean expiredOnly) {
        if (requiredSpace < 0) {
            return false;
        }
        // First drop expired entries, then evict by policy unless only expired ones may go
        while (this.store.getFreeMemory() <= requiredSpace) {
            // Each round rescans from the start and removes one expired entry, stopping when no
            // expired entry remains or a removal throws.
            String victim = null;
            final Enumeration keys = this.entries.keys();
            while (keys.hasMoreElements()) {
                final String candidate = (String) keys.nextElement();
                final TimedEntry entryC = this.getEntry(candidate);
                if (entryC != null && entryC.isExpired()) {
                    victim = candidate;
                    break;
                }
            }
            if (victim == null) {
                break;
            }
            try {
                this.removeEntry(victim);
            } catch (Exception e) {
                break;
            }
        }
        if (!expiredOnly) {
            // Each round picks one invalid and one valid candidate with findVictim and evicts one
            // of them.
            while (this.store.getFreeMemory() <= requiredSpace) {
                final String invalidVictim = this.findVictim(false);
                String chosen;
                // With strict eviction, an invalid candidate is taken without comparing it to the
                // valid one.
                if (invalidVictim != null && this.strictEviction) {
                    chosen = invalidVictim;
                } else {
                    final String validVictim = this.findVictim(true);
                    if (validVictim == null && invalidVictim != null) {
                        chosen = invalidVictim;
                    } else if (validVictim != null && invalidVictim == null) {
                        chosen = validVictim;
                    } else if (validVictim != null || invalidVictim != null) {
                        final TimedEntry invalidEntry = this.getEntry(invalidVictim);
                        final TimedEntry validEntry = this.getEntry(validVictim);
                        String preferred = null;
                        switch (this.evictionPolicy) {
                            case 0: {
                                preferred = ((invalidEntry.hits > validEntry.hits || (invalidEntry.hits == validEntry.hits && invalidEntry.createdAt < validEntry.createdAt)) ? invalidVictim : validVictim);
                                break;
                            }
                            case 1: {
                                preferred = ((invalidEntry.createdAt <= validEntry.createdAt) ? invalidVictim : validVictim);
                                break;
                            }
                            case 2: {
                                preferred = ((invalidEntry.createdAt >= validEntry.createdAt) ? invalidVictim : validVictim);
                                break;
                            }
                            case 3: {
                                preferred = ((invalidEntry.refCount < validEntry.refCount || (invalidEntry.refCount == validEntry.refCount && invalidEntry.createdAt < validEntry.createdAt)) ? invalidVictim : validVictim);
                                break;
                            }
                            case 4: {
                                preferred = ((invalidEntry.refCount > validEntry.refCount || (invalidEntry.refCount == validEntry.refCount && invalidEntry.createdAt < validEntry.createdAt)) ? invalidVictim : validVictim);
                                break;
                            }
                            case 5: {
                                preferred = ((invalidEntry.lastAccess < validEntry.lastAccess || (invalidEntry.lastAccess == validEntry.lastAccess && invalidEntry.createdAt < validEntry.createdAt)) ? invalidVictim : validVictim);
                                break;
                            }
                            case 6: {
                                preferred = ((invalidEntry.lastAccess > validEntry.lastAccess || (invalidEntry.lastAccess == validEntry.lastAccess && invalidEntry.createdAt < validEntry.createdAt)) ? invalidVictim : validVictim);
                                break;
                            }
                            case 7: {
                                preferred = ((invalidEntry.priority > validEntry.priority || (invalidEntry.priority == validEntry.priority && invalidEntry.createdAt < validEntry.createdAt)) ? invalidVictim : validVictim);
                                break;
                            }
                            case 8: {
                                preferred = ((invalidEntry.priority < validEntry.priority || (invalidEntry.priority == validEntry.priority && invalidEntry.createdAt < validEntry.createdAt)) ? invalidVictim : validVictim);
                                break;
                            }
                        }
                        chosen = preferred;
                    } else {
                        chosen = null;
                    }
                }
                // No candidate in either group means nothing more can be evicted, so the loop
                // stops even if space is still short.
                if (chosen == null) {
                    break;
                }
                try {
                    this.removeEntry(chosen);
                } catch (Exception e) {
                    break;
                }
            }
        }
        // Checked again against the store instead of tracking freed bytes, since removals may fail
        // or free a different amount.
        return this.store.getFreeMemory() > requiredSpace;
    }

    /**
     * Scans every entry whose valid flag equals the argument and returns the key ranked first for
     * eviction, or null if none qualifies. 0 picks the most hits, 1 the oldest createdAt, 2 the
     * newest, 3 the fewest refCount, 4 the most, 5 the oldest lastAccess, 6 the newest, 7 the
     * highest priority and 8 the lowest.
     */
    private String findVictim(final boolean valid) {
        final Enumeration keys = this.entries.keys();
        String bestKey = null;
        long bestLong  = 0L;
        int bestHits   = 0;
        // The starting values make the first comparison pass: the current time for "oldest"
        // searches, 0 for "newest" or "largest" searches, and Integer.MAX_VALUE for "smallest"
        // counts. An entry created or accessed at or after the scan's start time cannot win
        // policies 1 or 5.
        switch (this.evictionPolicy) {
            case 1:
            case 5: {
                bestLong = System.currentTimeMillis();
                break;
            }
            case 2:
            case 6: {
                bestLong = 0L;
                break;
            }
            case 0:
            case 4:
            case 7: {
                bestHits = 0;
                break;
            }
            case 3:
            case 8: {
                bestHits = Integer.MAX_VALUE;
                break;
            }
        }
        // The tie-break starts at the current time, so among equal counts the entry with the
        // earlier createdAt wins; policies 1 and 2 use no tie-break.
        long bestTs = System.currentTimeMillis();
        while (keys.hasMoreElements()) {
            final String key = (String) keys.nextElement();
            final TimedEntry entry = this.getEntry(key);
            if (entry != null && entry.valid == valid) {
                switch (this.evictionPolicy) {
                    case 1: {
                        if (entry.createdAt < bestLong) {
                            bestKey = key;
                            bestLong = entry.createdAt;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (entry.createdAt > bestLong) {
                            bestKey = key;
                            bestLong = entry.createdAt;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (entry.refCount < bestHits || (entry.refCount == bestHits && entry.createdAt < bestTs)) {
                            bestKey = key;
                            bestHits = entry.refCount;
                            bestTs = entry.createdAt;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (entry.refCount > bestHits || (entry.refCount == bestHits && entry.createdAt < bestTs)) {
                            bestKey = key;
                            bestHits = entry.refCount;
                            bestTs = entry.createdAt;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (entry.lastAccess < bestLong || (entry.lastAccess == bestLong && entry.createdAt < bestTs)) {
                            bestKey = key;
                            bestLong = entry.lastAccess;
                            bestTs = entry.createdAt;
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (entry.lastAccess > bestLong || (entry.lastAccess == bestLong && entry.createdAt < bestTs)) {
                            bestKey = key;
                            bestLong = entry.lastAccess;
                            bestTs = entry.createdAt;
                            break;
                        }
                        break;
                    }
                    case 7: {
                        if (entry.priority > bestHits || (entry.priority == bestHits && entry.createdAt < bestTs)) {
                            bestKey = key;
                            bestHits = entry.priority;
                            bestTs = entry.createdAt;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (entry.priority < bestHits || (entry.priority == bestHits && entry.createdAt < bestTs)) {
                            bestKey = key;
                            bestHits = entry.priority;
                            bestTs = entry.createdAt;
                            break;
                        }
                        break;
                    }
                    case 0: {
                        if (entry.hits > bestHits || (entry.hits == bestHits && entry.createdAt < bestTs)) {
                            bestKey = key;
                            bestHits = entry.hits;
                            bestTs = entry.createdAt;
                            break;
                        }
                        break;
                    }
                }
            }
        }
        return bestKey;
    }

    /**
     * Notifies the listener with the key even when no entry exists, then deletes the payload
     * record and drops the table entry under whichever scheme it is actually stored.
     */
    private void removeEntry(final String key) {
        if (this.listener != null) {
            this.listener.write(key);
        }
        final TimedEntry tc = this.getEntry(key);
        if (tc != null) {
            this.store.deleteRecordStore(tc.key);
            this.entries.remove(this.storedKey(key));
        }
    }

    /**
     * Removes one key, or every entry whose stored key starts with the stripped prefix, then
     * rebalances filler. A given key counts as removed even if it was not indexed.
     */
    public final void remove(String key, final String prefix) {
        boolean removed = false;
        synchronized (this.entries) {
            if (key != null) {
                key = stripSessionId(key);
                this.removeEntry(key);
                removed = true;
            } else if (prefix != null) {
                final String keyEx = stripSessionId(prefix);
                final Enumeration keys = this.entries.keys();
                while (keys.hasMoreElements()) {
                    final String entryKey = (String) keys.nextElement();
                    // The prefix is matched against stored keys as they are, without trying the
                    // other scheme.
                    if (entryKey.startsWith(keyEx)) {
                        this.removeEntry(entryKey);
                        removed = true;
                    }
                }
            }
        }
        if (removed) {
            this.syncPadding();
        }
    }

    /**
     * Deletes every ".co" payload record and the "cat" catalog record from the store; the
     * in-memory table is not touched.
     */
    public final void purgeUnknownFiles() {
        final Vector records = this.store.listRecordStores();
        for (int i = records.size() - 1; i >= 0; --i) {
            final String record = (String) records.elementAt(i);
            if (!record.endsWith(".co") && !record.equals("cat")) {
                records.removeElement(record);
            }
        }
        this.store.deleteRecordStores(records);
    }

    /**
     * Sets the reservation to requestedSize bytes of cached data plus filler and returns the
     * reservation actually reached. A size of zero or less, or one not larger than the data
     * already cached, removes all filler.
     */
    public final int setCacheSize(final int requestedSize) {
        synchronized (this.entries) {
            if (requestedSize <= 0) {
                this.resetStore();
                this.reservedBytes = 0;
                return this.reservedBytes;
            }
            int usedSize = this.totalSize();
            if (usedSize >= requestedSize) {
                this.resetStore();
                this.reservedBytes = requestedSize;
                return this.reservedBytes;
            }
            // When shrinking, the filler beyond the wanted free room is released in place if
            // possible; otherwise all filler is dropped and rebuilt below.
            if (requestedSize < this.reservedBytes) {
                int delta = requestedSize - usedSize;
                if (this.padBytes > delta && this.shrinkPadding(this.padBytes - delta, true)) {
                    this.reservedBytes = requestedSize;
                    return this.reservedBytes;
                }
                this.resetStore();
            }
            final int deficit = requestedSize - usedSize;
            int desired;
            // Only the missing part is added when existing filler falls short; when filler already
            // covers the deficit, it is dropped and the whole deficit rebuilt.
            if (this.padBytes < deficit) {
                desired = deficit - this.padBytes;
            } else {
                this.resetStore();
                desired = deficit;
            }
            final int freeMem = this.store.getFreeMemory();
            // Cannot reserve more than the store reports as free.
            if (freeMem < desired) {
                desired = freeMem;
            }
            // A partial top record is deleted and its bytes added to the request, so new filler
            // continues as full chunks from a clean block boundary.
            if (this.lastPadSize != 0) {
                desired += this.lastPadSize;
                this.store.deleteRecordStore(new StringBuffer().append(this.padIndex).append(".rr").toString());
                this.padBytes -= this.lastPadSize;
                --this.padIndex;
                this.lastPadSize = 0;
                this.store.getFreeMemory();
            }
            // The first build chooses 10240-byte chunks, or half the free heap when less than
            // 10240 bytes of heap are free; later builds reuse blockSize so shrinkPadding's
            // per-record arithmetic stays correct.
            int chunk = this.blockSize;
            if (chunk == 0) {
                chunk = 10240;
                final int free = (int) Runtime.getRuntime().freeMemory();
                if (free < 10240) {
                    chunk = free / 2;
                }
            }
            byte[] buffer = null;
            if (chunk != 0) {
                try {
                    buffer = new byte[chunk];
                } catch (OutOfMemoryError e) {
                    buffer = null;
                }
            }
            // Without a buffer and without an earlier chunk size, no filler can be written and the
            // reservation falls to zero.
            if (buffer == null && this.blockSize == 0) {
                this.reservedBytes = 0;
                return 0;
            }
            if (buffer != null) {
                int idx    = this.padIndex + 1;
                int written = this.padBytes;
                // Writes desired/chunk full records named from padIndex+1 upward, stopping at the
                // first failed write.
                for (int k = desired / chunk, j = 0; j < k; ++j) {
                    if (this.store.writeRecord(new StringBuffer().append(idx).append(".rr").toString(), buffer, 0, chunk) == -1) {
                        break;
                    }
                    ++idx;
                    written += chunk;
                }
                // The remainder is what the full chunks did not cover. For desired 27000 and chunk
                // 10240: records 0.rr and 1.rr hold 20480, and 2.rr gets the 6520 left, which
                // becomes lastPadSize.
                final int leftover = desired - (written - this.padBytes);
                // When no partial record is written, idx is stepped back so padIndex names the
                // last record actually written.
                if (leftover <= 0 || this.store.writeRecord(new StringBuffer().append(idx).append(".rr").toString(), buffer, 0, leftover) == -1) {
                    --idx;
                } else {
                    written += leftover;
                    this.lastPadSize = leftover;
                }
                this.padBytes = written;
                // The reservation is recomputed from what was written, so a short write lowers the
                // value returned.
                this.reservedBytes = this.padBytes + usedSize;
                this.padIndex = idx;
                this.blockSize = chunk;
            }
            return this.reservedBytes;
        }
    }

    // Keeps ".rr" filler records so that cached data plus filler matches the reserved size
    private void syncPadding() {
        final int usedSize = this.totalSize();
        // Once cached data exceeds the reservation, padding is recorded as zero and no records are
        // written or deleted.
        if (usedSize > this.reservedBytes) {
            this.padBytes = 0;
            return;
        }
        int newPad = this.reservedBytes - usedSize;
        // Any change first removes a partial top record, keeping partial blocks only at the top of
        // the sequence.
        if (newPad != this.padBytes && this.lastPadSize != 0) {
            this.store.deleteRecordStore(new StringBuffer().append(this.padIndex).append(".rr").toString());
            --this.padIndex;
            this.lastPadSize = 0;
        }
        if (newPad > this.padBytes) {
            final int diff = newPad - this.padBytes;
            // Growth is written in records of at most 10240 bytes. A difference of 25000 gives
            // records of 10240, 10240 and 4520.
            if (diff < 10240) {
                this.store.writeRecord(new StringBuffer().append(this.padIndex + 1).append(".rr").toString(), new byte[diff], 0, diff);
                ++this.padIndex;
            } else {
                int remaining = diff;
                while (remaining > 10240) {
                    this.store.writeRecord(new StringBuffer().append(this.padIndex + 1).append(".rr").toString(), new byte[10240], 0, 10240);
                    ++this.padIndex;
                    remaining -= 10240;
                }
                this.store.writeRecord(new StringBuffer().append(this.padIndex + 1).append(".rr").toString(), new byte[remaining], 0, remaining);
                ++this.padIndex;
            }
        } else if (newPad < this.padBytes) {
            // Shrinking releases at least the surplus and rewrites any overshoot as a new partial
            // record.
            this.shrinkPadding(this.padBytes - newPad, true);
        }
        this.padBytes = newPad;
    }

    /**
     * Deletes every ".rr" filler record, writes and then deletes a one-byte "RefreshMemory"
     * record, and zeroes the reservation and all filler counters. Cached ".co" records and the
     * index are left as they are.
     */
    private void resetStore() {
        final Vector records = this.store.listRecordStores();
        for (int i = records.size() - 1; i >= 0; --i) {
            final String record = (String) records.elementAt(i);
            if (!record.endsWith(".rr")) {
                records.removeElement(record);
            }
        }
        this.store.deleteRecordStores(records);
        this.store.writeRecord("RefreshMemory", new byte[1], 0, 1);
        this.store.deleteRecordStore("RefreshMemory");
        this.reservedBytes = 0;
        this.padBytes      = 0;
        this.padIndex      = -1;
        this.lastPadSize   = 0;
        this.blockSize     = 0;
    }

    /**
     * Deletes filler records from the top down until more than freeSpaceRequired bytes are
     * released or none remain, and returns whether that was reached. A request of zero or less
     * changes nothing and returns true. With b set, the overshoot is written back as one partial
     * record. For blocks of 10240, a top partial of 6520 and a request of 8000: 6520 then 10240
     * are freed (16760), and 8760 is written back.
     */
    private boolean shrinkPadding(final int freeSpaceRequired, final boolean b) {
        if (freeSpaceRequired <= 0) {
            return true;
        }
        int freedSpace = 0;
        // The loop continues while freed bytes are at most the request, so it stops only after
        // strictly exceeding it.
        while (this.padIndex != -1 && freedSpace <= freeSpaceRequired) {
            this.store.deleteRecordStore(new StringBuffer().append(this.padIndex).append(".rr").toString());
            // Only the top record can be partial; every record below it counts as a full
            // blockSize.
            if (this.lastPadSize != 0) {
                this.padBytes -= this.lastPadSize;
                freedSpace += this.lastPadSize;
                this.lastPadSize = 0;
            } else {
                freedSpace += this.blockSize;
                this.padBytes -= this.blockSize;
            }
            --this.padIndex;
        }
        if (b) {
            int extra = 0;
            if (freedSpace > freeSpaceRequired) {
                extra = freedSpace - freeSpaceRequired;
            }
            if (extra > 0) {
                final byte[] buffer = new byte[extra];
                final int id = this.store.writeRecord(new StringBuffer().append(this.padIndex + 1).append(".rr").toString(), buffer, 0, extra);
                if (id != -1) {
                    ++this.padIndex;
                    this.lastPadSize = extra;
                    this.padBytes += extra;
                }
            }
        }
        return freedSpace > freeSpaceRequired;
    }

    /**
     * Adds up the priority field of every entry; the padding logic treats this total as the bytes
     * held by cached data.
     */
    private int totalSize() {
        int total = 0;
        synchronized (this.entries) {
            final Enumeration elements = this.entries.elements();
            while (elements.hasMoreElements()) {
                final TimedEntry entry = (TimedEntry) elements.nextElement();
                total += entry.priority;
            }
        }
        return total;
    }

    /**
     * Drops invalid and expired entries, then writes the index to the "cat" record and returns
     * whether the write succeeded.
     */
    private boolean persist(final boolean freshCatalog) {
        boolean written  = false;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        boolean needsCommit = false;
        synchronized (this.entries) {
            int validEntries = 0;
            Enumeration keys = this.entries.keys();
            // This first pass removes stale entries, so the count written next matches the entries
            // written after it.
            while (keys.hasMoreElements()) {
                final String key = (String) keys.nextElement();
                final TimedEntry entry = this.getEntry(key);
                if (entry != null) {
                    if (!entry.valid || entry.isExpired()) {
                        this.removeEntry(key);
                        needsCommit = true;
                    } else {
                        ++validEntries;
                    }
                }
            }
            try {
                // Each record is written as the key, the payload record name, priority, hits,
                // createdAt, expiresAt, lastAccess and refCount, after a leading 174 and the
                // count; loadIndex reads the same fields in the same order.
                dataOutputStream.writeInt(174);
                dataOutputStream.writeInt(validEntries);
                keys = this.entries.keys();
                while (keys.hasMoreElements()) {
                    final String key = (String) keys.nextElement();
                    final TimedEntry entry = this.getEntry(key);
                    if (entry != null) {
                        dataOutputStream.writeUTF(key);
                        dataOutputStream.writeUTF(entry.key);
                        dataOutputStream.writeInt(entry.priority);
                        dataOutputStream.writeInt(entry.hits);
                        dataOutputStream.writeLong(entry.createdAt);
                        dataOutputStream.writeLong(entry.expiresAt);
                        dataOutputStream.writeLong(entry.lastAccess);
                        dataOutputStream.writeInt(entry.refCount);
                    }
                }
                dataOutputStream.flush();
            } catch (IOException ex) {
                return false;
            } finally {
                try {
                    dataOutputStream.close();
                } catch (IOException ex2) {
                }
            }
        }
        final byte[] catalogBytes = byteArrayOutputStream.toByteArray();
        final int  catalogSize    = catalogBytes.length;
        // Room for the catalog comes from filler first, then only from expired entries, so valid
        // cached data is never evicted to save the index.
        if (this.store.getFreeMemory() <= catalogSize) {
            needsCommit = true;
            if (!this.shrinkPadding(catalogSize, false)) {
                this.reserveSpace(catalogSize, true);
            }
        }
        // An existing catalog is overwritten in place through saveRecord; otherwise a new record
        // is created.
        if (this.store.readRecord("cat") != null) {
            written = this.store.saveRecord("cat", catalogBytes);
        } else if (this.store.writeRecord("cat", catalogBytes, 0, catalogBytes.length) != -1) {
            written = true;
        }
        try {
            byteArrayOutputStream.close();
        } catch (IOException ex3) {
        }
        // Filler is rebalanced only when entries were removed or filler was released.
        if (needsCommit == true) {
            this.syncPadding();
        }
        return written;
    }

    /**
     * Rebuilds the table from the "cat" record. Returns 0 on success, 1 when no catalog exists, 2
     * when the leading value is not 174, and 3 when reading fails; cases 2 and 3 wipe the whole
     * cache.
     */
    private int loadIndex() {
        synchronized (this.entries) {
            this.entries.clear();
            byte[] catalogBytes = null;
            final Object ro = this.store.readRecord("cat");
            if (ro instanceof byte[]) {
                catalogBytes = (byte[]) ro;
            }
            if (catalogBytes == null) {
                return 1;
            }
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(catalogBytes));
            try {
                final int catalogVersion = dataInputStream.readInt();
                if (catalogVersion != 174) {
                    this.clearAll();
                    return 2;
                }
                for (int numberOfEntries = dataInputStream.readInt(); numberOfEntries > 0; --numberOfEntries) {
                    final TimedEntry entry = new TimedEntry();
                    final String nodeKey = dataInputStream.readUTF();
                    entry.key        = dataInputStream.readUTF();
                    entry.priority   = dataInputStream.readInt();
                    entry.hits       = dataInputStream.readInt();
                    entry.createdAt  = dataInputStream.readLong();
                    entry.expiresAt  = dataInputStream.readLong();
                    entry.lastAccess = dataInputStream.readLong();
                    entry.refCount   = dataInputStream.readInt();
                    // Loaded entries start valid; openStream marks one invalid later if its record
                    // reads back empty.
                    entry.valid      = true;
                    // Entries that expired while stored are not indexed and are passed to
                    // removeEntry instead.
                    if (!entry.isExpired()) {
                        this.entries.put(nodeKey, entry);
                    } else {
                        this.removeEntry(nodeKey);
                    }
                }
            } catch (Exception ex) {
                this.clearAll();
                return 3;
            } finally {
                try {
                    dataInputStream.close();
                } catch (IOException ex2) {
                }
            }
            return 0;
        }
    }

    /**
     * Reconciles the index with the store in both directions: entries whose ".co" record no longer
     * exists are dropped, and ".co" records that no entry names are deleted. Records of other
     * types are not touched.
     */
    public final void removeOrphanFiles() {
        final Vector records  = this.store.listRecordStores();
        final Vector filenames = new Vector();
        synchronized (this.entries) {
            final Enumeration keys = this.entries.keys();
            while (keys.hasMoreElements()) {
                final String key = (String) keys.nextElement();
                final TimedEntry entry = this.getEntry(key);
                if (entry != null) {
                    filenames.addElement(entry.key);
                    if (!records.contains(entry.key)) {
                        this.entries.remove(key);
                    }
                }
            }
        }
        // After this pass the list holds only unreferenced ".co" names.
        for (int i = records.size() - 1; i >= 0; --i) {
            final String record = (String) records.elementAt(i);
            if (!record.endsWith(".co")) {
                records.removeElement(record);
            } else if (filenames.contains(record)) {
                records.removeElement(record);
            }
        }
        this.store.deleteRecordStores(records);
    }

    /**
     * Deletes the catalog, every ".co" record and every index entry, then rebalances filler
     * against the now empty cache.
     */
    private void clearAll() {
        this.clearCurrent();
        synchronized (this.entries) {
            this.store.deleteRecordStore("cat");
            final Vector records = this.store.listRecordStores();
            for (int i = records.size() - 1; i >= 0; --i) {
                final String record = (String) records.elementAt(i);
                if (record.endsWith(".co")) {
                    this.store.deleteRecordStore(record);
                }
            }
            this.entries.clear();
        }
        this.syncPadding();
    }

    /**
     * Returns the bytes stored in the "KBZ" record, or a fixed default byte sequence when that
     * record cannot be read.
     */
    public final byte[] getStoredKey() {
        final byte[] keyData = this.readBytes("KBZ");
        if (keyData != null) {
            return keyData;
        }
        return "52".getBytes();
    }

    /**
     * A null argument deletes the "KBZ" record; any other value is written to it.
     */
    public final void setStoredKey(final byte[] objectBytes) {
        if (objectBytes == null) {
            this.store.deleteRecordStore("KBZ");
        } else {
            this.store.writeRecord("KBZ", objectBytes, 0, objectBytes.length);
        }
    }

    /**
     * Names a block record by row and column in hexadecimal: row 10 and column 255 give "a_ff.bb".
     */
    private static String blockName(final int row, final int col) {
        return new StringBuffer()
                .append(Integer.toString(row, 16)).append("_")
                .append(Integer.toString(col, 16)).append(".bb")
                .toString();
    }

    /**
     * Stores bytes for one grid cell and returns whether the write succeeded; null data throws
     * IllegalArgumentException.
     */
    public final boolean saveBlock(final int row, final int col, final byte[] objectBytes) {
        if (objectBytes == null) {
            throw new IllegalArgumentException("saveByteBuffer: oData can't be null");
        }
        // The old record is deleted first so the write creates a fresh record instead of adding to
        // an existing one.
        this.deleteBlock(row, col);
        final String ctr = blockName(row, col);
        if (ctr == null) {
            return false;
        }
        final int storeId = this.store.writeRecord(ctr, objectBytes, 0, objectBytes.length);
        if (storeId != -1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the stored bytes for the cell, or null when the record is missing or unreadable.
     */
    public final byte[] loadBlock(final int row, final int col) {
        final String record = blockName(row, col);
        if (record == null) {
            return null;
        }
        return this.readBytes(record);
    }

    public final void deleteBlock(final int row, final int col) {
        final String record = blockName(row, col);
        if (record != null) {
            this.store.deleteRecordStore(record);
        }
    }

    /**
     * Attaches the store, wraps the bridge in the removal listener, deletes leftover records of
     * fixed names and of the ".cache" and ".nd" types, drops all filler and loads the index.
     * Returns 3 for a null store, otherwise the loadIndex code.
     */
    public final synchronized int init(final DeviceBridge store, final ContentPipe bridge) {
        if (store == null) {
            return 3;
        }
        this.store    = store;
        this.listener = new StreamWriter(bridge);
        final String[] recordPrefixes = {"headerscene", "headernode", "noderesume"};
        final String[] extensionPatterns = {".cache", ".nd"};
        for (int i = recordPrefixes.length - 1; i >= 0; --i) {
            this.store.deleteRecordStore(recordPrefixes[i]);
        }
        final Vector records = this.store.listRecordStores();
        for (int i = records.size() - 1; i >= 0; --i) {
            final String s = (String) records.elementAt(i);
            for (int j = 0; j < extensionPatterns.length; ++j) {
                if (s.endsWith(extensionPatterns[j])) {
                    this.store.deleteRecordStore(s);
                }
            }
        }
        // Filler is dropped before loading, so no reservation survives a restart until
        // setCacheSize is called again.
        this.resetStore();
        return this.loadIndex();
    }

    /**
     * Clears the current entry, removes all filler and the reservation, then saves the index;
     * returns whether the catalog was written.
     */
    public final boolean reset() {
        this.clearCurrent();
        this.resetStore();
        return this.persist(true);
    }

    /**
     * The store signals a failed read with an Integer; that case becomes null, and anything else
     * is cast to a byte array.
     */
    private byte[] readBytes(final String key) {
        final Object retValue = this.store.readRecord(key);
        if (retValue instanceof Integer) {
            return null;
        }
        return (byte[]) retValue;
    }

    /**
     * Saves downloadMap to the "headerdownload" record as a count followed by key and record-name
     * pairs. Mappings whose record no longer exists are dropped first; if none remain the record
     * is deleted, and an empty map writes nothing. Exceptions are ignored.
     */
    public final void persistDownloadHeaders() {
        final Hashtable localTable = this.downloadMap;
        synchronized (localTable) {
            try {
                if (this.downloadMap.size() > 0) {
                    int elementCount = 0;
                    final Enumeration see = this.downloadMap.keys();
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    final DataOutputStream dos = new DataOutputStream(baos);
                    while (see.hasMoreElements()) {
                        final String newKey = (String) see.nextElement();
                        final String vkey   = (String) this.downloadMap.get(newKey);
                        if (!this.store.hasRecordStore(vkey)) {
                            this.downloadMap.remove(newKey);
                        }
                    }
                    final Enumeration see2 = this.downloadMap.keys();
                    while (see2.hasMoreElements()) {
                        see2.nextElement();
                        ++elementCount;
                    }
                    if (elementCount > 0) {
                        dos.writeInt(elementCount);
                        final Enumeration see3 = this.downloadMap.keys();
                        while (see3.hasMoreElements()) {
                            final String newKey = (String) see3.nextElement();
                            final String vkey   = (String) this.downloadMap.get(newKey);
                            dos.writeUTF(newKey);
                            dos.writeUTF(vkey);
                        }
                        final byte[] b = baos.toByteArray();
                        if (this.store.readRecord("headerdownload") != null) {
                            this.store.saveRecord("headerdownload", b);
                        } else {
                            this.store.writeRecord("headerdownload", b, 0, b.length);
                        }
                    } else {
                        this.store.deleteRecordStore("headerdownload");
                    }
                    baos.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Replaces downloadMap with the pairs saved by persistDownloadHeaders. Returns 0 on success, 1
     * when no saved record exists, and 3 on a read error, leaving the map empty in the last two
     * cases.
     */
    public final int loadDownloadHeaders() {
        this.downloadMap = new Hashtable();
        byte[] cData = null;
        final Object b = this.store.readRecord("headerdownload");
        if (b instanceof byte[]) {
            cData = (byte[]) b;
        } else if (b instanceof Integer) {
            return 1;
        }
        if (cData == null) {
            return 1;
        }
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new ByteArrayInputStream(cData));
            int elementCount = dis.readInt();
            while (elementCount > 0) {
                final String votKey = dis.readUTF();
                final String vk     = dis.readUTF();
                this.downloadMap.put(votKey, vk);
                --elementCount;
            }
            return 0;
        } catch (Exception ex) {
            this.downloadMap.clear();
            return 3;
        } finally {
            try {
                dis.close();
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Looks up the record name for the key and returns its bytes, or null when no mapping exists
     * or the record cannot be read.
     */
    public final byte[] getDownloaded(final String key) {
        byte[] b = null;
        final String dlName = (String) this.downloadMap.get(key);
        if (dlName == null) {
            return null;
        }
        final Object ro = this.store.readRecord(dlName);
        if (ro instanceof byte[]) {
            b = (byte[]) ro;
        }
        return b;
    }

    /**
     * Reuses the record name already mapped to the key, so a repeated put overwrites the same
     * record; a new key gets a millisecond-stamp name ending in ".dl". The mapping is kept only
     * when the write succeeds.
     */
    public final boolean putDownload(final String key, final byte[] bytes) {
        String dlName = (String) this.downloadMap.get(key);
        if (dlName == null) {
            dlName = new StringBuffer().append(System.currentTimeMillis()).append(".dl").toString();
        }
        final int storeId = this.store.writeRecord(dlName, bytes, 0, bytes.length);
        if (storeId != -1) {
            this.downloadMap.put(key, dlName);
            return true;
        }
        return false;
    }

    /**
     * Deletes the mapped record and returns true when a mapping existed; the mapping itself stays
     * in downloadMap.
     */
    public final boolean removeDownload(final String key) {
        final String fname = (String) this.downloadMap.get(key);
        if (fname == null) {
            return false;
        }
        this.store.deleteRecordStore(fname);
        return true;
    }

    /**
     * Deletes every ".dl" record and the "headerdownload" record; downloadMap is not changed.
     */
    public final void purgeDownloads() {
        final Vector records = this.store.listRecordStores();
        for (int i = records.size() - 1; i >= 0; --i) {
            final String record = (String) records.elementAt(i);
            if (!record.endsWith(".dl") && !record.equals("headerdownload")) {
                records.removeElement(record);
            }
        }
        this.store.deleteRecordStores(records);
    }

    /**
     * The mapping is recorded under the lcmNames lock, but the write happens outside it and its
     * result is not checked.
     */
    public final void putLcmData(final String key, final byte[] bytes) {
        final String fname = new StringBuffer().append(System.currentTimeMillis()).append(".lcm").toString();
        synchronized (this.lcmNames) {
            this.lcmNames.put(key, fname);
        }
        this.store.writeRecord(fname, bytes, 0, bytes.length);
    }

    /**
     * Returns null when the key has no mapping or its record cannot be read as a byte array.
     */
    public final byte[] getLcmData(final String key) {
        byte[] ret = null;
        String fname = null;
        synchronized (this.lcmNames) {
            fname = (String) this.lcmNames.get(key);
        }
        if (fname == null) {
            return null;
        }
        final Object ro = this.store.readRecord(fname);
        if (ro != null && ro instanceof byte[]) {
            ret = (byte[]) ro;
        }
        return ret;
    }

    /**
     * Deletes the mapped record but keeps the mapping, so a later getLcmData finds the name and
     * returns null.
     */
    public final void removeLcmData(final String key) {
        String fname = null;
        synchronized (this.lcmNames) {
            fname = (String) this.lcmNames.get(key);
        }
        if (fname == null) {
            return;
        }
        this.store.deleteRecordStore(fname);
    }

    /**
     * Clears every mapping and deletes every ".lcm" record in the store, whether mapped or not.
     */
    public final void clearLcmData() {
        this.lcmNames.clear();
        final Vector vec = this.store.listRecordStores();
        for (int i = 0; i < vec.size(); ++i) {
            final String name = (String) vec.elementAt(i);
            if (name.endsWith(".lcm")) {
                this.store.deleteRecordStore(name);
            }
        }
    }

    /**
     * Reports the summed priority fields of all entries, the same total the padding logic uses as
     * cached bytes.
     */
    public final Object getSize() {
        return new Integer(this.totalSize());
    }

    /**
     * Filler bytes are added to the free figure because filler is released on demand; a sum of -1
     * is reported as "UNKNOWN".
     */
    public final Object getAvailable() {
        final int mem = this.store.getFreeMemory() + this.padBytes;
        if (mem == -1) {
            return "UNKNOWN";
        }
        return new Integer(mem);
    }

    /**
     * Adds the size of every record whose size can be read to the store's free memory; a final
     * total of -1 is reported as "UNKNOWN".
     */
    public final Object getTotalSize() {
        int total = -1;
        final Vector names = this.store.listRecordStores();
        for (int i = 0; i < names.size(); ++i) {
            final String rs = (String) names.elementAt(i);
            final int size = this.store.getRecordSize(rs);
            if (size != -1) {
                total += size;
            }
        }
        total += this.store.getFreeMemory();
        if (total == -1) {
            return "UNKNOWN";
        }
        return new Integer(total);
    }

    /**
     * Each flag clears one area on its own: grid block records, the whole cache including filler
     * and the index, or the "KBZ" record.
     */
    public final void clearSelected(final boolean deleteStoredBlocks, final boolean clearHeaderDownloading,
                                    final boolean clearKeyboard) {
        if (deleteStoredBlocks) {
            final Vector v = this.store.listRecordStores();
            for (int i = v.size() - 1; i >= 0; --i) {
                final String s = (String) v.elementAt(i);
                if (s.endsWith(".bb")) {
                    this.store.deleteRecordStore(s);
                }
            }
        }
        if (clearHeaderDownloading) {
            this.resetStore();
            this.clearAll();
        }
        if (clearKeyboard) {
            this.store.deleteRecordStore("KBZ");
        }
    }
}

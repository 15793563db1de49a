/*
 * Keeps a queue of named ResourceInfo entries and runs a worker thread that, on each pass when
 * NetworkActivity reports no active transfers, picks one entry by the configured policy and hands
 * it to ListenerRegistry.process. An entry is marked dirty before it is handed over, so it is not
 * handed over again while it stays queued. The queue is only read and changed while holding the
 * static lock, and the worker sleeps 5 ms between passes. sendData stores received bytes for the
 * entry picked last in CacheManager, and finishCurrent removes that entry from the queue.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class TaskScheduler implements Runnable {
    private static TaskScheduler instance = null;
    private Vector entries = new Vector();
    /**
     * Selects the pick rule: 1 first entry, 4 last entry, 0 smallest offset, 2 smallest count, 3
     * largest count.
     */
    private byte policy = 1;
    /**
     * Mode 1 prefers entries whose hidden flag is set and falls back to all entries when none is
     * set.
     */
    private byte mode = 0;
    private int currentIndex = 0;
    private boolean running = true;
    private ResourceInfo current = null;
    /**
     * Guards every read and change of entries made by the methods here.
     */
    private static final Object lock = new Object();
    private Thread worker = null;

    /**
     * Creating the singleton starts the worker thread at once.
     */
    private TaskScheduler() {
        this.entries = new Vector();
        ListenerRegistry.getInstance();
        this.worker = new Thread(this);
        this.worker.start();
    }

    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public final void setPolicy(byte policy, byte mode) {
        this.policy = policy;
        this.mode = mode;
    }

    /**
     * Passing false does not stop the thread directly; run exits once it next checks the flag.
     */
    public final void setRunning(boolean running) {
        this.running = running;
        if (this.running) {
            this.worker = new Thread(this);
            this.worker.start();
            return;
        }
        this.worker = null;
    }

    /**
     * Linear scan by name; callers hold the lock.
     */
    private int findEntry(String name) {
        for (int i = 0; i < this.entries.size(); i++) {
            if (((ResourceInfo) this.entries.elementAt(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A repeated name raises its count, which policies 2 and 3 compare, and overwrites the other
     * attributes; a new entry also records the current time.
     */
    public final void addEntry(String source, String name, long timestamp, boolean hidden, boolean readOnly, int length, int offset) {
        synchronized (lock) {
            int index = findEntry(name);
            if (index != -1) {
                ResourceInfo entry = (ResourceInfo) this.entries.elementAt(index);
                if (entry != null) {
                    entry.count++;
                    entry.hidden = hidden;
                    entry.readOnly = readOnly;
                    entry.timestamp = timestamp;
                    entry.length = length;
                    entry.offset = offset;
                }
            } else {
                this.entries.addElement(new ResourceInfo(source, name, timestamp, hidden, readOnly, length, offset, System.currentTimeMillis()));
            }
        }
    }

    public final void removeEntry(String name) {
        synchronized (lock) {
            int index = findEntry(name);
            if (index != -1) {
                this.entries.removeElementAt(index);
            }
        }
    }

    public final void removeByPrefix(String prefix) {
        synchronized (lock) {
            // Walks backwards so removing an element does not shift entries still to be visited.
            for (int i = this.entries.size() - 1; i >= 0; i--) {
                if (((ResourceInfo) this.entries.elementAt(i)).name.startsWith(prefix)) {
                    this.entries.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Acts on the entry picked by the latest worker pass.
     */
    public final void finishCurrent() {
        removeEntry(this.current.name);
        this.current = null;
    }

    public final boolean hasEntry(String name) {
        boolean present;
        synchronized (lock) {
            int index = findEntry(name);
            present = index != -1 && this.entries.elementAt(index) != null;
        }
        return present;
    }

    public final boolean hasPrefix(String prefix) {
        synchronized (lock) {
            Enumeration elements = this.entries.elements();
            while (elements.hasMoreElements()) {
                String name = ((ResourceInfo) elements.nextElement()).name;
                if (name.startsWith(prefix)) {
                    int index = findEntry(name);
                    if (index != -1 && this.entries.elementAt(index) != null) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public final void sendData(byte[] bArr) {
        // Stores only when timestamp is 0 or expiry plus timestamp is still ahead of now. Example:
        // timestamp 10000, expiry 1000, now 5000 gives 11000 > 5000, so the timestamp becomes
        // 10000 - (5000 - 1000) = 6000 before storing.
        if (this.current.timestamp == 0 || this.current.expiry + this.current.timestamp > System.currentTimeMillis()) {
            if (this.current.timestamp != 0) {
                this.current.timestamp -= System.currentTimeMillis() - this.current.expiry;
            }
            CacheManager.getInstance().put(this.current.name, bArr, this.current.readOnly, this.current.hidden, this.current.timestamp, this.current.length);
        }
    }

    /**
     * Returns the first entry with the hidden flag set and records its index so the policy scan
     * starts after it; with none, resets the index to 0 and returns null.
     */
    private ResourceInfo pickFirstReady() {
        for (int i = 0; i < this.entries.size(); i++) {
            ResourceInfo entry = (ResourceInfo) this.entries.elementAt(i);
            if (entry.hidden) {
                this.currentIndex = i;
                return entry;
            }
        }
        this.currentIndex = 0;
        return null;
    }

    public void run() {
        while (this.running) {
            try {
                Thread.sleep(5);
            } catch (Exception e) {
            }
            if (NetworkActivity.getInstance().getActiveCount() == 0) {
                synchronized (lock) {
                    // Cleared on every pass that finds the network idle, so a pass over an empty
                    // queue leaves nothing picked.
                    this.current = null;
                    if (this.entries != null && this.entries.size() >= 1) {
                        boolean picked = false;
                        // in mode 1 flagged entries are preferred; otherwise all entries are considered
                        if (this.mode == 1) {
                            if (this.policy == 1) {
                                this.current = pickFirstReady();
                            } else if (this.policy == 4) {
                                ResourceInfo entry = null;
                                int index = this.entries.size() - 1;
                                // Policy 4 scans from the end for the last flagged entry.
                                while (true) {
                                    if (index >= 0) {
                                        ResourceInfo candidate = (ResourceInfo) this.entries.elementAt(index);
                                        if (candidate.hidden) {
                                            entry = candidate;
                                            break;
                                        }
                                        index--;
                                    } else {
                                        break;
                                    }
                                }
                                this.current = entry;
                            } else {
                                this.current = pickFirstReady();
                                // Comparisons are strict, so on ties the earlier entry is kept.
                                for (int i = this.currentIndex + 1; i < this.entries.size() && this.current != null; i++) {
                                    ResourceInfo candidate = (ResourceInfo) this.entries.elementAt(i);
                                    if (this.policy == 0) {
                                        if (candidate.hidden && candidate.offset < this.current.offset) {
                                            this.current = candidate;
                                        }
                                    } else if (this.policy == 2) {
                                        if (candidate.hidden && candidate.count < this.current.count) {
                                            this.current = candidate;
                                        }
                                    } else if (this.policy == 3 && candidate.hidden && candidate.count > this.current.count) {
                                        this.current = candidate;
                                    }
                                }
                            }
                            if (this.current != null) {
                                picked = true;
                            }
                        }
                        if (!picked) {
                            if (this.policy == 1) {
                                this.current = (ResourceInfo) this.entries.elementAt(0);
                            } else if (this.policy == 4) {
                                this.current = (ResourceInfo) this.entries.elementAt(this.entries.size() - 1);
                            } else {
                                this.current = (ResourceInfo) this.entries.elementAt(0);
                                for (int i = 1; i < this.entries.size(); i++) {
                                    ResourceInfo candidate = (ResourceInfo) this.entries.elementAt(i);
                                    if (this.policy == 0) {
                                        if (candidate.offset < this.current.offset) {
                                            this.current = candidate;
                                        }
                                    } else if (this.policy == 2) {
                                        if (candidate.count < this.current.count) {
                                            this.current = candidate;
                                        }
                                    } else if (this.policy == 3 && candidate.count > this.current.count) {
                                        this.current = candidate;
                                    }
                                }
                            }
                        }
                    }
                }
                if (!(this.current == null || this.current.dirty)) {
                    this.current.dirty = true;
                    // Called outside the lock, so other threads can change the queue while the
                    // entry is processed.
                    ListenerRegistry.getInstance().process(this.current);
                }
            }
        }
    }
}

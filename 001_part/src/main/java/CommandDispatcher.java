/*
 * Turns named script commands into actions on the scene controller (app) and the device bridge.
 * execute stores the parameter table in a field and matches the command against an else-if chain
 * of exact strings. Each branch reads its own keys from that table and calls app, device or a
 * singleton manager, and often ends by starting a success or error node by id through
 * app.startNode. The private helpers read the same params field, so they only work from inside
 * execute. Some state lives across calls: periodic date tasks refreshed by runPeriodicTasks, a
 * vibration flag, video recording targets and a pending metadata request that onMetadataRead
 * completes. init must supply both references first, because every public method returns early
 * until it has.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * No method is synchronized; params, periodicTasks and the pending-request fields are plain
 * instance state shared by every command handler.
 */
public final class CommandDispatcher {
	/**
	 * Scene controller that every handler writes text to, starts nodes on and reads variables
	 * from; set only by init.
	 */
	public SceneController app = null;
    private DeviceBridge device = null;
    /**
     * Parameter table of the command currently being executed; execute replaces it on each call
     * and the private helpers read it.
     */
    private Hashtable params = null;
    /**
     * Becomes true once init has received two non-null references; no shown code sets it back to
     * false.
     */
    private boolean initialized = false;
    /**
     * NamedValue entries added by getDate, each tying a target text node to a date format and a
     * refresh interval; runPeriodicTasks walks them and reset empties them.
     */
    private Vector periodicTasks = new Vector();
    /**
     * True while a vibration started by the "vibrate" command may still be running, so start,
     * reset and "vibrate off" only call device.vibrate(0) when needed.
     */
    private boolean vibrating = false;

    /**
     * Stores both references and arms the dispatcher only when both are non-null; with either one
     * null, every other public method keeps returning at its first line.
     */
    public final void init(SceneController app, DeviceBridge device) {
        this.app = app;
        this.device = device;

        if (this.app != null && this.device != null) {
            initialized = true;
        }
    }

    /**
     * Cancels any download, stops any upload and, when this dispatcher started a vibration, stops
     * it. Does nothing before init succeeds.
     */
    public final void start() {
        if (!initialized) return;
        // getInstance receives app here as well, so the download singleton is reached the same way
        // as in the "download" command.
        DownloadManager.getInstance(app).cancel();
        FileUploader.getInstance(app, device).stop();

        // stopping vibration
        if (vibrating) {
            // Passing 0 is the same stop request used by "vibrate off"; the flag is cleared right
            // after so it is not sent twice.
            device.vibrate(0);
            vibrating = false;
        }
    }

    /**
     * Returns the dispatcher to an empty state: drops periodic date tasks, stops vibration, then
     * clears filter results, registered error handlers and pipe event handlers.
     */
    public final void reset() {
        if (!initialized) return;

        // periodicTasks is created with the object, so this check only guards against a null list.
        if (periodicTasks != null) {
            periodicTasks.removeAllElements();
        }

        //stopping vibration
        if (vibrating) {
            device.vibrate(0);
            vibrating = false;
        }

        // Clears cached filter results through a static call, before the error registry and the
        // pipe event registry are cleared.
        ResultCache.clearAll();
        clearErrorHandlers();
        PipeEventRegistry.getInstance().clearHandlers();
    }

    /**
     * Refreshes each date task whose interval has passed by writing the formatted current date
     * into its target. Example: interval 1000 and lastUpdate 5000 give a write at currentMillis
     * 6001 but not at 6000. Passing -1 forces every due entry to be written at once.
     */
    public final void runPeriodicTasks(long currentMillis) {
        if (!initialized) return;

        // The size is read again on each pass, so the loop sees the list as it stands at each
        // step.
        for (int i = 0; i < periodicTasks.size(); i++) {
            NamedValue nvp = (NamedValue) periodicTasks.elementAt(i);

            if (nvp != null) {
                // The test is strictly greater than, so an entry with interval 1 (the "MAX"
                // refresh) is written at most once per call, at most once each millisecond.
                if (currentMillis > (nvp.lastUpdate + nvp.interval) || currentMillis == -1) {
                    // A negative interval marks a one-shot entry, written only while its
                    // lastUpdate is still 0; after its first successful write it is skipped for
                    // good.
                    if (nvp.interval < 0 && nvp.lastUpdate != 0) {
                        continue;  // skipping values set to be updated once
                    }

                    // formatting the current date
                    String newDate = new DateFormatter(nvp.format).format();

                    // A node that cannot take the text is skipped, and lastUpdate is left
                    // unchanged so the entry is tried again on the next call.
                    try {
                        app.setTextContent(nvp.target, newDate);
                    }
                    catch (Exception err) {
                        continue;
                    }

                    // After a forced refresh lastUpdate becomes -1, which is non-zero, so one-shot
                    // entries count as done from then on.
                    nvp.lastUpdate = currentMillis;
                }
            }
        }
    }

    /**
     * Cuts input at each splitChar and trims every piece. "a, b ,c" split on "," gives
     * {"a","b","c"}. An empty piece ends the split: "a,,b" gives {"a"} and "a," gives {"a"}. A
     * null or empty input gives an empty array.
     */
    private static String[] split(String input, String splitChar) {
        if (input == null) {
            return new String[0];
        }

        int off = 0;
        int next = 0;
        int length = input.length();
        Vector v = new Vector();

        // off may reach length, which covers the end of the string; reaching it yields an empty
        // piece there and ends the loop.
        while (off <= length) {
            next = input.indexOf(splitChar, off);

            // With no separator left, the rest of the string becomes the last piece.
            if (next == -1) next = length;
            // An empty piece (leading separator, two separators in a row, or the end reached)
            // stops splitting, and later text is not returned.
            if (off == next) {
                break;
            }

            v.addElement(input.substring(off, next).trim());
            // Skips exactly one character past the separator, so splitChar is taken as one
            // character, as it is at every call in this class.
            off = next + 1;
        }

        // Copies the Vector into an array; the result holds only the pieces found before the split
        // stopped.
        String[] result = new String[v.size()];

        for (int i = 0; i < v.size(); i++) {
            result[i] = (String) v.elementAt(i);
        }

        return result;
    }

    /**
     * Runs one command with its parameters. Returns false only when init has not succeeded or the
     * command name is unknown. Any recognised command returns true, even when its own checks end
     * it early or an action fails quietly.
     */
    public final boolean execute(String command, Hashtable params) {
        if (!initialized) return false;
        // Kept in a field so the private helpers can read the same table without taking it as an
        // argument.
        this.params = params;


        // compareTo == 0 needs an exact, case-sensitive match, so "SMS" does not run the "sms"
        // branch.
        if (command.compareTo("setmediasource") == 0) {

            // media is the node id and source its new content; onChange runs on success and
            // onError on failure.
            String id = (String) this.params.get("media");
            String src = (String) this.params.get("source");
            String onEndSuccess = (String) this.params.get("onChange");
            String onEndError = (String) this.params.get("onError");

            // Nothing runs, not even onError, unless both media and source are given.
            if (id != null && src != null) {
                try {
                    app.setItemText(id, src);
                }
                catch (Exception err) {
                    // On failure the success target is replaced by the error target, so the single
                    // startNode below runs the right one.
                    onEndSuccess = onEndError;
                }
                catch (OutOfMemoryError err) {
                    // Running out of memory while loading the source is handled like any other
                    // failure, by running onError.
                    onEndSuccess = onEndError;
                }

                try {
                	// Starts the chosen target; it may be null when onChange or onError was not
                	// given.
                	app.startNode(onEndSuccess);
                }
                catch (Exception err) {
                }
            }
        }

        else if (command.compareTo("startmemoryusage") == 0) {
        	// startmemoryusage and stopmemoryusage only switch the controller's debug mode.
        	app.setDebugMode(true);
        }

        else if (command.compareTo("stopmemoryusage") == 0) {
        	app.setDebugMode(false);
        }

        else if (command.compareTo("getmemoryusage") == 0) {
            // Each of the two keys names a text node to receive a figure in kilobytes; either may
            // be left out.
            String usedHeap = (String) this.params.get("usedHeap");
            String freeHeap = (String) this.params.get("freeHeap");
            long aux = 0;

            if (usedHeap != null) {
                // Asks for a collection before reading, so the figure leaves out garbage the VM
                // can reclaim.
                System.gc();
                long total = Runtime.getRuntime().totalMemory();
                long free = Runtime.getRuntime().freeMemory();

                // Used heap in whole kilobytes. Example: total 4,194,304 and free 1,048,576 give
                // 3,145,728 / 1024 = 3072.
                aux = (total - free) / 1024;
                try {
                	app.setTextContent(usedHeap, new Long(aux).toString());
                }
                catch (Exception err) { }
            }

            if (freeHeap != null) {
                // A second collection is requested on its own, so freeHeap is correct even when
                // usedHeap is not asked for.
                System.gc();
                long free = Runtime.getRuntime().freeMemory();

                // Free heap truncated to kilobytes; 1,000,000 bytes becomes 976.
                aux = free / 1024;
                try {
                	app.setTextContent(freeHeap, new Long(aux).toString());
                }
                catch (Exception err) { }
            }
        }

        else if (command.compareTo("sms") == 0) {
            // Both the number and the message are needed; with either missing no SMS is sent.
            String number = (String) this.params.get("num");
            String message = (String) this.params.get("msg");

            if (number != null && message != null) {
                device.sendSms(number, message);
            }
        }

        else if (command.compareTo("registererror") == 0) {
            // Ties an error code to a target node in the error registry; both must be present.
            String errorCode = (String) this.params.get("code");
            String destinationER = (String) this.params.get("target");

            if (errorCode != null && destinationER != null) {
                // getInstance(app) is called before each static registry call and its result is
                // not used.
                ErrorRegistry.getInstance(app);
                ErrorRegistry.addEntry(errorCode, destinationER);
            }
        }

        else if (command.compareTo("unregistererror") == 0) {
            // Only the code is required here; target may be null and is passed as it is to
            // updateEntry.
            String errorCode = (String) this.params.get("code");
            String destinationER = (String) this.params.get("target");

            if (errorCode != null) {
                ErrorRegistry.getInstance(app);
                ErrorRegistry.updateEntry(errorCode, destinationER);
            }
        }

        else if (command.compareTo("unregisterallerrors") == 0) {
            // The same helper is used by reset.
            clearErrorHandlers();
        }

        else if (command.compareTo("tstcltcache") == 0) {
            // Tests the client cache for one exact url or for a urlPattern, then starts yes or no.
            String url = (String) this.params.get("url");
            String urlPattern = (String) this.params.get("urlPattern");
            String onEndSuccess = (String) this.params.get("yes");
            String onEndError = (String) this.params.get("no");
            // Starts as the "no" target, so an empty urlPattern leads to no without a lookup.
            String onEnd = onEndError;

            // Exactly one of url and urlPattern must be given; with both or neither the command
            // ends without starting any node.
            if ((url == null && urlPattern == null) || (url != null && urlPattern != null)) {
                return true;
            }

            if (url != null)   {
            	// The url goes in the first argument with null for the pattern; the pattern branch
            	// below swaps them.
            	onEnd = CacheManager.getInstance().isCached(url, null)? onEndSuccess : onEndError;
            }
            else {
            	// An empty pattern is never passed to the cache; onEnd keeps the "no" target.
            	if(!urlPattern.equals(""))
            		onEnd = CacheManager.getInstance().isCached(null, urlPattern)? onEndSuccess : onEndError;
            }

            try {
            	app.startNode(onEnd);
            }
            catch (Exception err) { }
        }

        else if (command.compareTo("clrcltcache") == 0) {
            // Removes one url or every entry matching urlPattern from the client cache, with the
            // same one-of-two rule as the test command.
            String url = (String) this.params.get("url");
            String urlPattern = (String) this.params.get("urlPattern");

            // Both given or neither given makes the command do nothing.
            if ((url == null && urlPattern == null) || (url != null && urlPattern != null)) {
                return true;
            }

            if (url != null) {
                CacheManager.getInstance().remove(url, null);
            }
            else {
            	// An empty pattern removes nothing.
            	if(!urlPattern.equals(""))
            		CacheManager.getInstance().remove(null, urlPattern);
            }
        }

        else if (command.compareTo("setclientcachecleaningstrategy") == 0) {
            // mode picks the cache cleaning order; preserve decides whether content without a
            // loader is kept.
            String cacheStrategy = (String) this.params.get("mode");
            String oldLoaderDeletionStrategy = (String) this.params.get("preserve");
            CacheManager mediaCache = CacheManager.getInstance();
            // Default when preserve is missing or has any other value: content without a loader is
            // not kept.
            boolean keepOldContentWithoutLoader = false;
            byte newCleaningAlgorithm = 0;

            // Without a mode the policy is left unchanged, whatever preserve says.
            if(cacheStrategy != null){
	            // Maps each mode name to its code, from 0 for PRIORITY_BASED to 8 for
	            // SMALLEST_FIRST; an unknown name ends the command with the policy unchanged.
	            if (cacheStrategy.equals("PRIORITY_BASED"))
	                newCleaningAlgorithm = 0;
	            else if (cacheStrategy.equals("OLDEST_STORED_FIRST"))
	                newCleaningAlgorithm = 1;
	            else if (cacheStrategy.equals("LAST_STORED_FIRST"))
	                newCleaningAlgorithm = 2;
	            else if (cacheStrategy.equals("LEAST_FREQUENTLY_ACCESSED_FIRST"))
	                newCleaningAlgorithm = 3;
	            else if (cacheStrategy.equals("MOST_FREQUENTLY_ACCESSED_FIRST"))
	                newCleaningAlgorithm = 4;
	            else if (cacheStrategy.equals("LEAST_RECENTLY_ACCESSED_FIRST"))
	                newCleaningAlgorithm = 5;
	            else if (cacheStrategy.equals("MOST_RECENTLY_ACCESSED_FIRST"))
	                newCleaningAlgorithm = 6;
	            else if (cacheStrategy.equals("BIGGEST_FIRST"))
	                newCleaningAlgorithm = 7;
	            else if (cacheStrategy.equals("SMALLEST_FIRST"))
	                newCleaningAlgorithm = 8;
	            else
	            	return true;								//non compatible algorithm param

	            // Only "NONE" and "PERMANENT" are read; any other value keeps the default false.
	            if(oldLoaderDeletionStrategy != null ){
		            if (oldLoaderDeletionStrategy.equals("NONE"))
		                keepOldContentWithoutLoader = false;
		            else if (oldLoaderDeletionStrategy.equals("PERMANENT"))
		                keepOldContentWithoutLoader = true;
	            }

	            // Sends the code and the flag together, so a mode with no preserve value still
	            // resets the flag to false.
	            mediaCache.setPolicy(newCleaningAlgorithm, keepOldContentWithoutLoader);
            }
        }

        else if (command.compareTo("cleanrmsdata") == 0) {
            // Three flags choose which stored data to delete: saved content, cached content and
            // the sck data.
            String delSavedContent = (String) this.params.get("saved");
            String delCachedContent = (String) this.params.get("cached");
            String delSCKContent = (String) this.params.get("sck");
            boolean delCsc = false;
            boolean delCc = false;
            boolean delSck = false;

            // Only the exact uppercase "TRUE" turns a flag on; "true" or a missing key leaves it
            // off.
            if (delSavedContent != null)
                if (delSavedContent.equals("TRUE"))
                    delCsc = true;

            if (delCachedContent != null)
                if (delCachedContent.equals("TRUE"))
                	delCc = true;

            if (delSCKContent != null)
                if (delSCKContent.equals("TRUE"))
                    delSck = true;

            // clearing downloaded RMS
            CacheManager.getInstance().clearSelected(delCsc, delCc, delSck);
        }

        else if (command.compareTo("setclientcachequeuestrategy") == 0) {
            // mode picks the queue order; prioritize is a second switch passed next to it.
            String queueStrategy =(String) this.params.get("mode");
            String prioritizeFglFiles = (String) this.params.get("prioritize");
            byte cfp = 0;
            byte nf = 0;

            // A missing prioritize or "NONE" gives 0; any other value, even an unknown one, gives
            // 1.
            if (prioritizeFglFiles == null || prioritizeFglFiles.equals("NONE"))
            	nf = 0;
            else
            	nf = 1;

            // Without a mode the queue policy is not touched, even when prioritize is given.
            if (queueStrategy != null) {
	            // Names map to codes 0 to 4, and an unknown name falls back to 1, the
	            // OLDEST_QUEUED_FIRST code.
	            if (queueStrategy.equals("PRIORITY_BASED"))
	            	cfp = 0;
	            else if (queueStrategy.equals("OLDEST_QUEUED_FIRST"))
	            	cfp = 1;
	            else if (queueStrategy.equals("LEAST_FREQUENTLY_QUEUED_FIRST"))
	            	cfp = 2;
	            else if (queueStrategy.equals("MOST_FREQUENTLY_QUEUED_FIRST"))
	            	cfp = 3;
	            else if (queueStrategy.equals("MOST_RECENTLY_QUEUED_FIRST"))
	            	cfp = 4;
	            else
	            	cfp = 1;	// default

 				// Sends the order code and the prioritize flag to the task queue singleton.
 				TaskScheduler queue = TaskScheduler.getInstance();
				queue.setPolicy(cfp, nf);
            }
        }

        else if (command.compareTo("setclientcachequeueactivity") == 0) {
 			// Turns queue processing on or off.
 			String queueStatus = (String) this.params.get("status");
 			boolean newStatus = false;

            // Only "ON" and "OFF" are accepted; any other value ends the command and a missing
            // status does nothing.
            if(queueStatus != null){
	            if(queueStatus.equals("ON"))
	            	newStatus = true;
	          	else
	          		if(queueStatus.equals("OFF"))
	          			newStatus = false;
	          		else
	          			return true; // non compatible value

 			// Reached only for "ON" or "OFF", so setRunning always gets a value that was asked
 			// for.
 			TaskScheduler cq = TaskScheduler.getInstance();

 			cq.setRunning(newStatus);
        }
        }

        else if (command.compareTo("clrcltcachequeue") == 0) {
            // Removes one queued url or every entry starting with urlPattern, with the same
            // one-of-two rule as the cache commands.
            String url = (String) this.params.get("url");
            String urlPattern = (String) this.params.get("urlPattern");

            // Both given or neither given makes the command do nothing.
            if ((url == null && urlPattern == null) || (url != null && urlPattern != null)) {
                return true;
            }

            if (url != null) {
                TaskScheduler.getInstance().removeEntry(url);
            }
            else {
            	// An empty prefix would reach every entry, so it is skipped and nothing is
            	// removed.
            	if(!urlPattern.equals(""))
                	TaskScheduler.getInstance().removeByPrefix(urlPattern);
            }
        }

        else if (command.compareTo("tstcltcachequeue") == 0) {
            // Tests whether the task queue holds a url or an entry with the given prefix, then
            // starts yes or no.
            String url = (String) this.params.get("url");
            String urlPattern = (String) this.params.get("urlPattern");
            String onEndSuccess = (String) this.params.get("yes");
            String onEndError = (String) this.params.get("no");
            // Set to "no" first. When both or neither of url and urlPattern are given the lookup
            // is skipped and this target still runs below, unlike tstcltcache.
            String onEnd = onEndError;

            // True when exactly one of url and urlPattern is present.
            if ((url != null && urlPattern == null) || (url == null && urlPattern != null)) {
                // With neither yes nor no there is nothing to start, so the command ends here.
                if((onEndSuccess != null || onEndError != null)){
                	if (url != null)   {
                		onEnd = TaskScheduler.getInstance().hasEntry(url)? onEndSuccess : onEndError;
                	}
                	else {
                		// An empty prefix leaves onEnd on the "no" target.
                		if(!urlPattern.equals(""))
                		onEnd = TaskScheduler.getInstance().hasPrefix(urlPattern)? onEndSuccess : onEndError;
                	}
                }
                else {
                	return true;
                }
            }

            // Runs for every path that reaches it, including the case where both or neither key
            // was given.
            try {
                app.startNode(onEnd);
            }
            catch (Exception err) {
            }
        }

        else if (command.compareTo("addcachequeueitem") == 0) {
            // urlSource is what gets fetched, and urlKey the key it is stored under, falling back
            // to urlSource.
            String url = (String) this.params.get("urlKey");
            String urlToPreload = (String) this.params.get("urlSource");
            String tTLTrans = (String) this.params.get("TTL");
            String perm = (String) this.params.get("permanent");
            String replace = (String) this.params.get("replace");
            String originatorPriority = (String) this.params.get("priority");
            String queuePriority = (String) this.params.get("queuePriority");
            // Numeric defaults: TTL 0 and both priorities 128.
            long TTL = 0;
            boolean permanent = false;
            boolean replaceItem = false;
            int transferPriority = 128;
            int queueItemPriority = 128;

            // Missing keys get text defaults, so the parsing below never sees null.
            if (tTLTrans == null)
            	tTLTrans = "0";

            if(perm == null)
            	perm = "FALSE";

            if(replace == null)
            	replace = "TRUE";

            if(originatorPriority == null)
            	originatorPriority = "128";

            if(queuePriority == null)
            	queuePriority = "128";


            // Without urlSource nothing is queued, whatever else is given.
            if(urlToPreload != null){
            	if(url == null)
            		url = urlToPreload;

            	try{
            		// A TTL that is not a number keeps 0.
            		TTL = Long.parseLong(tTLTrans);
            	}catch (NumberFormatException nfe) { }

            	// Any value but the exact "FALSE" counts as true, so "false" or "NO" give
            	// permanent = true; replace follows the same rule.
            	permanent =  !perm.equals("FALSE");				 // if perm are TRUE or OFF (conv. error) return TRUE
            	replaceItem = !replace.equals("FALSE");
            	// A priority that is not a number falls back to 128; "x" and a missing key both
            	// end as 128.
            	try{											// priority conversion
            		transferPriority = Integer.parseInt(originatorPriority);
            	}catch (NumberFormatException nfe) {
            		transferPriority = 128;
            	}
            	try{
            		queueItemPriority = Integer.parseInt(queuePriority);
            	}catch (NumberFormatException nfe) {
            		queueItemPriority = 128;
            	}

            	// Argument order is source url, key url, TTL, permanent, replace, transfer
            	// priority, queue priority.
            	TaskScheduler.getInstance().addEntry(urlToPreload, url, TTL, permanent, replaceItem, transferPriority, queueItemPriority);
            }
        }

        else if (command.compareTo("call") == 0) {
            // Dials the number held in the text of a node, then starts onSuccess or onError.
            boolean success = false;

            String number = (String) this.params.get("number");
            String onEndSuccess = (String) this.params.get("onSuccess");
            String onEndError = (String) this.params.get("onError");
            // Given a value on every path before use: the success or error target in the try,
            // onError in the catch.
            String onEnd;

            try {
                if (number != null) {
                    // The number parameter is a node id; the digits come from that node's text.
                    number = app.getTextContent(number);

                    if (number != null) {
                    	success = device.dial(number);
                    }
                    else {
                        success = false;
                    }
                }

                // Also runs when no number was given: success is still false, so onError is
                // chosen.
                onEnd = success ? onEndSuccess : onEndError;
            }
            catch (Exception err) {
                // A failure while reading the node or dialling also leads to onError.
                onEnd = onEndError;
            }

            try {
                app.startNode(onEnd);
            }
            catch (Exception err) {
            }
        }

        else if (command.compareTo("wap") == 0) {
            // url is passed on as read, even when absent.
            String url = (String) this.params.get("url");
            device.openUrl(url);
        }

        else if (command.compareTo("linknodetodeviceinfo") == 0) {
            // Links the audiovolume node to progress type 2 with a range of 100, mode 0 and no
            // source or handle.
            String target = (String) this.params.get("audiovolume");

            if (target != null) {
                try {
                	app.setProgress(target, null, (byte) 2, 100, 0, (byte) 0, null);
                }
                catch (Exception err) {
                }
            }
        }

        else if (command.compareTo("linknodetolevel") == 0) {
            // Maps a source name to a progress type and binds a target node to it.
            String source = (String) this.params.get("source");

            if (source != null) {
                // -1 means an unknown source; nothing more happens for such a source, even with a
                // target.
                int progressType = -1;

                // Codes used: volume 2, memory 3, cache 6, the four text directions 7 to 10,
                // brightness 11, mediatime 12, network 13, battery 14, the three byterate names
                // 15, pointer_x 16 and pointer_y 17.
                if (source.equals("volume")) {
                    progressType = 2;
                }
                else if (source.equals("memory")) {
                	progressType = 3;
                }
                else if (source.equals("cache")) {
                	progressType = 6;
                }

                else if (source.equals("text.direction.top_to_bottom")) {
                	progressType = 7;
                }

                else if (source.equals("text.direction.bottom_to_top")) {
                	progressType = 8;
                }

                else if (source.equals("text.direction.left_to_right")) {
                	progressType = 9;
                }

                else if (source.equals("text.direction.right_to_left")) {
                	progressType = 10;
                }

                else if (source.equals("brightness")) {
                	progressType = 11;
                }

                else if (source.equals("mediatime")) {
                	progressType = 12;
                }

                else if (source.equals("network")) {
                	progressType = 13;
                }

                else if (source.equals("battery")) {
                	progressType = 14;
                }

                else if (source.equals("pipe.CURRENT.byterate")
                	|| source.equals("pipe.CURRENT.byterate.HTTP")
                	|| source.equals("pipe.CURRENT.byterate.file")) {
                	progressType = 15;
                }
                else if (source.equals("pointer_x")) {
                	progressType = 16;
                }
                else if (source.equals("pointer_y")) {
                	progressType = 17;
                }

                if (progressType != -1) {
                    // sourceID is optional and may be null in the call below; target is required.
                    String sourceMediaId = (String) this.params.get("sourceID");
                    String targetId = (String) this.params.get("target");
                    String targetMode = (String) this.params.get("mode");
                    String minterval = (String) this.params.get("refresh");
                    // -1 is kept when refresh is missing or not a number, 0 means "max", and any
                    // other number is used as given.
                    int minimumChangeInterval = -1;
                    byte mode = 1;
                    Object handle = null;

                    if (targetId != null) {
                        // Example: "MAX" gives 0, "250" gives 250 and "fast" gives -1.
                        if (minterval != null) {
                            try {
                                minimumChangeInterval = minterval.toLowerCase().equals("max") ? 0 : Integer.parseInt(minterval);
                            }
                            catch (NumberFormatException nfe1) {          // true for non numeric values
                                minimumChangeInterval = -1;
                            }
                        }

                        // relative gives 1, absolute 0 and maximum 2, ignoring case; a missing
                        // mode means relative, and an unknown value also stays 1.
                        if (targetMode == null || (targetMode.toLowerCase().equals("relative"))) {
                            mode = 1;
                        }
                        else if (targetMode.toLowerCase().equals("absolute")) {
                            mode = 0;
                        }
                        else if (targetMode.toLowerCase().equals("maximum")) {
                            mode = 2;
                        }

                        try {
                            // Only network and battery sources need a device handle; the others
                            // pass null.
                            if (progressType == 13) {
                                handle = device.createHandle("network_field_intensity", 1);
                            }

                            if (progressType == 14) {
                                handle = device.createHandle("battery_charge", 1);
                            }

                            // Any failure, including one while creating the handle, leaves the
                            // target unbound and is not reported.
                            app.setProgress(targetId, sourceMediaId, (byte) progressType, 100, minimumChangeInterval, mode, handle);
                        }
                        catch (Exception err) {
                        }
                    }
                }
            }
        }

        else if (command.compareTo("registerevent") == 0) {
            // Target and source checks happen in registerEvent.
            registerEvent();
        }

        else if (command.compareTo("unregisterevent") == 0) {
            // Unregisters one text-direction event; name, source and targets are all required.
            String event = (String) this.params.get("name");
            String event_src = (String) this.params.get("source");
            String event_hand = (String) this.params.get("targets");

            if (event != null && event_hand != null && event_src != null) {
                // Only the eight text.direction on/off names are accepted; others are ignored.
                if ((event.equals("text.direction.right_off")) ||
                        (event.equals("text.direction.right_on")) ||
                        (event.equals("text.direction.left_off")) ||
                        (event.equals("text.direction.left_on")) ||
                        (event.equals("text.direction.top_off")) ||
                        (event.equals("text.direction.top_on")) ||
                        (event.equals("text.direction.bottom_off")) ||
                        (event.equals("text.direction.bottom_on"))) {
                    // The targets string goes into Event2 whole, not split into single ids as
                    // registerEvent does.
                    PipeEventRegistry.getInstance().unregister(new Event2(event, event_src, event_hand));
                }
            }
        }

        else if (command.compareTo("unregisterall") == 0) {
            // Drops every handler registered for the source and any of the listed target ids.
            String event_src = (String) this.params.get("source");
            String event_hand = (String) this.params.get("targets");

            if (event_src != null && event_hand != null) {
                // Targets are separated by spaces; an empty piece ends the list (see split).
                String[] targets = split(event_hand, " ");

                PipeEventRegistry.getInstance().unregisterKeys(event_src, targets);
            }
        }

        else if (command.compareTo("muteon") == 0) {
            // mute on and mute off only switch the device mute state; the volume level is not
            // changed.
            device.setMuted(true);
        }

        else if (command.compareTo("muteoff") == 0) {
            device.setMuted(false);
        }

        else if (command.compareTo("maxvolume") == 0) {
            // Unmutes and sets the volume to 100.
            device.setMuted(false);
            device.setVolume(100);
        }

        else if (command.compareTo("volup") == 0) {
            int volume;

            device.setMuted(false);
            // Unmutes, then raises by 10 and clamps at 100: 95 becomes 105 and then 100.
            volume = device.getVolume() + 10;
            device.setVolume(volume > 100 ? 100 : volume);
        }

        else if (command.compareTo("voldown") == 0) {
            int volume;

            device.setMuted(false);
            // Unmutes, then lowers by 10 and clamps at 0: 5 becomes -5 and then 0.
            volume = device.getVolume() - 10;
            device.setVolume(volume < 0 ? 0 : volume);
        }

        else if (command.compareTo("fullscreenvideo") == 0) {
            // fullscreenvideo and normalvideo only call setActive with true or false.
            device.setActive(true);
        }

        else if (command.compareTo("normalvideo") == 0) {
            device.setActive(false);
        }

        else if (command.compareTo("forcebacklight") == 0) {
            // forcebacklight and defaultbacklight only call setLightsEnabled with true or false.
            device.setLightsEnabled(true);
        }

        else if (command.compareTo("defaultbacklight") == 0) {
            device.setLightsEnabled(false);
        }

        else if (command.compareTo("fs_varset") == 0) {
            // The fs_, pk_ and ag_ variable commands share the same helpers, so all three prefixes
            // act on one set of app variables.
            setVariable();
        }

        else if (command.compareTo("fs_varget") == 0) {
            getVariable();
        }

        else if (command.compareTo("fs_varadd") == 0) {
            // 0 adds the value to the stored one and 1 subtracts it (see changeVariable).
            changeVariable(0);
        }

        else if (command.compareTo("fs_varsub") == 0) {
            changeVariable(1);
        }

        else if (command.compareTo("fs_setfilter") == 0) {
            // Runs a file-system search and keeps its results under the name given.
            String identifier = (String) this.params.get("name");
            String expr = (String) this.params.get("expr");

            if ((identifier != null) && (expr != null)) {
                // The name must start with a letter or underscore and contain only letters, digits
                // and underscores, or the search is not run.
                if (isValidIdentifier(identifier)) {
                    (ResultCache.getInstance((FileSystemHelper) device.getRenderer(), app)).search(identifier, expr);
                }
            }
        }

        else if (command.compareTo("fs_freefilter") == 0) {
            String identifier = (String) this.params.get("name");

            if (identifier != null) {
            	// getInstance is called for its side of setting up the cache with the renderer and
            	// app; its result is not used before the static invalidate.
            	ResultCache.getInstance((FileSystemHelper) device.getRenderer(), app);
            	ResultCache.invalidate(identifier);
            }
        }

        else if (command.compareTo("fs_loadid") == 0) {
            // 0 selects the file-system source in loadIds.
            loadIds(0);
        }

        else if (command.compareTo("fs_getattr") == 0) {
            // Copies one field of one record from a named file-system result set into a target
            // node.
            String identifier = (String) this.params.get("name");
            String recordId = (String) this.params.get("id");
            String destination = (String) this.params.get("target");
            String fieldId = (String) this.params.get("field");
            String idS = (String) this.params.get("idS");
            String idH = (String) this.params.get("idH");
            String dateformat = (String) this.params.get("dateformat");

            if ((identifier != null) && (recordId != null) && (destination != null)) {
                // "NULLID" stands for "no record", so the request is dropped.
                if (!recordId.equals("NULLID")) {
                    (ResultCache.getInstance((FileSystemHelper) device.getRenderer(), app)).updateProperty(recordId, identifier, destination, fieldId, idS, idH, dateformat);
                }
            }
        }

        else if (command.compareTo("fs_getattrs") == 0) {
            getAttributes();
        }

        //finding matches
        else if (command.compareTo("fs_testattr") == 0) {
            // Tests a record against an expression and starts yes or no.
            String record = (String) this.params.get("id");
            String matches = (String) this.params.get("expr");
            String positiveTarget = (String) this.params.get("yes");
            String negativeTarget = (String) this.params.get("no");
            // The cache is fetched even when id or expr is missing; success then stays false.
            ResultCache recs = (ResultCache.getInstance((FileSystemHelper) device.getRenderer(), app));
            boolean success = false;

            // Missing id or expr counts as no match, so the no target runs.
            if (record != null && matches != null) {
            	success = recs.matchesPath(record, matches);
            }

            if (success) {
                if (positiveTarget != null) {
                    try {
                    	app.startNode(positiveTarget);
                    }
                    catch (Exception arr) {
                    }
                }
            }
            else {
                if (negativeTarget != null) {
                    try {
                    	app.startNode(negativeTarget);
                    }
                    catch (Exception arr) {
                    }
                }
            }
        }

        // FS file operations
        else if (command.compareTo("fs_getfullpath") == 0) {
            // Looks up a system directory by alias and writes its path, without the file URL
            // scheme, into target.
            String key = (String) this.params.get("alias");
            String output = (String) this.params.get("target");
            String requestedMemory = (String) this.params.get("memory");
            String fullPath;

            if ((key != null) && (output != null)) {
                String prefix = "file:///";

                // memory is optional and passed as it is; a null result writes nothing.
                fullPath = ((FileSystemHelper) device.getRenderer()).getSystemDirectory(key, requestedMemory);

                if (fullPath != null) {
                    if (fullPath.startsWith(prefix)) {
                        fullPath = fullPath.substring(prefix.length());
                    }

                    if (fullPath.endsWith("/")) {
                        fullPath = fullPath.substring(0, fullPath.length() - 1);
                    }

                    try {
                    	app.setTextContent(output, fullPath);
                    }
                    catch (Exception err) {
                    }
                }
            }
        }

        else if (command.compareTo("setavmedia") == 0) {
            // Sets a media item by id to a url; failures are ignored and no node is started.
            String id = (String) this.params.get("id");
            String url = (String) this.params.get("url");

            if (id != null && url != null) {
                try {
                	app.setItemText(id, url);
                }
                catch (Exception err) {
                }
            }
        }

        else if (command.compareTo("setbitmapmedia") == 0) {
            // Loads a bitmap into a node, with separate error targets for bad content and for low
            // memory.
            String id = (String) this.params.get("id");
            String src = (String) this.params.get("fileName");
            String onMemoryError = (String) this.params.get("onMemoryError");
            String onContentError = (String) this.params.get("onContentError");
            // Stays null on success, so the startNode below only has a target when loading failed.
            String onEnd = null;

            if (id != null && src != null) {
                try {
                	app.setItemText(id, src);
                }
                catch(Exception err) {
                    // Any exception, not only one about content, leads to onContentError.
                    onEnd = onContentError;
                }
                catch (OutOfMemoryError err) {
                    // An OutOfMemoryError is caught on its own and sends control to onMemoryError.
                    onEnd = onMemoryError;
                }

                try {
                	app.startNode(onEnd);
                }
                catch (Exception err) {
                }
            }
        }

        else if (command.compareTo("pk_varset") == 0) {
            setVariable();
        }

        else if (command.compareTo("pk_varget") == 0) {
            getVariable();
        }

        //incrementing counter
        else if (command.compareTo("pk_varadd") == 0) {
            changeVariable(0);
        }

        //decrementing counter
        else if (command.compareTo("pk_varsub") == 0) {
            changeVariable(1);
        }

        else if (command.compareTo("pk_setfilter") == 0) {
            // Runs an address-book search under a name, which must pass isValidIdentifier.
            String record = (String) this.params.get("name");
            String matches = (String) this.params.get("expr");

            if (record != null && matches != null) {
                if (isValidIdentifier(record)) {
                	SearchManager.getInstance((PimManager) device.getScheduler(), app).search(record, matches);
                }
            }
        }

        else if (command.compareTo("pk_freefilter") == 0) {
            String record = (String) this.params.get("name");

            if (record != null && isValidIdentifier(record)) {
                // getInstance is called for its effect before the static clearResults; its result
                // is not used.
                SearchManager.getInstance((PimManager) device.getScheduler(), app);
                SearchManager.clearResults(record);
            }
        }

        else if (command.compareTo("pk_loadid") == 0) {
            // 1 selects the address-book source in loadIds.
            loadIds(1);
        }

        //get contact details
        else if (command.compareTo("pk_getattr") == 0) {
            // Copies one field of one address-book record into a target node, with idS and idH as
            // outcome targets.
            String recordId = (String) this.params.get("id");
            String record = (String) this.params.get("name");
            String destination = (String) this.params.get("target");
            String fieldId = (String) this.params.get("field");
            String idS = (String) this.params.get("idS");
            String idH = (String) this.params.get("idH");

            if (record != null && recordId != null && destination != null) {
                if (!recordId.equals("NULLID")) {
                	SearchManager.getInstance((PimManager) device.getScheduler(), app).refreshRecord(recordId, record, destination, fieldId, idS, idH);
                }
            }
        }

        //update custom fields
        else if (command.compareTo("pk_updateattr") == 0) {
            // Writes a value into a field of one address-book record, then starts success or
            // error.
            String record = (String) this.params.get("id");
            String src_name = (String) this.params.get("name");
            String firedString = (String) this.params.get("source");
            String fieldId = (String) this.params.get("field");
            String okTarget = (String) this.params.get("success");
            String errorTarget = (String) this.params.get("error");

            if (src_name != null && record != null && firedString != null) {
                if (!record.equals("NULLID")) {
                    (SearchManager.getInstance((PimManager) device.getScheduler(), app)).refreshAll(record, src_name, firedString, fieldId, okTarget, errorTarget);
                }
            }
        }

        //removing contacts
        else if (command.compareTo("pk_delentry") == 0) {
            // Deletes one address-book record by id, then starts success or error.
            String record = (String) this.params.get("id");
            String onEndSuccess = (String) this.params.get("success");
            String onEndError = (String) this.params.get("error");

            if (record != null) {
                if (!record.equals("NULLID")) {
                	SearchManager.getInstance((PimManager) device.getScheduler(), app).removeItem(record, onEndSuccess, onEndError);
                }
            }
        }

        //adding contacts
        else if (command.compareTo("pk_addentry") == 0) {
            // Adds a contact; only the main phone number is required, and every other field may be
            // null.
            String firstname = (String) this.params.get("firstname");
            String lastname = (String) this.params.get("lastname");
            String secondname = (String) this.params.get("secondname");
            String mainPhone = (String) this.params.get("mainpn");
            String mobilePhone = (String) this.params.get("mobilepn");
            String workPhone = (String) this.params.get("workpn");
            String homePhone = (String) this.params.get("homepn");
            String storage = (String) this.params.get("storage");

            if (mainPhone != null) {
            	SearchManager.getInstance((PimManager) device.getScheduler(), app).refreshAfterChange(firstname, lastname, secondname, mainPhone, mobilePhone, workPhone, homePhone, storage);
            }
        }

        else if (command.compareTo("ag_varset") == 0) {
            setVariable();
        }

        else if (command.compareTo("ag_varget") == 0) {
            getVariable();
        }

        //ag counter
        else if (command.compareTo("ag_varadd") == 0) {
            changeVariable(0);
        }

        //ag counter
        else if (command.compareTo("ag_varsub") == 0) {
            changeVariable(1);
        }

        else if (command.compareTo("ag_setfilter") == 0) {
            // Runs a search and then builds its aliases; buildAliases follows runQuery so it works
            // on the new results.
            String record = (String) this.params.get("name");
            String matches = (String) this.params.get("expr");

            if (record != null && matches != null) {
                if (isValidIdentifier(record)) {
                    SearchResultCache cache = SearchResultCache.create((PimManager) device.getScheduler(), app);
                    cache.runQuery(record, matches);
                    cache.buildAliases(record);
                }
            }
        }

        else if (command.compareTo("ag_freefilter") == 0) {
            String record = (String) this.params.get("name");

            if (record != null && isValidIdentifier(record)) {
                // create is called before the static evict, with its result not used.
                SearchResultCache.create((PimManager) device.getScheduler(), app);
                SearchResultCache.evict(record);
            }
        }

        else if (command.compareTo("ag_loadid") == 0) {
            // 2 selects the aggregate source in loadIds.
            loadIds(2);
        }

        //get entry information
        else if (command.compareTo("ag_getattr") == 0) {
            // Same shape as fs_getattr but reads from the aggregate search results.
            String recordId = (String) this.params.get("id");
            String identifier = (String) this.params.get("name");
            String destination = (String) this.params.get("target");
            String fieldId = (String) this.params.get("field");
            String idS = (String) this.params.get("idS");
            String idH = (String) this.params.get("idH");
            String dateformat = (String) this.params.get("dateformat");

            if ((identifier != null) && (recordId != null) && (destination != null)) {
                if (!recordId.equals("NULLID")) {
                	SearchResultCache.create((PimManager) device.getScheduler(), app).applyStringField(recordId, identifier, destination, fieldId, idS, idH, dateformat);
                }
            }
        }

        //removing entries
        else if (command.compareTo("ag_delentry") == 0) {
            // Removes one aggregate entry, then starts success or error.
            String record = (String) this.params.get("id");
            String onEndSuccess = (String) this.params.get("success");
            String onEndError = (String) this.params.get("error");

            if (record != null) {
                if (!record.equals("NULLID")) {
                    SearchResultCache.create((PimManager) device.getScheduler(), app).removeAlias(record, onEndSuccess, onEndError);
                }
            }
        }

        //updating entries
        else if (command.compareTo("ag_updateattr") == 0) {
            // Binds a value to one aggregate entry field, then starts success or error.
            String record = (String) this.params.get("id");
            String identifier = (String) this.params.get("name");
            String firedString = (String) this.params.get("source");
            String fieldId = (String) this.params.get("field");
            String onEndSuccess = (String) this.params.get("success");
            String onEndError = (String) this.params.get("error");

            if (identifier != null && record != null && firedString != null) {
                if (!record.equals("NULLID")) {
                    SearchResultCache.create((PimManager) device.getScheduler(), app).bindAlias(record, identifier, firedString, fieldId, onEndSuccess, onEndError);
                }
            }
        }

        // Contact selection dialog
        else if (command.compareTo("getcontactinfo") == 0) {
            // Opens a contact picker and writes the chosen contact id, and optionally its phone
            // number, into nodes.
            String id = (String) this.params.get("id");
            String phone = (String) this.params.get("phoneNumber");
            String title = (String) this.params.get("title");
            String onEndSuccess = (String) this.params.get("success");
            String onCancel = (String) this.params.get("cancel");
            String onEndError = (String) this.params.get("error");
            // Left null when no case below picks a target, such as an Integer result other than -1
            // or -2.
            String onEnd = null;
            // The phone number is looked up only when a phoneNumber node is given.
            boolean loadPhoneNumber = phone != null;		// find phone number too?
            Object result = null;

            // the title may refer to a text node
            try {
            	// title is a node id; its text becomes the dialog title.
            	if (title != null) {
            		title = app.getTextContent(title);
            	}
            }
            catch (Exception err) {
            }

            // Used when no title was given or its node could not be read.
            if (title == null) {
                title = "select contact";
            }

            // calling selection dialog
            try {
            	// The picker is registered as a browser tool before lookup runs.
            	Autocomplete autocomplete = new Autocomplete();

            	app.createBrowserTool(autocomplete);
            	result = autocomplete.lookup(title, loadPhoneNumber);
            }
            catch (Exception err) {
              	// A failed dialog is turned into the same -1 code the picker uses for errors.
              	result = new Integer(-1);
            }

            // A null result goes to the error target only when one is set; otherwise onEnd stays
            // null.
            if (result == null && onEndError != null) {
                onEnd = onEndError;
            }
            else if (result instanceof String) {
                // The picker result is read as "id:phone", split at the first colon. Example:
                // "12:555" puts "12" in id and "555" in phoneNumber.
                int colon = ((String) result).indexOf(':');

                try {
                	app.setTextContent(id, ((String) result).substring(0, colon));
                }
                catch (Exception err) {
                }

                try {
                	// With no colon, the id write above fails quietly and this write gets the
                	// whole string, because colon + 1 is 0.
                	app.setTextContent(phone, ((String) result).substring(colon + 1));
                }
                catch (Exception err) {
                }

                onEnd = onEndSuccess;
            }
            else if (result instanceof Integer) {
                // -2 means the user cancelled and -1 an error; each runs its target only when that
                // target was given.
                if ((((Integer) result).intValue() == -2) && (onCancel != null)) {
                	onEnd = onCancel;
                }

                if ((((Integer) result).intValue() == -1) && (onEndError != null)) {
                	onEnd = onEndError;
                }
            }

            // Runs the chosen target, which is null when nothing matched.
            try {
                app.startNode(onEnd);
            }
            catch (Exception err) {
            }
        }

        else if (command.compareTo("download") == 0) {
        	// With stop present the running download is cancelled; otherwise a new download is set
        	// up and started.
        	DownloadManager dwTask = DownloadManager.getInstance(app);
            String stop = (String) this.params.get("stop");

            if (stop != null) {
            	dwTask.cancel();
            }
            else {
                // Resume time-to-live used when resumeTTL is missing or not a number.
                long ttl = 8640000L;
                int reqSize;
                int location = -1;
                // Seven error targets, from error1 to error7, are passed in order.
                String[] errorTargets = new String[7];
                String[] statusTargets = new String[7];
                String src = (String) this.params.get("contentURL");
                String dest = (String) this.params.get("contentName");
                String size = (String) this.params.get("size");
                String fileType = (String) this.params.get("type");
                String destination = (String) this.params.get("locationMode");
                String path = (String) this.params.get("locationValue");
                // Status slots: 0 begin, 1 end, 2 total size, 3 actual size, 4 on resume, 5 short
                // file name, 6 full file name.
                statusTargets[0] = (String) this.params.get("beginDownloadTarget");
                statusTargets[1] = (String) this.params.get("endOfDownloadTarget");
                errorTargets[0] = (String) this.params.get("error1DownloadTarget");
                errorTargets[1] = (String) this.params.get("error2DownloadTarget");
                errorTargets[2] = (String) this.params.get("error3DownloadTarget");
                errorTargets[3] = (String) this.params.get("error4DownloadTarget");
                errorTargets[4] = (String) this.params.get("error5DownloadTarget");
                errorTargets[5] = (String) this.params.get("error6DownloadTarget");
                errorTargets[6] = (String) this.params.get("error7DownloadTarget");
                statusTargets[2] = (String) this.params.get("totalSizeTarget");
                statusTargets[3] = (String) this.params.get("actualSizeTarget");
                String progressBar = (String) this.params.get("progressTarget");
                String reportURL = (String) this.params.get("reportURL");
                String resumeActive = (String) this.params.get("resumeMode");
                String resumeValue = (String) this.params.get("resumeTTL");
                statusTargets[4] = (String) this.params.get("onResumeTarget");
                statusTargets[5] = (String) this.params.get("shortFileName");
                statusTargets[6] = (String) this.params.get("fullFileName");

                // Both the source url and the content name are required.
                if (src != null && dest != null) {
                    // user gives 1, set 2, last 3; auto, any unknown value or a missing mode give
                    // 0.
                    if (destination != null) {
                        if ((destination.compareTo("user")) == 0) {
                            location = 1;
                        }
                        else if ((destination.compareTo("set") == 0)) {
                            location = 2;

                            // The "set" mode needs locationValue; without it the download does not
                            // start.
                            if (path == null) {
                                return true;
                            }
                        }
                        else if ((destination.compareTo("last") == 0)) {
                            location = 3;
                        }
                        else if ((destination.compareTo("auto") == 0)) {
                            location = 0;
                        }
                        else {
                            location = 0;
                        }
                    }
                    else {
                        location = 0;
                    }

                    // linking the progress target
                    if (progressBar != null) {
                        try {
                        	// Binds the progress node to type 4 with a range of 100 and mode -1.
                        	app.setProgress(progressBar, null, (byte) 4, 100, 0, (byte) -1, null);
                        }
                        catch (Exception err) {
                        }
                    }

                    boolean resumeSupport = false;
                    // Resume is on only for "on", ignoring case.
                    if((resumeActive != null) && (resumeActive.toLowerCase().compareTo("on") == 0)) {
                        resumeSupport = true;
                    }

                    // A resumeTTL that is not a number falls back to the same default.
                    if (resumeValue != null) {
                        try {
                            ttl = Long.parseLong(resumeValue);
                        }
                        catch (NumberFormatException exc) {
                            ttl = 8640000L;
                        }
                    }

                    if (src != null && dest != null) {
                        try {
                            // The callback is registered as a browser tool before the download
                            // starts.
                            DownloadRequest callback = new DownloadRequest();

                            app.createBrowserTool(callback);

                            // -1 means the size is unknown; a size that is not a number throws
                            // here and the download does not start.
                            reqSize = size != null ? Integer.valueOf(size).intValue() : -1;
                            dwTask.start(src, reqSize, fileType, location, path, dest, statusTargets, errorTargets, reportURL, resumeSupport, ttl, callback);
                        }
                        catch (Exception exc) {
                        }
                    }
                }
            }
        }

        else if (command.compareTo("addagendaevent") == 0) {
            // Adds an agenda event with a summary at a start time given in seconds.
            String summary = (String) this.params.get("summary");
            String notify = (String) this.params.get("start");

            if (notify != null) {
                if (summary != null) {
                    try {
                        // Seconds are multiplied by 1000 to get milliseconds: "1000" becomes
                        // 1,000,000. A value that is not a number adds nothing.
                        long execTime = Long.parseLong(notify);

                        ((PimManager) device.getScheduler()).addEvent(summary, execTime * 1000);
                    }
                    catch (NumberFormatException nfe) {
                    }
                }
            }
        }

        //periodic date retrieving
        else if (command.compareTo("getdate") == 0) {
            getDate();
        }

        else if (command.compareTo("vibrate") == 0) {
            // status "on" starts vibrating for delay milliseconds; "off" stops it only if this
            // dispatcher started it.
            String mode = (String) this.params.get("status");
            String time = (String) this.params.get("delay");

            if (mode != null) {
                if (mode.compareTo("on") == 0) {
                    // -1 is passed when delay is missing or empty.
                    int milliseconds = -1;

                    if (time != null && time.length() >= 1) {
                        try {
                            milliseconds = Integer.valueOf(time).intValue();
                        }
                        catch (Exception e) {
                            // A delay that is not a number ends the command without vibrating.
                            return true;
                        }
                    }

                    // Set before the call, so a later stop is sent even if vibrate itself fails.
                    vibrating = true;
                    device.vibrate(milliseconds);
                }
                else if ((mode.compareTo("off") == 0) && vibrating) {
                	// Sends 0 to stop and then clears the flag.
                	device.vibrate(0);

                    vibrating = false;
                }
            }
        }

        else if (command.compareTo("uploadfile") == 0) {
            // With stop present the upload is stopped; otherwise a file upload is set up.
            String stop = (String) this.params.get("stop");
            FileUploader upload;
            // -1 means no segment size and whole-file transfer; ttl -1 means no resume
            // time-to-live.
            int reqSize = -1;
            long ttl = -1;

            // The uploader singleton is taken with both app and device.
            upload = FileUploader.getInstance(app, device);

            if (stop != null) {
            	upload.stop();        // stop uploading
            }
            else {
                String file = (String) this.params.get("fileName");
                String fileType = (String) this.params.get("fileType");
                String dest = (String) this.params.get("destURL");
                String onBegin = (String) this.params.get("onBegin");
                String onSuccess = (String) this.params.get("onSuccess");
                String onUpError = (String) this.params.get("onError");
                String progressTarget = (String) this.params.get("progressTarget");

                String streaming = (String) this.params.get("segmentSize");
                String resume = (String) this.params.get("resume");
                String timeR = (String) this.params.get("resumeTTL");
                String onResume = (String) this.params.get("onResume");

                // A segmentSize that is not a number, or is 0 or negative, starts onError and ends
                // the command.
                if (streaming != null) {
                	try {
                		reqSize = Integer.parseInt(streaming);
                	} catch (NumberFormatException e) {
                    	try {
                        	app.startNode(onUpError);
                    	} catch (Exception err) {
                    	}
                		return true;
                	}

                	if (reqSize <= 0) {
                    	try {
                        	app.startNode(onUpError);
                    	} catch (Exception err) {
                    	}
                		return true;
                	}
                }

                // A resumeTTL that is not a number, or is 0 or negative, becomes -1.
                if (timeR != null) {
                	try {
                		ttl = Long.parseLong(timeR);
                	} catch (NumberFormatException e) {
                		ttl = -1;
                	}

                	if (ttl <= 0) {
                		ttl = -1;
                	}
                }

                // The file name, file type and destination url are all required.
                if (file != null && fileType != null && dest != null) {
                    // Callback slots: 0 begin, 1 success, 3 error, 4 progress target, 5 on resume.
                    String[] calls = new String[6];

                    calls[0] = onBegin;
                    calls[1] = onSuccess;
                    calls[3] = onUpError;
                    calls[4] = progressTarget;
                    calls[5] = onResume;
                    // resume is passed as raw text, and only the TTL is parsed.
                    upload.upload(file, fileType, dest, calls, reqSize, resume, ttl);
                }
            }
        }

        else if (command.compareTo("getsystemlanguage") == 0) {
            // Writes the value from getBaseUrl into the DEF node.
            String def = (String) this.params.get("DEF");

            if (def != null) {
                try {
                	app.setTextContent(def, app.getBaseUrl());
                }
                catch (Exception err) {
                }
            }
        }

        else if (command.compareTo("setapplicationlanguage") == 0) {
            // Hands the code to setSessionId; getapplicationlanguage reads it back from
            // getSessionId.
            String application = (String) this.params.get("code");

            if (application != null) {
                app.setSessionId(application);
            }
        }

        else if (command.compareTo("getapplicationlanguage") == 0) {
            String def = (String) this.params.get("DEF");

            if (def != null) {
                try {
                	app.setTextContent(def, app.getSessionId());
                }
                catch (Exception err) {
                }
            }
        }

        //check screen dimensions
        else if (command.compareTo("adapttoscreensize") == 0) {
            // Starts adaptation targets only when the given size matches the device buffer.
            adaptToScreenSize();
        }

        //check cache memory usage
        else if (command.compareTo("getcacheusage") == 0) {
            getCacheUsage();
        }

        //starting cache memory statistics
        else if (command.compareTo("startcacheusage") == 0) {
        	// startcacheusage and stopcacheusage only switch verbose mode.
        	app.setVerbose(true);
        }

        //stopping cache memory statistics
        else if (command.compareTo("stopcacheusage") == 0) {
        	app.setVerbose(false);
        }

        //reserving cache memory
        else if (command.compareTo("reservecache") == 0) {
            // request is a size in kilobytes; reservation names a node that gets the size actually
            // granted.
            String data = (String) this.params.get("request");
            String callback = (String) this.params.get("reservation");
            String onEndSuccess = (String) this.params.get("onSuccess");
            String onEndError = (String) this.params.get("onError");
            int amount;

            try {
                if (data != null) {
                	// Kilobytes become bytes by shifting left 10: "512" becomes 524,288.
                	amount = CacheManager.getInstance().setCacheSize(Integer.parseInt(data) << 10);

                    if (callback != null) {
                        // The value written is what setCacheSize returned, in bytes.
                        app.setTextContent(callback, "" + amount);
                    }

                    // Success only when the granted size equals the requested byte count exactly;
                    // any other value runs onError.
                    if (amount == (Integer.parseInt(data) << 10)) {
                        if (onEndSuccess != null) {
                            app.startNode(onEndSuccess);
                        }
                    }
                    else {
                        if (onEndError != null) {
                            app.startNode(onEndError);
                        }
                    }
                }
            }
            catch (Exception err) {
            }
        }

        else if (command.compareTo("setapplicationname") == 0) {
            setApplicationName();
        }

        else if (command.compareTo("getapplicationname") == 0) {
            getApplicationName();
        }

        //app version
        else if (command.compareTo("setapplicationversion") == 0) {
            setApplicationVersion();
        }

        //get version data
        else if (command.compareTo("getapplicationversion") == 0) {
            getApplicationVersion();
        }

        else if (command.compareTo("getrmeversion") == 0) {
            getEngineVersion();
        }

        else if (command.compareTo("setactionpost") == 0) {
            setActionPost();
        }

        else if (command.compareTo("configureexecutionmodel") == 0) {
            configureExecutionModel();
        }

        else if (command.compareTo("cameracapture") == 0) {
            cameraCapture();
        }

        //video recorder
        else if (command.compareTo("cameravideo") == 0) {
            cameraVideo();
        }

        //end video
        else if (command.compareTo("camerastopvideo") == 0) {
            cameraStopVideo();
        }

        else if (command.compareTo("media_getmetadata") == 0) {
            getMediaMetadata();
        }

        else if (command.compareTo("setbrightness") == 0) {
            setBrightness();
        }

        //enable transparent color
        else if (command.compareTo("configureavengine") == 0) {
            configureAvEngine();
        }

        //application install
        else if (command.compareTo("installapp") == 0) {
            installApp();
        }

        //close communication pipe
        else if (command.compareTo("closepipe") == 0) {
            closePipe();
        }

        //set throughput monitor
        else if (command.compareTo("setpipeperformancecontrol") == 0) {
            setPipePerformanceControl();
        }

        //enable advanced text input
        else if (command.compareTo("startinputtext") == 0) {
            startInputText();
        }

        //disable advanced text input
        else if (command.compareTo("stopinputtext") == 0) {
            stopInputText();
        }
        else {
            // Unknown command names are the only case, after init, where false is returned.
            return false;
        }

        return true;
    }

    /**
     * Creates the error registry with app if needed, then empties it; shared by reset and
     * unregisterallerrors.
     */
    private void clearErrorHandlers() {
        ErrorRegistry.getInstance(app);
        ErrorRegistry.clear();
    }

    /**
     * Checks, ignoring case, that the name starts with a letter or underscore and then has only
     * letters, digits and underscores. "_a1" passes and "1a" fails; an empty string passes because
     * the loop never runs.
     */
    private static boolean isValidIdentifier(String identifier) {
        String checked = identifier.toLowerCase();
        String chars = "abcdefghijklmnopqrstuvwxyz_";
        String num = "1234567890";
        char ch;
        int index = 0;

        // index is advanced before the checks, so index == 1 marks the first character.
        while (index < checked.length()) {
            ch = checked.charAt(index++);

            if (index == 1) {
                if (chars.indexOf(ch) == -1) {
                    return false;
                }
            }

            // Also runs for the first character, where it cannot fail once the letter check above
            // has passed.
            if (chars.indexOf(ch) == -1 && num.indexOf(ch) == -1) {
                return false;
            }
        }

        return true;
    }

    //write
    private void setVariable() {
        // Sets an app variable from name and value; the name must pass isValidIdentifier.
        String identifier = (String) this.params.get("name");
        String valueText = (String) this.params.get("value");

        if (valueText != null && (identifier != null) && isValidIdentifier(identifier)) {
            // The value is parsed as a decimal integer before it is stored.
            Integer value = Integer.valueOf(valueText);

            try {
            	app.setVariable(identifier, value);
            }
            catch (Exception err) {
            }
        }
    }

    /**
     * Reads an app variable into the idT node, then starts idS when it exists or idH when it does
     * not.
     */
    private void getVariable() {
        String identifier = (String) this.params.get("name");
        String destination = (String) this.params.get("idT");
        String successTarget = (String) this.params.get("idS");
        String errorTarget = (String) this.params.get("idH");
        Integer value = null;

        if (identifier != null) {
            try {
                // A failure while reading counts the same as a missing variable and leads to idH.
                value = app.getVariable(identifier);
            }
            catch (Exception err) {
            }

            // value available
            if (value != null) {
                // idT is optional; idS can still run without it.
                if (destination != null) {
                    try {
                    	app.setTextContent(destination, value.toString());
                    }
                    catch (Exception err) {
                    }
                }

                if (successTarget != null) {
                    try {
                    	app.startNode(successTarget);
                    }
                    catch (Exception err) {
                    }
                }
            }
            else {
                if (errorTarget != null) {
                    try {
                    	app.startNode(errorTarget);
                    }
                    catch (Exception err) {
                    }
                }
            }
        }
    }

    // action 0 adds the value, action 1 subtracts it
    private void changeVariable(int action) {
        // Changes only a variable that already exists; a missing one, or a value that is not a
        // number, leaves everything unchanged.
        String identifier = (String) this.params.get("name");
        String valueText = (String) this.params.get("value");

        if (valueText != null && (identifier != null)) {
            try {
                Integer exists;
                // Reading first makes sure unknown names are never created here, unlike
                // setVariable.
                if ((exists = app.getVariable(identifier)) != null) {
                    int value = Integer.valueOf(valueText);
                    int stored = exists;
                    Integer result;

                    // Example: stored 7 and value 3 give 10 for action 0 and 4 for action 1. int
                    // arithmetic wraps at its limits.
                    switch (action) {
                        //increment counter
                        case 0:
                            result = new Integer(stored + value);
                            break;
                        //decrement counter
                        case 1:
                            result = new Integer(stored - value);
                            break;
                        default:
                            result = new Integer(stored);
                            break;
                    }

                    app.setVariable(identifier, result);
                }
            }
            catch (Exception err) {
            }
        }
    }

    // action 0 = filesystem, action 1 = addressbook, action 2 = aggregates
    private void loadIds(int action) {
        // Loads record ids from a named result set into a list of target nodes, with optional
        // per-target success and error targets.
        String identifier = (String) this.params.get("filter");
        String mode = (String) this.params.get("index");
        String offsetrec = (String) this.params.get("id");
        String sOffset = (String) this.params.get("delta");
        String target = (String) this.params.get("idT");
        String idS = (String) this.params.get("idS");
        String idH = (String) this.params.get("idH");
        String invalid = (String) this.params.get("empty");
        Integer offset = null;
        String[] params;
        String[] attach;
        String[] detach;
        int size = 0;

        // Both the filter name and the target list are required.
        if (identifier != null && target != null) {
            // An offset is read only when both id and delta are given; a delta that is not a
            // number ends the call.
            if (offsetrec != null && (sOffset != null)) {
                try {
                    offset = Integer.valueOf(sOffset);
                }
                catch (Exception err) {
                    return;
                }
            }

            // Needs either an index mode or an offset to know which records to load.
            if ((mode != null) || offset != null) {
                // Targets, idS and idH are comma-separated lists; an empty piece ends a list (see
                // split).
                params = split(target, ",");
                size = params.length;
                attach = null;
                detach = null;

                if (idS != null) {
                    attach = split(idS, ",");
                }

                // When idS is given, it must name exactly as many entries as there are targets, or
                // nothing loads.
                if ((idS != null && size == attach.length) || idS == null) {
                    if (idH != null) {
                        detach = split(idH, ",");
                    }

                    // The same count rule applies to idH.
                    if ((idH != null && size == detach.length) || idH == null) {
                        int loaded = 0;

                        // loading in filesystem case
                        if (action == 0) {
                            loaded = (ResultCache.getInstance((FileSystemHelper) device.getRenderer(), app)).restoreSelection(identifier, mode, offsetrec, offset, params, attach, detach);
                        }

                        // loading in addressbook case
                        if (action == 1) {
                            loaded = (SearchManager.getInstance((PimManager) device.getScheduler(), app)).updateRecords(identifier, mode, offsetrec, offset, params, attach, detach);
                        }

                        // loading in aggregates case
                        if (action == 2) {
                            loaded = SearchResultCache.create((PimManager) device.getScheduler(), app).fillRowValues(identifier, mode, offsetrec, offset, params, attach, detach);
                        }

                        // A count of 0 starts the "empty" target when one is given.
                        if (loaded == 0 && invalid != null) {
                            try {
                            	app.startNode(invalid);
                            }
                            catch (Exception arr) {
                            }
                        }
                    }
                }
            }
        }
    }

    //fs retrieve attrs
    private void getAttributes() {
        // Copies several fields of one file-system record into several target nodes in one call.
        String identifier = (String) this.params.get("names");
        String idNamed = (String) this.params.get("id");
        String idTargets = (String) this.params.get("targets");
        String fieldList = (String) this.params.get("fields");
        String idS = (String) this.params.get("idS");
        String idH = (String) this.params.get("idH");
        String dateformat = (String) this.params.get("dateformat");
        // Each list is split on commas; a missing key gives an empty array.
        String[] names = split(identifier, ",");
        String[] targets = split(idTargets, ",");
        String[] subnames = split(fieldList, ",");
        String[] actions = split(idS, ",");
        String[] whenres = split(idH, ",");
        int max;

        // A missing id or "NULLID" does nothing.
        if (idNamed != null && !idNamed.equals("NULLID")) {
            max = names.length;
            // names and targets must have the same count; the optional lists are used only when
            // their count matches too.
            if (max == targets.length) {
                ResultCache recs = (ResultCache.getInstance((FileSystemHelper) device.getRenderer(), app));
                String id;
                String failTarget;
                String failResid;

                for (int i = 0; i < max; i++) {
                    id = null;

                    // A field, idS or idH list of the wrong length is ignored entirely and null is
                    // passed for each entry.
                    if (subnames.length == max) {
                        id = subnames[i];
                    }

                    failTarget = null;

                    if (actions.length == max) {
                        failTarget = actions[i];
                    }

                    failResid = null;

                    if (whenres.length == max) {
                        failResid = whenres[i];
                    }
                    
                    // Same call as fs_getattr, made once for each name and target pair.
                    recs.updateProperty(idNamed, names[i], targets[i], id, failTarget, failResid, dateformat);
                }
            }
        }
    }

    //periodic date retrieving
    private void getDate() {
        // Adds a task that writes the formatted current date into target, once or at a refresh
        // interval in milliseconds.
        String target = (String) this.params.get("target");
        String formatData = (String) this.params.get("format");
        String incr = (String) this.params.get("refresh");
        int frequency;
        NamedValue entry;

        if (target != null && formatData != null) {
            // "MAX" gives an interval of 1, so the date is written on almost every
            // runPeriodicTasks call.
            if (incr != null && (incr.compareTo("MAX") == 0)) {
                frequency = 1;
            }
            else {
                if (incr != null) {
                    // refresh is parsed as a decimal number of milliseconds.
                    frequency = Integer.valueOf(incr).intValue();
                }
                else {
                    // -1 makes the entry one-shot in runPeriodicTasks.
                    frequency = -1;                              // if incr is null, it means not to update the date
                }
            }

            // avoiding duplicated date tasks for the same target
            for (int i = 0; i < periodicTasks.size(); i++) {
                if (((NamedValue) periodicTasks.elementAt(i)).target.equals(target)) {
                    periodicTasks.removeElementAt(i);
                }
            }

            // The new entry is added after earlier tasks for the same target are removed.
            entry = new NamedValue(target, formatData, frequency);
            periodicTasks.addElement(entry);
        }
    }

    /**
     * Registers a handler node for each target of an event name, either as a pipe event or as a
     * text-direction event.
     */
    private void registerEvent() {
        String event = (String) this.params.get("name");
        String source = (String) this.params.get("source");
        String targetList = (String) this.params.get("targets");
        String pipe = (String) this.params.get("pipe");
        // Targets are separated by spaces; a null list gives an empty array and registers nothing.
        String[] targets = split(targetList, " ");

        if (event == null) {
            return;
        }

        // Pipe events need both targets and pipe, and are stored with an empty source.
        if (targetList != null && pipe != null) {
            PipeEventRegistry.getInstance();
            // A pipe event key ends the method after registering, so it never reaches the
            // direction case below.
            if (PipeEventRegistry.isPipeEventKey(event)) {
                for (int i = 0; i < targets.length; i++) {
                    PipeEventRegistry.getInstance().register(new Event2(event, "", targets[i]));
                }

                return;
            }
        }

        PipeEventRegistry.getInstance();
        // Direction events need a source and are stored with it.
        if (PipeEventRegistry.isDirectionKey(event) && source != null) {
            for (int i = 0; i < targets.length; i++) {
            	  PipeEventRegistry.getInstance().register(new Event2(event, source, targets[i]));
            }

        }
    }

    /**
     * Starts each adaptation node when the requested width and height equal the device buffer
     * size.
     */
    private void adaptToScreenSize() {
        String width = (String) this.params.get("width");
        String height = (String) this.params.get("height");
        String fixedRescale = (String) this.params.get("adaptation");
        String[] targets = null;

        if (fixedRescale != null) {
            targets = split(fixedRescale, " ");
        }

        if (width != null && (height != null) && targets != null) {
            try {
                // Both sizes must match exactly; a value that is not a number throws and nothing
                // is started.
                if (Integer.parseInt(width) == device.getBufferWidth() && Integer.parseInt(height) == device.getBufferHeight()) {
                    for (int i = 0; i < targets.length; i++) {
                    	app.startNode(targets[i]);
                    }
                }
            }
            catch (Exception err) {
            }
        }
    }

    /**
     * Writes used, free and total cache size into up to three nodes; each key is optional.
     */
    private void getCacheUsage() {
        String currentCache = (String) this.params.get("usedCache");
        String freeC = (String) this.params.get("freeCache");
        String totalCache = (String) this.params.get("totalCache");

        try {
            if (currentCache != null) {
                Object mem = (CacheManager.getInstance()).getSize();

                // A numeric size is converted from bytes to kilobytes by shifting right 10: 2048
                // gives 2.
                if (mem instanceof Integer) {
                    int Kb = ((Integer) mem).intValue() >> 10;

                    app.setTextContent(currentCache, Kb + "");
                }

                // A text value is written as given, with no conversion.
                if (mem instanceof String) {
                	app.setTextContent(currentCache, (String) mem);
                }
            }

            if (freeC != null) {
                Object freeCacheMemory =(CacheManager.getInstance()).getAvailable();

                if (freeCacheMemory instanceof Integer) {
                    int Kb = ((Integer) freeCacheMemory).intValue() >> 10;

                    app.setTextContent(freeC, Kb + "");
                }

                if (freeCacheMemory instanceof String) {
                	app.setTextContent(freeC, (String) freeCacheMemory);
                }
            }

            if (totalCache != null) {
                Object cacheTotal = (CacheManager.getInstance()).getTotalSize();

                if (cacheTotal instanceof Integer) {
                    int Kb = ((Integer) cacheTotal).intValue() >> 10;

                    app.setTextContent(totalCache, Kb + "");
                }

                if (cacheTotal instanceof String) {
                	app.setTextContent(totalCache, (String) cacheTotal);
                }
            }
        }
        catch (Exception err) {
        }
    }

    /**
     * Stores the name through setReferrer; getApplicationName reads it back.
     */
    private void setApplicationName() {
        String id = (String) this.params.get("name");

        if (id != null) {
        	app.setReferrer(id);
        }
    }

    private void getApplicationName() {
        String recordId = (String) this.params.get("target");

        if (recordId != null) {
            try {
                String name = app.getReferrer();

                // An empty name is not written, so the target keeps its old text.
                if (!name.equals("")) {
                	app.setTextContent(recordId, name);
                }
            }
            catch (Exception err) {
            }
        }
    }

    /**
     * Stores the version through setLastUrl; getApplicationVersion reads it back.
     */
    private void setApplicationVersion() {
        String version = (String) this.params.get("version");

        if (version != null) {
        	app.setLastUrl(version);
        }
    }

    private void getApplicationVersion() {
        String recordId = (String) this.params.get("target");

        if (recordId != null) {
            try {
                String version = app.getLastUrl();

                // An empty version is not written.
                if (!version.equals("")) {
                	app.setTextContent(recordId, version);
                }
            }
            catch (Exception err) {
            }
        }
    }

    /**
     * Writes the device version text into target.
     */
    private void getEngineVersion() {
        String target = (String) this.params.get("target");

        if (target != null) {
            try {
                app.setTextContent(target, device.getVersion());
            }
            catch (Exception err) {
            }
        }
    }

    /**
     * Names the parameters to post for an action; both keys are required.
     */
    private void setActionPost() {
        String destination = (String) this.params.get("action");
        String namedIdS = (String) this.params.get("paramToPostNames");

        if (destination != null && namedIdS != null) {
            // Comma-separated names; an empty piece ends the list.
            String[] idS = split(namedIdS, ",");

            app.setItems(destination, idS);
        }
    }

    /**
     * Sets the frame rate from FPS; "DEFAULT" gives 25.
     */
    private void configureExecutionModel() {
        String value = (String) this.params.get("FPS");
        int rate;

        if (value != null) {
            if (value.equals("DEFAULT")) {
            	app.setFrameRate(25);
            }
            else {
                try {
                    rate = Integer.parseInt(value);
                }
                catch (NumberFormatException nfe) {
                    // A value that is not a number falls back to 25.
                    rate = 25;  // default value in case of wrong input
                }

                app.setFrameRate(rate);
            }
        }
    }

    /**
     * Takes a picture into a node and writes the saved location into the url node, then starts
     * onSuccess or onError.
     */
    private void cameraCapture() {
        String target = (String) this.params.get("target");
        String urlTarget = (String) this.params.get("url");
        String onEndSuccess = (String) this.params.get("onSuccess");
        String onEndError = (String) this.params.get("onError");
        boolean success;

        if (target != null) {
            // A target id with no node ends the call without running either outcome target.
            if (app.findNode(target) == null) {
                return;
            }

            // Stored in the field shared with the video commands.
            captureController = MediaCapture.getInstance(app, device);

            // One-slot array that savePicture fills with the result location.
            String[] result = new String[1];
            success = captureController.savePicture(target, result);

            try {
                // On success the url write happens before onSuccess starts; if that write throws,
                // onSuccess is skipped.
                if (success) {
                	app.setTextContent(urlTarget, result[0]);
                	app.startNode(onEndSuccess);
                }
                else {
                	app.startNode(onEndError);
                }
            }
            catch (Exception err) {
            }
        }
    }

    // camera and video recording state
    private MediaCapture captureController = null;
    /**
     * Success and error targets for the video stop command, kept from the last cameravideo call
     * that gave them.
     */
    private String recordSuccessTarget = null;
    private String recordErrorTarget = null;
    /**
     * The url node and the recorded location, held until a successful stop writes the location
     * into that node.
     */
    private String[] recordResult = null;

    /**
     * Starts video recording into a node; onRecord runs when recording starts, and the result is
     * delivered later by camerastopvideo.
     */
    private void cameraVideo() {
        String target = (String) this.params.get("target");
        String urlTarget = (String) this.params.get("url");
        String onRecord = (String) this.params.get("onRecord");
        String onEndSuccess = (String) this.params.get("onSuccess");
        String onEndError = (String) this.params.get("onError");
        boolean success;

        // Only given targets replace the stored ones, so older targets stay in effect when a later
        // call leaves them out.
        if (onEndSuccess != null) {
            recordSuccessTarget = onEndSuccess;
        }

        if (onEndError != null) {
            recordErrorTarget = onEndError;
        }

        if (target != null) {
            if (app.findNode(target) == null) {
                return;
            }

            captureController = MediaCapture.getInstance(app, device);

            String[] data = new String[1];

            // success keeps the saveVideo result; a false result runs onError at once.
            if (success = captureController.saveVideo(target, data)) {
                // Holds the url node and the recorded location for cameraStopVideo.
                recordResult = new String[2];
                recordResult[0] = urlTarget;
                recordResult[1] = data[0];

                try {
                	app.startNode(onRecord);
                }
                catch (Exception err) {
                }
            }
            else {
                try {
                	app.startNode(onEndError);
                }
                catch (Exception err) {
                }
            }
        }
    }

    //end video recording
    private void cameraStopVideo() {
        // Stops recording and, on success, writes the recorded location into the url node saved at
        // start.
        String target = (String) this.params.get("target");
        boolean success;

        if (target != null) {
            if (app.findNode(target) == null) {
                return;
            }

            captureController = MediaCapture.getInstance(app, device);

            // The stored outcome targets run whether or not a recording result was kept.
            if (success = captureController.saveLastVideo(target)) {
                if (recordResult != null) {
                    try {
                        app.setTextContent(recordResult[0], recordResult[1]);
                    }
                    catch (Exception arr) {
                    }

                    // Cleared so a later stop does not write the same result again.
                    recordResult = null;
                }

                try {
                	// Uses the targets saved by cameraVideo, which may be null.
                	app.startNode(recordSuccessTarget);
                }
                catch (Exception err) {
                }
            }
            else {
                try {
                	app.startNode(recordErrorTarget);
                }
                catch (Exception err) {
                }
            }
        }
    }

    // pending media metadata request
    private String metadataTarget = null;
    /**
     * Outcome targets and the output node of the one pending metadata request; onMetadataRead uses
     * them.
     */
    private String metadataIdS = null;
    private String metadataIdH = null;
    private boolean metadataPending = false;

    // media metadata request
    private void getMediaMetadata() {
        // Only one request may be pending; a second one is ignored until onMetadataRead clears the
        // flag.
        if (metadataPending) {
            return;
        }

        // Set before the parameters are read, so the request counts as pending even when it fails
        // below.
        metadataPending = true;

        String metaURL = (String) this.params.get("fileName");
        String field = (String) this.params.get("name");
        // The targets are replaced even when fileName or name is missing.
        metadataTarget = (String) this.params.get("target");
        metadataIdS = (String) this.params.get("idS");
        metadataIdH = (String) this.params.get("idH");

        // Known tag names map to lowercase property names, such as YEAR to "date" and TRACK to
        // "track_number"; any other name passes through as given.
        if (metaURL != null && field != null) {
            if (field.equals("ARTIST")) {
                field = "author";
            }
            else if (field.equals("TITLE")) {
                field = "title";
            }
            else if (field.equals("ALBUM")) {
                field = "album";
            }
            else if (field.equals("YEAR")) {
                field = "date";
            }
            else if (field.equals("COMMENT")) {
                field = "comment";
            }
            else if (field.equals("TRACK")) {
                field = "track_number";
            }
            else if (field.equals("GENRE")) {
                field = "genre";
            }
            else if (field.equals("DURATION")) {
                field = "duration";
            }
            else if (field.equals("COMPOSER")) {
                field = "composer";
            }
            else if (field.equals("IMAGE")) {
                field = "image";
            }
            else if (field.equals("URL")) {
                field = "url";
            }

        	// Starts the read; the answer comes back through onMetadataRead.
        	device.setProperty(metaURL, field);
        }
        else {
            // With fileName or name missing, the request ends at once and idH runs.
            metadataPending = false;

            try {
            	app.startNode(metadataIdH);
            }
            catch (Exception err) {
            }
        }
    }

    // delivers the result of a pending metadata request
    public final void onMetadataRead(String metaInfo) {
        // Writes the answer into the saved target, starts idS when it is non-null and idH when it
        // is null, then clears the pending flag.
        try {
        	app.setTextContent(metadataTarget, metaInfo);
        }
        catch (Exception arr) {
        }

        try {
            if (metaInfo != null) {
            	app.startNode(metadataIdS);
            }
            else {
            	app.startNode(metadataIdH);
            }
        }
        catch (Exception err) {
        }

        // Cleared last, so a new request can start only after both outcome nodes have been
        // handled.
        metadataPending = false;
    }

    /**
     * Parses value as an int and passes it with mode to adjustVolume; a missing key or a value
     * that is not a number does nothing.
     */
    private void setBrightness() {
        String mode = (String) this.params.get("mode");
        String value = (String) this.params.get("value");
        int brightness;

        if (mode != null && value != null) {
            try {
                brightness = Integer.parseInt(value);
                app.adjustVolume(mode, brightness);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Parses colorKey as hexadecimal and sets it as the background colour with a full alpha byte.
     */
    private void configureAvEngine() {
        String colorTransparency = (String) this.params.get("colorKey");

        if (colorTransparency != null) {
            try {
                int transparency;
                // Read as base-16 RGB: "FF00FF" gives 16,711,935.
                int alpha = Integer.parseInt(colorTransparency, 16);

                // adding alpha channel
                transparency = alpha - 0x1000000;
                // Subtracting 0x1000000 sets the top byte for values below 0x1000000: 0xFF00FF
                // becomes -65,281, which is 0xFFFF00FF as an int.
                app.setBackgroundColor(transparency);
            }
            catch (Exception arr) {
            }
        }
    }

    /**
     * Launches a package and starts onSuccess or onFailure by the result.
     */
    private void installApp() {
        String packageName = (String) this.params.get("package");
        String quit = (String) this.params.get("quit");
        String onSuccess = (String) this.params.get("onSuccess");
        String onFailure = (String) this.params.get("onFailure");
        boolean success;

        if (packageName != null) {
            if (quit == null) {
                quit = "NO";
            }

            // The app should quit only when quit is exactly "YES"; a missing value counts as "NO".
            success = app.launchUrl(packageName, quit.equals("YES"));

            try {
                if (success) {
                	app.startNode(onSuccess);
                }
                else {
                	app.startNode(onFailure);
                }
            }
            catch (Exception err) {
            }
        }
    }

    /**
     * Flushes the controller when a pipe name is given; the name itself is not used.
     */
    private void closePipe() {
        String pipe = (String) this.params.get("pipe");

        if (pipe != null) {
            app.flush();
        }
    }

    /**
     * Configures the throughput monitor; all four keys are required.
     */
    private void setPipePerformanceControl() {
        String floorBandwidth = (String) this.params.get("floorbandwidth");
        String interval = (String) this.params.get("threshold");
        String pipe = (String) this.params.get("pipe");
        String mode = (String) this.params.get("mode");
        int rate;
        long minInterval;

        if (floorBandwidth != null && interval != null && pipe != null && mode != null) {
            try {
                rate = Integer.parseInt(floorBandwidth);
                minInterval = Long.parseLong(interval);

                // Rate and interval are both parsed first, so a bad value leaves the monitor
                // untouched; arm follows the two settings.
                ThroughputMonitor.getInstance().setExpectedRate(rate);
                ThroughputMonitor.getInstance().setMinInterval(minInterval);
                ThroughputMonitor.getInstance().arm();
            }
            catch (Exception arr) {
            }
        }
    }

    /**
     * Starts text input on a node, calling onSubmit and onChange; background is passed as given.
     */
    private void startInputText() {
        String target = (String) this.params.get("target");
        String onSubmit = (String) this.params.get("onSubmit");
        this.params.get("onCancel");
        String onNoSupport = (String) this.params.get("onNoSupport");
        String onChange = (String) this.params.get("onChange");
        String background = (String) this.params.get("background");

        if (target != null) {
            try {
                // Any failure is swallowed, except the one with the exact message checked below.
                device.addEntry(target, onSubmit, onChange, background);
            }
            catch (Exception exc) {
                // Only this exact message starts onNoSupport.
                if (exc.getMessage().equals("startInputText(): advanced text input not supported")) {
                    try {
                    	app.startNode(onNoSupport);
                    }
                    catch (Exception arr) {
                    }
                }
            }
        }
    }

    /**
     * Flushes the pending text entries on the device.
     */
    private void stopInputText() {
        device.flushEntries();
    }

}

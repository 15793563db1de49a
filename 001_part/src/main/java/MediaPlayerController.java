/*
 * Drives javax.microedition.media playback of MediaPlayback items through a numbered state machine
 * kept in stateFlags and guarded by the static stateLock. Callers pick an item with prepareItem or
 * queueItem, send commands with sendCommand and stop with stopPlayback. attachCanvas, called again
 * and again with the drawing canvas, moves the state forward and starts a worker Thread that runs
 * run. Each run pass frees old players, creates and prefetches a new player or starts a prefetched
 * one, or reads metadata, and then clears workerThread so the next pass can start. Items pass from
 * selectedItem to loadingItem to currentItem. updateDisplay applies video layout, visibility,
 * volume and queued seeks.
 */
import com.sonyericsson.media.control.DisplayModeControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * run is the body of short-lived worker threads; attachCanvas and loadMetadata create a new Thread
 * for each pass instead of keeping one looping thread.
 */
public final class MediaPlayerController implements Runnable
{
    /**
     * Stamped when a load begins in run; startupLatency and videoStartDelay are measured from it
     * in milliseconds.
     */
    private long loadStartTime;
    private int loadCounter;
    /**
     * Static, so the last measured value is shared by every instance; set by recordStartupDelay.
     */
    public static long startupLatency;
    /**
     * Static as well; updated by updateDisplay while video has a display width.
     */
    public static long videoStartDelay;
    private String amrMimeType;
    private String aacMimeType;
    private String gppAudioMimeType;
    private String h263MimeType;
    private String mpeg4MimeType;
    private String gppVideoMimeType;
    /**
     * Static lock guarding stateFlags, pendingCommand, pendingSeekTime and workerThread between
     * caller threads and the worker.
     */
    private static final Object stateLock;
    /**
     * Item whose player has been prefetched; only it receives commands and display updates.
     */
    private MediaPlayback currentItem;
    /**
     * Item handed to the worker, either to have its player created in state 2 or to be freed in
     * state 6.
     */
    private MediaPlayback loadingItem;
    /**
     * Item chosen by prepareItem, queueItem or resumeItem, waiting for attachCanvas to hand it to
     * the worker.
     */
    private MediaPlayback selectedItem;
    /**
     * True only after a non-capture player was started or a recording began; getMediaTime and
     * getDuration return -1 while it is false.
     */
    private boolean started;
    /**
     * Requested level, pushed to the player by applyVolume, which then adopts the level that
     * VolumeControl.setLevel actually set.
     */
    private int volumeLevel;
    private boolean muted;
    /**
     * fullScreen is the requested mode; fullScreenChanged marks that updateDisplay still has to
     * apply it.
     */
    private boolean fullScreen;
    private boolean fullScreenChanged;
    /**
     * Bit set filled by detectCapabilities, one bit per protocol or media family found.
     */
    private int capabilities;
    private Canvas canvas;
    /**
     * Window bounds saved on entering full screen and restored on leaving it.
     */
    private int savedWidth;
    private int savedHeight;
    private int savedX;
    private int savedY;
    /**
     * Command code waiting for updateDisplay: 1 start, 2 stop, 4 absolute seek, 5 relative seek by
     * pendingSeekTime; 3 is held here only while a load is running.
     */
    private byte pendingCommand;
    private long pendingSeekTime;
    private Thread workerThread;
    /**
     * 0 idle, 1 item selected, 2 loading, 3 prefetched and waiting to start, 4 started, 5 release
     * requested, 6 releasing, 7 stopped, 8 capture item selected, 9 metadata lookup.
     */
    private byte stateFlags;
    private DeviceBridge callback;
    /**
     * Public; in state 3 the worker starts only once this is true, and it also gates the one-time
     * VideoControl display set-up; resetItemState clears it.
     */
    public boolean displayInitPending;
    private boolean displayInitialized;
    /**
     * Optional control taken from the current player; when null, every display-mode step is
     * skipped.
     */
    private DisplayModeControl displayModeControl;
    /**
     * Orientation last pushed to a DisplayModeControl, static so it is shared by all instances;
     * Integer.MIN_VALUE makes the first comparison always differ.
     */
    private static int lastDisplayMode;
    /**
     * Set after display set-up so the next updateDisplay pushes the mode even if the orientation
     * matches lastDisplayMode.
     */
    private boolean displayModeDirty;
    /**
     * Non-null only while a recording started by startRecording runs; a second startRecording is
     * refused meanwhile.
     */
    private RecordControl recordControl;
    private ByteArrayOutputStream recordStream;
    /**
     * Metadata request state: mediaKey is the key asked for, metadataLocator the source,
     * metadataValue the answer, and metadataReady tells attachCanvas in state 9 that the answer
     * can be delivered.
     */
    private String mediaKey;
    private String metadataValue;
    private String metadataLocator;
    private boolean metadataReady;
    /**
     * Values read from metadataLocator for every key in metadataKeys; it never holds nulls, since
     * Hashtable rejects them.
     */
    private Hashtable metadataCache;
    private String[] metadataKeys;

    static {
        MediaPlayerController.startupLatency = 0L;
        MediaPlayerController.videoStartDelay = 0L;
        stateLock = new Object();
        MediaPlayerController.lastDisplayMode = Integer.MIN_VALUE;
    }

    /**
     * The MIDlet is only read for its application properties; b receives the setFlag and
     * setSetting calls made below.
     */
    public MediaPlayerController(final MIDlet dlet, final DeviceBridge b) {
        this.loadStartTime = 0L;
        this.loadCounter = 0;
        this.currentItem = null;
        this.loadingItem = null;
        this.selectedItem = null;
        this.started = false;
        // Default volume until setVolume changes it.
        this.volumeLevel = 80;
        this.muted = false;
        this.fullScreen = false;
        this.fullScreenChanged = false;
        this.capabilities = 0;
        this.canvas = null;
        this.pendingCommand = 0;
        this.workerThread = null;
        this.stateFlags = 0;
        this.callback = null;
        this.displayInitPending = false;
        this.displayInitialized = false;
        this.displayModeControl = null;
        this.displayModeDirty = false;
        this.recordControl = null;
        this.recordStream = null;
        this.mediaKey = null;
        this.metadataValue = null;
        this.metadataLocator = null;
        this.metadataReady = false;
        this.metadataCache = new Hashtable();
        // Keys read from a MetaDataControl in state 9; a request for any other key is sent to the
        // control directly.
        this.metadataKeys = new String[] { "album", "author", "comment", "composer", "duration", "genre", "image", "title", "track_number", "url", "date" };
        this.callback = b;
        // Probing runs first, so a property such as AUDIO_AMR overrides the type found; a missing
        // property leaves the probed type, which may be null.
        this.detectCapabilities();
        String property;
        if ((property = dlet.getAppProperty("AUDIO_AMR")) != null) {
            this.amrMimeType = property;
        }
        if ((property = dlet.getAppProperty("AUDIO_AAC")) != null) {
            this.aacMimeType = property;
        }
        if ((property = dlet.getAppProperty("VIDEO_H263")) != null) {
            this.h263MimeType = property;
        }
        if ((property = dlet.getAppProperty("VIDEO_MPEG4")) != null) {
            this.mpeg4MimeType = property;
        }
        if ((property = dlet.getAppProperty("AUDIO_3GPP")) != null) {
            this.gppAudioMimeType = property;
        }
        if ((property = dlet.getAppProperty("VIDEO_3GPP")) != null) {
            this.gppVideoMimeType = property;
        }
    }

    // Probes the supported protocols and content types and records them as capability bits.
    private void detectCapabilities() {
        // Bit 0x40000 is set if any listed protocol starts with rtsp in any letter case; the scan
        // stops at the first match.
        final String[] supportedProtocols;
        if ((supportedProtocols = Manager.getSupportedProtocols(null)) != null) {
            for (int i = 0; i < supportedProtocols.length; ++i) {
                if (supportedProtocols[i].toLowerCase().startsWith("rtsp")) {
                    this.capabilities |= 0x40000;
                    break;
                }
            }
        }
        final String[] supportedContentTypes;
        // Types listed for http set one bit per family: 0x10000 for 3gp video or audio, 0x200
        // audio/amr, 0x8000 audio/amr-wb, 0x800 mp4, aac or m4a audio, 0x80 mp4 or mpeg4 video,
        // 0x20 h263. A later 3gp match replaces the type kept from an earlier one.
        if ((supportedContentTypes = Manager.getSupportedContentTypes("http")) != null) {
            for (int j = 0; j < supportedContentTypes.length; ++j) {
                final String lowerCase;
                if ((lowerCase = supportedContentTypes[j].toLowerCase()).startsWith("video/3gp")) {
                    this.gppVideoMimeType = supportedContentTypes[j];
                    this.capabilities |= 0x10000;
                }
                else if (lowerCase.startsWith("audio/3gp")) {
                    this.gppAudioMimeType = supportedContentTypes[j];
                    this.capabilities |= 0x10000;
                }
                else if (lowerCase.equals("audio/amr")) {
                    this.capabilities |= 0x200;
                }
                else if (lowerCase.equals("audio/amr-wb")) {
                    this.capabilities |= 0x8000;
                }
                else if (lowerCase.startsWith("audio/mp4") || lowerCase.startsWith("audio/aac") || lowerCase.startsWith("audio/m4a")) {
                    this.capabilities |= 0x800;
                }
                else if (lowerCase.startsWith("video/mp4") || lowerCase.startsWith("video/x-mp4") || lowerCase.startsWith("video/mpeg4")) {
                    this.capabilities |= 0x80;
                }
                else if (lowerCase.startsWith("video/h263")) {
                    this.capabilities |= 0x20;
                }
            }
        }
        // Every video type falls back to the 3gp video type found above and every audio type to
        // the 3gp audio type, or to null if none was listed.
        this.mpeg4MimeType = (this.h263MimeType = this.gppVideoMimeType);
        this.aacMimeType = (this.amrMimeType = this.gppAudioMimeType);
    }

    public final int getCapabilities() {
        return this.capabilities;
    }

    /**
     * Returns -1 for a null item, an item without a player, before a start, or when the player
     * throws; otherwise the player's media time in microseconds.
     */
    public final long getMediaTime(final MediaPlayback mediaPlayback) {
        if (mediaPlayback == null || !this.started || mediaPlayback.player == null) {
            return -1L;
        }
        try {
            return ((Player)mediaPlayback.player).getMediaTime();
        }
        catch (Exception ex) {
            return -1L;
        }
    }

    /**
     * Same guards as getMediaTime; Player.getDuration may itself return Player.TIME_UNKNOWN, which
     * is -1.
     */
    public final long getDuration(final MediaPlayback mediaPlayback) {
        if (mediaPlayback == null || !this.started || mediaPlayback.player == null) {
            return -1L;
        }
        try {
            return ((Player)mediaPlayback.player).getDuration();
        }
        catch (Exception ex) {
            return -1L;
        }
    }

    /**
     * Clearing sourceSize makes state 3 read the VideoControl again and makes prepareItem skip
     * layout the next time this item is used.
     */
    private void resetItemState(final MediaPlayback mediaPlayback) {
        this.displayInitPending = false;
        mediaPlayback.sourceSize = null;
    }

    /**
     * bounds holds centre x, centre y, width and height and is applied only once sourceSize is
     * known, that is after state 3 has read the video control. Capture items skip the lock and the
     * busy check and go to state 8; other items are ignored while already current in states 3, 4
     * or 5, so a repeated call does not restart them.
     */
    public final void prepareItem(final MediaPlayback mediaPlayback, final boolean loop, final int[] bounds, final int orientation, final int areaWidth, final int areaHeight) {
        if (mediaPlayback == null) {
            return;
        }
        if (mediaPlayback.sourceSize != null) {
            setDisplayBounds(mediaPlayback, bounds[0], bounds[1], bounds[2], bounds[3], orientation, areaWidth, areaHeight);
        }
        mediaPlayback.orientation = orientation;
        // Codec 1 means createValue returns a locator String; other codecs return a byte array, as
        // run shows.
        if (mediaPlayback.codec != 1 || !((String)mediaPlayback.createValue()).equals("capture://video")) {
            synchronized (MediaPlayerController.stateLock) {
                if ((this.stateFlags != 3 && this.stateFlags != 4 && this.stateFlags != 5) || this.currentItem != mediaPlayback) {
                    mediaPlayback.loop = loop;
                    mediaPlayback.audioOnly = false;
                    mediaPlayback.visibilityState = 1;
                    this.selectedItem = mediaPlayback;
                    // State 1 waits in attachCanvas until the item's isFinished returns true.
                    this.stateFlags = 1;
                    this.started = false;
                    this.displayInitialized = false;
                }
            }
        }
        else {
            mediaPlayback.audioOnly = false;
            mediaPlayback.visibilityState = 1;
            this.selectedItem = mediaPlayback;
            this.stateFlags = 8;
            this.displayInitialized = false;
        }
    }

    /**
     * Audio-only form of prepareItem: no layout, visibility or displayInitialized changes, and it
     * is likewise ignored while the item is current in states 3, 4 or 5.
     */
    public final void queueItem(final MediaPlayback selectedItem, final boolean loop) {
        if (selectedItem == null) {
            return;
        }
        synchronized (MediaPlayerController.stateLock) {
            if ((this.stateFlags != 3 && this.stateFlags != 4 && this.stateFlags != 5) || this.currentItem != selectedItem) {
                selectedItem.loop = loop;
                selectedItem.audioOnly = true;
                this.selectedItem = selectedItem;
                this.stateFlags = 1;
                this.started = false;
            }
        }
    }

    /**
     * Marks the item stopped by the user, drops any queued start time and sets state 5, which
     * attachCanvas turns into 6 so the worker frees the current and loading players. An item with
     * no player is accepted only if it is the selected or loading item. It takes stateLock itself;
     * callers that already hold it are fine because Java monitors are reentrant.
     */
    public final void resumeItem(final MediaPlayback selectedItem) {
        if (selectedItem == null || (selectedItem.player == null && selectedItem != this.selectedItem && selectedItem != this.loadingItem)) {
            return;
        }
        this.started = false;
        selectedItem.stoppedByUser = true;
        selectedItem.startTime = -1L;
        synchronized (MediaPlayerController.stateLock) {
            this.selectedItem = selectedItem;
            this.stateFlags = 5;
        }
    }

    /**
     * State 7 is set before anything is freed, so a worker that finishes prefetching meanwhile
     * sees 7 and frees the player it made. All three item slots are then freed and cleared.
     */
    public final void stopPlayback() {
        this.started = false;
        synchronized (MediaPlayerController.stateLock) {
            this.stateFlags = 7;
        }
        if (this.currentItem != null) {
            this.releasePlayer(this.currentItem);
            this.currentItem = null;
        }
        if (this.loadingItem != null) {
            this.releasePlayer(this.loadingItem);
            this.loadingItem = null;
        }
        if (this.selectedItem != null) {
            this.releasePlayer(this.selectedItem);
            this.selectedItem = null;
        }
    }

    /**
     * The item's fields are cleared before stop so other code sees no player while it shuts down;
     * stop, deallocate and close run in that order, and if one throws the player is still closed.
     */
    private void releasePlayer(final MediaPlayback mediaPlayback) {
        if (mediaPlayback.player == null) {
            return;
        }
        Player player = (Player)mediaPlayback.player;
        mediaPlayback.player = null;
        mediaPlayback.videoControl = null;
        this.displayModeControl = null;
        try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
            this.callback.setFlag(false);
        }
        catch (Exception ex) {
            if (player != null) {
                player.close();
                this.callback.setFlag(false);
            }
        }
    }

    /**
     * One worker pass in phases: free currentItem in state 2 or 6, free loadingItem in state 6,
     * then create and prefetch loadingItem in state 2 or start currentItem in state 3, then read
     * metadata in state 9. Each phase rereads stateFlags under the lock because callers may change
     * it between phases.
     */
    public final void run() {
        boolean releaseCurrent = false;
        synchronized (MediaPlayerController.stateLock) {
            if (this.stateFlags == 2 || this.stateFlags == 6) {
                releaseCurrent = true;
            }
        }
        // In state 2 the previous current item is freed before the new one loads, so switching
        // items first releases the old player.
        if (this.currentItem != null && releaseCurrent) {
            if (this.currentItem.player != null) {
                Player currentPlayer = (Player)this.currentItem.player;
                this.currentItem.player = null;
                try {
                    currentPlayer.deallocate();
                    currentPlayer.close();
                    currentPlayer = null;
                    this.callback.setFlag(false);
                    this.currentItem.player = null;
                    this.currentItem.videoControl = null;
                    this.displayModeControl = null;
                    synchronized (MediaPlayerController.stateLock) {
                        // State 6 goes idle here only if no loading item still needs freeing;
                        // otherwise the next phase ends it.
                        if (this.stateFlags == 6 && this.loadingItem == null) {
                            this.stateFlags = 0;
                        }
                    }
                }
                catch (Exception ex) {
                    if (currentPlayer != null) {
                        currentPlayer.close();
                        this.callback.setFlag(false);
                        this.currentItem.player = null;
                        this.currentItem.videoControl = null;
                        this.displayModeControl = null;
                    }
                }
            }
            this.resetItemState(this.currentItem);
            this.currentItem = null;
            this.fullScreen = false;
        }
        boolean releaseLoading = false;
        synchronized (MediaPlayerController.stateLock) {
            if (this.stateFlags == 6) {
                releaseLoading = true;
            }
        }
        if (this.loadingItem != null && releaseLoading) {
            if (this.loadingItem.player != null) {
                Player loadingPlayer = (Player)this.loadingItem.player;
                this.loadingItem.player = null;
                try {
                    loadingPlayer.deallocate();
                    loadingPlayer.close();
                    loadingPlayer = null;
                    this.callback.setFlag(false);
                    this.loadingItem.player = null;
                    this.loadingItem.videoControl = null;
                    this.displayModeControl = null;
                    synchronized (MediaPlayerController.stateLock) {
                        if (this.stateFlags == 6) {
                            this.stateFlags = 0;
                        }
                    }
                }
                catch (Exception ex) {
                    if (loadingPlayer != null) {
                        loadingPlayer.close();
                        this.callback.setFlag(false);
                        this.loadingItem.player = null;
                        this.loadingItem.videoControl = null;
                        this.displayModeControl = null;
                    }
                }
            }
            else {
                // No player to free, yet state 6 still ends here.
                synchronized (MediaPlayerController.stateLock) {
                    if (this.stateFlags == 6) {
                        this.stateFlags = 0;
                    }
                }
            }
            this.resetItemState(this.loadingItem);
            this.loadingItem = null;
            this.fullScreen = false;
        }
        boolean startLoading = false;
        boolean startCurrent = false;
        synchronized (MediaPlayerController.stateLock) {
            if (this.stateFlags == 2) {
                startLoading = true;
            }
            else if (this.stateFlags == 3) {
                startCurrent = true;
            }
        }
        if (this.loadingItem != null && startLoading) {
            // stopPlayback may clear loadingItem meanwhile: the item being loaded is kept here
            final MediaPlayback loading = this.loadingItem;
            Player player = null;
            InputStream inputStream = null;
            // loadStartTime is stamped here; recordStartupDelay and updateDisplay measure from it.
            loading.sendEvent(1);
            this.loadStartTime = System.currentTimeMillis();
            this.loadCounter = 0;
            try {
                if (loading.codec == 1) {
                    final String s;
                    if ((s = (String)loading.createValue()).startsWith("rtsp://")) {
                        player = Manager.createPlayer(s);
                    }
                    else if (s.startsWith("lres://")) {
                        if ((inputStream = this.getClass().getResourceAsStream(s.substring(7))) != null) {
                            if (loading.audioOnly) {
                                player = Manager.createPlayer(inputStream, this.gppAudioMimeType);
                            }
                            else {
                                player = Manager.createPlayer(inputStream, this.gppVideoMimeType);
                            }
                        }
                        else {
                            // A missing resource leaves player null, so sendEvent(7) follows below
                            // as well.
                            loading.playerUpdate(null, "error", null);
                        }
                    }
                    else if (s.startsWith("http://")) {
                        player = Manager.createPlayer(s);
                    }
                    else if (s.startsWith("file:///")) {
                        player = Manager.createPlayer(s);
                    }
                    else if (s.equals("capture://video")) {
                        player = Manager.createPlayer("capture://video");
                    }
                }
                else {
                    // The content type depends on audioOnly and codec: audio 4 uses amrMimeType,
                    // audio 5 aacMimeType, video 3 h263MimeType, video 2 mpeg4MimeType; any other
                    // pairing leaves player null.
                    inputStream = new ByteArrayInputStream((byte[])loading.createValue());
                    if (loading.audioOnly) {
                        if (loading.codec == 4) {
                            player = Manager.createPlayer(inputStream, this.amrMimeType);
                        }
                        else if (loading.codec == 5) {
                            player = Manager.createPlayer(inputStream, this.aacMimeType);
                        }
                    }
                    else if (loading.codec == 3) {
                        player = Manager.createPlayer(inputStream, this.h263MimeType);
                    }
                    else if (loading.codec == 2) {
                        player = Manager.createPlayer(inputStream, this.mpeg4MimeType);
                    }
                }
                if (player != null) {
                    // The item listens to its own player. Loop count -1 repeats without end and 1
                    // plays once. prefetch may block, and it runs here on the worker thread.
                    player.addPlayerListener(loading);
                    player.setLoopCount(loading.loop ? -1 : 1);
                    player.prefetch();
                    // The player is published only after prefetch succeeded, and loadingItem
                    // becomes currentItem.
                    loading.player = player;
                    this.currentItem = loading;
                    this.loadingItem = null;
                    synchronized (MediaPlayerController.stateLock) {
                        // A command 3 sent during loading is replayed now through resumeItem,
                        // giving state 5; otherwise state 3 lets attachCanvas start the player.
                        if (this.stateFlags == 2) {
                            if (this.pendingCommand == 3) {
                                this.resumeItem(this.currentItem);
                                this.pendingCommand = 0;
                            }
                            else {
                                this.stateFlags = 3;
                            }
                        }
                        else if (this.stateFlags == 7) {
                            // stopped while loading: the player it made goes too
                            this.releasePlayer(loading);
                            this.currentItem = null;
                        }
                    }
                }
                else {
                    loading.sendEvent(7);
                }
            }
            catch (Exception ex) {
                // On a load failure any player made is closed, the item is cleared and state 2
                // goes idle; any other state set by a caller meanwhile is kept.
                loading.sendEvent(7);
                if (player != null) {
                    player.close();
                    this.callback.setFlag(false);
                    loading.player = null;
                    loading.videoControl = null;
                    this.displayModeControl = null;
                    this.resetItemState(loading);
                    this.loadingItem = null;
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (Exception ignored) {}
                }
                this.fullScreenChanged = false;
                this.fullScreen = false;
                synchronized (MediaPlayerController.stateLock) {
                    if (this.stateFlags == 2) {
                        this.stateFlags = 0;
                    }
                }
            }
        }
        else if (this.currentItem != null && startCurrent && this.currentItem.player != null) {
            // A startTime other than -1 was queued by sendCommand before the player existed; a
            // failed seek is ignored and playback starts from the default position.
            final Player activePlayer = (Player)this.currentItem.player;
            try {
                if (this.currentItem.startTime != -1L) {
                    try {
                        activePlayer.setMediaTime(this.currentItem.startTime);
                    }
                    catch (Exception ignored) {}
                }
                // Volume and display go in before start; updateDisplay also consumes any pending
                // command.
                this.applyVolume(activePlayer);
                this.updateDisplay();
                activePlayer.start();
                if (this.currentItem.codec != 1 || !((String)this.currentItem.createValue()).equals("capture://video")) {
                    this.started = true;
                }
                synchronized (MediaPlayerController.stateLock) {
                    if (this.stateFlags == 3) {
                        this.stateFlags = 4;
                    }
                }
            }
            catch (Exception ex) {
                // A failed start closes the player, clears currentItem and returns state 3 to
                // idle.
                this.currentItem.sendEvent(7);
                if (activePlayer != null) {
                    activePlayer.close();
                    this.callback.setFlag(false);
                    this.currentItem.player = null;
                    this.currentItem.videoControl = null;
                    this.displayModeControl = null;
                    this.resetItemState(this.currentItem);
                    this.currentItem = null;
                }
                this.fullScreenChanged = false;
                this.fullScreen = false;
                synchronized (MediaPlayerController.stateLock) {
                    if (this.stateFlags == 3) {
                        this.stateFlags = 0;
                    }
                }
            }
        }
        // State 9: read the metadata of the requested locator.
        if (this.stateFlags == 9) {
            Player metadataPlayer = null;
            InputStream resourceStream = null;
            try {
                if (this.metadataLocator.startsWith("lres://")) {
                    if ((resourceStream = this.getClass().getResourceAsStream(this.metadataLocator.substring(7))) != null && this.metadataLocator.endsWith(".mp3")) {
                        metadataPlayer = Manager.createPlayer(resourceStream, "audio/mp3");
                    }
                }
                else if (!this.metadataLocator.startsWith("http://") && !this.metadataLocator.startsWith("rtsp://")) {
                    if (!this.metadataLocator.startsWith("file:///")) {
                        this.metadataLocator = new StringBuffer().append("file:///").append(this.metadataLocator).toString();
                    }
                    metadataPlayer = Manager.createPlayer(this.metadataLocator);
                }
                if (metadataPlayer != null) {
                    // getControl needs at least a realized player; realize is used instead of
                    // prefetch.
                    metadataPlayer.realize();
                    MetaDataControl control;
                    Control[] controls;
                    // If lookup by name finds nothing, every control is scanned and the last
                    // MetaDataControl found is used.
                    if ((control = (MetaDataControl)metadataPlayer.getControl("MetaDataControl")) == null && (controls = metadataPlayer.getControls()) != null) {
                        for (int index = 0; index < controls.length; ++index) {
                            if (controls[index] instanceof MetaDataControl) {
                                control = (MetaDataControl)controls[index];
                            }
                        }
                    }
                    if (control != null) {
                        this.metadataCache.clear();
                        // Every known key is cached. A key whose read throws, or returns null,
                        // which Hashtable.put rejects with NullPointerException, is stored as an
                        // empty string.
                        for (int i = this.metadataKeys.length - 1; i >= 0; --i) {
                            try {
                                final String keyValue = control.getKeyValue(this.metadataKeys[i]);
                                this.metadataCache.put(this.metadataKeys[i], keyValue);
                            }
                            catch (Exception ex) {
                                this.metadataCache.put(this.metadataKeys[i], "");
                            }
                        }
                        // A key outside metadataKeys is not in the cache, so it is read from the
                        // control directly and may be null.
                        this.metadataValue = (String)this.metadataCache.get(this.mediaKey);
                        if (this.metadataValue == null) {
                            this.metadataValue = control.getKeyValue(this.mediaKey);
                        }
                    }
                }
                else {
                    this.metadataCache.clear();
                }
            }
            catch (Exception ex) {
                this.metadataCache.clear();
                this.metadataValue = null;
            }
            finally {
                if (metadataPlayer != null) {
                    metadataPlayer.close();
                    this.callback.setFlag(false);
                }
            }
            // Set on every path, so attachCanvas answers even after a failure.
            this.metadataReady = true;
        }
        synchronized (MediaPlayerController.stateLock) {
            // Clearing workerThread under the lock lets attachCanvas start the next pass; states
            // 1, 3, 5 and 8 wait until then.
            this.workerThread = null;
        }
    }

    /**
     * Writes only what differs from the control and adopts the level setLevel returns, so a
     * request of 120 becomes the clamped 100. Players without a VolumeControl, and any exception,
     * are ignored.
     */
    private void applyVolume(final Player player) {
        try {
            final VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl)player.getControl("VolumeControl")) != null) {
                if (this.volumeLevel != volumeControl.getLevel()) {
                    this.volumeLevel = volumeControl.setLevel(this.volumeLevel);
                }
                if (this.muted != volumeControl.isMuted()) {
                    volumeControl.setMute(this.muted);
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Stored only; applyVolume pushes it before the next start or on the next updateDisplay.
     */
    public final void setVolume(final int level) {
        this.volumeLevel = level;
    }

    public final void setMuted(final boolean muted) {
        this.muted = muted;
    }

    /**
     * Muting reports 0 but keeps the stored level for when mute is lifted.
     */
    public final int getVolume() {
        if (this.muted) {
            return 0;
        }
        return this.volumeLevel;
    }

    /**
     * Runs on attachCanvas calls in state 4 and before start in run. It returns early with no
     * item, no player, or a video item whose display is not set up yet. Any exception closes the
     * player and drops currentItem, after which attachCanvas goes to state 0.
     */
    private void updateDisplay() {
        byte command = 0;
        if (this.currentItem == null) {
            return;
        }
        if (!this.displayInitialized && !this.currentItem.audioOnly) {
            return;
        }
        if (this.currentItem.player == null) {
            return;
        }
        final Player player = (Player)this.currentItem.player;
        try {
            this.applyVolume(player);
            VideoControl videoControl;
            if ((videoControl = (VideoControl)this.currentItem.videoControl) != null) {
                // Measured whenever the video has a non-zero display width, counting from the load
                // stamp in run.
                if (videoControl.getDisplayWidth() != 0) {
                    MediaPlayerController.videoStartDelay = System.currentTimeMillis() - this.loadStartTime;
                }
                // The mode is pushed only when the orientation changed since the last push or
                // display set-up marked it dirty: at most -4096 gives mode 80, at least 4096 gives
                // 96, anything between gives 0. For example, orientation 0 after 4096 switches to
                // mode 0.
                if (this.displayModeControl != null && (MediaPlayerController.lastDisplayMode != this.currentItem.orientation || this.displayModeDirty)) {
                    if (this.currentItem.orientation <= -4096) {
                        this.displayModeControl.setDisplayMode(80);
                    }
                    else if (this.currentItem.orientation >= 4096) {
                        this.displayModeControl.setDisplayMode(96);
                    }
                    else {
                        this.displayModeControl.setDisplayMode(0);
                    }
                    MediaPlayerController.lastDisplayMode = this.currentItem.orientation;
                    this.displayModeDirty = false;
                }
                // Location and size are set only when they differ from displayBounds, which holds
                // top-left x, top-left y, width and height.
                if (videoControl.getDisplayX() != this.currentItem.displayBounds[0] || videoControl.getDisplayY() != this.currentItem.displayBounds[1]) {
                    videoControl.setDisplayLocation(this.currentItem.displayBounds[0], this.currentItem.displayBounds[1]);
                }
                if (videoControl.getDisplayWidth() != this.currentItem.displayBounds[2] || videoControl.getDisplayHeight() != this.currentItem.displayBounds[3]) {
                    videoControl.setDisplaySize(this.currentItem.displayBounds[2], this.currentItem.displayBounds[3]);
                }
                // Visibility requests: 3 hides and becomes 2, 1 shows and becomes 4; attachCanvas
                // later turns 4 into 0.
                if (this.currentItem.visibilityState == 3) {
                    videoControl.setVisible(false);
                    this.currentItem.visibilityState = 2;
                }
                else if (this.currentItem.visibilityState == 1) {
                    videoControl.setVisible(true);
                    this.currentItem.visibilityState = 4;
                }
                // Full-screen changes act only with a DisplayModeControl, but the flag is cleared
                // either way. Entering saves displayBounds and fills the canvas with mode 80;
                // leaving restores the saved bounds with mode 0. The new bounds reach the
                // VideoControl on the next call, since location and size were compared above.
                if (this.fullScreenChanged) {
                    if (this.displayModeControl != null) {
                        if (this.fullScreen) {
                            this.savedX = this.currentItem.displayBounds[0];
                            this.savedY = this.currentItem.displayBounds[1];
                            this.savedHeight = this.currentItem.displayBounds[3];
                            this.savedWidth = this.currentItem.displayBounds[2];
                            this.currentItem.displayBounds[0] = 0;
                            this.currentItem.displayBounds[1] = 0;
                            this.currentItem.displayBounds[2] = this.canvas.getWidth();
                            this.currentItem.displayBounds[3] = this.canvas.getHeight();
                            this.displayModeControl.setDisplayMode(80);
                        }
                        else {
                            this.currentItem.displayBounds[2] = this.savedWidth;
                            this.currentItem.displayBounds[3] = this.savedHeight;
                            this.currentItem.displayBounds[0] = this.savedX;
                            this.currentItem.displayBounds[1] = this.savedY;
                            this.displayModeControl.setDisplayMode(0);
                        }
                    }
                    this.fullScreenChanged = false;
                }
            }
            long pendingSeekTime;
            // Command and seek time are taken and cleared together under the lock, so each command
            // runs once; a value with no case below, such as 3, is dropped.
            synchronized (MediaPlayerController.stateLock) {
                command = this.pendingCommand;
                pendingSeekTime = this.pendingSeekTime;
                this.pendingCommand = 0;
                this.pendingSeekTime = 0L;
            }
            switch (command) {
                case 1: {
                    this.currentItem.sendEvent(1);
                    player.start();
                    // In full screen the full-screen step runs again on the next call.
                    if (this.fullScreen) {
                        this.fullScreenChanged = true;
                        break;
                    }
                    break;
                }
                case 2: {
                    player.stop();
                    break;
                }
                case 5: {
                    // Relative seek from the current media time.
                    final long mediaTime;
                    // pendingSeekTime is an offset in microseconds. At 5,000,000 an offset of
                    // -7,000,000 gives -2,000,000, clamped to 0; with a duration of 10,000,000 an
                    // offset of +7,000,000 gives 12,000,000, past the end, so the item goes to
                    // resumeItem instead. With unknown duration the target is used unclamped.
                    if ((mediaTime = player.getMediaTime()) == Player.TIME_UNKNOWN) {
                        break;
                    }
                    final long duration = player.getDuration();
                    long target = mediaTime + pendingSeekTime;
                    if (duration != Player.TIME_UNKNOWN) {
                        if (target < 0L) {
                            target = 0L;
                        }
                        else if (target > duration) {
                            this.resumeItem(this.currentItem);
                            break;
                        }
                    }
                    this.currentItem.sendEvent(1);
                    player.setMediaTime(target);
                    // sendEvent(5) fires only if the player was already running when the seek was
                    // made.
                    if (player.getState() == Player.STARTED) {
                        this.currentItem.sendEvent(5);
                    }
                    player.start();
                    break;
                }
                case 4: {
                    // Absolute seek.
                    final long duration;
                    // Same clamping as the relative seek, applied to the absolute time: a negative
                    // time becomes 0, and a time past the duration goes to resumeItem.
                    if ((duration = player.getDuration()) != Player.TIME_UNKNOWN) {
                        if (pendingSeekTime < 0L) {
                            pendingSeekTime = 0L;
                        }
                        else if (pendingSeekTime > duration) {
                            this.resumeItem(this.currentItem);
                            break;
                        }
                    }
                    this.currentItem.sendEvent(1);
                    player.setMediaTime(pendingSeekTime);
                    if (player.getState() == Player.STARTED) {
                        this.currentItem.sendEvent(5);
                    }
                    player.start();
                    break;
                }
            }
        }
        catch (Exception ex) {
            this.currentItem.sendEvent(7);
            if (player != null) {
                player.close();
                this.callback.setFlag(false);
                this.currentItem.player = null;
                this.resetItemState(this.currentItem);
                this.currentItem = null;
            }
        }
    }

    /**
     * Turns a centred rectangle into displayBounds as top-left x, y, width and height; audio-only
     * items are left alone. Centre (120, 160) with size 100 by 60 gives [70, 130, 100, 60]; with
     * orientation 4096 the sides swap first, giving [90, 110, 60, 100].
     */
    public static void setDisplayBounds(final MediaPlayback mediaPlayback, final int centerX, final int centerY, int width, int height, final int orientation, final int areaWidth, final int areaHeight) {
        if (mediaPlayback == null) {
            return;
        }
        if (mediaPlayback.audioOnly) {
            return;
        }
        mediaPlayback.orientation = orientation;
        // Rotated output swaps width and height.
        if (mediaPlayback.orientation <= -4096 || mediaPlayback.orientation >= 4096) {
            final int swap = width;
            width = height;
            height = swap;
        }
        mediaPlayback.displayBounds[0] = centerX - (width >> 1);
        mediaPlayback.displayBounds[1] = centerY - (height >> 1);
        mediaPlayback.displayBounds[2] = width;
        mediaPlayback.displayBounds[3] = height;
    }

    /**
     * Records a request only: showing moves 2 or 3 to 1, hiding moves 0 or 1 to 3, and other
     * states stay. updateDisplay applies it.
     */
    public static void updateVisibility(final MediaPlayback mediaPlayback, final boolean visible) {
        if (mediaPlayback == null) {
            return;
        }
        if (visible) {
            if (mediaPlayback.visibilityState == 2 || mediaPlayback.visibilityState == 3) {
                mediaPlayback.visibilityState = 1;
            }
        }
        else if (mediaPlayback.visibilityState == 0 || mediaPlayback.visibilityState == 1) {
            mediaPlayback.visibilityState = 3;
        }
    }

    /**
     * Only a real change raises fullScreenChanged, so repeated calls do not save the full-screen
     * bounds over the window bounds.
     */
    public final void setFullScreen(final boolean fullScreen) {
        if (this.fullScreen != fullScreen) {
            this.fullScreen = fullScreen;
            this.fullScreenChanged = true;
        }
    }

    /**
     * Command 3 on the current item in state 3 or 4 calls resumeItem at once; during loading,
     * state 2, it is kept as pendingCommand for run whatever item is passed. Other commands on the
     * current item are stored with startTime for updateDisplay. For an item that is not current,
     * commands 4 and 5 only store startTime on it, and run seeks there before starting; anything
     * else is dropped.
     */
    public final void sendCommand(final MediaPlayback mediaPlayback, final byte command, final long startTime) {
        synchronized (MediaPlayerController.stateLock) {
            if (((this.stateFlags == 4 || this.stateFlags == 3) && this.currentItem == mediaPlayback) || (this.stateFlags == 2 && command == 3)) {
                if (this.stateFlags == 2) {
                    this.pendingCommand = 3;
                }
                else if (command != 3) {
                    this.pendingCommand = command;
                    this.pendingSeekTime = startTime;
                }
                else {
                    this.resumeItem(this.currentItem);
                }
            }
            else if ((command == 5 || command == 4) && mediaPlayback != null) {
                mediaPlayback.startTime = startTime;
            }
        }
    }

    /**
     * Called again and again with the canvas and a 4-int array. It stores the canvas, moves the
     * state forward, and returns true with the video rectangle copied into bounds only in state 4
     * while a video item is shown.
     */
    public final boolean attachCanvas(final Object canvas, final int[] bounds) {
        boolean result = false;
        synchronized (MediaPlayerController.stateLock) {
            this.canvas = (Canvas)canvas;
            switch (this.stateFlags) {
                case 1:
                case 5: {
                    if (this.workerThread == null) {
                        if (this.stateFlags == 1) {
                            // State 1 waits until isFinished returns true; state 5 becomes 6
                            // without waiting. In both cases the selected item becomes
                            // loadingItem, so state 6 frees it too.
                            if (this.selectedItem.isFinished()) {
                                this.stateFlags = 2;
                            }
                            else {
                                return result;
                            }
                        }
                        else {
                            this.stateFlags = 6;
                        }
                        this.loadingItem = this.selectedItem;
                        this.selectedItem = null;
                        (this.workerThread = new Thread(this)).start();
                        break;
                    }
                    break;
                }
                case 4: {
                    if (this.currentItem != null) {
                        // Nothing happens until the caller passes a bounds array and the item has
                        // displayBounds.
                        if (bounds != null && this.currentItem.displayBounds != null) {
                            this.updateDisplay();
                            if (this.currentItem != null) {
                                if (!this.currentItem.audioOnly && (this.currentItem.visibilityState == 0 || this.currentItem.visibilityState == 1)) {
                                    result = true;
                                    System.arraycopy(this.currentItem.displayBounds, 0, bounds, 0, 4);
                                }
                                else if (this.currentItem.visibilityState == 4) {
                                    this.currentItem.visibilityState = 0;
                                }
                            }
                            else {
                                // updateDisplay dropped the item after a failure, so the machine
                                // goes idle.
                                this.stateFlags = 0;
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.workerThread == null) {
                        if (this.currentItem != null) {
                            if (!this.currentItem.audioOnly) {
                                this.canvas = (Canvas)canvas;
                                // The player's controls are read once per item: sourceSize stays
                                // set until resetItemState.
                                if (this.currentItem != null && this.currentItem.sourceSize == null && this.currentItem.player != null) {
                                    final Player player = (Player)this.currentItem.player;
                                    try {
                                        if (!this.currentItem.audioOnly) {
                                            final VideoControl videoControl = (VideoControl)player.getControl("VideoControl");
                                            this.displayModeControl = (DisplayModeControl)player.getControl("DisplayModeControl");
                                            // A player without a VideoControl is treated as audio
                                            // from now on.
                                            if (videoControl == null) {
                                                this.currentItem.audioOnly = true;
                                            }
                                            else {
                                                this.currentItem.sourceSize = new int[2];
                                                this.currentItem.sourceSize[0] = videoControl.getSourceWidth();
                                                this.currentItem.sourceSize[1] = videoControl.getSourceHeight();
                                                this.currentItem.videoControl = videoControl;
                                                this.currentItem.enabled = true;
                                            }
                                        }
                                    }
                                    catch (Exception ex) {
                                        this.currentItem.sendEvent(7);
                                        if (player != null) {
                                            player.close();
                                            this.callback.setFlag(false);
                                            this.currentItem.player = null;
                                            this.resetItemState(this.currentItem);
                                            this.currentItem = null;
                                        }
                                    }
                                }
                                if (this.displayInitPending) {
                                    this.canvas = (Canvas)canvas;
                                    try {
                                        if (this.currentItem.videoControl != null) {
                                            // Rotated items swap sides, then the centre in
                                            // displayBounds becomes the top-left corner, as
                                            // setDisplayBounds does.
                                            if (this.currentItem.orientation <= -4096 || this.currentItem.orientation >= 4096) {
                                                final int swap = this.currentItem.displayBounds[3];
                                                this.currentItem.displayBounds[3] = this.currentItem.displayBounds[2];
                                                this.currentItem.displayBounds[2] = swap;
                                            }
                                            this.currentItem.displayBounds[0] -= this.currentItem.displayBounds[2] >> 1;
                                            this.currentItem.displayBounds[1] -= this.currentItem.displayBounds[3] >> 1;
                                            final VideoControl videoControl = (VideoControl)this.currentItem.videoControl;
                                            // displayModeDirty makes the next updateDisplay push
                                            // the orientation mode even if it matches
                                            // lastDisplayMode.
                                            this.callback.setFlag(true);
                                            videoControl.initDisplayMode(257, this.canvas);
                                            videoControl.setDisplayLocation(this.currentItem.displayBounds[0], this.currentItem.displayBounds[1]);
                                            videoControl.setDisplaySize(this.currentItem.displayBounds[2], this.currentItem.displayBounds[3]);
                                            this.displayInitialized = true;
                                            this.displayModeDirty = true;
                                        }
                                    }
                                    catch (Exception ex) {
                                        this.currentItem.sendEvent(7);
                                    }
                                }
                            }
                            else {
                                // Audio-only items need no display set-up, so they are marked
                                // ready at once.
                                this.displayInitPending = true;
                            }
                        }
                        // The worker starts once set-up is marked pending; if a failure above
                        // dropped the item, the machine goes idle.
                        if (this.displayInitPending) {
                            if (this.currentItem != null) {
                                (this.workerThread = new Thread(this)).start();
                            }
                            else {
                                this.stateFlags = 0;
                            }
                        }
                        break;
                    }
                    break;
                }
                // Capture items skip the isFinished wait and go to loading at once.
                case 8: {
                    if (this.workerThread == null) {
                        this.stateFlags = 2;
                        this.loadingItem = this.selectedItem;
                        this.selectedItem = null;
                        (this.workerThread = new Thread(this)).start();
                        break;
                    }
                    break;
                }
                case 9: {
                    if (this.metadataReady) {
                        String value;
                        // The answer is delivered once through callback.setSetting, an empty
                        // string being passed as null, and the machine then goes idle.
                        if ((value = this.metadataValue) != null && this.metadataValue.equals("")) {
                            value = (this.metadataValue = null);
                        }
                        this.callback.setSetting(value);
                        this.metadataReady = false;
                        synchronized (MediaPlayerController.stateLock) {
                            this.stateFlags = 0;
                        }
                        break;
                    }
                    break;
                }
                case 0: {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Only MediaItem capture sources with a video control qualify; getSnapshot(null) asks for the
     * default image encoding, and media or security failures give null.
     */
    public static byte[] getSnapshot(final MediaPlayback mediaPlayback) {
        if (!(mediaPlayback instanceof MediaItem)) {
            return null;
        }
        if (!((MediaItem)mediaPlayback).createValue().equals("capture://video")) {
            return null;
        }
        try {
            if (mediaPlayback.videoControl == null) {
                return null;
            }
            return ((VideoControl)mediaPlayback.videoControl).getSnapshot(null);
        }
        catch (MediaException ex) {
            return null;
        }
        catch (SecurityException ex) {
            return null;
        }
    }

    /**
     * Records from a capture source with a video control into a new in-memory stream; refused if a
     * recording is running, if the player has no RecordControl, or on a security failure.
     */
    public final boolean startRecording(final MediaPlayback mediaPlayback) {
        if (this.recordControl != null) {
            return false;
        }
        if (!(mediaPlayback instanceof MediaItem)) {
            return false;
        }
        if (!((MediaItem)mediaPlayback).createValue().equals("capture://video")) {
            return false;
        }
        try {
            if (mediaPlayback.videoControl == null) {
                return false;
            }
            this.recordControl = (RecordControl)((Player)mediaPlayback.player).getControl("RecordControl");
            if (this.recordControl == null) {
                return false;
            }
            this.recordStream = new ByteArrayOutputStream();
            this.recordControl.setRecordStream(this.recordStream);
            this.recordControl.startRecord();
            return this.started = true;
        }
        catch (SecurityException ex) {
            this.recordControl = null;
            return false;
        }
    }

    /**
     * Stops and commits the recording into recordStream, sends command 3 for the current item,
     * sets state 0 and returns the recorded bytes. A security or I/O failure returns null;
     * recordControl is cleared on these paths so a new recording can start.
     */
    public final byte[] stopRecording() {
        if (this.recordControl == null) {
            return null;
        }
        try {
            this.recordControl.stopRecord();
            this.started = false;
            this.recordControl.commit();
            this.sendCommand(this.currentItem, (byte)3, -1L);
            this.stateFlags = 0;
        }
        catch (SecurityException ex) {
            this.recordControl = null;
            return null;
        }
        catch (IOException ex) {
            this.recordControl = null;
            return null;
        }
        this.recordControl = null;
        return this.recordStream.toByteArray();
    }

    /**
     * Sets state 9 at once. If the locator matches the previous one and the key is already cached,
     * metadataReady is set and attachCanvas delivers the value without a worker. Otherwise a new
     * locator clears the cache and a worker reads the metadata.
     */
    public final void loadMetadata(String locator, final String mediaKey) {
        synchronized (MediaPlayerController.stateLock) {
            this.stateFlags = 9;
        }
        // Reuse the cached values when the same locator is asked for again, with or without the file:/// prefix.
        if (this.metadataLocator != null && (locator.equals(this.metadataLocator) || locator.equals(this.metadataLocator.substring(8)) || locator.startsWith("file:///") && this.metadataLocator.equals(locator.substring(8)))) {
            this.metadataValue = (String)this.metadataCache.get(mediaKey);
            if (this.metadataValue != null) {
                this.metadataReady = true;
                return;
            }
        }
        else {
            this.metadataCache.clear();
        }
        this.metadataLocator = locator;
        this.mediaKey = mediaKey;
        (this.workerThread = new Thread(this)).start();
    }

    /**
     * Only event 5 counts; startupLatency becomes the milliseconds since the load began in run.
     */
    public final void recordStartupDelay(final byte event) {
        if (event == 5) {
            MediaPlayerController.startupLatency = System.currentTimeMillis() - this.loadStartTime;
        }
    }
}

/*
 * Starts the tag reader and holds the static state its screens share. While the class is
 * initialised, s, i and b register every setting's default with Localization, and each field keeps
 * the index that later code passes to Localization.getStringAt or getBooleanAt. Once per VM,
 * startApp loads the settings file, works out the camera modes, fonts and layout positions, and
 * parses the layout. For each new MIDlet object it then reads the parameters record, builds the
 * screens and opens the first one. quit, isCameraAvailable and the URL helpers rely on what
 * startApp set up, so they must only be called after it has run.
 */
package ralsavia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import app.action.Action;
import app.action.PlatformActionHandler;
import app.action.Registry;
import app.axml.AxmlParser;
import app.axml.LayoutTagHandler;
import app.config.Localization;
import app.data.PageTagHandler;
import app.sms.SmsSender;
import app.ui.AppImage;
import app.ui.FontWrapper;
import app.ui.menu.CommandBar;
import app.ui2.ScreenLayout;
import app.util.Log;
import app.util.TagAttributes;
import camera.CameraCanvas;
import camera.CameraCanvas2;

/**
 * The tag reader (MIDlet-1). Its settings are Localization entries (defaults here, overridden by /localization.txt),
 * its screens and actions come from /layout.axml and the screen classes, its parameters and history live in the
 * record store "mobiletag" (record 1 = Operator, UUID, state_sound, state_vibreur).
 */
public final class TagDecodeMidlet extends MIDlet {

    // --- texts
    public static int aboutLabelKey = s("L_MTAG_ABOUT", "About");
    /**
     * Field initialisers run in the order written, when the class is initialised and so before
     * startApp. Every key is therefore registered before /localization.txt is read, and each field
     * keeps the index returned for its key.
     */
    public static int actionErrorIndex = s("L_MTAG_ACTION_ERROR", "The phone could not do this action.");
    public static int alertLabelIndex = s("L_MTAG_ALERT_LABEL", "Exit");
    public static int allLabelIndex = s("L_MTAG_ALL", "all");
    public static int callPromptIndex = s("L_MTAG_CALL_PROMPT", "Call");
    public static int smsFailedIndex = s("L_MTAG_SMS_FAILED", "The SMS could not be sent.");
    public static int codeHintKey = s("L_MTAG_CODE_HINT", "16 digits, e.g. 0140123456789");
    public static int codeLabelIndex = s("L_MTAG_CODE_LABEL", "Code");
    public static int codeLabelKey = s("L_MTAG_CODE_TEXT", "Type the code printed under the tag:");
    public static int recommendTextIndex = s("L_MTAG_RECOMMEND_TEXT", "Read 2D tags with your phone: try MobileTag!");
    public static int codeTitleIndex = s("L_MTAG_CODE_TITLE", "Type the code of the tag instead?");
    public static int connectingKey = s("L_MTAG_SENDING", "Sending the SMS...");
    public static int connectionErrorKey = s("L_MTAG_CONNECTION_ERROR", "The server could not be reached.");
    public static int contactErrorIndex = s("L_MTAG_CONTACT_ERROR", "The contact could not be saved.");
    public static int contactLabelIndex = s("L_MTAG_CONTACT_LABEL", "Call");
    public static int contactSavedIndex = s("L_MTAG_CONTACT_SAVED", "The contact was saved.");
    public static int contactTextIndex = s("L_MTAG_CONTACT_SUBTITLE", "Phone number");
    public static int contactTitleIndex = s("L_MTAG_CONTACT_TITLE", "Phone tag");
    public static int smsSentIndex = s("L_MTAG_SMS_SENT", "The SMS was sent.");
    public static int decodeKeyIndex = s("L_MTAG_DECODE_KEY", "mtag");
    public static int deleteAllConfirmIndex = s("L_MTAG_DELETE_ALL_CONFIRM", "Delete the whole history?");
    public static int deleteConfirmIndex = s("L_MTAG_DELETE_CONFIRM", "Delete this entry?");
    public static int deleteLabelIndex = s("L_MTAG_DELETE", "Delete");
    public static int editLabelIndex = s("L_MTAG_EDIT", "Edit");
    public static int editUnavailableIndex = s("L_MTAG_RENAME_UNAVAILABLE", "This entry cannot be renamed.");
    public static int emptyCodeKey = s("L_MTAG_EMPTY_CODE", "Please type a code.");
    public static int encodedContactTitleIndex = s("L_MTAG_INDIRECT_CONTACT", "Call this contact?");
    public static int encodedSmsTitleIndex = s("L_MTAG_INDIRECT_SMS", "Send this SMS?");
    public static int encodedUrlTitleIndex = s("L_MTAG_INDIRECT_URL", "Open this web page?");
    public static int encodedVCardTitleIndex = s("L_MTAG_INDIRECT_VCARD", "Get this contact card?");
    public static int exitLabelKey = s("L_MTAG_EXIT", "Exit");
    public static int helpLabelKey = s("L_MTAG_HELP", "Help");
    public static int historyLabelIndex = s("L_MTAG_HISTORY_NAME", "Name");
    public static int historyLabelKey = s("L_MTAG_HISTORY", "History");
    public static int historyTitleIndex = s("L_MTAG_HISTORY_TITLE", "History");
    public static int infoLinesIndex = s("L_MTAG_ABOUT_LINES", "MobileTag reader|Version xx.xx.xx|(c) Ralsavia");
    public static int infoTextIndex = s("L_MTAG_ABOUT_TITLE", "About");
    public static int invalidCodeIndex = s("L_MTAG_INVALID_CODE", "This code is not valid.");
    public static int invalidResponseKey = s("L_MTAG_INVALID_RESPONSE", "The server's answer is not valid.");
    public static int noLabelIndex = s("L_MTAG_NO", "No");
    public static int openLabelIndex = s("L_MTAG_OPEN", "Open");
    public static int operatorIndex = s("L_MTAG_OPERATOR", "mobiletag");
    public static int operatorPromptIndex = s("L_MTAG_OPERATOR_PROMPT", "Call");
    public static int operatorSuffixIndex = s("L_MTAG_OPERATOR_SUFFIX", "?");
    public static int parametersTitleIndex = s("L_MTAG_SETTINGS_TITLE", "Settings");
    public static int restartTextIndex = s("L_MTAG_RESTART", "Restarting...");
    public static int saveErrorIndex = s("L_MTAG_SAVE_ERROR", "The history could not be saved.");
    public static int saveLabelKey = s("L_MTAG_SAVE", "Save");
    public static int sendFormTitleKey = s("L_MTAG_RECOMMEND_TITLE", "Friend's number");
    public static int sendLabelKey = s("L_MTAG_RECOMMEND", "Send");
    public static int settingsLabelKey = s("L_MTAG_SETTINGS", "Settings");
    public static int shortCodeKey = s("L_MTAG_SHORT_CODE", "This code is too short.");
    public static int smsFormatErrorIndex = s("L_MTAG_SMS_FORMAT", "This SMS tag is not valid.");
    public static int smsHintKey = s("L_MTAG_SMS_HINT", "Send it, or edit it first.");
    public static int smsMessageLabelIndex = s("L_MTAG_SMS_MESSAGE", "Message:");
    public static int smsRecipientLabelIndex = s("L_MTAG_SMS_TO", "To: ");
    public static int smsSendLabelKey = s("L_MTAG_SMS_SEND", "Send");
    public static int smsTextIndex = s("L_MTAG_SMS_SUBTITLE", "SMS");
    public static int smsTextLabelKey = s("L_MTAG_SMS_TEXT", "Message");
    public static int snapshotTitleIndex = s("L_MTAG_SNAPSHOT", "Snapshot");
    public static int soundLabelIndex = s("L_MTAG_SOUND", "Sound");
    public static int splashTextKey = s("L_MTAG_CALLING", "Calling...");
    public static int titleKey = s("L_MTAG_MENU_TITLE", "Menu");
    public static int unsupportedCodeIndex = s("L_MTAG_UNSUPPORTED", "This kind of tag is not supported.");
    public static int updateLabelKey = s("L_MTAG_UPDATE", "Update");
    public static int urlCancelIndex = s("L_MTAG_URL_CANCEL", "Cancel");
    public static int urlConfirmIndex = s("L_MTAG_URL_OPEN", "Open");
    public static int urlOperatorTextIndex = s("L_MTAG_URL_SUBTITLE", "Web page");
    public static int vcardHeaderIndex = s("L_MTAG_VCARD_HEADER", "Contact card");
    public static int vcardTextIndex = s("L_MTAG_VCARD_SUBTITLE", "Contact card");
    public static int vcardTitleIndex = s("L_MTAG_VCARD_TITLE", "vCard");
    public static int vcardTitleKey = s("L_MTAG_VCARD_FORM", "Contact");
    public static int vcardUnsupportedIndex = s("L_MTAG_VCARD_UNSUPPORTED", "Contact tags are not supported.");
    public static int vibrationLabelIndex = s("L_MTAG_VIBRATION", "Vibration");
    public static int waitMessageKey = s("L_MTAG_WAIT", "Please wait...");
    public static int yesLabelIndex = s("L_MTAG_YES", "Yes");

    // --- server addresses
    public static int updateUrlKey = s("L_MTAG_UPDATE_URL", "http://127.0.0.1:18080/update");
    public static int uuidUrlKey = s("L_MTAG_UUID_URL", "http://127.0.0.1:18080/uuid");
    /**
     * decode builds its request from the value stored under this index.
     */
    public static int resolveUrlKey = s("L_MTAG_RESOLVE_URL", "http://127.0.0.1:18080/resolve");
    public static int userAgentUrlKey = s("L_MTAG_USER_AGENT_URL", "http://127.0.0.1:18080/useragent");
    public static int connectTimeoutKey = i("L_MTAG_CONNECT_TIMEOUT", "10000");
    public static int timeoutKey = i("L_MTAG_USER_AGENT_TIMEOUT", "10000");

    // --- which tags are read, and how
    public static int contactEnabledIndex = b("L_MTAG_TEL", "true");
    public static int vcardEnabledIndex = b("L_MTAG_VCARD", "true");
    public static int smsEnabledIndex = b("L_MTAG_SMS", "true");
    public static int urlEnabledIndex = b("L_MTAG_URL", "true");
    public static int encodedContactEnabledIndex = b("L_MTAG_INDIRECT_TEL", "true");
    public static int encodedVCardEnabledIndex = b("L_MTAG_INDIRECT_VCARD_ON", "true");
    public static int encodedSmsEnabledIndex = b("L_MTAG_INDIRECT_SMS_ON", "true");
    public static int encodedUrlEnabledIndex = b("L_MTAG_INDIRECT_URL_ON", "true");
    public static int encodedContactLocalIndex = b("L_MTAG_INDIRECT_TEL_LOCAL", "false");
    public static int encodedVCardLocalIndex = b("L_MTAG_INDIRECT_VCARD_LOCAL", "false");
    public static int encodedSmsLocalIndex = b("L_MTAG_INDIRECT_SMS_LOCAL", "false");
    public static int encodedUrlLocalIndex = b("L_MTAG_INDIRECT_URL_LOCAL", "false");
    public static int animationsKey = b("L_MTAG_ANIMATIONS", "true");
    public static int exitAfterDecodeIndex = b("L_MTAG_EXIT_AFTER_URL", "false");
    public static int exitAfterSaveIndex = b("L_MTAG_EXIT_AFTER_CALL", "false");
    public static int exitAfterUpdateKey = b("L_MTAG_EXIT_AFTER_UPDATE", "false");
    public static int profileScreenIndex = b("L_MTAG_CALLING_SCREEN", "false");
    public static int confirmExitKey = b("L_MTAG_MENU_WAIT", "false");

    // --- look
    public static int colorBannerKey = b("L_MTAG_COLOR_BANNER", "true");
    public static int bannerAlphaKey = i("L_MTAG_BANNER_ALPHA", "160");
    public static int rowHeightKey = i("L_MTAG_ROW_HEIGHT", "18");
    public static int rowSpacingKey = i("L_MTAG_ROW_SPACING", "2");
    public static int itemTextOffsetKey = i("L_MTAG_ITEM_TEXT_OFFSET", "2");
    public static int inputMarginKey = i("L_MTAG_INPUT_MARGIN", "10");
    public static int inputOffsetKey = i("L_MTAG_INPUT_OFFSET", "6");
    public static int restartDelayIndex = i("L_MTAG_RESTART_DELAY", "1000");
    public static int scaleSnapshotIndex = b("L_MTAG_SCALE_SNAPSHOT", "false");
    public static int snapshotCropWidthIndex = i("L_MTAG_SNAPSHOT_CROP_WIDTH", "0");
    public static int snapshotCropHeightIndex = i("L_MTAG_SNAPSHOT_CROP_HEIGHT", "0");

    // --- camera and decoder. The two camera screens name some of these twice; one entry each: keyRotation =
    // transformIndex, keyShowSnapshot = notifyIndex, keyNextPause = notifyDelayIndex, keyShowNote = showHintIndex,
    // keyNoteText = hintTextIndex, keyNotePause = hintDelayIndex, keyDecodePause = captureDelayIndex, keyFrameDelay =
    // frameDelayIndex, keyNoTagText = notDecodedIndex, keyCameraError = restartNoticeIndex, keyInitError =
    // playerErrorIndex, keyTitle1 / keyTitle2 = warningTitleIndex / warningTextIndex, keySoundMode = systemSoundIndex,
    // noLabelIndex = keyDeviceModel, exitLabelKey = exitLabelIndex, filterAKey / filterCKey / filterDKey =
    // noiseFilterIndex / cleanerFilterIndex / sharpenFilterKey
    public static int decodeWidthKey = i("L_MTAG_DM_SIZE", "160");
    public static int decodeHeightKey = i("L_MTAG_DM_SIZE_BIS", "120");
    public static int maxTrialsKey = i("L_MTAG_MAX_TRIALS", "3");
    public static int scaleFilterKey = b("L_MTAG_FILTRE_SCALE", "false");
    public static int sharpenFilterKey = b("L_MTAG_FILTRE_SHARPEN", "false");
    public static int noiseFilterIndex = b("L_MTAG_FILTRE_NOISE", "false");
    public static int cleanerFilterIndex = b("L_MTAG_FILTRE_CLEANER", "false");
    public static int keyAutoFocus = b("L_MTAG_CAM_AUTOFOCUS", "false");
    public static int keyAutoFocusMode = i("L_MTAG_CAM_AUTOFOCUS_MODE", "0");
    public static int keyBottomGap = i("L_MTAG_CAM_BOTTOM_GAP", "0");
    public static int keyCameraError = s("L_MTAG_CAM_ERROR", "The camera must restart.");
    public static int keyCamHeight = i("L_MTAG_CAM_HEIGHT", "120");
    public static int keyCamWidth = i("L_MTAG_CAM_WIDTH", "160");
    public static int keyCamX = i("L_MTAG_CAM_X", "8");
    public static int keyCamY = i("L_MTAG_CAM_Y", "30");
    public static int keyCameraOptions = b("L_MTAG_CAM_OPTIONS", "false");
    public static int keyShowNote = b("L_MTAG_CAM_NOTE", "false");
    public static int keyFrameDelay = i("L_MTAG_CAM_FRAMES", "500");
    public static int keyFullscreen = b("L_MTAG_CAM_FULLSCREEN", "false");
    public static int keyNotePause = i("L_MTAG_CAM_NOTE_PAUSE", "500");
    public static int keyIdleDelay = i("L_MTAG_CAM_IDLE", "0");
    public static int keyInitError = s("L_MTAG_CAM_INIT_ERROR", "The camera could not be started.");
    public static int keyLeftLabel = s("L_MTAG_CAM_LEFT", "Scan");
    public static int keyMacroEnabled = b("L_MTAG_CAM_MACRO", "false");
    public static int keyNextPause = i("L_MTAG_CAM_SNAPSHOT_PAUSE", "500");
    public static int keyNoPictureMsg = s("L_MTAG_CAM_NO_PICTURE", "No picture was taken.");
    public static int keyNoTagText = s("L_MTAG_CAM_NO_TAG", "No tag was found in the picture.");
    public static int keyNoteText = s("L_MTAG_CAM_NOTE_TEXT", "Hold the phone still.");
    public static int keyDecodePause = i("L_MTAG_CAM_DECODE_PAUSE", "0");
    public static int keyRestartOnResume = b("L_MTAG_CAM_RESTART_ON_RESUME", "true");
    public static int keyRetry = b("L_MTAG_CAM_RETRY", "true");
    public static int keyRetryMsg = s("L_MTAG_CAM_RETRY_TEXT", "The camera failed. Try again?");
    public static int keyRetryOnFail = b("L_MTAG_CAM_RETRY_ON_FAIL", "false");
    public static int keyRotation = i("L_MTAG_CAM_ROTATION", "0");
    public static int keyShowSnapshot = b("L_MTAG_CAM_SHOW_SNAPSHOT", "false");
    public static int keyShowNoteAfter = b("L_MTAG_CAM_NOTE_AFTER", "false");
    public static int keyShutterFeedback = b("L_MTAG_CAM_SHUTTER", "false");
    public static int keySoundMode = i("L_MTAG_CAM_SOUND_MODE", "0");
    public static int keyTitle1 = s("L_MTAG_CAM_TITLE1", "Aim at the tag");
    public static int keyTitle2 = s("L_MTAG_CAM_TITLE2", "and press Fire");
    public static int keyWarmup = i("L_MTAG_CAM_WARMUP", "0");
    public static int retryDelayIndex = i("L_MTAG_CAM_RETRY_DELAY", "0");
    public static int scanLabelIndex = s("L_MTAG_CAM_SCAN", "Scan");
    public static int scanProgressIndex = s("L_MTAG_CAM_SCANNING", "...");

    // --- state. One field each for: capturedImage = snapshot; rotatedSnapshot = decodeImage = previewImage =
    // snapshotImage; decodedImage = debugImage; originalImage = debugSourceImage; fullscreenMode = manualCapture =
    // snapshotMode; altMode = autoCapture = automaticMode; suppressEvents = closing; showMenuOnReturn =
    // openMenuAfterScan; optionsEnabled = stayOnFailure; soundState = soundSetting = deviceModel = primaryOption;
    // vibrationState = vibrationSetting = deviceModelAlt; uuid = secondaryOption; codeParser = resultHandler =
    // resultSink = tagResolver (parse); cameraCanvas2 = primaryCamera; cameraCanvas = secondaryCamera; isCameraAvailable
    // = checkPermission
    public static TagDecodeMidlet instance;
    /**
     * Empty until startApp copies the MIDlet-Version attribute into it; buildUrl sends whatever it
     * holds at that moment.
     */
    public static String version = "";
    /**
     * Opened again on each start of a new MIDlet object; its record 1 holds the four parameters
     * read into the fields below.
     */
    public static HistoryStore historyStore;
    /**
     * Each holds the value found in record 1 by TagAttributes.findAttribute; on a store that
     * startApp has just filled with defaults, all four are "NONE".
     */
    public static String operator, uuid, soundState, vibrationState;
    public static CodeParser codeParser;
    public static TagDecoder tagDecoder;
    public static Command backCommand;
    public static Displayable currentScreen;
    public static String captureMode = "code";
    /**
     * startApp sets at most one of cameraMode and guardedCameraMode, and leaves both false when
     * the camera is switched off.
     */
    public static boolean debugMode, cameraMode, guardedCameraMode, actionFlag;
    /**
     * Only one camera screen is built, chosen by Localization.camInitPlayerIndex; the other field
     * stays null, and startApp opens whichever one is set.
     */
    public static CameraCanvas cameraCanvas;
    public static CameraCanvas2 cameraCanvas2;
    public static boolean fullscreenMode = true, altMode, optionsEnabled, suppressEvents, showMenuOnReturn;
    public static AppImage capturedImage, rotatedSnapshot, decodedImage, originalImage;

    // --- look
    public static FontWrapper titleFont, textFont, bodyFont, labelFont, listFont, smallFont, itemFont, dialogFont,
            lineFont, statusFont;
    public static int foregroundColor = 0x202020, textColor = 0x202020, accentColor = 0x004080, themeColor = 0x2060C0,
            frameColor = 0x2060C0, helpScrollColor = 0x2060C0;
    public static AppImage headerImage;
    /**
     * titleY, subtitleY and noticeY are computed once, in the one-time block of startApp, from the
     * header image, the fonts and ScreenLayout.
     */
    public static int titleY, noticeY, subtitleY, separatorWidth = 1, screenStyle, bigFormatItem;
    public static String header = "$", headerTitle = "$", helpText = "Help";
    public static boolean compactMode, hideText;

    /**
     * Static, so the one-time setup in startApp runs only once, even if the platform later builds
     * a new MIDlet object.
     */
    private static boolean initialized;

    /**
     * Registers a text setting under key with its default value, using type 0, and returns the
     * index to read it back with Localization.getStringAt.
     */
    private static int s(String key, String value) {
        return Localization.register(key, value, 0);
    }

    /**
     * Same as s but with type 1, used for the numeric settings; the default is still given as a
     * string, such as "10000" or "160".
     */
    private static int i(String key, String value) {
        return Localization.register(key, value, 1);
    }

    /**
     * Type 2, used for the true/false settings read with Localization.getBooleanAt, such as
     * keyCameraOptions in startApp.
     */
    private static int b(String key, String value) {
        return Localization.register(key, value, 2);
    }

    /**
     * The platform calls this on the first start and again on each resume after a pause. The check
     * against instance makes a resume of the same object return at once, so the record store and
     * screens are not rebuilt.
     */
    protected void startApp() {
        if (instance == this) {
            return;
        }
        instance = this;
        // Logging is set up first because loadImage, called a few lines down for the header,
        // reports its failures through Log.
        Log.init(Display.getDisplay(this));
        if (!initialized) {
            initialized = true;
            // The file is loaded after the device parameters and all the class-level
            // registrations, so the getBoolean calls that follow already see its values.
            Localization.registerDeviceParams();
            new Localization(true);
            Localization.loadFile("/localization.txt");
            debugMode = CommandBar.debugEnabled = Localization.getBoolean("L_DEV_DEBUG");
            // Examples: camOff true leaves both modes false. With the camera on and
            // L_REPEAT_STOP_NEEDED true, only guardedCameraMode is set; with it false, only
            // cameraMode.
            boolean camera = !Localization.getBooleanAt(Localization.camOffIndex);
            guardedCameraMode = camera && Localization.getBoolean("L_REPEAT_STOP_NEEDED");
            cameraMode = camera && !guardedCameraMode;
            version = getAppProperty("MIDlet-Version");
            titleFont = FontWrapper.create(0, 1, 0);
            // Each chained assignment makes several font fields point to one shared FontWrapper
            // object rather than to separate copies.
            textFont = bodyFont = lineFont = listFont = itemFont = FontWrapper.create(0, 0, 0);
            labelFont = dialogFont = statusFont = FontWrapper.create(0, 1, 8);
            smallFont = FontWrapper.create(0, 0, 8);
            // loadImage yields null on failure, yet titleY and subtitleY below read this image's
            // height, so /header.png has to be present.
            headerImage = loadImage("/header.png");
            // The handler objects are not stored, so only what their constructors do takes effect;
            // all of them are built before /layout.axml is parsed.
            new Registry();
            new MainActionHandler();
            new SmsSender();
            new LayoutTagHandler();
            new PageTagHandler();
            new AxmlParser().parse("/layout.axml");
            // Centres the title font vertically in the header. Example: with contentTop 0, a
            // header 30 high and a font 14 high, titleY is (30 - 14) / 2 = 8.
            titleY = ScreenLayout.contentTop + (headerImage.getHeight() - titleFont.font.getHeight()) / 2;
            // Places the subtitle 2 pixels below the header. Example: with contentTop 0 and a
            // header 30 high, subtitleY is 32.
            subtitleY = ScreenLayout.contentTop + headerImage.getHeight() + 2;
            // Leaves room above the footer for two text lines plus 14 pixels. Example: a screen
            // 208 high with a 20-pixel footer and a 14-pixel font gives 208 - 20 - 28 - 14 = 146.
            noticeY = ScreenLayout.screenHeight - ScreenLayout.footerHeight - 2 * textFont.font.getHeight() - 14;
        }
        // Outside the one-time block because it takes the current MIDlet object, so a new handler
        // is built for each new instance.
        new PlatformActionHandler(this);
        historyStore = new HistoryStore("mobiletag");
        // A store with no records gets the default parameters record, with every value "NONE".
        // Record 1 is read just below, so the parameters record has to be the first one added to
        // the store.
        if (historyStore.enumerateRecords().numRecords() == 0) {
            historyStore.addRecord(TagAttributes.buildAttribute("Operator", "NONE") + TagAttributes.buildAttribute("UUID",
                    "NONE") + TagAttributes.buildAttribute("state_sound", "NONE")
                    + TagAttributes.buildAttribute("state_vibreur", "NONE"));
        }
        // new String(byte[]) decodes with the platform's default character encoding; each
        // findAttribute call below looks up one name in the resulting text.
        String parameters = new String(historyStore.getRecord(1));
        operator = TagAttributes.findAttribute(parameters, "Operator");
        uuid = TagAttributes.findAttribute(parameters, "UUID");
        soundState = TagAttributes.findAttribute(parameters, "state_sound");
        vibrationState = TagAttributes.findAttribute(parameters, "state_vibreur");
        // Built after the settings are loaded, so the back label is the configured one; the
        // command has type BACK and priority 1.
        backCommand = new Command(Localization.getStringAt(Localization.backIndex), Command.BACK, 1);
        // MessageScreen and CodeEntryScreen are constructed and dropped, like the handlers above;
        // only the main menu is kept, in currentScreen.
        new MessageScreen();
        currentScreen = new MainMenuScreen("Menu");
        new CodeEntryScreen();
        codeParser = new CodeParser();
        if (cameraMode || guardedCameraMode) {
            // the camera screen: CameraScreen (JSR-234 camera controls), or TagScanScreen when L_STR_CAM_INITPLAYER is false
            tagDecoder = new TagDecoder();
            // Read only when a camera mode is on; otherwise optionsEnabled keeps its default of
            // false.
            optionsEnabled = Localization.getBooleanAt(keyCameraOptions);
            if (Localization.getBooleanAt(Localization.camInitPlayerIndex)) {
                cameraCanvas2 = new CameraScreen();
            } else {
                cameraCanvas = new TagScanScreen();
            }
        }
        // the first screen: the camera's, else the scan action (the code entry when there is no camera)
        if (cameraCanvas2 != null) {
            // The tests follow the choice made above: cameraCanvas2 is set only when
            // camInitPlayerIndex is true, cameraCanvas only when it is false, and neither is set
            // without a camera mode.
            new Action(6, "camera").execute();
        } else if (cameraCanvas != null) {
            ((TagScanScreen) cameraCanvas).showCanvas();
        } else {
            // Reached when neither camera mode is on, so no camera screen exists.
            MainActionHandler.sendCode(107);
        }
    }

    /**
     * Nothing is released on pause, and because of the instance check at the top of startApp, a
     * resume of the same object rebuilds nothing.
     */
    protected void pauseApp() {
    }

    /**
     * Empty; quit still calls it before notifyDestroyed.
     */
    protected void destroyApp(boolean unconditional) {
    }

    /**
     * MIDP does not call destroyApp after notifyDestroyed, so quit calls destroyApp itself first.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /** The image of that resource, or null when it cannot be read. */
    public static AppImage loadImage(String path) {
        try {
            return AppImage.fromPath(path);
        } catch (Exception e) {
            Log.logException("Image " + path, e);
            return null;
        }
    }

    /** The screen size class: 'S' (up to 128 wide), 'M' (up to 176), 'L' (larger). */
    public static char getScreenSize() {
        return ScreenLayout.screenWidth <= 128 ? 'S' : ScreenLayout.screenWidth <= 176 ? 'M' : 'L';
    }

    /** The update URL with the version of this reader. */
    public static String buildUrl(String url, String extra) {
        return url + (url.indexOf('?') < 0 ? '?' : '&') + "version=" + version + (extra == null ? "" : "&" + extra);
    }

    /** The resolution request of an encoded tag (51-54): the resolution service with the key and the code. */
    public static String decode(String key, String code) {
        return Localization.getStringAt(resolveUrlKey) + "?key=" + key + "&code=" + code;
    }

    public static boolean isNetworkAllowed() {
        return true;
    }

    public static boolean isReady() {
        return true;
    }

    public static boolean isServiceAvailable() {
        return true;
    }

    /** Whether the camera's picture may be taken. */
    public static boolean isCameraAvailable() {
        return instance.checkPermission("javax.microedition.media.control.VideoControl.getSnapshot") != 0;
    }
}

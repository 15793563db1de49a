import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class RichMedia extends MIDlet
       implements CommandListener, ItemStateListener
{
    /**
     * Guards startApp so that a resume after pauseApp does not repeat setup.
     */
    private boolean         started = false;
    
    private SceneController engine;
    private GameCanvas      canvas;
    /**
     * Int array handed over by the exit-render event; the next rendered frame passes it once to
     * canvas.updateInsets and then clears it.
     */
    private int[]           pendingFrame = null;

    /**
     * While true, every soft key goes to the engine as a rate; while false, softKey1 and softKey2
     * drive the built-in quit overlay instead.
     */
    private boolean         trapSoftKeys = false;
    /**
     * -6 and -7 are defaults that the SOFTKEY1 and SOFTKEY2 properties replace; the other soft
     * keys and cancelKey stay 0 unless their property is set.
     */
    private int             softKey1 = -6;
    private int             softKey2 = -7;
    private int             softKey3;
    private int             softKey4;
    private int             softKey5;
    private int             softKey6;
    private int             softKey7;
    private int             softKey8;
    private int             softKey9;
    private int             cancelKey;



    /** Frame Rate Monitoring **/
    private boolean         frameRateMonitoring = false;
    /**
     * Shown as "-" until setRealFrameRate or setAverageFrameRate supplies a number.
     */
    private String          realFrameRate = "-";
    private String          averageFrameRate = "-";

    /**
     * frameCount and sampleCount are never reset, so frameTime = frameCount / sampleCount is the
     * mean number of frames per one-second sample since monitoring began; for example, 90 frames
     * over 3 samples gives 30.
     */
    private int             sampleCount = 0;
    private long            lastSampleTime = 0;
    private int             frameCount = 0;
    private int             frameTime = 0;

    private long            uploadStartTime = 0L;


    

    /** Overlay Support **/
    private boolean         overlayVisible = false;

    /** Default device factory **/
    public DeviceBridge     surfaceFactory;

    private LanguageStrings language;

    private String          startPage = "top.stz";

    private StartupConfig   config;

    private long            launchTime;
    /**
     * Makes initEngine run its body only once, since both startApp and showCanvas can reach it.
     */
    private boolean         initialized = false;

    
    /**
     * Non-empty only while showChoiceList waits; commandAction uses its size to tell the choice
     * list apart from the other forms.
     */
    private Vector          listCommands = new Vector();


    public final void setAverageFrameRate( int value ) {
       averageFrameRate = String.valueOf( value );
    }

    public final void setRealFrameRate( int value ) {
       realFrameRate = String.valueOf( value );
    }
    
    
    /**
     ** MIDlet lifecycle
     **/

    public void startApp()
    {
        // The order matters: options and language come first, then the canvas, then the
        // configurator, and the engine starts only after the canvas is on screen.
        if (!started) {
            launchTime = System.currentTimeMillis();
            
            config = new StartupConfig();
        
            // A non-numeric key-code property makes Integer.parseInt throw out of startApp.
            parseOptions( this );

            String locale;
            // A code such as "fr-FR" loads LanguageFR_FR; an absent property, or a class that
            // cannot be loaded, falls back to FrenchMessages.
            if ( (locale = getAppProperty("stz-locale")) != null ) {
                LanguageStrings found;
                if ( (found = unmarshalLanguage( locale )) != null ) {
                    language = found;
                } else {
                    language = new FrenchMessages(this);
                }
            } else {
                language = new FrenchMessages(this);
            }
            
            canvas = new GameCanvas(this);
    
            // With startup scripts pending, the canvas is not shown here; showCanvas shows it and
            // starts the engine later.
            if (config.hasMoreScripts() == false) {
                Display.getDisplay(this).setCurrent(canvas);
            }
            
            // Register the MIDlet with the startup configurator
            config.attachUI(this);
    
            if (config.hasMoreScripts() == false) {
                // Yields until the canvas is shown, so that initEngine sizes the surface from the
                // canvas on screen.
                while ( !canvas.isShown() ) {
                    try {
                        Thread.yield();
                    } catch (Exception e) {}
                }
                
                initEngine();
            }
            
            started = true;
            // launchTime turns from a timestamp into the setup duration.
            launchTime = System.currentTimeMillis() - launchTime;
        }
    }
    
    
    public final void showCanvas()
    {
        // Without arguments, the canvas is shown and awaited before the engine starts; with
        // arguments, initEngine runs without switching the display.
        if ( !config.hasArguments ) {
            Display.getDisplay(this).setCurrent(canvas);
            while ( !canvas.isShown() ) {
                try {
                    Thread.yield();
                } catch (Exception e) {}
            }
            
            initEngine();
        } else {
            initEngine();
        }
    }

    
    private void initEngine()
    {
        if (!initialized) {
            String tmp;
            // The STZ-MIDlet-Script property switches this engine flag; it is on unless set to "FALSE".
            if ( (tmp = getAppProperty("STZ-MIDlet-Script")) == null || 
                 ( tmp != null && tmp.equals("TRUE") ) ) {
                // A missing property or exactly "TRUE" enables sound, exactly "FALSE" disables it,
                // and any other text leaves the setting as it was.
                SceneController.setSoundEnabled( true );
            } else if ( tmp != null && tmp.equals("FALSE") ) {
                SceneController.setSoundEnabled( false );
            }
            
            surfaceFactory = DeviceBridge.getInstance();
            
            // Scripted runs with arguments take the surface size from stz-midlet-rme-width and
            // stz-midlet-rme-height; if either is missing or not numeric, both become 10, giving a
            // 10x10 surface.
            if ( config.hasMoreScripts() && config.hasArguments ) {
                int w, h;
                try {
                   w = Integer.parseInt( getAppProperty("stz-midlet-rme-width") );
                   h = Integer.parseInt( getAppProperty("stz-midlet-rme-height") );
                } catch (Exception ex) { w = h = 10; }
                surfaceFactory.init( this, w, h );
            } else {
                surfaceFactory.init( this, canvas.getWidth(), canvas.getHeight() );
            }
            
            engine = SceneController.create( surfaceFactory );
            
            // A non-numeric frame rate is ignored, and the engine keeps its own.
            if ( ( tmp = getAppProperty("stz-midlet-fps") ) != null ) {
                try {
                    engine.setFrameRate( Integer.parseInt(tmp) );
                } catch (Exception e) {}
            }
        
            // Register with the rendering engine.
            engine.setMediaListener(this);
            
            config.setEngine(engine);

            // Without scripts, the bundled start page opens; otherwise the start resource goes to
            // rewriteUrl, and startUrl is opened when it is set.
            if ( !config.hasMoreScripts() ) {
                engine.navigate( "lres://" + startPage );
            } else {
                if ( config.singleScript ) {
                    engine.handleCommand( "cmd://quit" );
                }
                
                engine.rewriteUrl( config.startResource );
                if ( config.startUrl != null ) {
                    engine.navigate( config.startUrl );
                }
            }

            // Set last, so an exception earlier leaves it false and a later call tries again.
            initialized = true;
        }
    }
    
    
    public void pauseApp()
    {
    }
    
    
    public void destroyApp(boolean unconditional)
    {
        // Both may still be null if the MIDlet is destroyed before startApp or initEngine has
        // finished.
        if (config != null) {
            config.close();
        }
        if (engine != null) {
            engine.shutdown();
        }
    }

    
    public final SceneController getEngine()
    {
        return ( engine != null ? engine : null );
    }
    
    
    public final void setCanvasCurrent(boolean set)
    {
        if (set) {
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            // A null displayable asks the device to put the MIDlet in the background.
            Display.getDisplay(this).setCurrent(null);
        }
    }
    
    
    /**
     * Handle Key Codes coming from keylistener.
     * Rates passed to the engine: 0 up, 1 down, 2 left, 3 right, 4 fire,
     * 7..15 soft keys 1..9, 34 cancel; 5 means nothing to send.
     */
    public final void handleKeyCode(int keyCode)
    {
        int rate = 5;
        // Marks keys that are neither number keys nor soft keys handled here, so that they are
        // looked up as game actions below.
        boolean otherKeys = false;
        
        switch (keyCode)
        {
            // Number, star and pound keys pass through as their own codes.
            case Canvas.KEY_POUND: rate = Canvas.KEY_POUND; break;
            case Canvas.KEY_STAR: rate = Canvas.KEY_STAR; break;
            case Canvas.KEY_NUM0: rate = Canvas.KEY_NUM0; break;
            case Canvas.KEY_NUM1: rate = Canvas.KEY_NUM1; break;
            case Canvas.KEY_NUM2: rate = Canvas.KEY_NUM2; break;
            case Canvas.KEY_NUM3: rate = Canvas.KEY_NUM3; break;
            case Canvas.KEY_NUM4: rate = Canvas.KEY_NUM4; break;
            case Canvas.KEY_NUM5: rate = Canvas.KEY_NUM5; break;
            case Canvas.KEY_NUM6: rate = Canvas.KEY_NUM6; break;
            case Canvas.KEY_NUM7: rate = Canvas.KEY_NUM7; break;
            case Canvas.KEY_NUM8: rate = Canvas.KEY_NUM8; break;
            case Canvas.KEY_NUM9: rate = Canvas.KEY_NUM9; break;
            // Trapped mode maps soft keys to engine rates; untrapped mode handles softKey1 and
            // softKey2 locally and queues nothing for them. Number key codes are matched first, so
            // a soft key configured with a number code never reaches this branch.
            default:
                if ( trapSoftKeys ) {
                    if (keyCode == softKey1) {
                        rate = 7;
                    } else if (keyCode == softKey2) {
                        rate = 8;
                    } else if (keyCode == softKey3) {
                        rate = 9;
                    } else if (keyCode == softKey4) {
                        rate = 10;
                    } else if (keyCode == softKey5) {
                        rate = 11;
                    } else if (keyCode == softKey6) {
                        rate = 12;
                    } else if (keyCode == softKey7) {
                        rate = 13;
                    } else if (keyCode == softKey8) {
                        rate = 14;
                    } else if (keyCode == softKey9) {
                        rate = 15;
                    } else if (keyCode == cancelKey) {
                        rate = 34;
                    } else {
                        otherKeys = true;
                    }
                } else {
                    // softKey1 shows the overlay on the first press and quits on the next press
                    // while it is shown; softKey2 toggles it. For example, with the defaults,
                    // pressing -6 twice opens the overlay and then exits.
                    if (keyCode == softKey1) {
                        if (overlayVisible) {
                            destroyApp(false);
                            notifyDestroyed();
                            return;
                        } else {
                            overlayVisible = true;
                            return;
                        }
                    } else if (keyCode == softKey2) {
                        overlayVisible = (overlayVisible ? false : true);
                        return;
                    } else {
                        otherKeys = true;
                    }
                }
            break;
        }
        
        if (otherKeys) {
            // Any game action other than the five listed leaves rate at 5.
            int gameAction = canvas.getGameAction(keyCode); 
            
            switch (gameAction)
            {
                case Canvas.UP: rate = 0; break;
                case Canvas.RIGHT: rate = 3; break;
                case Canvas.DOWN: rate = 1; break;
                case Canvas.LEFT: rate = 2; break;
                case Canvas.FIRE: rate = 4; break;
            }
        }
        
        // Needs the engine created by initEngine.
        if (rate != 5) {
            engine.setPendingRate( rate );
        }
    }


    protected final void sendPointerPressed(int x, int y)
    {
        // Pointer events become Location points, using mode 16 for press, 17 for release and 19
        // for drag.
        Location lc;
        (lc = new Location(x,y)).setMode( 16 );
        engine.setPendingPoint( lc );
    }


    protected final void sendPointerReleased(int x, int y)
    {
        Location lc;
        (lc = new Location(x,y)).setMode( 17 );
        engine.setPendingPoint( lc );
    }


    protected final void sendPointerDragged(int x, int y)
    {
        Location lc;
        (lc = new Location(x,y)).setMode( 19 );
        engine.setPendingPoint( lc );
    }


    /* Notifications */
    public final boolean onEngineEvent(int event, Object obj)
    {
        // Only private-command events (1) can return true, and the result is that of
        // handleCommand.
        boolean handled = false;
        
        switch (event)
        {
            case 2: { // fatal error
                int error = ((Integer)obj).intValue();
                
                // The listed codes and any code above 200 use the network error text, and every
                // other code uses the system text; for example, 201 gives the network message and
                // 100 the system one. If nothing is displayed, the MIDlet ends instead of showing
                // the dialog.
                switch ( error )
                {
                    case 6:
                    case 11:
                    case 13:
                    case 14:
                    case 15:
                    case 18:
                    case 23:
                    case 24:

                        if ( Display.getDisplay(this).getCurrent() == null ) {
                            notifyDestroyed();
                        } else {
                            showErrorDialog(language.networkError, error);
                        }
                        break;

                    default: {
                        if ( error > 200 ) {
                            if ( Display.getDisplay(this).getCurrent() == null ) {
                                notifyDestroyed();
                            } else {
                                showErrorDialog(language.networkError, error);
                            }
                        } else {
                            if ( Display.getDisplay(this).getCurrent() == null ) {
                                notifyDestroyed();
                            } else {
                                showErrorDialog(language.systemError, error);
                            }
                        }
                        break;
                    }
                }
                
                break;
            }
            
            case 3: { // exit render
                // With engine alpha 0, the handed array is dropped, so the next frame resets the
                // canvas instead of updating insets.
                if (engine.getAlpha() == 0) {
                    pendingFrame = null;
                } else {
                    pendingFrame = (int[])obj;
                }
                break;
            }
            
            case 0: { // frame rendered
                
                /** Frame Rate monitoring start **/

                if ( frameRateMonitoring ) {
                    // The first frame only records a start time. Each later frame adds to
                    // frameCount, and once at least 1000 ms have passed, a new sample is counted
                    // and frameTime is recomputed. The text updates are sent on every frame, and
                    // their failures are ignored.
                    try {
                        if ( lastSampleTime == 0 ) {
                            lastSampleTime = System.currentTimeMillis();
                        } else {
                            long m = System.currentTimeMillis();
                            frameCount++;
                            if ( m - lastSampleTime >= 1000 ) {
                                sampleCount ++;
                                frameTime = frameCount / sampleCount;
                                lastSampleTime = System.currentTimeMillis();
                            }
                        }
                        engine.setTextContent("realframerate", realFrameRate);
                        engine.setTextContent("averageframerate", averageFrameRate);
                        engine.setTextContent("frametime", String.valueOf( frameTime ) );
                    } catch (Exception e) {}
                }
                /** Frame Rate monitoring stop **/
                
                if ( formVisible ) {
                    // While the text prompt is open, the frame is not drawn to the canvas but
                    // shown as an image below the text field. Any earlier preview at index 1 is
                    // removed first, so the form holds the field plus one image.
                    if (promptForm != null) {
                        if ( previewItem == null ) {
                            previewItem = new ImageItem(
                                                      "", (Image)obj, ImageItem.LAYOUT_DEFAULT, "" 
                                                );
                        } else {
                            previewItem.setImage( (Image)obj );
                        }
                        
                        if ( promptForm.size() > 1 ) promptForm.delete(1);
                        
                        promptForm.append( previewItem );
                    }
                    break;
                }
                
                // Draws a 30-pixel bar at the foot of the frame image, with the quit text on the
                // left and the cancel text on the right. The text bottoms sit at
                // h-(30-fontHeight)/2, for example at 313 for h 320 and a 16-pixel font.
                if ( overlayVisible ) {
                    Graphics g = ((Image)obj).getGraphics();
                    int w = canvas.getWidth(), h = canvas.getHeight();
                    
                    g.setColor( 0x000000 );
                    g.drawRect( 1, h-30, w-4, 26 );
                    g.setColor( 0xFFFFFF );
                    g.fillRect( 2, h-29, w-5, 25 );
                    g.setColor( 0x88BBFF );
                    g.fillRect( 3, h-28, w-8, 22 );
                    g.setColor( 0x555555 );
                    g.drawLine(5, h-6, w-5, h-6 );
                    g.drawLine(w-5, h-27, w-5, h-6 );
                    g.setColor( 0x777777 );
                    g.drawLine(5, h-2, w-1, h-2 );
                    g.drawLine(w-1, h-26, w-1, h-2 );
                    g.setColor( 0x999999 );
                    g.drawLine(3, h-3, w-2, h-3 );
                    g.drawLine(w-2, h-28, w-2, h-3 );

                    g.setColor(0x000000);
                    Font f = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
                    g.setFont( f );
                    g.drawString( language.quitText, 6, h-(30-f.getHeight())/2, Graphics.LEFT | Graphics.BOTTOM );
                    g.drawString( language.cancelText, w-6, h-(30-f.getHeight())/2, Graphics.RIGHT | Graphics.BOTTOM );
                }

                
      
                canvas.setImage( (Image)obj );
                
                // A pending exit-render array is applied once through updateInsets and then
                // cleared; without one, the canvas is reset after the image is set.
                if (pendingFrame != null) {
                    canvas.updateInsets( pendingFrame );
                    pendingFrame = null;
                } else {
                    canvas.setImage( (Image)obj );
                    canvas.reset();
                }
                
                break;
            }
            
            case 1: { // private command
                handled = handleCommand( (String)obj );
                break;
            }
            
            case 6: { // engine ready
                config.onEngineReady();
                break;
            }
        }
        
        return handled;
    }


    /**
     * Handles the cmd:// links that the MIDlet processes itself.
     */
    private boolean handleCommand(String url)
    {
        String toOpen = url.toLowerCase();
        boolean processed = false;
        
        if ( toOpen.startsWith("cmd://trapsoftkeys") ) { // <a href="cmd://trapsoftkeys">
            // Trapping soft keys also hides the overlay, since the soft keys no longer reach it.
            trapSoftKeys = true;
            overlayVisible = false;
            processed = true;
        } else if ( toOpen.startsWith("cmd://releasesoftkeys") ) { // <a href="cmd://releasesoftkeys">
            trapSoftKeys = false;
            processed = true;
        } else if ( toOpen.startsWith("cmd://quit") ) { // <a href="cmd://quit">
            destroyApp(false);
            notifyDestroyed();
            processed = true;
        } else if ( url.startsWith("cmd://setLanguage") ) {
            // <a href="cmd://setLanguage?code=fr-FR">
            Hashtable params = engine.parseParams( toOpen );
            String    code;
            // Parameters come from the lowercased url, so code=fr-FR arrives as "fr-fr", and
            // unmarshalLanguage upper-cases it again. An unknown code keeps the current language.
            if ( (code = (String)params.get("code")) != null ) {
                LanguageStrings language;
                if ( (language = unmarshalLanguage(code)) != null ) {
                    this.language = language;
                }
            }
            processed = true;
        } else if ( url.startsWith("cmd://getLaunchTime") ) {
            try {
                // Reports the setup duration measured in startApp, in milliseconds.
                engine.setTextContent("textLaunch", ( new Long(launchTime) ).toString() );
            } catch (Exception e) {}
            processed = true;
        } else if ( url.startsWith("cmd://getRTSPTimeConnection") ) {
            try {
                engine.setTextContent("rtsptimetostartedevent", String.valueOf( MediaPlayerController.startupLatency ));
                engine.setTextContent("rtsptimetoplayervisible", String.valueOf( MediaPlayerController.videoStartDelay ));
            } catch (Exception e) {}
            processed = true;
        } else if ( url.startsWith("cmd://uploadTimeStart") ) {
            uploadStartTime = System.currentTimeMillis();
            processed = true;
        } else if ( url.startsWith("cmd://uploadTimeDipslay") ) {
            try {
                // If uploadTimeStart never ran, the start is 0, so the raw current time in
                // milliseconds is shown.
                engine.setTextContent("txtuploadtime", String.valueOf(System.currentTimeMillis() - uploadStartTime));
            } catch (Exception e) {}
            processed = true;
        } else if ( url.startsWith("cmd://startFrameRateMonitoring") ) {
            frameRateMonitoring = true;
            processed = true;
        } else if ( url.startsWith("cmd://stopFrameRateMonitoring") ) {
            frameRateMonitoring = false;
            processed = true;
        }
        
        return processed;
    }
    

    /**
     * Blocks the calling thread. The engine is disabled, and a form showing "message (error)."
     * with an OK command becomes current. The wait returns when commandAction sees OK while no
     * choice list is open, and the canvas is then restored.
     */
    private void showErrorDialog(String message, int error)
    {
        engine.setEnabled(false);

        Form f; Displayable display = ( f = new Form( language.emptyText ) );
        f.append( new StringItem( message + " ("+error+").", "" ) );
        display.addCommand( new Command(language.okText, Command.OK, 1) );
        display.setCommandListener(this);
        Display.getDisplay(this).setCurrent(display);

        synchronized(this) {
            try {
                this.wait();
            } catch (InterruptedException e) { }
        }
        Display.getDisplay(this).setCurrent(canvas);
    }
    

    /**
     * Blocking text entry: value must be non-null and is cut to 1024 characters. If the TextField
     * cannot be built, the cut text is returned without a prompt. Once OK wakes the wait, the
     * canvas returns and the field text is the result.
     */
    public final String promptForText(String title, String value)
    {
        engine.setEnabled(false);

        int MAX_LENGTH = 1024; // max text length.
        String text = null;

        if ( value.length() > MAX_LENGTH ) {
            text = value.substring(0, MAX_LENGTH );
        } else {
            text = value;
        }

        TextField field;
        try {
            field = new TextField(title, text, MAX_LENGTH, TextField.ANY);
        } catch (Exception ex) { return text; }
        
        Form f; Displayable display = ( f = new Form(language.blankText) );
        f.insert(0, field);
        display.addCommand( new Command(language.okButton, Command.OK, 1) );
        display.setCommandListener(this);
        Display.getDisplay(this).setCurrent(display);

        synchronized(this) {
            try {
                this.wait();
            } catch (Exception ex) {}
        }

        Display.getDisplay(this).setCurrent(canvas);
        
        return field.getString();
    }

    
    public final Object getCanvas() {
        return canvas;
    }


    private int      selectedPriority = -1;

    /**
     * Respond to a command issued on the Form.
     *
     * @param c Command the command that caused this to be called.
     * @param s Displayable the Displayable where the command was issued.
     */
    public void commandAction(Command c, Displayable s)
    {
        // With no choice list open, any OK command wakes the waiting threads, such as
        // showErrorDialog or promptForText.
        if (listCommands.size() == 0)
        { // main-form
            if (c.getCommandType() == Command.OK)
            {
                synchronized (this) { this.notifyAll(); }
            }
        }
        else
        { // option-list
            // The command's priority carries its command code, which showChoiceList returns.
            if (listCommands.contains(c) )
            {
                selectedPriority = c.getPriority();
                synchronized (this) { this.notifyAll(); }
            }
        }

        /* TextPromptForm */
        if (c == okCommand && s == promptForm) {
            // OK on the non-blocking prompt writes the text to promptKey and starts the callback
            // node if there is one. It then restores the canvas and drops the form, field and
            // preview, so later frames go to the canvas again.
            formVisible = false;
            promptActive = false;
            
            try {
                engine.setTextContent(promptKey, promptField.getString());

                if (promptCallback != null) {
                   engine.startNode(promptCallback);
                }
            } catch (Exception e) { }
        
            Display.getDisplay(this).setCurrent(canvas);
            
            promptForm = null;
            promptField = null;
            previewItem = null;
        }
    }

    
    /* Choice list for a selection */
    public final int[] showChoiceList(String title, int[] ids, String[] labels, int[] commands)
    {
        // Returns {selected id, command code}. Each code 0-5 becomes a Command whose priority is
        // that code, and with more than one command the first becomes the list's select command.
        // For example, with ids {10,20}, labels {"A","B"} and commands {0,1}, choosing B gives
        // {20, 0}.
        engine.setEnabled(false);

        int count = 0;

        List list = new List(title, List.IMPLICIT);
        int[] r = new int[2];
        
        listCommands.removeAllElements();
        for (int i=0; i < commands.length; i++) {
            Command c = null;
            
            switch (commands[i]) {
                case 0: c = new Command(language.okButton, Command.ITEM, commands[i] ); break;
                case 1: c = new Command(language.cancelText, Command.ITEM, commands[i] ); break;
                case 2: c = new Command(language.cancelText, Command.ITEM, commands[i] ); break;
                case 3: c = new Command(language.openText, Command.ITEM, commands[i] ); break;
                case 4: c = new Command(language.confirmText, Command.ITEM, commands[i] ); break;
                case 5: c = new Command(language.quitText, Command.ITEM, commands[i] ); break;
            }
            
            listCommands.addElement( c );
            
            if (i == 0 && commands.length > 1) {
                list.setSelectCommand(c);
            } else {
                list.addCommand( c );
            }
        }

        list.setCommandListener(this);

        // If the ids and labels lengths differ, the method returns {-1, 0} without showing the
        // list.
        if (ids.length == labels.length) count = ids.length;
        else count = -1;
        
        if (count == -1) {
            listCommands.removeAllElements();
            r[0] = -1;
            return r;
        }
        
        for (int i=0; i<count; i++) {
            list.append(labels[i], null);
        }

        Display.getDisplay(this).setCurrent(list);

        synchronized( this ) {
            try {
                this.wait();
            } catch (Exception e) { }
        }
        
        listCommands.removeAllElements();

        // An empty list returns 0 as the id.
        if (list.size() > 0) {
            r[0] = ids[list.getSelectedIndex()];
        } else {
            r[0] = 0;
        }

        // selectedPriority keeps its value between calls; it is set only when a list command
        // fires.
        r[1] = selectedPriority;

        return r;
    }

    
    /**
     * Each property, when present, must be a decimal integer key code; the first non-numeric one
     * throws, and the remaining properties are not read.
     */
    private void parseOptions(MIDlet pack)
    {
        String tmp;
        
        if ((tmp = pack.getAppProperty("SOFTKEY1")) != null)
            softKey1 = Integer.parseInt(tmp);
            
        if ((tmp = pack.getAppProperty("SOFTKEY2")) != null)
            softKey2 = Integer.parseInt(tmp);
            
        if ((tmp = pack.getAppProperty("SOFTKEY3")) != null)
            softKey3 = Integer.parseInt(tmp);
            
        if ((tmp = pack.getAppProperty("SOFTKEY4")) != null)
            softKey4 = Integer.parseInt(tmp);
            
        if ((tmp = pack.getAppProperty("SOFTKEY5")) != null)
            softKey5 = Integer.parseInt(tmp);
            
        if ((tmp = pack.getAppProperty("SOFTKEY6")) != null)
            softKey6 = Integer.parseInt(tmp);
            
        if ((tmp = pack.getAppProperty("SOFTKEY7")) != null)
            softKey7 = Integer.parseInt(tmp);
            
        if ((tmp = pack.getAppProperty("SOFTKEY8")) != null)
            softKey8 = Integer.parseInt(tmp);
            
        if ((tmp = pack.getAppProperty("SOFTKEY9")) != null)
            softKey9 = Integer.parseInt(tmp);
            
        if ((tmp = pack.getAppProperty("CANCEL")) != null)
            cancelKey = Integer.parseInt(tmp);
    }

    
    /* Loads the Language<CODE> class for a locale code */
    private static LanguageStrings unmarshalLanguage(String lang)
    {
        // A code like "fr-FR" becomes the class LanguageFR_FR, created through its public
        // no-argument constructor; a missing class or any other failure returns null.
        try
        {
            lang = lang.toUpperCase().replace('-', '_');
            Class cls = Class.forName("Language" + lang);
            
            return (LanguageStrings)cls.newInstance();
        }
        catch (Exception e) { return null; }
    }


    /** TextForm support *****************************/
    private boolean promptActive = false;
    /**
     * formVisible routes rendered frames into the prompt preview, and promptActive stops a second
     * startTextPrompt while one is open.
     */
    private boolean formVisible = false;
    private Form promptForm = null;
    private ImageItem previewItem = null;
    private TextField promptField = null;
    /**
     * A single shared instance, compared by identity in commandAction to recognise the prompt's
     * OK.
     */
    private Command okCommand = new Command("OK", Command.OK, 1);
    private String promptKey = null;
    private String promptCallback = null;
    /**
     * Node started on every edit of the prompt field.
     */
    private String promptOnChange = null;

    
    public final void startTextPrompt(String key, String callback, String change)
    {
        // Unlike promptForText, this does not block: the form is shown and the method returns. A
        // second call while a prompt is open is ignored.
        if ( promptActive ) return;

        promptActive = true;
        promptKey = key;
        promptCallback = callback;
        promptOnChange = change;
        String l_textContent = null;

        l_textContent = engine.getTextContent(promptKey);
        // Starts from the engine's current text for the key, limited to 1024 characters.
        promptField = new TextField( "", l_textContent, 1024, TextField.ANY );
        promptForm = new Form("");
        promptForm.append( promptField );
        promptForm.addCommand(okCommand);
        promptForm.setCommandListener( this );
        promptForm.setItemStateListener( this );
        Display.getDisplay(this).setCurrent( promptForm );
        formVisible = true;
    }

    
    public final void finishTextPrompt()
    {
        // Closes the prompt from code, writing the text back as OK does but without starting the
        // callback node.
        if ( promptActive ) {
            formVisible = false;
            promptActive = false;

            try {
                engine.setTextContent(promptKey, promptField.getString());
            } catch (Exception e) { }
            
            Display.getDisplay(this).setCurrent(canvas);
            promptForm = null;
            promptField = null;
            previewItem = null;
        }
    }


    public void itemStateChanged(Item item)
    {
        // Only edits to the prompt field start the change node, and engine errors are ignored.
        if ( item == promptField ) {
            try {
                engine.startNode(promptOnChange);
            } catch (Exception e) { }
        }
    }
}

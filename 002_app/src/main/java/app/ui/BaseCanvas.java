/*
 * Base canvas whose paint wraps the MIDP Graphics in a Painter and passes it to the subclass's
 * render. It also holds a static screen state and offers key-code helpers.
 */
package app.ui;

import app.config.Localization;
import app.util.Log;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Abstract base canvas class that hides some of the implementation
// details of MIDP's Canvas class.
public abstract class BaseCanvas extends Canvas implements ActionHandler {

    private static int currentState;
    /**
     * These three constants are read from Localization when the class initialises, so
     * registerDeviceParams and any override load must run first; otherwise getInt's -9999999
     * result is stored for good.
     */
    public static final int keyMenuLeft = Localization.getInt("L_KEY_MENU_LEFT");
    public static final int keyMenuRight = Localization.getInt("L_KEY_MENU_RIGHT");
    public static final int keyCenterButton = Localization.getInt("L_KEY_CENTER_BUTTON");

    public final void paint(Graphics g) {
        // Draw through an off-screen image when the flicker setting is on
        // or the device does not double buffer by itself.
        Image offScreenImage = null;
        // A new off-screen image the size of the canvas is allocated on every paint while this
        // condition holds.
        if (Localization.getBooleanAt(Localization.flickerIndex) || !isDoubleBuffered()) {
            offScreenImage
                    = Image.createImage(this.getWidth(), this.getHeight());
        }

        // The subclass draws into the image when one was made, and the whole image is then copied
        // to the screen in one step at the top-left corner.
        Graphics paintTarget = (offScreenImage == null) ? g : offScreenImage.getGraphics();

        // Use the generic painter.
        Painter p = new Painter(paintTarget);

        // Call abstract method.
        render(p);

        if (offScreenImage != null) {
            g.drawImage(offScreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws the canvas content with the given painter.
    public abstract void render(Painter p);

    public void execute() {
        Log.getDisplay().setCurrent(this);
        repaint();
    }

    public static int getCurrentState() {
        return currentState;
    }

    public static void setCurrentState(int currentState, int param) {
        BaseCanvas.currentState = currentState;
    }

    public void setFullScreenMode(boolean mode) {
        super.setFullScreenMode(mode);
    }

public boolean hasRepeatEvents() {
    return super.hasRepeatEvents();
}

    public static int getGameKeyCode(int gameAction) {
        // Builds a new BlankCanvas on every call only to ask it which key code maps to the game
        // action.
        return new BlankCanvas().getKeyCode(gameAction);
    }

    /**
     * Maps the ten numeric keypad codes to their digits; any other code, such as star or pound,
     * gives '$'.
     */
    public static char keyToDigitChar(int keyCode) {
        if (keyCode == Canvas.KEY_NUM0) {
            return '0';
        } else if (keyCode == Canvas.KEY_NUM1) {
            return '1';
        } else if (keyCode == Canvas.KEY_NUM2) {
            return '2';
        } else if (keyCode == Canvas.KEY_NUM3) {
            return '3';
        } else if (keyCode == Canvas.KEY_NUM4) {
            return '4';
        } else if (keyCode == Canvas.KEY_NUM5) {
            return '5';
        } else if (keyCode == Canvas.KEY_NUM6) {
            return '6';
        } else if (keyCode == Canvas.KEY_NUM7) {
            return '7';
        } else if (keyCode == Canvas.KEY_NUM8) {
            return '8';
        } else if (keyCode == Canvas.KEY_NUM9) {
            return '9';
        }
        return '$';
    }
}

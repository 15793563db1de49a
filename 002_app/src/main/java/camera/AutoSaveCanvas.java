package camera;

import app.action.Registry;
import app.ui.ActionHandler;
import app.ui.BaseCanvas;
import app.ui.FontWrapper;
import app.ui.Painter;
import app.ui2.ScreenLayout;
import app.util.Log;
import javax.microedition.lcdui.Graphics;

/**
 * Ecran de la camera: enregistre sous son nom (l'action d'affichage le montre), libelles des touches soft
 * (gauche = titre, droite), touches passees aux methodes on*.
 */
public abstract class AutoSaveCanvas extends CameraPlayer implements ActionHandler {

    private String rightLabel = "";
    private final FontWrapper labelFont = FontWrapper.create(0, 1, 8);

    public AutoSaveCanvas(boolean fullScreen, String name) {
        super(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight, null);
        setFullScreenMode(fullScreen);
        try {
            Registry.registerDisplayable(10, name, this, true);
        } catch (Exception e) {
            Log.logException("AutoSaveCanvas -> Registry", e);
        }
        // the camera controls must be known before the screen builds its option forms
        initPlayer();
    }

    public void execute() {
        Log.getDisplay().setCurrent(this);
        onShow();
    }

    public final void setRightLabel(String label) {
        rightLabel = label;
        repaint();
    }

    /** Brings the screen to the front (back from the option forms). */
    public final void requestRedraw() {
        Log.getDisplay().setCurrent(this);
    }

    /** The screen, then the soft-key bar: the title on the left key, the right label on the right one. */
    protected final void paint(Graphics g) {
        Painter p = new Painter(g);
        paint(p);
        int top = getHeight() - ScreenLayout.footerHeight;
        p.setColor(0x404040);
        p.fillRect(0, top, getWidth(), ScreenLayout.footerHeight);
        p.setColor(0xFFFFFF);
        p.setFont(labelFont);
        if (getTitle() != null) {
            p.drawString(getTitle(), ScreenLayout.labelLeft, top + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (rightLabel != null) {
            p.drawString(rightLabel, getWidth() - ScreenLayout.labelLeft, top + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == BaseCanvas.keyMenuLeft) {
            handleKeyPress(-5002);
        } else if (keyCode == BaseCanvas.keyMenuRight) {
            handleKeyPress(-5001);
        } else if (keyCode == KEY_NUM2) {
            onKey2();
        } else if (keyCode == KEY_NUM7) {
            onKey7();
        } else if (keyCode == KEY_NUM9) {
            onKey9();
        } else {
            switch (getGameAction(keyCode)) {
                case FIRE:
                    onFire();
                    break;
                case UP:
                    onUp();
                    break;
                case DOWN:
                    onDown();
                    break;
                case LEFT:
                    onLeft();
                    break;
                case RIGHT:
                    onRight();
                    break;
            }
        }
    }

    public abstract void paint(Painter painter);

    public abstract void onShow();

    public abstract void handleKeyPress(int key);

    public abstract void onFire();

    public abstract void onUp();

    public abstract void onDown();

    public abstract void onLeft();

    public abstract void onRight();

    public abstract void onKey2();

    public abstract void onKey7();

    public abstract void onKey9();
}

package camera;

import app.action.Registry;
import app.ui.ActionHandler;
import app.ui.BaseCanvas;
import app.ui.Painter;
import app.util.Log;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Ecran de la camera: enregistre sous son nom (l'action d'affichage le montre), libelles des touches soft
 * (gauche = titre, droite), touches passees aux methodes on*.
 */
public abstract class AutoSaveCanvas extends CameraPlayer implements ActionHandler {

    private String rightLabel = "";

    public AutoSaveCanvas(boolean fullScreen, String name) {
        super(0, 0, 1, 1, null);
        setFullScreenMode(fullScreen);
        try {
            Registry.registerDisplayable(10, name, this, true);
        } catch (Exception e) {
            Log.logException("AutoSaveCanvas -> Registry", e);
        }
        // the camera controls must be known before the screen builds its option forms
        initPlayer2();
    }

    public void execute() {
        Log.getDisplay().setCurrent(this);
        onShow();
    }

    public final void setRightLabel(String label) {
        rightLabel = label;
        repaint();
    }

    public final void requestRedraw() {
        repaint();
    }

    protected final void paint(Graphics g) {
        paint(new Painter(g));
        Font font = Font.getDefaultFont();
        int y = getHeight() - font.getHeight();
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, y, getWidth(), font.getHeight());
        g.setColor(0xFFFFFF);
        if (getTitle() != null) {
            g.drawString(getTitle(), 2, y, Graphics.TOP | Graphics.LEFT);
        }
        if (rightLabel != null) {
            g.drawString(rightLabel, getWidth() - 2, y, Graphics.TOP | Graphics.RIGHT);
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

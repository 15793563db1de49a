/*
 * Animates a Sprite on a soft-key screen with a Timer while a task runs on its own thread. show
 * starts the 200 ms timer if none is running and starts the task once; resetSprite stops the timer
 * and rewinds the sprite. Hiding the screen and the Cancel key both stop it. setSprite must come
 * before show, hide or Cancel, because both the timer and resetSprite use the sprite.
 */
package mobile.kit.core.screen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.game.Sprite;

import app.action.Action;
import app.action.Registry;
import app.config.Localization;
import app.ui.Painter;
import app.ui.menu.CommandBar;
import app.util.Log;

/**
 * A screen that plays a sprite's frames while its task runs in a thread. The right soft key (Cancel) stops the
 * animation and runs the listener action; the task ends the animation itself with resetSprite.
 */
public class SpriteScreen extends CommandBar {
    private Sprite sprite;
    private Runnable finishTask;
    private Action listener;
    private Timer timer;
    private boolean started;

    public SpriteScreen(boolean fullScreen, String name) {
        setRightLabel(Localization.getStringAt(Localization.cancelIndex));
        try {
            Registry.registerDisplayable(10, name, this, true);
        } catch (Exception e) {
            Log.logException("SpriteScreen -> Registry", e);
        }
    }

    public void setSprite(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        sprite.setPosition(x, y);
    }

    public void setFinishTask(Runnable task) {
        finishTask = task;
    }

    public void setListener(Action action) {
        listener = action;
    }

    public synchronized void show() {
        super.show();
        // The null check stops a repeated show from starting a second timer; after resetSprite,
        // the next show starts a new one.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    sprite.nextFrame();
                    repaint();
                }
            }, 200, 200);
        }
        // started is never cleared, so the task runs at most once per screen, even across several
        // shows.
        if (!started && finishTask != null) {
            started = true;
            new Thread(finishTask).start();
        }
    }

    /** Stops the animation. */
    public synchronized void resetSprite() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Back to the first frame, so the sprite shows it until the next show.
        sprite.setFrame(0);
    }

    protected void hideNotify() {
        resetSprite();
    }

    public void onCommand(int code) {
        // -5001 is the right soft key, labelled Cancel in the constructor.
        if (code == -5001) {
            resetSprite();
            if (listener != null) {
                listener.execute();
            }
        }
    }

    public void paint(Painter p) {
        super.paint(p);
        if (sprite != null) {
            sprite.paint(p.g);
        }
    }
}

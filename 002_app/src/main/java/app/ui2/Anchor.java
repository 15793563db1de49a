package app.ui2;

/** A position on the screen, filled in by ScreenLayout.alignAnchor. */
public final class Anchor {
    /**
     * Public fields; both read 0 until ScreenLayout.alignAnchor sets them.
     */
    public int x;
    public int y;
}

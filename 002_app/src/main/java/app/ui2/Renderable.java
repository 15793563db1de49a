package app.ui2;

/** Marks a screen that draws itself through a Painter. */
public interface Renderable {
}

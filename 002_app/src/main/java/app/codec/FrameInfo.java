/*
 * Keeps a frame's left, top, width and height; the constructor ignores its other arguments.
 */
package app.codec;

public final class FrameInfo {
	int left;
	int top;
	int width;
	int height;

	public FrameInfo(int x, int y, int left, int top, int dummy1, int width, int height, int dummy2, int dummy3, String format) {
		this.left = left;
		this.top = top;
		this.width = width;
        this.height = height;
	}
}

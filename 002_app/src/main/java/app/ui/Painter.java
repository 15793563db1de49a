/*
 * Thin drawing facade over one MIDP Graphics: every method forwards to the same Graphics,
 * unwrapping AppImage and FontWrapper to their image and font fields. BaseCanvas.paint and
 * AppImage.createPainter each make one per drawing target.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class Painter {

    /**
     * Public so callers can reach the Graphics directly; clip, color and font set through one call
     * carry over to later calls, since they all share this object.
     */
    public Graphics g;
    
    public Painter(Graphics P_g) {
        g = P_g;
    }

  public final void setColor(int P_color) {
        g.setColor(P_color);
    }

  /**
   * Passes P_font.font straight to the Graphics.
   */
  public final void setFont(FontWrapper P_font) {
        g.setFont(P_font.font);
    }

  public final void drawString(String P_str, int P_x, int P_y, int P_anchor) {
        g.drawString(P_str, P_x, P_y, P_anchor);
    }

  public final void drawImage(AppImage P_img, int P_x, int P_y, int P_anchor) {
        g.drawImage(P_img.image, P_x, P_y, P_anchor);
    }

  public final void drawLine(int P_x1, int P_y1, int P_x2, int P_y2) {
        g.drawLine(P_x1, P_y1, P_x2, P_y2);
    }

  public final void drawRect(int P_x, int P_y, int P_width, int P_height) {
        g.drawRect(P_x, P_y, P_width, P_height);
    }

  public final void fillRect(int P_x, int P_y, int P_width, int P_height) {
        g.fillRect(P_x, P_y, P_width, P_height);
    }

  public final void drawRoundRect(int P_x, int P_y, int P_width, int P_height, int P_arcWidth, int P_arcHeight) {
        g.drawRoundRect(P_x, P_y, P_width, P_height, P_arcWidth, P_arcHeight);
    }

  public final void fillRoundRect(int P_x, int P_y, int P_width, int P_height, int P_arcWidth, int P_arcHeight) {
        g.fillRoundRect(P_x, P_y, P_width, P_height, P_arcWidth, P_arcHeight);
    }

  public final void drawArc(int P_x, int P_y, int P_width, int P_height, int P_startAngle, int P_arcAngle) {
        g.drawArc(P_x, P_y, P_width, P_height, P_startAngle, P_arcAngle);
    }

  public final void fillArc(int P_x, int P_y, int P_width, int P_height, int P_startAngle, int P_arcAngle) {
        g.fillArc(P_x, P_y, P_width, P_height, P_startAngle, P_arcAngle);
    }

  public final void fillTriangle(int P_x1, int P_y1, int P_x2, int P_y2, int P_x3, int P_y3) {
        g.fillTriangle(P_x1, P_y1, P_x2, P_y2, P_x3, P_y3);
    }

  public final void setClip(int P_x, int P_y, int P_width, int P_height) {
        g.setClip(P_x, P_y, P_width, P_height);
    }

  /**
   * Sets a fixed clip 800 pixels wide and high from the origin, not the target's real size, so
   * drawing beyond that square stays clipped.
   */
  public final void resetClip() {
        g.setClip(0, 0, 800, 800);
    }
}

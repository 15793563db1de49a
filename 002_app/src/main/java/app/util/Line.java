/*
 * Pairs two points; the first constructor argument becomes start, the second end.
 */
package app.util;

public final class Line {
  private Point start, end;
  public Line( Point a, Point b ) {
    start = a;
    end = b;
  }
  
  public final Point getStart() {
    return start;
  }
  
  public final Point getEnd() {
    return end;
  }
}

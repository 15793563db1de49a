/*
 * Integer coordinate pair fixed at construction; the no-argument form is the origin.
 */
package app.util;

public final class Point {
  private int x;
  private int y;
  public Point() {
    x = 0;
    y = 0;
  }
  
  public Point( int x, int y ) {
    this.x = x;
    this.y = y;
  }
  
  public final int getX() {
    return x;
  }
  
  public final int getY() {
    return y;
  }

}

package app.util;

public final class Point {
  private int x;
  private int y;
  public Point() {
    x = 0;
    y = 0;
  }
  
  public Point( int p1, int p2 ) {
    x = p1;
    y = p2;
  }
  
  public final int getX() {
    return x;
  }
  
  public final int getY() {
    return y;
  }

}

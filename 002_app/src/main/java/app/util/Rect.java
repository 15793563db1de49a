/*
 * Rectangle stored as its four edges, computed from a left/top origin plus width and height,
 * optionally carrying an Action.
 */
package app.util;

import app.action.Action;

public final class Rect {
  public int left, top, right, bottom;
  public Action callback = null;

  public Rect() {
    left = 0;
    top = 0;
    right = 0;
    bottom = 0;
    callback = null;
  }

  public Rect( int l, int t, int w, int h ) {
    left = l;
    top = t;
    right = left + w;
    bottom = top + h;
  }

  public Rect( int l, int t, int w, int h, Action c ) {
    left = l;
    top = t;
    right = left + w;
    bottom = top + h;
    callback = c;
  }

  public final int width() {
    return ( right - left );
  }

  public final int height() {
    return ( bottom - top );
  }

  public final boolean overlaps( int x, int y, int dx, int dy ) {
    // Strict test on the point (x+dx, y+dy): edges are excluded, so Rect(0,0,10,10) holds (5,5)
    // but not (0,5) or (10,5).
    if ( ( left < dx + x ) && ( right > dx + x ) && ( top < dy + y ) && ( bottom > dy + y ) ) {
      return true;
    }
    return false;
  }

  public final boolean contains( int x, int y ) {
    return overlaps( x, y, 0, 0 );
  }
}

/*
 * Scrolls a TextItem's content inside its box over time, in one of four directions, when the
 * content is larger than the box. readFrom builds the node from a ContentPipe, and render runs
 * every frame to move the item's offsets. In timed mode the offset follows elapsed time at a speed
 * of box size divided by timeoutMs; otherwise each frame shifts it by threshold times the box
 * size, clamped at the content's end. startTime doubles as a state: -17 means restart on the next
 * frame and -1 means stopped. setEnabled, startAt and render share needsInit, which makes render
 * resync scrollOffset with the item's current position once.
 */
import java.io.IOException;

public final class AutoScroller
  extends Node
{
  private AutoScroller(RenderContext renderContext)
  {
    super(renderContext);
    super.sticky = true;
  }
  
  /**
   * Releases the previous reference before storing the new one; release() frees whichever target
   * is current.
   */
  public final void setTarget(TypedValue target)
  {
    ContentPipe.releaseRef(this.target);
    this.target = target;
  }
  
  /**
   * Takes the values 1, 2, 4 or 8; render treats 1 and 2 as horizontal (mask 0x3) and 4 and 8 as
   * vertical (mask 0xC).
   */
  private int direction = 1;
  private boolean hasRange = false;
  private int timeoutMs = 3000;
  private int anchor = 0;
  private int limit = 0;
  private int threshold = FixedMath.toFixed(50);
  private boolean reverse = false;
  private TypedValue target = null;
  /**
   * A time correction that render subtracts from elapsed time, so the animation can resume mid-way
   * instead of from the start.
   */
  private int scrollOffset = 0;
  private boolean needsInit = true;
  
  public final void startAt(int state)
  {
    // -17 is the value render turns into "restart at this frame's time", so it also forces a
    // resync of scrollOffset.
    if (state == -17) {
      needsInit = true;
    }
    super.startTime = state;
    super.dirty = true;
  }
  
  public final void setEnabled(boolean enabled)
  {
    // Only a hidden-to-visible change requests a resync; re-enabling an already visible node does
    // not.
    if ((super.visible != enabled) && (enabled)) {
      needsInit = true;
    }
    super.setEnabled(enabled);
  }
  
  /**
   * Stores the timeout, then recomputes scrollOffset so the current offset matches the new speed.
   * Tracing direction 1 with X at -40: scrollOffset becomes elapsed minus toFixed(40)/n, so
   * render's time-startTime-scrollOffset-anchor equals toFixed(40)/n - anchor, the time needed to
   * reach -40.
   */
  public final void setViewportSize(int timeout)
  {
    timeoutMs = timeout;
    TextItem item = (TextItem)RenderContext.elementOf(target);
    if (item == null) {
      return;
    }
    int i = item.boxWidth;
    int j = item.boxHeight;
    int k = item.getContentWidth();
    int m = item.getTotalHeight();
    
    int n;
    int i1;
    // A zero timeout avoids dividing by zero, and the maximal speed makes every later
    // toFixed(...)/speed division come out 0.
    if (timeoutMs == 0)
    {
      n = Integer.MAX_VALUE;
      i1 = Integer.MAX_VALUE;
    }
    else
    {
      n = FixedMath.divide(FixedMath.toFixed(i), FixedMath.toFixed(timeoutMs));
      i1 = FixedMath.divide(FixedMath.toFixed(j), FixedMath.toFixed(timeoutMs));
    }
    int i2 = item.getComputedX();
    int i3 = item.getComputedY();
    int i4 = context.stream.currentTimestamp - super.startTime;
    switch (direction)
    {
    case 1: 
      scrollOffset = (FixedMath.toFixed(-i2) / n);
      break;
    case 2: 
      scrollOffset = (FixedMath.toFixed(i2 + k - i) / n);
      break;
    case 4: 
      scrollOffset = (FixedMath.toFixed(-i3) / i1);
      break;
    case 8: 
      scrollOffset = (FixedMath.toFixed(i3 + m - j) / i1);
    }
    scrollOffset = (-(scrollOffset - i4));
  }
  
  public final void setReverse(boolean reverse)
  {
    super.dirty = true;
    this.reverse = reverse;
  }
  
  public final void setAnchor(int anchor)
  {
    super.dirty = true;
    // Moving scrollOffset by old minus new anchor keeps render's elapsed value (time - startTime -
    // scrollOffset - anchor) unchanged at the moment of the change.
    int i = this.anchor - anchor;
    scrollOffset += i;
    
    this.anchor = anchor;
  }
  
  public final void setLimit(int limit)
  {
    super.dirty = true;
    this.limit = limit;
  }
  
  public final void setThreshold(int threshold)
  {
    super.dirty = true;
    this.threshold = threshold;
  }
  
  protected final void render(int time, boolean forceDirty, Matrix matrix, Node parent)
  {
    if (!super.visible) {
      return;
    }
    // Runs only when the start time has been reached and is not -1 in timed mode, or whenever a
    // restart (-17) is pending.
    if (((time >= super.startTime) && (super.startTime != -1) && (hasRange)) || (super.startTime == -17))
    {
      if (super.startTime == -17)
      {
        super.startTime = time;
        scrollOffset = 0;
      }
      TextItem item = (TextItem)RenderContext.elementOf(target);
      if (item == null) {
        return;
      }
      int n = item.boxHeight;
      int i = item.boxWidth;
      int j = item.getContentWidth();
      int m = item.getTotalHeight();
      int i3;
      int i4;
      if (timeoutMs == 0)
      {
        i3 = Integer.MAX_VALUE;
        i4 = Integer.MAX_VALUE;
      }
      else
      {
        i3 = FixedMath.divide(FixedMath.toFixed(i), FixedMath.toFixed(timeoutMs));
        i4 = FixedMath.divide(FixedMath.toFixed(n), FixedMath.toFixed(timeoutMs));
      }
      
      // If the content fits on the scrolling axis, nothing is scrolled; the node resets and stays
      // pending a restart until the content grows.
      if ((direction & 0xC) > 0)
      {
        if (m <= n)
        {
          super.startTime = -17;
          scrollOffset = 0;
          return;
        }
      }
      else if (j <= i)
      {
        super.startTime = -17;
        scrollOffset = 0;
        return;
      }
      int i6 = item.getComputedX();
      int i7 = item.getComputedY();
      int i1 = i6;
      int k = i7;
      int i2;
      // Subtracts the time matching the item's current offset, and the anchor delay unless the
      // item already sits at the start position, so playback continues from where the item is.
      if (needsInit)
      {
        if (hasRange)
        {
          switch (direction)
          {
          case 1: 
            if (i6 != 0) {
              scrollOffset -= anchor;
            }
            i2 = -i6;
            scrollOffset -= FixedMath.toFixed(i2) / i3;
            break;
          case 2: 
            if (i6 != i - j) {
              scrollOffset -= anchor;
            }
            i2 = i6 + j - i;
            scrollOffset -= FixedMath.toFixed(i2) / i3;
            break;
          case 4: 
            if (i7 != 0) {
              scrollOffset -= anchor;
            }
            i2 = -i7;
            scrollOffset -= FixedMath.toFixed(i2) / i4;
            break;
          case 8: 
            if (i7 != n - m) {
              scrollOffset -= anchor;
            }
            i2 = i7 + m - n;
            scrollOffset -= FixedMath.toFixed(i2) / i4;
          }
        }
        needsInit = false;
      }
      if (hasRange)
      {
        // Durations to scroll the full vertical (i8) and horizontal (i9) overflow, forced to at
        // least 1.
        int i8 = FixedMath.toFixed(m - n) / i4;
        int i9 = FixedMath.toFixed(j - i) / i3;
        
        if (0 == i8) {
          i8 = 1;
        }
        if (0 == i9) {
          i9 = 1;
        }
        i2 = time - super.startTime - scrollOffset - anchor;
        if (i2 < 0) {
          i2 = 0;
        }
        // While inside the duration, the offset is elapsed times speed from the start edge; e.g.
        // direction 1 goes from 0 toward i - j, and direction 2 from i - j up to 0.
        if (((direction & 0x3) > 0) && (i2 < i9) || (((direction & 0xC) > 0) && (i2 < i8)))
        {
          switch (direction)
          {
          case 1: 
            i1 = -FixedMath.toIntTruncate(i2 * i3);
            break;
          case 2: 
            i1 = i - j + FixedMath.toIntTruncate(i2 * i3);
            break;
          case 4: 
            k = -FixedMath.toIntTruncate(i2 * i4);
            break;
          case 8: 
            k = n - m + FixedMath.toIntTruncate(i2 * i4);
          }
        }
        else if ((reverse) && ((((direction & 0xC) > 0) && (i2 > i8 + limit)) || (((direction & 0x3) > 0) && (i2 > i9 + limit))))
        {
          int i5 = 0;
          switch (direction)
          {
          case 1: 
            i1 = i5;
            break;
          case 2: 
            i1 = i - j;
            break;
          case 4: 
            k = i5;
            break;
          case 8: 
            k = n - m;
          }
          startAt(-17);
          scrollOffset = 0;
        }
        else
        {
          // Holds at the end edge; without reverse the scroll stops (-1), while with reverse it
          // waits here until the limit passes.
          int i10 = 0;
          switch (direction)
          {
          case 1: 
            i1 = i10 + (i - j);
            break;
          case 2: 
            i1 = i10;
            break;
          case 4: 
            k = i10 + (n - m);
            break;
          case 8: 
            k = i10;
          }
          if (!reverse)
          {
            startAt(-1);
            scrollOffset = 0;
          }
        }
      }
      else
      {
        // Without a range, each frame moves by threshold times box size and then clamps so the
        // content edge never passes the box edge.
        switch (direction)
        {
        case 1: 
          i1 -= FixedMath.toIntTruncate(FixedMath.multiply(threshold, FixedMath.toFixed(i)));
          if (i1 + j < i) {
            i1 = i - j;
          }
          break;
        case 2: 
          i1 += FixedMath.toIntTruncate(FixedMath.multiply(threshold, FixedMath.toFixed(i)));
          if (i1 > 0) {
            i1 = 0;
          }
          break;
        case 4: 
          k = i7 - FixedMath.toIntTruncate(FixedMath.multiply(threshold, FixedMath.toFixed(n)));
          if (i7 + k + m < i7 + n) {
            k = n - m;
          }
          break;
        case 8: 
          k = i7 + FixedMath.toIntTruncate(FixedMath.multiply(threshold, FixedMath.toFixed(n)));
          if (i7 + k > i7) {
            k = 0;
          }
        }
      }
      item.setOffsetX(i1);
      item.setOffsetY(k);
    }
  }
  
  /**
   * Reads, in this order: node props, target ref, optional start time, reverse bit, 2-bit
   * direction, range bit, then either timeout/anchor/limit or the threshold.
   */
  public static AutoScroller readFrom(ContentPipe pipe)
    throws IOException
  {
    RenderContext renderContext = pipe.context;
    
    AutoScroller scroller = new AutoScroller(renderContext);
    pipe.readNodeProps(scroller);
    
    scroller.setTarget(pipe.readCacheRef());
    if (pipe.readBit())
    {
      int i6 = pipe.readInt32();
      scroller.startAt(i6);
    }
    scroller.setReverse(pipe.readBit());
    
    // Maps the 2-bit code 0..3 to the direction bits 1, 2, 4, 8.
    int i3 = pipe.readBits(2);
    switch (i3)
    {
    case 0: 
      i3 = 1; break;
    case 1: 
      i3 = 2; break;
    case 2: 
      i3 = 4; break;
    case 3: 
      i3 = 8;
    }
    scroller.dirty = true;scroller.direction = i3;
    scroller.dirty = true;scroller.hasRange = pipe.readBit();
    if (scroller.hasRange)
    {
      int i2 = pipe.readInt32();
      scroller.dirty = true;scroller.timeoutMs = i2;
      if (pipe.readBit()) {
        // Anchor and limit are 10-bit counts in steps of 125, giving 0 to 127875.
        scroller.setAnchor(pipe.readBits(10) * 125);
      }
      if (pipe.readBit()) {
        scroller.setLimit(pipe.readBits(10) * 125);
      }
    }
    else
    {
      // The threshold width is 12 bits plus the pipe state's offsetBits, and toSignedRange
      // converts it to a signed value.
      int i1 = pipe.readBits(12 + pipe.getState().offsetBits);
      scroller.setThreshold(pipe.toSignedRange(i1));
    }
    return scroller;
  }
  
  public final void release()
  {
    super.release();
    
    ContentPipe.releaseRef(target);
  }
}

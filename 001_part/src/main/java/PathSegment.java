import java.io.IOException;
import java.util.Vector;

public final class PathSegment
  extends Node
{
  /**
   * The constructor is private, so instances come only from read, which fills segments afterwards.
   * It starts with an identity transform and marks the node as persistent and renderable.
   */
  private PathSegment(RenderContext renderContext)
  {
    super(renderContext);
    transform = Matrix.identity();
    super.persistent = true;
    super.renderable = true;
  }
  
  /**
   * Holds one Vector of IntPair points for each sub-path. It stays null until setSegments or read
   * assigns it, and render draws nothing while it is null.
   */
  private Vector segments = null;
  private Matrix transform;
  private int primaryColor = 0;
  /**
   * A negative value means no secondary color is set, and render then falls back to primaryColor
   * for the outline.
   */
  private int secondaryColor = -1;
  public boolean closed = false;
  public int weight = 1;
  /**
   * A reused scratch point, so render creates no IntPair for each vertex. Both coordinates are
   * overwritten before every transform call.
   */
  private IntPair tempPoint = new IntPair(0, 0);
  
  public final void setClosed(boolean closed)
  {
    super.dirty = true;
    this.closed = closed;
  }
  
  /**
   * Replaces a point in the first sub-path only. A missing or empty segments list, or an index at
   * or past the first sub-path's size, leaves everything unchanged and not dirty.
   */
  public final void setPoint(int index, IntPair point)
  {
    if ((segments != null) && (segments.size() > 0))
    {
      Vector points = (Vector)segments.elementAt(0);
      if ((points != null) && (points.size() > index))
      {
        points.setElementAt(point, index);
        super.dirty = true;
      }
    }
  }
  
  /**
   * Discards every existing sub-path and keeps only the given list. A path read with several
   * sub-paths is left with exactly one.
   */
  public final void setSegments(Vector points)
  {
    if (segments == null) {
      segments = new Vector();
    } else {
      segments.removeAllElements();
    }
    segments.addElement(points);
    super.dirty = true;
  }
  
  public final Vector getSegments()
  {
    return segments;
  }
  
  protected final void render(int time, boolean forceDirty, Matrix matrix, Node parent)
  {
    DeviceBridge bridge = context.stats;
    if (!super.visible) {
      return;
    }
    if (segments == null) {
      return;
    }
    if (forceDirty) {
      super.dirty = true;
    }
    if (super.dirty) {
      // Matrix.copy runs only on dirty or forced renders, so a clean node keeps drawing with the
      // transform it had after its last dirty render.
      Matrix.copy(transform, matrix);
    }
    int i = segments.size();
    for (int j = 0; j < i; j++)
    {
      int k = 0;
      SceneController controller = context.session;
      int i1 = 0;
      // from stream version 174 on, points of zero or odd weight are shifted by 2048 units
      if ((context.stream.getPrevVersion() >= 174) && ((0 == weight) || (0 != (weight & 0x1)))) {
        i1 = 1;
      }
      Vector points = (Vector)segments.elementAt(j);
      // If the controller cannot supply buffers for this many points, k stays 0 and this sub-path
      // is skipped.
      if (controller.ensureCapacity(points.size()))
      {
        int[] arrayX = controller.getBufferA();
        int[] arrayY = controller.getBufferB();
        
        int i4 = points.size();
        for (int i5 = 0; i5 < i4; i5++)
        {
          tempPoint.width = ((IntPair)points.elementAt(i5)).width;
          tempPoint.height = ((IntPair)points.elementAt(i5)).height;
          IntPair point = transform.transform(tempPoint);
          if (i1 != 0)
          {
            point.width -= 2048;
            point.height += 2048;
          }
          // X and Y go into the two buffers at the same index, so renderRow and renderRows read k
          // paired coordinates.
          arrayX[i5] = controller.mapY(point.width);
          arrayY[i5] = controller.mapDelta(point.height);
        }
        k = i4;
      }
      if (0 != k) {
        // A closed path gets a renderRow pass in primaryColor, then a renderRows outline in
        // secondaryColor if one is set, otherwise still in primaryColor. An open path gets only
        // the renderRows pass.
        if (closed)
        {
          bridge.setColor(primaryColor);
          controller.renderRow(k);
          if (secondaryColor >= 0) {
            bridge.setColor(secondaryColor);
          }
          controller.renderRows(k, weight);
        }
        else
        {
          if (secondaryColor >= 0) {
            bridge.setColor(secondaryColor);
          } else {
            bridge.setColor(primaryColor);
          }
          controller.renderRows(k, weight);
        }
      }
    }
    // Cleared only after all sub-paths are drawn. The early returns for an invisible node or
    // missing segments leave the dirty flag set.
    super.dirty = false;
  }
  
  public final void setPrimaryColor(int color)
  {
    super.dirty = true;
    primaryColor = color;
  }
  
  public final int getPrimaryColor()
  {
    return primaryColor;
  }
  
  public final void setColor(int color)
  {
    setPrimaryColor(color);
  }
  
  public final void setSecondaryColor(int color)
  {
    super.dirty = true;
    secondaryColor = color;
  }
  
  public final int getSecondaryColor()
  {
    return secondaryColor;
  }
  
  /**
   * The reads must follow the stream order: node properties, the closed bit, an ignored bit before
   * version 173, the primary and secondary color indices, the first sub-path, an optional weight,
   * then (from version 173) a bit that replaces hasMore, and finally the extra sub-paths.
   */
  public static PathSegment read(ContentPipe pipe, boolean hasMore)
    throws IOException
  {
    RenderContext renderContext = pipe.context;
    
    PathSegment path = new PathSegment(renderContext);
    pipe.readNodeProps(path);
    path.setClosed(pipe.readBit());
    if (pipe.getVersion() < 173) {
      pipe.readBit();path.dirty = true;
    }
    // An index of 0 means no color. Otherwise it is 1-based into layout.values, so index 3 picks
    // element 2.
    int k = pipe.readBits(pipe.getState().countBits);
    if (k > 0)
    {
      Integer color = (Integer)pipe.getState().layout.values.elementAt(k - 1);
      path.setPrimaryColor(color.intValue());
    }
    k = pipe.readBits(pipe.getState().countBits);
    if (k > 0)
    {
      Integer color = (Integer)pipe.getState().layout.values.elementAt(k - 1);
      path.setSecondaryColor(color.intValue());
    }
    path.segments = new Vector();
    Vector firstPoints = new Vector(4);
    path.segments.addElement(firstPoints);
    readSegment(pipe, firstPoints);
    if (pipe.readBit()) {
      // The weight is stored in eighths and truncated. A raw value of 20 gives weight 2, and any
      // raw value under 8 gives 0.
      path.weight = (pipe.readBits(8) / 8);
    }
    if (pipe.getVersion() >= 173) {
      hasMore = pipe.readBit();
    }
    if (hasMore)
    {
      int j = pipe.readBits(pipe.getState().indexBits);
      for (int i = 0; i < j; i++)
      {
        Vector points = new Vector(4);
        path.segments.addElement(points);
        readSegment(pipe, points);
      }
    }
    return path;
  }
  
  private static void readSegment(ContentPipe pipe, Vector points)
    throws IOException
  {
    int i4 = pipe.readBits(pipe.getState().indexBits);
    points.ensureCapacity(i4);
    // With fewer than 3 points, every coordinate is stored as an absolute value of one shared
    // 5-bit-given width. A count of 0 still consumes that width field.
    if (i4 < 3)
    {
      int i1 = pipe.readBits(5);
      for (int i = 0; i < i4; i++)
      {
        int i2 = pipe.toSignedByHeader(pipe.readBits(i1), i1);
        int i3 = pipe.toSignedByHeader(pipe.readBits(i1), i1);
        points.addElement(new IntPair(i2, i3));
      }
    }
    else
    {
      // The first point is absolute. The later deltas use separate widths for x and y, read next.
      int i1 = pipe.readBits(5);
      int i = pipe.toSignedByHeader(pipe.readBits(i1), i1);
      int i2 = pipe.toSignedByHeader(pipe.readBits(i1), i1);
      points.addElement(new IntPair(i, i2));
      
      // remaining points are stored as deltas to the previous one
      int i5 = pipe.readBits(5);
      int i6 = pipe.readBits(5);
      for (int j = 1; j < i4; j++)
      {
        i = FixedMath.add(i, pipe.toSignedByHeader(pipe.readBits(i5), i5));
        i2 = FixedMath.add(i2, pipe.toSignedByHeader(pipe.readBits(i6), i6));
        points.addElement(new IntPair(i, i2));
      }
    }
  }
  
  /**
   * Only the colors and the closed flag are serialized: primary at offset 0, secondary at 4, and
   * closed as byte 8. Points, weight and transform are not included.
   */
  public final byte[] toBytes()
  {
    byte[] bytes = new byte[9];
    Node.writeInt(bytes, 0, primaryColor);
    Node.writeInt(bytes, 4, secondaryColor);
    if (closed) {
      bytes[8] = 1;
    } else {
      bytes[8] = 0;
    }
    return bytes;
  }
  
  /**
   * Expects the 9-byte layout produced by toBytes. Any nonzero byte 8 means closed, and the node
   * is marked dirty so the next render picks up the new colors.
   */
  public final void fromBytes(byte[] bytes)
  {
    primaryColor = Node.readInt(bytes, 0);
    secondaryColor = Node.readInt(bytes, 4);
    if (0 == bytes[8]) {
      closed = false;
    } else {
      closed = true;
    }
    super.dirty = true;
  }
}

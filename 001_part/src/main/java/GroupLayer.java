import java.io.IOException;
import java.util.Vector;

public final class GroupLayer extends Node
{
  // index of the only child to render; -1 renders none, -2 renders all
  // children clipped to the origin area, -3 renders all children
  public int selection = -3;
  public IntPair origin = null;
  private IntPair localOrigin = null;
  protected Vector children;
  private Matrix composedTransform;
  private Matrix transform;
  private boolean rendering = false;
  private DeviceBridge bridge;

  public GroupLayer(RenderContext stats)
  {
    super(stats);
    children = new Vector();
    composedTransform = Matrix.identity();
    transform = Matrix.identity();
    persistent = true;
    bridge = stats.stats;
  }

  public final void setSelection(int selection)
  {
    // Setting the same selection again doesn't mark the group dirty.
    if (selection == this.selection) return;
    this.selection = selection;
    dirty = true;
  }

  public final void startAt(int value)
  {
    super.startAt(value);
    int i = 0;
    while (i < children.size())
    {
      ((Node) children.elementAt(i)).startAt(value);
      i++;
    }
  }

  public final void addChild(Node object)
  {
    if (object != null)
    {
      dirty = true;
      children.addElement(object);
      object.setParent(this);
    }
  }

  /**
   * Unlike addChild, there is no null check here; an index past the end makes Vector throw.
   */
  public final void setChild(int value, Node object)
  {
    dirty = true;
    children.setElementAt(object, value);
    object.setParent(this);
  }

  public final void removeChildAt(int index)
  {
    // The group is marked dirty even when the index is out of range and nothing is removed.
    dirty = true;
    if (children.size() > index)
    {
      children.removeElementAt(index);
    }
  }

  public final void removeChild(Node object)
  {
    if (children.contains(object))
    {
      dirty = true;
      children.removeElement(object);
    }
  }

  /**
   * Works depth first: nested groups are emptied and image references cleared before each child is
   * released.
   */
  public final void releaseChildren(ContentPipe pipe)
  {
    dirty = true;
    Node temp = null;
    for (int i = 0; i < children.size(); i++)
    {
      temp = (Node) children.elementAt(i);
      if (temp instanceof ImageLayer)
        ((ImageLayer) temp).image = null;
      else if (temp instanceof GroupLayer)
        ((GroupLayer) temp).releaseChildren(pipe);
      temp.release();
    }
    children.removeAllElements();
  }

  public final void setTranslation( IntPair value)
  {
    dirty = true;
    transform.setTranslation(value);
    // Only a root group copies its transform into composedTransform here; child groups compose
    // theirs during render.
    if (parent == null) Matrix.copy(composedTransform, transform);
  }

  public final void setScale( IntPair value)
  {
    dirty = true;
    transform.setScale(value);
    if (parent == null) Matrix.copy(composedTransform, transform);
  }

  public final void setOriginPoint(IntPair value)
  {
    dirty = true;
    origin = value;
    localOrigin = new IntPair(0, 0);
  }

  public final void concatenateTransform(Matrix value)
  {
    dirty = true;
    // The given matrix replaces the local transform; nothing is multiplied.
    Matrix.copy(transform, value);
    if (parent == null) Matrix.copy(composedTransform, transform);
  }

  public final Matrix getTransform()
  {
    return transform;
  }

  public final boolean isRendering()
  {
    return rendering;
  }

  protected final void render(int p, boolean force, Matrix capabilities, Node adapter)
  {
    if (!visible)
    return;
    rendering = true;
    Matrix transform = new Matrix(0, 0, 0, 0, 0, 0);
    IntPair origin = new IntPair(0, 0);
    // With no parent matrix, the local transform and raw origin are used. Otherwise they are
    // composed with the parent's matrix.
    if (capabilities == null)
    {
      transform = this.transform;
      origin = this.origin;
    }
    else
    {
      if (adapter == null)
      {
        computeTransform(force, capabilities, composedTransform, localOrigin);
        transform = composedTransform;
        origin = localOrigin;
      }
      else
      {
        // With an adapter, the result goes into fresh locals, so composedTransform and localOrigin
        // stay untouched.
        computeTransform(true, capabilities, transform, origin);
      }
    }
    int i;
    int size = children.size();
    if (selection > -1)
    {
      // A selection at or past the child count renders nothing.
      if( selection<size)
        ((Node) children.elementAt(selection)).render(p, dirty, transform, adapter);
    }
    else
      if (selection == -2)
      {
        IntPair temp = new IntPair(0, 0);
        IntPair dim = new IntPair(0, 0);
        // The current clip is saved so that it can be restored after the children are drawn.
        bridge.saveClip(temp);
        bridge.saveClipSize(dim);
        int tx = transform.getTranslation().width;
        int ty = transform.getTranslation().height;
        int sx = context.session.mapX(origin != null ? origin.width : 0);
        int sy = context.session.mapX(origin != null ? origin.height : 0);
        // For stream versions 174 and later, an odd mapped width or height moves the translation
        // by 2048 before centring.
        if (context.stream.getPrevVersion() >= 174)
        {
          if (0 != (sx & 1)) tx -= 2048;
          if (0 != (sy & 1)) ty += 2048;
        }
        IntPair pos = new IntPair(0, 0);
        IntPair extent = new IntPair(0, 0);
        pos.width = context.session.mapY(tx);
        pos.height = context.session.mapDelta(ty);
        extent.width = sx;
        extent.height = sy;
        // Centres the clip on the translation; an extent of 40 at x 100 gives a left edge of 80.
        pos.width -= extent.width / 2;
        pos.height -= extent.height / 2;
        bridge.setClipRect(pos, extent);
        for (i = 0; i < size; i++)
          ((Node) children.elementAt(i)).render(p, dirty, transform, adapter);
        bridge.setClipRect(null, null);
        bridge.setClipRect(temp, dim);
      }
      else
        if (selection == -3)
        {
          if (this.origin == null)
          {
            for (i = 0; i < size; i++)
            {
              ((Node) children.elementAt(i)).render(p, dirty, transform, adapter);
            }
          }
          else
          {
            // Each child is drawn, then mtx is multiplied by a localOrigin translation, so
            // children step by that offset in turn. The forced redraw keeps the shifted matrices
            // in effect.
            Matrix mtx = new Matrix(transform);
            Matrix mtx_tmp = Matrix.identity();
            for (i = 0; i < size; i++)
            {
              ((Node) children.elementAt(i)).render(p, true, mtx, adapter);
              mtx_tmp.setTranslation(localOrigin);
              Matrix.multiply(mtx_tmp, mtx, mtx);
            }
          }
        }
    // Dirty is cleared only after every child has been drawn with the old flag.
    rendering = false;
    dirty = false;
  }

  private void computeTransform(boolean force, Matrix capabilities, Matrix temp, IntPair delta)
  {
    if (force) dirty = true;
    // Without force or pending changes, temp and delta keep their last values.
    if (!dirty) return;
    // 0x1000 is the unit scale, so this tests for an identity transform and skips the multiply.
    if (this.transform.xx == 0x1000 &&
        this.transform.xy == 0 &&
        this.transform.yx == 0 &&
        this.transform.yy == 0x1000 &&
        this.transform.xz == 0 &&
        this.transform.yz == 0)
    {
      Matrix.copy(temp, capabilities);
      if (null != origin)
      {
        // The origin is scaled only by the diagonal terms; rotation or skew is ignored.
        delta.width = FixedMath.multiply(origin.width, temp.xx);
        delta.height = FixedMath.multiply(origin.height, temp.yy);
      }
    }
    else
    {
      Matrix.multiply(capabilities, this.transform, temp);
      if (null != origin)
      {
        delta.width = FixedMath.multiply(origin.width, temp.xx);
        delta.height = FixedMath.multiply(origin.height, temp.yy);
      }
    }
  }

  public static GroupLayer load(ContentPipe pipe) throws IOException
  {
    int i, el;
    GroupLayer group = new GroupLayer(pipe.context);
    pipe.readNodeProps(group);
    group.concatenateTransform(pipe.readMatrix());
    if (pipe.readBit())
    {
      // The two codes compared against bitMasks stand for selections -1 and -2. Selection -3
      // exists only as the default, when this bit is clear.
      if ((i = pipe.readBits(pipe.getState().indexBits)) == pipe.bitMasks[pipe.getState().indexBits + 1]) i = -1;
      else if (i == pipe.bitMasks[pipe.getState().indexBits + 1] - 1) i = -2;
      group.setSelection(i);
      group.dirty = true;
    }
    if (pipe.readBit())
    {
      // Two signed 12-bit values, x then y.
      group.origin = new IntPair(pipe.toSigned12(pipe.readBits(12)),
                                 pipe.toSigned12(pipe.readBits(12)));
      group.localOrigin = new IntPair(0, 0);
    }
    el = pipe.readBits(pipe.getState().indexBits);
    // A null node from the stream is skipped by addChild, so the child count can come out lower
    // than el.
    for (i = 0; i < el; i++) group.addChild(pipe.readNode( -1));
    return group;
  }

  /**
   * Layout is six transform ints at 0 to 20, origin x and y at 24 and 28, and selection at 32. A
   * null origin is written as 0,0.
   */
  public final byte[] toBytes()
  {
    byte[] ret = new byte[36];
    writeInt(ret, 0, transform.xx);
    writeInt(ret, 4, transform.xy);
    writeInt(ret, 8, transform.xz);
    writeInt(ret, 12, transform.yx);
    writeInt(ret, 16, transform.yy);
    writeInt(ret, 20, transform.yz);
    if (null == origin)
    {
      writeInt(ret, 24, 0);
      writeInt(ret, 28, 0);
    }
    else
    {
      writeInt(ret, 24, origin.width);
      writeInt(ret, 28, origin.height);
    }
    writeInt(ret, 32, selection);
    return ret;
  }

  public final void fromBytes(byte[] obj)
  {
    transform.xx = readInt(obj, 0);
    transform.xy = readInt(obj, 4);
    transform.xz = readInt(obj, 8);
    transform.yx = readInt(obj, 12);
    transform.yy = readInt(obj, 16);
    transform.yz = readInt(obj, 20);
    int ox = readInt(obj, 24);
    int oy = readInt(obj, 28);
    // A null origin comes back as 0,0, not null, which changes the path render takes for selection
    // -3.
    if (null == origin)
    {
      origin = new IntPair(ox, oy);
      localOrigin = new IntPair(0, 0);
    }
    else
    {
      origin.width = ox;
      origin.height = oy;
    }
    setSelection(readInt(obj, 32));
    dirty = true;
  }

  public final Node getChild(int index)
  {
    // Returns null for an index past the end.
    if (children.size() > index)
      return ((Node) children.elementAt(index));
    else
      return null;
  }
}

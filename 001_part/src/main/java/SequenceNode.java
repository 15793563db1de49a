import java.io.IOException;
import java.util.Vector;

public final class SequenceNode extends Node {
  /**
   * Entries and weights are parallel by index: weight i is how long entry i is shown on the
   * timeline, or, in status mode, the value entry i is matched against; read appends to both
   * together.
   */
  private Vector entries = new Vector();
  private Vector weights = new Vector();
  /**
   * Sum of all weights, the length of one pass through the sequence; cyclic playback uses it as
   * the modulus and progress-driven playback uses it to scale the probe value.
   */
  private int totalWeight = 0;
  private boolean cyclic = false;
  /**
   * Set once a non-cyclic pass renders an offset past startTime + totalWeight; after that, later
   * offsets beyond the end fail the render condition, so the elements keep the state from that
   * last pass.
   */
  private boolean overflowed = false;
  private StatProbe progress = null;
  /**
   * Element most recently given a deferred start, so the same element is not restarted on every
   * frame; it is cleared whenever the node is dirty.
   */
  private Node lastPromoted = null;
  private String statusKey = null;
  private boolean keyChanged = false;
  private Object statusValue = null;

  /**
   * Weight that marks the fallback entry in status mode.
   */
  private static int chargerValue = -1;
  /**
   * Status value used when there is no handle or the key is not one that is read; it matches only
   * an entry whose weight is this same number.
   */
  private static int defaultValue = -2;

private SequenceNode(RenderContext context) {
   super(context);

       sticky = true;
  }

   
   public final void setProgress(StatProbe progress) {
    this.progress = progress;
     }

   
   /**
    * Marking the node dirty makes the next render clear lastPromoted; -1 means not started, and
    * -17 makes the next render use its own offset as the start.
    */
   public final void startAt(int i) {
    dirty = true;
    startTime = i;
     }

  private TypedValue getEntry(int i) {
    return (TypedValue) entries.elementAt(i);
     }

   
   protected final void render(int currentOffset, boolean parentChanged,
                               Matrix transform, Node parent) {
    int index = 0;
    long current = -1;
    long max = -1;

    if (!visible) {
      return;
    }

    if (statusKey != null) {
      // With a status key set, the node picks the entry whose
      // weight matches the looked-up status value and hides
      // the others.
      int weightIndex = -1;
      boolean weightFound = false;
      int chargerIndex = -1;
      boolean chargerFound = false;

      int statusVal = defaultValue;
      String key = statusKey;
      // Look the value up again on first use or after the
      // key has changed.
      if (statusValue == null || keyChanged) {
        statusValue = context.stats.createHandle(key, 1);
        keyChanged = false;
      }
      // Only BATTERY_CHARGER yields a symbolic value;
      // anything else stays undefined.
      if (statusValue != null) {
        if (key.equals("BATTERY_CHARGER")) {
          statusVal = context.stats.readHandle(statusValue,
                                             1, 0);
        }
         else {
          statusVal = defaultValue;
        }
      }
       else {
        statusVal = defaultValue;
      }
      // An entry weighted chargerValue serves as the fallback
      // when no weight matches the status value.
      for (int i = weights.size() - 1; i >= 0; i--) {
        if (((Integer)weights.
             elementAt(i)).intValue() == statusVal) {
          weightIndex = i;
          weightFound = true;
        }
        if (((Integer)weights.
             elementAt(i)).intValue() == chargerValue) {
          chargerIndex = i;
          chargerFound = true;
        }
      }
      if (!weightFound && chargerFound) {
        weightFound = true;
        weightIndex = chargerIndex;
      }
      Node old = null;
      if (weightFound) {
        TypedValue entry = (TypedValue) entries.
          elementAt(weightIndex);
        old = RenderContext.elementOf(entry);
      }
      // Hide the element of every other non-writable entry,
      // then show the selected one.
      for (int i = entries.size() - 1; i >= 0; i--) {
        TypedValue entry = (TypedValue) entries.elementAt(i);
        if (!entry.writable) {
          Node element =
            RenderContext.elementOf(entry);
          if ((element != null) &&
              !element.equals(old)) {
            element.visible = false;
          }
        }
      }
      if ((old != null) && !old.visible) {
        old.visible = true;
      }
      // Status mode returns here, so startTime, dirty and overflowed are left unchanged.
      return;
    }

    boolean reset = false;
    if (dirty) {
      lastPromoted = null;
    }
    // -17 marks an offset to be taken from the current time.
    if (startTime == -17) {
      startTime = currentOffset;
    }
    // A progress probe replaces the clock; a negative value or a non-positive maximum skips the
    // frame entirely.
    if (progress != null) {
      reset = true;
      progress.sample(currentOffset);
      current = progress.getValue();
      max = progress.getMaximum();
      if ((current < 0) || (max <= 0)) {
        return;
      }
    }
    // Playback needs either a start time or a probe, and a non-cyclic sequence already past its
    // end still gets one pass while overflowed is false.
    if ((currentOffset >= startTime) &&
        (startTime != -1 || reset) &&
        ((currentOffset <= (startTime + totalWeight)) ||
         cyclic || !overflowed)) {
      if (reset) {
        if (progress.isEnabled()) {
          index = (int)max;
          if (index > 0) {
            // Scales the probe value into the sequence's timeline, for example value 3 of maximum
            // 10 with totalWeight 200 gives offset 60.
            currentOffset =
              (int)current *
              totalWeight /
              index;
          }
           else {
            currentOffset = 0;
          }
        }
         else {
          currentOffset = (int)current;
        }
        // With a probe the offset is already relative, so the start is taken as zero here and set
        // back to -1 after the pass.
        startTime = 0;
      }
      int frameID = currentOffset;
      int count = entries.size();
      frameID -= startTime;
      // For example totalWeight 30 and frameID 75 give 15; the zero check keeps the modulus from
      // dividing by zero.
      if (cyclic && totalWeight != 0) {
        frameID %= totalWeight;
      }
      int weight = 0;
      index = count;
      int i = 0;
      // Adds weights until the running sum first exceeds frameID and keeps the index before that
      // entry; -1 maps to the first entry and count, when no sum exceeds frameID, maps to the
      // last.
      while ((i < count)) {
        int nextWeight =
          ((Integer)weights.
           elementAt(i)).intValue();
        weight += nextWeight;
        if (frameID < weight) {
          index = i - 1;
          break;
        }
        ++i;
      }
      TypedValue currentEntry = null;
      if (index == -1) {
        currentEntry = getEntry(0);
      }
       else {
        if (index == count) {
          currentEntry =
            getEntry(entries.
                     size() -
                     1);
        }
         else {
          currentEntry =
            getEntry(index);
        }
      }
      Node currentElement =
        RenderContext.elementOf(currentEntry);
      // Disables every element other than the selected one, except group layers that are still
      // rendering, which are left alone.
      for (i = 0, index =
             entries.size(); i < index;
           ++i) {
        TypedValue nextEntry = getEntry(i);
        Node nextChild =
          RenderContext.elementOf(nextEntry);
        if ((nextChild != null) &&
            (nextChild != currentElement) &&
            (!(nextChild instanceof GroupLayer) ||
             !(((GroupLayer)nextChild).isRendering()))) {
          nextChild.setEnabled(false);
        }
      }
      boolean elementChanged =
        !currentEntry.writable &&
        currentElement != null &&
        (!(currentElement instanceof GroupLayer) ||
         !(((GroupLayer)currentElement).isRendering()));
      if (elementChanged) {
        currentElement.setEnabled(true);
      }
      // From stream version 173 on, a promotable element without a start time is given a deferred
      // start, so its own timeline begins at the offset of its next render.
      if ((elementChanged) &&
          (context.stream.getVersion() >= 173) &&
          currentElement.isPromotable()) {
        if ((currentElement != lastPromoted) &&
            (currentElement.startTime == -1)) {
          currentElement.startAt(-17);
          lastPromoted = currentElement;
        }
      }
      if (reset) {
        startTime = -1;
      }
       else {
        // Overflow uses the untranslated offset, and a cyclic node never overflows.
        overflowed = (currentOffset >
                      (startTime +
                       totalWeight)) &&
          !cyclic;
      }
      dirty = false;
    }
  }

   
  public static SequenceNode read(ContentPipe in)
    throws IOException {
    // Reads in this order: node properties, an optional start time, the cyclic bit, an entry count
    // whose bit width comes from the pipe state, then for each entry a 32-bit weight followed by a
    // cache reference.
    SequenceNode node = new SequenceNode(in.context);

    in.readNodeProps(node);
    if (in.readBit()) {
      node.startAt(in.readInt32());
    }
    boolean cyclic = in.readBit();
    node.dirty = true;
    node.cyclic = cyclic;
    int count = in.readBits(in.getState().bitCount);
    for (int i = 0; i < count; ++i) {
      int weight = in.readInt32();
      TypedValue entry = in.readCacheRef();
      node.dirty = true;
      node.weights.
        addElement(new Integer(weight));
      node.totalWeight += weight;
      node.entries.addElement(entry);
    }
    return node;
  }

   
  /**
   * After the base release, the cached reference of each entry and the probe are released.
   */
  public final void release() {
    super.release();
    for (int i = 0; i < entries.size(); i++) {
      ContentPipe.releaseRef((TypedValue)
                              entries.elementAt(i));
    }
    if (progress != null) {
      progress.release();
    }
     }

  
  /**
   * keyChanged makes the next render create a new handle for the key, and a non-null key puts
   * render into status mode.
   */
  public final void setStatusKey(String s) {
    keyChanged = true;
    statusKey = s;
  }
   }

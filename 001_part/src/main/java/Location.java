/**
 * Holds a position given by its left and top coordinates, together with a mode value.
 */

public final class Location {
  private      int m_mode = 0x00000005;
  public               int left = 0;
  public               int top = 0;

  /**
   * Constructor.
   * Creates a Location instance at the given position.
   * @param left       horizontal distance of the top-left corner
   * @param top        vertical distance of the top-left corner.
   */
  public Location(int left, int top) {
    this.left = left;
    this.top = top;
  }

    /**
     * Set the mode for this object.
     * @param mode       the new mode
     */
    public final void setMode(int mode){
      m_mode = mode;
    }

    /**
     * get the mode for this object.
     * @return    the mode.
     */
    public final int getMode() {
	return m_mode;
    }
    
    /**
     * Set the position for this object.
     * @param left       new horizontal distance of the top-left corner
     * @param top        new vertical distance of the top-left corner
     */
    public final void setPosition(int left,int top){
        this.left = left;
        this.top = top;
    }
}

/**
 * Mutable pair of ints; the constructor stores first as width and second as height, and both
 * public fields may be reassigned afterward.
 */
public final class IntPair {
    public int width;
    public int height;

    public IntPair(int first, int second) {
        this.width = first;
        this.height = second;
    }
}

/**
 * One edge of the polygon filled by LineFiller, stepped one scan line at a time.
 */
public final class Edge
{
	public Edge next;
	public int dir;
	public int x;
	public int yTop;
	public int remaining;
	public int divisor;
	public int error;
	public int xStep;
	public int errorStep;
}

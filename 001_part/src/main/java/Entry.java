/**
 * One entry of a FilterEffect node: the key code id moves the target group by x, y (fixed point).
 */
public final class Entry
{
	public int id;
	public int x;
	public int y;
}

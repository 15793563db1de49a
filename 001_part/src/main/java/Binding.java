/**
 * Pairs a TypedValue with a Matrix, both initially null, plus a ready flag.
 */
public final class Binding
	{
	public TypedValue node = null;
	public Matrix event = null;
	public boolean ready;
	}

/**
 * A text action of an UrlRequest node: set the text of source to text, or append the text of target to source.
 */
public final class Link
{
	public TypedValue source;
	public TypedValue target;
	public String text;
}

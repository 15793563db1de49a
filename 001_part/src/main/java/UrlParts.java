/**
 * The parts of a URL: scheme ("http://"), host, port (-1 = none), path, file, ";" parameters and "?" query.
 */
public final class UrlParts
{
	public String scheme;
	public String host;
	public int port = -1;
	public String path;
	public String file;
	public String query;
	public String params;
}

/**
 * Holds a version string, whose value is copied into a volatile field at construction.
 */
public class Dpver
{
    private String version = "6.01.00-1.0.3";
    private volatile String cachedVersion = version;

}

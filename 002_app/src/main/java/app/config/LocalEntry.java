package app.config;

public final class LocalEntry {

    public String key = null;

    String defaultValue;
    String override;
    // value type: 0 = string, 1 = integer, 2 = boolean
    int type;
}

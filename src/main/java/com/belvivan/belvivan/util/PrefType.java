package com.belvivan.belvivan.util;

/**
 * One preference from the prefs_keys arrays: its type (0 string, 1 boolean), key and default
 * value.
 */
public class PrefType {

    private final int type;
    private final String key;
    private final String value;

    public PrefType(int type, String key, String value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Holds a name and an insertion-ordered map of string keys to integers, returned as stored, plus a
 * static blank-string test.
 */
package com.fendedex.model;

import java.util.LinkedHashMap;

final class AdNetworkConfig {

    private String name;
    private LinkedHashMap<String, Integer> values;

    public AdNetworkConfig(String name, LinkedHashMap<String, Integer> values) {
        this.name = name;
        this.values = values;
    }

    public final String getName() {
        return name;
    }

    public final LinkedHashMap<String, Integer> getValues() {
        return values;
    }

    /**
     * null, "" and "   " all give false.
     */
    public static boolean isNotBlank(String str) {
        return (str != null && str.trim().length() != 0);
    }
}

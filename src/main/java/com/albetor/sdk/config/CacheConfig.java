/*
 * Abstract JSON round trip for cache settings. fromJson reports whether the object was taken and
 * toJson builds a new object. The Base64 helper defers to FdnConfig.
 */
package com.albetor.sdk.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A cache setting read from and written to JSON.
 */
public abstract class CacheConfig {

    public abstract boolean fromJson(JSONObject json);

    public abstract JSONObject toJson() throws JSONException;

    /** A Base64 field decoded; "" stays "", a missing or undecodable one is null. */
    protected static String optBase64String(JSONObject json, String name, boolean optional) {
        return FdnConfig.optBase64String(json, name, optional);
    }

    /** The array's elements as strings. */
    public static List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<String>();
        // optString gives each element's string form, so numbers come out as text. An empty array
        // gives an empty list.
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}

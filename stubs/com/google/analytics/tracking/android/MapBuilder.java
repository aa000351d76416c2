/*
 * Stand-in for the Google Analytics v3 SDK, which no registry here serves: it sends nothing and
 * logs each hit under the tag "EasyTracker", so a run shows which events the app sent.
 */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> map = new LinkedHashMap<>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.map.put("hitType", "event");
        builder.map.put("category", category);
        builder.map.put("action", action);
        builder.map.put("label", label);
        if (value != null) {
            builder.map.put("value", value.toString());
        }
        return builder;
    }

    public Map<String, String> build() {
        return new LinkedHashMap<>(map);
    }
}

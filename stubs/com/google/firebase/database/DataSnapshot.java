/*
 * Stand-in for the Firebase Realtime Database client (not served): an unchanging copy of the data at one
 * path. Values are String, Long, Double, Boolean or, for a branch, a Map of them.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value instanceof Map ? Collections.unmodifiableMap((Map<?, ?>) value) : value;
    }

    public DataSnapshot child(String path) {
        String[] segments = FirebaseDatabase.segments(path);
        return new DataSnapshot(segments[segments.length - 1], FirebaseDatabase.get(value, segments));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            List<String> keys = new ArrayList<>(((Map<String, Object>) value).keySet());
            keys.sort(FirebaseDatabase.KEY_ORDER);
            for (String k : keys) children.add(new DataSnapshot(k, ((Map<?, ?>) value).get(k)));
        }
        return children;
    }
}

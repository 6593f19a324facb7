/*
 * Stand-in for the Firebase Realtime Database client (not served): one in-memory JSON tree for this
 * process, with value listeners called through the main looper as the real client calls them: once when
 * registered, then after each write that changes the value at their path. The tree is never changed in
 * place: a write copies the maps along its path, so snapshots stay as they were taken.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** Children order: keys that are 32-bit integers first, by value, then the others as strings. */
    static final Comparator<String> KEY_ORDER = Comparator
            .comparing((String k) -> asInt(k) == null)
            .thenComparing((a, b) -> asInt(a) != null ? asInt(a).compareTo(asInt(b)) : a.compareTo(b));

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;
    private long lastPushTime;
    private int pushCounter;

    private static class Registration {
        final String[] path;
        final ValueEventListener listener;
        Object last;

        Registration(String[] path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, segments(path));
    }

    static String[] segments(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Object get(Object node, String[] path) {
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = put(map.get(path[i]), path, i + 1, value);
        if (child == null) map.remove(path[i]);
        else map.put(path[i], child);
        return map.isEmpty() ? null : map;
    }

    /** Takes what the real client stores: strings, booleans, numbers (whole ones as Long), maps, null. */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) ((Number) value).longValue() : (Object) d;
        }
        if (value instanceof Map) {
            Object map = null;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map = put(map, segments(e.getKey().toString()), 0, normalize(e.getValue()));
            }
            return map;
        }
        throw new IllegalArgumentException("Unsupported value: " + value.getClass().getName());
    }

    synchronized void write(String[] path, Object value) {
        root = put(root, path, 0, normalize(value));
        for (Registration r : registrations) {
            Object now = get(root, r.path);
            if (!Objects.equals(now, r.last)) deliver(r, now, false);
        }
    }

    synchronized void listen(DatabaseReference ref, ValueEventListener listener, boolean once) {
        Registration r = new Registration(ref.path, listener);
        if (!once) registrations.add(r);
        deliver(r, get(root, ref.path), once);
    }

    synchronized void unlisten(DatabaseReference ref, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && Arrays.equals(r.path, ref.path));
    }

    private void deliver(Registration r, Object value, boolean once) {
        r.last = value;
        DataSnapshot snapshot = new DataSnapshot(r.path.length == 0 ? null : r.path[r.path.length - 1], value);
        mainThread.post(() -> {
            if (once || isRegistered(r)) r.listener.onDataChange(snapshot);
        });
    }

    private synchronized boolean isRegistered(Registration r) {
        return registrations.contains(r);
    }

    /** Push ids: 8 characters of time then 4 of a counter, in an alphabet whose order is ASCII's. */
    synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCounter = now == lastPushTime ? pushCounter + 1 : 0;
        lastPushTime = now;
        char[] key = new char[12];
        for (int i = 7; i >= 0; i--, now /= 64) key[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 11, c = pushCounter; i >= 8; i--, c /= 64) key[i] = PUSH_CHARS.charAt(c % 64);
        return new String(key);
    }
}

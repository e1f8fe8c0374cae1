// Stand-in: a small working in-memory replacement for the Firebase Realtime Database, with only
// the members this app calls. One tree per process, empty or loaded from the JSON file (in
// Firebase's export shape) that the system property "database" names.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    /** The whole tree: nested maps sorted by key, with Strings (or other JSON values) at the leaves. */
    private Object data;
    final Map<ValueEventListener, Query> listeners = new LinkedHashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            String file = System.getProperty("database");
            if (file != null) {
                try {
                    instance.data = toTree(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8")));
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot load " + file, e);
                }
            }
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Collections.<String>emptyList()).child(path);
    }

    Object get(List<String> path) {
        Object node = data;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    void set(List<String> path, Object value) {
        Object tree;
        try {
            tree = toTree(value);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot store " + value, e);
        }
        if (path.isEmpty()) {
            data = tree;
        } else {
            if (!(data instanceof Map)) data = new TreeMap<String, Object>();
            Map<String, Object> node = (Map<String, Object>) data;
            for (String key : path.subList(0, path.size() - 1)) {
                if (!(node.get(key) instanceof Map)) node.put(key, new TreeMap<String, Object>());
                node = (Map<String, Object>) node.get(key);
            }
            put(node, path.get(path.size() - 1), tree);
        }
        for (Map.Entry<ValueEventListener, Query> entry : listeners.entrySet()) {
            List<String> listened = entry.getValue().path;
            if (startsWith(path, listened) || startsWith(listened, path)) deliver(entry.getValue(), entry.getKey());
        }
    }

    void listen(Query query, ValueEventListener listener) {
        listeners.put(listener, query);
        deliver(query, listener);
    }

    /** Posted to the main thread, as the real client calls back later, with the data as it is then. */
    private void deliver(final Query query, final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(get(query.path), query.orderBy));
            }
        });
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private static void put(Map<String, Object> node, String key, Object value) {
        if (value == null) node.remove(key); else node.put(key, value);
    }

    /** A String, number or boolean as it is; a Map, JSONObject or other object (by its public fields) as a sorted map, nulls left out. */
    private static Object toTree(Object value) throws Exception {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        Map<String, Object> node = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) put(node, entry.getKey().toString(), toTree(entry.getValue()));
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(node, key, toTree(json.get(key)));
            }
        } else {
            for (Field field : value.getClass().getFields()) put(node, field.getName(), toTree(field.get(value)));
        }
        return node.isEmpty() ? null : node;
    }
}

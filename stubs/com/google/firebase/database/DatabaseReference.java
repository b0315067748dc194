// Stand-in for the Firebase Realtime Database class DatabaseReference (not served here): a path into the local JSON document (system property firebase.database.file), read when a listener is added.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference {
    static final String FILE_PROPERTY = "firebase.database.file";

    private final List<String> segments;

    DatabaseReference(List<String> segments) {
        this.segments = Collections.unmodifiableList(segments);
    }

    /** A reference below this one; path may hold several '/'-separated segments. */
    public DatabaseReference child(String path) {
        List<String> longer = new ArrayList<>(segments);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                longer.add(segment);
            }
        }
        return new DatabaseReference(longer);
    }

    /** The last path segment, or null at the root. */
    public String getKey() {
        return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }

    /**
     * Reads the document now and posts onDataChange (a missing node gives an empty snapshot) on
     * the main looper; no document, an unreadable or an invalid one posts onCancelled instead.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        final Object node;
        try {
            node = walk(readDocument());
        } catch (Exception e) {
            final DatabaseError error = DatabaseError.fromException(e);
            main.post(() -> listener.onCancelled(error));
            return;
        }
        final DataSnapshot snapshot = new DataSnapshot(getKey(), node);
        main.post(() -> listener.onDataChange(snapshot));
    }

    private static JSONObject readDocument() throws Exception {
        String file = System.getProperty(FILE_PROPERTY);
        if (file == null || file.isEmpty()) {
            throw new IllegalStateException("System property " + FILE_PROPERTY + " is not set");
        }
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        return new JSONObject(text);
    }

    /** The JSON value at this path, or null when any segment is missing. */
    private Object walk(JSONObject root) {
        Object node = root;
        for (String segment : segments) {
            if (node instanceof JSONObject) {
                node = ((JSONObject) node).opt(segment);
            } else if (node instanceof JSONArray) {
                node = ((JSONArray) node).opt(indexOf(segment));
            } else {
                return null;
            }
            if (node == null || node == JSONObject.NULL) {
                return null;
            }
        }
        return node;
    }

    private static int indexOf(String segment) {
        try {
            return Integer.parseInt(segment);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

// Stand-in for the Firebase Realtime Database class DataSnapshot (not served here): a key and the JSON value found under it in the local document.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object json;

    /** json is a JSONObject, JSONArray, String, Number, Boolean, JSONObject.NULL or null. */
    DataSnapshot(String key, Object json) {
        this.key = key;
        this.json = json == JSONObject.NULL ? null : json;
    }

    public String getKey() {
        return key;
    }

    /** Objects become Maps (document order), arrays Lists, integers Long, other numbers Double. */
    public Object getValue() {
        return convert(json);
    }

    public boolean hasChildren() {
        if (json instanceof JSONObject) {
            return ((JSONObject) json).length() > 0;
        }
        if (json instanceof JSONArray) {
            return ((JSONArray) json).length() > 0;
        }
        return false;
    }

    /** Children in document order; array elements are keyed by index. */
    public Iterable<DataSnapshot> getChildren() {
        // Children come out in the document's own order here, while the real SDK hands them back
        // sorted, by key unless a query orders them otherwise.
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            List<DataSnapshot> children = new ArrayList<>(object.length());
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String childKey = keys.next();
                children.add(new DataSnapshot(childKey, object.opt(childKey)));
            }
            return children;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<DataSnapshot> children = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                children.add(new DataSnapshot(String.valueOf(i), array.opt(i)));
            }
            return children;
        }
        return Collections.emptyList();
    }

    private static Object convert(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // An empty JSON object turns into an empty Map in this stub; the real database stores no
        // empty nodes, so the same path there would give null.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String childKey = keys.next();
                map.put(childKey, convert(object.opt(childKey)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.opt(i)));
            }
            return list;
        }
        if (value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value;
    }
}

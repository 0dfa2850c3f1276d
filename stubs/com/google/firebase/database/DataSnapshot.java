// Stand-in for Firebase Realtime Database (see FirebaseDatabase): the value at a path when it was read.
package com.google.firebase.database;

import java.util.Arrays;
import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(at(value, Arrays.asList(path.split("/"))));
    }

    /**
     * Returns values as set; Firebase gives whole numbers as Long.
     */
    public Object getValue() {
        return value;
    }

    public boolean hasChild(String path) {
        return child(path).getValue() != null;
    }

    static Object at(Object node, Iterable<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }
}

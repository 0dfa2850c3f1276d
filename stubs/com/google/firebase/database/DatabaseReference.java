// Stand-in for Firebase Realtime Database (see FirebaseDatabase): a path into the process's one
// in-memory tree. Writes change the tree at once; value listeners hear of it on the main Looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DatabaseReference {

    private static final Map<String, Object> ROOT = new HashMap<>();
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();

    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    /**
     * Keeps empty segments and checks no characters. Firebase skips empty segments and rejects
     * keys containing . # $ [ or ].
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Arrays.asList(pathString.split("/")));
        return new DatabaseReference(childPath);
    }

    /**
     * Stores any object as given and returns nothing; Firebase converts values to JSON types and
     * returns a Task.
     */
    public void setValue(Object value) {
        write(ROOT, path, value);
        // As in Firebase, a listener hears only of a change to the value at its own path.
        for (Registration registration : new ArrayList<>(REGISTRATIONS)) {
            Object now = registration.reference.read();
            if (!Objects.equals(now, registration.lastValue)) {
                registration.lastValue = now;
                registration.reference.deliver(registration.listener, now);
            }
        }
    }

    public void removeValue() {
        setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration registration = new Registration(this, listener);
        REGISTRATIONS.add(registration);
        deliver(listener, registration.lastValue);
        return listener;
    }

    /**
     * Drops the listener from every path; Firebase removes it only where this reference added it.
     */
    public void removeEventListener(ValueEventListener listener) {
        REGISTRATIONS.removeIf(registration -> registration.listener == listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        deliver(listener, read());
    }

    // A node left empty is removed too, so that its parent no longer has it as a child.
    private static void write(Map<String, Object> node, List<String> path, Object value) {
        String key = path.get(0);
        if (path.size() == 1) {
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
            return;
        }
        if (!(node.get(key) instanceof Map)) {
            if (value == null) {
                return;
            }
            node.put(key, new HashMap<String, Object>());
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> child = (Map<String, Object>) node.get(key);
        write(child, path.subList(1, path.size()), value);
        if (child.isEmpty()) {
            node.remove(key);
        }
    }

    // A copy of the value here, so that a snapshot keeps the value it was taken with.
    private Object read() {
        return copy(DataSnapshot.at(ROOT, path));
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    private void deliver(ValueEventListener listener, Object value) {
        DataSnapshot snapshot = new DataSnapshot(value);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    private static class Registration {
        final DatabaseReference reference;
        final ValueEventListener listener;
        Object lastValue;

        Registration(DatabaseReference reference, ValueEventListener listener) {
            this.reference = reference;
            this.listener = listener;
            this.lastValue = reference.read();
        }
    }
}

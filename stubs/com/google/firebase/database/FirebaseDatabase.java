// Stand-in for Firebase Realtime Database, which no registry here serves: one tree kept in memory for
// the whole process, in place of the server that both phones share (see DatabaseReference).
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /**
     * Needs no FirebaseApp, unlike Firebase, whose getInstance throws when none is initialized.
     */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }
}

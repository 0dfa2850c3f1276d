/*
 * Holds the signed-in user's id and the database root, and hands out references to the Users and
 * Calling branches. Build it only after sign-in: getCurrentUser() gives null before then, so the
 * field initializer would throw.
 */
package com.tallato.myapp.Model;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class dbClassFirebase {

    // The signed-in user is read once, when the object is created.
    private final String userID = FirebaseAuth.getInstance().getCurrentUser().getUid();
    private final DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference();

    public String getUserID() {
        return userID;
    }

    // Users/<id> holds "username" and "photoProfile".
    public DatabaseReference getDbRefUSers() {
        return dbRef.child("Users");
    }

    // Calling/<user>/<peer> holds "call" and "incommingcall".
    public DatabaseReference getdbrefCalling() {
        return dbRef.child("Calling");
    }
}

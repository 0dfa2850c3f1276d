// Stand-in for Firebase Realtime Database (see FirebaseDatabase). The in-memory tree never refuses a
// read, so nothing creates one; the code names the type in onCancelled.
package com.google.firebase.database;

/**
 * Empty; Firebase's carries a code and a message.
 */
public class DatabaseError {
}

// Stand-in for Firebase Auth, which no registry here serves. Sign-in is not rebuilt: the host signs a
// user in by id with signIn, and getCurrentUser() then gives that user.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Firebase Auth signs in only asynchronously, through Task-returning methods.
     */
    public void signIn(String uid) {
        currentUser = new FirebaseUser(uid);
    }
}

// Stand-in for Firebase Auth's FirebaseAuth (not served by any registry here). It keeps the
// signed-in user in memory and talks to no outside service; the sign-in screen stand-in
// (com.firebase.ui.auth.LocalSignInActivity) and tests sign a local user in through it.
package com.google.firebase.auth;

import java.util.HashSet;
import java.util.Set;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Set<String> accounts = new HashSet<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** getCurrentUser(): the signed-in user, or null. */
    public synchronized FirebaseUser g() {
        return currentUser;
    }

    /**
     * Signs in the local user for this email (the uid is derived from the email, so the same
     * email always gives the same user). Returns true if this email had no account yet.
     */
    public synchronized boolean signInLocalUser(String displayName, String email) {
        currentUser = new FirebaseUser(FirebaseUser.uidForEmail(email), displayName, email.trim());
        return accounts.add(currentUser.u1());
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}

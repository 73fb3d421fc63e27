// Stand-in for FirebaseApp (shrunk in the code to com.google.firebase.c_2); j() = getInstance().
// The local stand-ins need no set-up, so the one app object holds nothing.
package com.google.firebase;

public final class c_2 {

    private static final c_2 INSTANCE = new c_2();

    private c_2() {
    }

    public static c_2 j() {
        // Always returns the one app object here, unlike FirebaseApp, which throws
        // IllegalStateException when the default app is uninitialized.
        return INSTANCE;
    }
}

// Stand-in for Firebase Auth's GetTokenResult (shrunk in the code to com.google.firebase.auth.p);
// c() = getToken.
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String c() {
        return token;
    }
}

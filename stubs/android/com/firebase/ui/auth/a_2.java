// Stand-in for FirebaseUI auth's AuthMethodPickerLayout (shrunk in the code to
// com.firebase.ui.auth.a_2) and its Builder (a_2.b_2): the app's own picker layout and the ids of
// its provider buttons. Builder: c(id) = setGoogleButtonId, b(id) = setFacebookButtonId, a() = build.
package com.firebase.ui.auth;

public class a_2 {

    final int layoutId;
    final int googleButtonId;
    final int facebookButtonId;

    private a_2(b_2 builder) {
        layoutId = builder.layoutId;
        googleButtonId = builder.googleButtonId;
        facebookButtonId = builder.facebookButtonId;
    }

    public static class b_2 {
        private final int layoutId;
        private int googleButtonId;
        private int facebookButtonId;

        public b_2(int layoutId) {
            this.layoutId = layoutId;
        }

        public b_2 c(int buttonId) {
            googleButtonId = buttonId;
            return this;
        }

        public b_2 b(int buttonId) {
            facebookButtonId = buttonId;
            return this;
        }

        public a_2 a() {
            return new a_2(this);
        }
    }
}

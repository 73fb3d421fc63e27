// Stand-in for FirebaseUI auth's AuthUI (shrunk in the code to com.firebase.ui.auth.c_2):
// e() = getInstance, b() = createSignInIntentBuilder; the builder's c = setAuthMethodPickerLayout,
// f = setTheme, e = setIsSmartLockEnabled, d = setAvailableProviders, a = build. c_2.b_2 is
// IdpConfig, with the Google (e_2) and Facebook (d_2) builders (b() = build). The intent it builds
// opens LocalSignInActivity, which signs a local user in and talks to no outside service.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class c_2 {

    private static final c_2 INSTANCE = new c_2();

    public static c_2 e() {
        return INSTANCE;
    }

    public SignInIntentBuilder b() {
        return new SignInIntentBuilder();
    }

    public static class b_2 {
        final String providerId;

        private b_2(String providerId) {
            this.providerId = providerId;
        }

        public static class e_2 {
            public b_2 b() {
                return new b_2(LocalSignInActivity.GOOGLE);
            }
        }

        public static class d_2 {
            public b_2 b() {
                return new b_2(LocalSignInActivity.FACEBOOK);
            }
        }
    }

    public static class SignInIntentBuilder {
        private a_2 layout;
        private int theme;
        private String[] providers = new String[0];

        public SignInIntentBuilder c(a_2 layout) {
            this.layout = layout;
            return this;
        }

        public SignInIntentBuilder f(int theme) {
            this.theme = theme;
            return this;
        }

        /** Smart Lock (saved credentials and hints): there is no credential store here. */
        public SignInIntentBuilder e(boolean enableCredentials, boolean enableHints) {
            return this;
        }

        public SignInIntentBuilder d(List<b_2> configs) {
            providers = new String[configs.size()];
            for (int i = 0; i < providers.length; i++) {
                providers[i] = configs.get(i).providerId;
            }
            return this;
        }

        public Intent a() {
            Intent intent = new Intent(LocalSignInActivity.ACTION_SIGN_IN);
            intent.putExtra(LocalSignInActivity.EXTRA_THEME, theme);
            intent.putExtra(LocalSignInActivity.EXTRA_PROVIDERS, providers);
            if (layout != null) {
                intent.putExtra(LocalSignInActivity.EXTRA_LAYOUT, layout.layoutId);
                intent.putExtra(LocalSignInActivity.EXTRA_GOOGLE_BUTTON, layout.googleButtonId);
                intent.putExtra(LocalSignInActivity.EXTRA_FACEBOOK_BUTTON, layout.facebookButtonId);
            }
            return intent;
        }
    }
}

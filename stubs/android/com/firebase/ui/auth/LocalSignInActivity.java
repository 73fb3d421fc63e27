// Stand-in for the FirebaseUI sign-in screens. It shows the app's own picker layout (from
// a_2/AuthMethodPickerLayout) when one was given; a tap on a provider button (or, without a
// layout, the start) shows a small form where the typed name and email become the signed-in local
// user (FirebaseAuth.signInLocalUser). Result: RESULT_OK with an IdpResponse (e_2) extra; backing
// out gives RESULT_CANCELED with no data. Form views: android.R.id.text1 (name),
// android.R.id.text2 (email), android.R.id.button1 (sign in). Talks to no outside service.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class LocalSignInActivity extends Activity {

    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.action.SIGN_IN";
    static final String EXTRA_THEME = "theme";
    static final String EXTRA_PROVIDERS = "providers";
    static final String EXTRA_LAYOUT = "picker_layout";
    static final String EXTRA_GOOGLE_BUTTON = "google_button";
    static final String EXTRA_FACEBOOK_BUTTON = "facebook_button";
    static final String GOOGLE = "google.com";
    static final String FACEBOOK = "facebook.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        int layout = intent.getIntExtra(EXTRA_LAYOUT, 0);
        if (layout == 0) {
            showForm();
            return;
        }
        setContentView(layout);
        String[] providers = intent.getStringArrayExtra(EXTRA_PROVIDERS);
        for (String provider : providers == null ? new String[0] : providers) {
            int buttonId = intent.getIntExtra(GOOGLE.equals(provider)
                    ? EXTRA_GOOGLE_BUTTON : EXTRA_FACEBOOK_BUTTON, 0);
            View button = buttonId == 0 ? null : findViewById(buttonId);
            if (button != null) {
                button.setOnClickListener(v -> showForm());
            }
        }
    }

    private void showForm() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText name = new EditText(this);
        name.setId(android.R.id.text1);
        name.setHint("Name");
        EditText email = new EditText(this);
        email.setId(android.R.id.text2);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Sign in");
        form.addView(name);
        form.addView(email);
        form.addView(signIn);
        setContentView(form);

        signIn.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                email.setError("Enter a valid email address");
                return;
            }
            String displayName = name.getText().toString().trim();
            FirebaseAuth auth = FirebaseAuth.getInstance();
            boolean newUser = auth.signInLocalUser(displayName.isEmpty() ? null : displayName, address);
            String token = auth.g().o1(false).getResult().c();
            setResult(RESULT_OK, new Intent().putExtra(e_2.EXTRA, new e_2(token, newUser)));
            finish();
        });
    }
}

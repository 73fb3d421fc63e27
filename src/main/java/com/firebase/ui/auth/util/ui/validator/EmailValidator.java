/*
 * Accepts text only when all of it matches the platform's email address pattern, and sets separate
 * messages for a malformed and a missing address from string resources reached through the error
 * holder.
 */
package com.firebase.ui.auth.util.ui.validator;

import android.util.Patterns;

import com.firebase.ui.auth.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Validator used to ensure entered text matches the standard email pattern.
 */
public class EmailValidator extends FieldValidator {

    public EmailValidator(TextInputLayout errorHolder) {
        super(errorHolder);

        errorMessage = errorContainer.getResources().getString(R.string.fui_invalid_email_address);
        emptyMessage = errorContainer.getResources().getString(R.string.fui_missing_email_address);
    }

    @Override
    protected boolean validate(CharSequence input) {
        // matches() needs the whole input to fit the pattern; a valid address with extra text
        // around it fails.
        return Patterns.EMAIL_ADDRESS.matcher(input).matches();
    }
}

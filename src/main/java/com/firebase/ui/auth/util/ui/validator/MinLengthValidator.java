/*
 * Accepts text whose length reaches a given minimum, with a pluralized weak-password message built
 * for that minimum.
 */
package com.firebase.ui.auth.util.ui.validator;

import com.firebase.ui.auth.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Validator used to ensure entered text has at least the specified length.
 */
public class MinLengthValidator extends FieldValidator {
    private int minLength;

    public MinLengthValidator(TextInputLayout errorHolder, int minLength) {
        super(errorHolder);
        this.minLength = minLength;

        // The minimum is passed twice: once to pick the plural form and once as the number
        // formatted into the message.
        errorMessage = errorContainer.getResources().getQuantityString(
                R.plurals.fui_error_weak_password,
                minLength,
                minLength);
    }

    @Override
    protected boolean validate(CharSequence input) {
        // A length equal to the minimum passes; with minLength 6, five characters fail and six
        // pass.
        return input.length() >= minLength;
    }
}

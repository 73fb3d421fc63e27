/*
 * Accepts any non-null, non-empty text and sets the required-field message from resources.
 */
package com.firebase.ui.auth.util.ui.validator;

import com.firebase.ui.auth.R;
import com.google.android.material.textfield.TextInputLayout;

public class RequiredValidator extends FieldValidator {

    public RequiredValidator(TextInputLayout errorHolder) {
        super(errorHolder);

        errorMessage = errorContainer.getResources().getString(R.string.fui_required_field);
    }

    @Override
    protected boolean validate(CharSequence input) {
        // Whitespace-only text such as a single space has length 1 and passes.
        return input != null && input.length() > 0;
    }
}

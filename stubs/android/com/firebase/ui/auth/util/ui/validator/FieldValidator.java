// Stand-in for FirebaseUI auth's FieldValidator (the library is not served): the base class of the
// vendored validators in src/main, holding the field's layout and its messages.
package com.firebase.ui.auth.util.ui.validator;

import com.google.android.material.textfield.TextInputLayout;

public abstract class FieldValidator {
    protected TextInputLayout errorContainer;
    protected String errorMessage = "";
    protected String emptyMessage;

    public FieldValidator(TextInputLayout errorContainer) {
        this.errorContainer = errorContainer;
    }

    protected abstract boolean validate(CharSequence input);

}

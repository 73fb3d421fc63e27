/*
 * Builds an alert dialog from its arguments: an optional title and message, an optional text field
 * for a voucher code, and one or two buttons that share one listener. onCreate reads the arguments
 * and onCreateDialog builds the dialog from them. The listener must be set before the dialog is
 * built, or the dialog gets no buttons. getVoucherCode reads the typed code.
 */
package com.garderia.invitekaro.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.garderia.invitekaro.R;

public class VoucherDialogFragment extends DialogFragment {
    private int positiveButtonId, negativeButtonId;
    private boolean singleButton;
    private String message, title, hint;
    private EditText voucherInput;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            message = b.getString("msg");
            title = b.getString("title");
            // When "oack" is true, only the positive button is added.
            singleButton = b.getBoolean("oack", false);
            // Only the presence of this argument matters: it turns on the input field, and the
            // hint shown there comes from a fixed string resource.
            hint = b.getString("hint", null);
            // Button labels are string resource ids, defaulting to the platform's OK and Cancel.
            positiveButtonId = b.getInt("ptid", android.R.string.ok);
            negativeButtonId = b.getInt("ntid", android.R.string.cancel);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (hint != null) {
            Context ctx = builder.getContext();
            voucherInput = new EditText(ctx);
            voucherInput.setInputType(InputType.TYPE_CLASS_TEXT);
            voucherInput.setHint(R.string.enter_voucher_hint);
            builder.setView(voucherInput);
        }
        // With no listener set, neither button is added.
        if (buttonListener != null) {
            builder.setPositiveButton(positiveButtonId, buttonListener);
            if (!singleButton) {
                builder.setNegativeButton(negativeButtonId, buttonListener);
            }
        }
        return builder.create();
    }

    public String getVoucherCode() {
        // Returns null when the dialog has no input field, which lets callers tell this case apart
        // from an empty code.
        return voucherInput != null ? voucherInput.getText().toString().trim() : null;
    }

    private DialogInterface.OnClickListener buttonListener;

    public void setButtonListener(DialogInterface.OnClickListener buttonListener) {
        this.buttonListener = buttonListener;
    }
}

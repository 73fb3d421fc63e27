/*
 * A dialog that collects two text values, an invoice id and a code, and hands them to a listener
 * when the done button is pressed. onCreateView inflates the layout, and onViewCreated finds both
 * inputs and gives both buttons one shared click listener. That listener either just dismisses
 * (cancel) or reads both fields, passes them to the listener set through setResultListener, and
 * then dismisses. The listener lives only in a plain field, so it is not kept when the system
 * recreates the fragment.
 */
package com.garderia.invitekaro.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.garderia.invitekaro.R;

public class ManualCodeFragment extends DialogFragment {

    public interface CodeEntryListener {

        public void onCodeEntered(String invoiceId, String code);
    }

    private EditText invoiceIdInput;
    private EditText codeInput;
    private CodeEntryListener resultListener;

    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        // Zero for both arguments selects DialogFragment's normal style, and the theme is then
        // chosen from that style.
        int aStyle = 0;
        int aTheme = 0;
        setStyle(aStyle, aTheme);
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aParent, Bundle aSavedState) {
        View rView = aInflater.inflate(R.layout.manual_cod, aParent, false);
        return rView;
    }

    @Override public void onViewCreated(View rView, Bundle savedInstanceState) {
        super.onViewCreated(rView, savedInstanceState);

        invoiceIdInput = (EditText)rView.findViewById(R.id.invoice_id);
        codeInput = (EditText)rView.findViewById(R.id.code);

        Button cancel_btn = (Button)rView.findViewById(R.id.cancel);
        Button done_btn = (Button)rView.findViewById(R.id.done);

        cancel_btn.setOnClickListener(buttonClickListener);
        done_btn.setOnClickListener(buttonClickListener);
    }

    /**
     * One listener serves both buttons and tells them apart by view id; clicks from any other view
     * do nothing.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int clickId = view.getId();
            if (clickId == R.id.cancel) {
                dismiss();
                return;
            }
            if (clickId == R.id.done) {
                // Fields are read exactly as typed, with no trimming or checks, so empty inputs
                // arrive as empty strings.
                String invoiceId = invoiceIdInput.getText().toString();
                String cod = codeInput.getText().toString();

                // With no listener set, the values are dropped but the dialog is still dismissed.
                if (resultListener != null) {
                    resultListener.onCodeEntered(invoiceId, cod);
                }
                dismiss();
                return;
            }
        }
    };

    public void setResultListener(CodeEntryListener listener) {
        resultListener = listener;
    }
}

/*
 * Shows the same card form as the card payment screen, but fills "emi" as the method and adds a
 * link view whose click is forwarded to the host. The FieldCallback listener is kept in a field,
 * so the click handler can still reach it after onActivityCreated returns. onViewCreated binds the
 * views. onActivityCreated then resets the shared fieldStates flags, attaches one watcher per
 * field and sets the click handler. That step relies on both the Context stored by onAttach and
 * the views already being bound.
 */
package com.garderia.invitekaro.view.payment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garderia.invitekaro.FieldCallback;
import com.garderia.invitekaro.InputFormatWatcher;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.view.RazorPayActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EmiPaymentFragment extends Fragment implements RazorPayActivity.PayloadHandler {
    /**
     * Shared by all four watchers. The flags are reset to false in onActivityCreated under the
     * same keys the watchers are given.
     */
    private final Map<String, Boolean> fieldStates = new LinkedHashMap<>();
    private Context context;
    /**
     * Stays null when the attached Context does not implement FieldCallback; the link's click
     * handler checks for that.
     */
    private FieldCallback listener;

    private EditText cardNumberInput;
    private EditText cardHolderInput;
    private EditText expiryInput;
    private EditText cvvInput;
    private TextView planLink;

    public static Fragment newInstance(String emiPlans) {
        Bundle args = new Bundle();
        // The plans string is stored in the arguments under the "plans" key.
        args.putString("plans", emiPlans);
        Fragment emiPaymentFragment = new EmiPaymentFragment();
        emiPaymentFragment.setArguments(args);
        return emiPaymentFragment;
    }

    @Override
    public int fillPaymentParams(JSONObject data) {
        int retVal = 0;
        try {
            data.put("method", "emi");
            data.put("card[name]", cardHolderInput.getText());
            // Spaces are stripped, so "5123 4567 8901 2346" becomes "5123456789012346".
            data.put("card[number]", cardNumberInput.getText().toString().trim().replaceAll(" ", ""));
            // Expects text such as "11/28", which splits into ["11", "28"]. The text must contain
            // "/" followed by something for expiry[1] to exist.
            String expiry[] = expiryInput.getText().toString().trim().split("/");
            data.put("card[expiry_month]", expiry[0]);
            data.put("card[expiry_year]", expiry[1]);
            data.put("card[cvv]", cvvInput.getText());
            retVal = 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All flags start false on every activity creation, before the watchers below can see any
        // text.
        fieldStates.put("card[number]", false);
        fieldStates.put("card[name]", false);
        fieldStates.put("card[expiry]", false);
        fieldStates.put("card[cvv]", false);
        if (context instanceof FieldCallback) {
            listener = (FieldCallback) context;
        }

        // Each watcher gets the listener field as it is at this point, which may be null.
        InputFormatWatcher inputFormatWatcher = new InputFormatWatcher("card[number]", fieldStates, 19, 16, 5, ' ');
        inputFormatWatcher.setListener(listener);
        cardNumberInput.addTextChangedListener(inputFormatWatcher);

        inputFormatWatcher = new InputFormatWatcher("card[expiry]", fieldStates, 5, 4, 3, '/');
        inputFormatWatcher.setListener(listener);
        expiryInput.addTextChangedListener(inputFormatWatcher);

        inputFormatWatcher = new InputFormatWatcher("card[cvv]", fieldStates, 0, 0, 0, ' ');
        inputFormatWatcher.setListener(listener);
        cvvInput.addTextChangedListener(inputFormatWatcher);

        inputFormatWatcher = new InputFormatWatcher("card[name]", fieldStates, 0, 0, 0, ' ');
        inputFormatWatcher.setListener(listener);
        cardHolderInput.addTextChangedListener(inputFormatWatcher);

        // The lambda reads the listener field at click time. Without a FieldCallback host, a click
        // does nothing.
        planLink.setOnClickListener(v -> {
            if (listener != null) {
                listener.showError("card");
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager places the returned view.
        return inflater.inflate(R.layout.fragment_emi_payment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These must be set before onActivityCreated attaches watchers and the click handler to
        // them.
        cardNumberInput = view.findViewById(R.id.edt_card_number);
        cardHolderInput = view.findViewById(R.id.edt_card_holder);
        expiryInput = view.findViewById(R.id.edt_card_expire);
        cvvInput = view.findViewById(R.id.edt_card_cvv);
        planLink = view.findViewById(R.id.text2);
    }
}

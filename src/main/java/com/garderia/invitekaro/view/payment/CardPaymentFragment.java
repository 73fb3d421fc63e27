/*
 * Collects card details from four text fields and writes them into a payment JSON object when the
 * host activity asks through PayloadHandler. onViewCreated binds the fields, and onActivityCreated
 * then attaches an InputFormatWatcher to each one. All four watchers share the fieldStates map.
 * The watchers get the Context kept by onAttach as their listener, but only when it implements
 * FieldCallback; otherwise they get null. This depends on the lifecycle order: attach, then view
 * creation, then activity creation.
 */
package com.garderia.invitekaro.view.payment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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

public class CardPaymentFragment extends Fragment implements RazorPayActivity.PayloadHandler {
    /**
     * Holds one flag per field key, and onActivityCreated sets each to false. The same map
     * instance goes to all four watchers, so they share one set of flags. LinkedHashMap keeps the
     * keys in insertion order.
     */
    private final Map<String, Boolean> fieldStates = new LinkedHashMap<>();
    /**
     * Kept from onAttach because onActivityCreated, which runs later, needs it to find the
     * FieldCallback listener.
     */
    private Context context;

    private EditText cardNumberInput;
    private EditText cardHolderInput;
    private EditText expiryInput;
    private EditText cvvInput;

    public static Fragment newInstance() {
        Bundle args = new Bundle();
        // Gets an empty arguments bundle, so the fragment has no arguments to read.
        Fragment cardPaymentFragment = new CardPaymentFragment();
        cardPaymentFragment.setArguments(args);
        return cardPaymentFragment;
    }

    @Override
    public int fillPaymentParams(JSONObject data) {
        // Stays 0 if any put throws JSONException, and becomes 1 only after every card field has
        // been written.
        int retVal = 0;
        try {
            data.put("method", "card");
            data.put("card[name]", cardHolderInput.getText());
            // Spaces are removed, so "4111 1111 1111 1111" is sent as "4111111111111111".
            data.put("card[number]", cardNumberInput.getText().toString().trim().replaceAll(" ", ""));
            // Expects text such as "08/27", which splits into ["08", "27"] for month and year. The
            // text must contain "/" with something after it for expiry[1] to exist.
            String expiry[] = expiryInput.getText().toString().trim().split("/");
            data.put("card[expiry_month]", expiry[0]);
            data.put("card[expiry_year]", expiry[1]);
            data.put("card[cvv]", cvvInput.getText());
            retVal = 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resets every flag on each activity creation, before any watcher is attached, so a
        // recreated fragment starts with all fields unset.
        fieldStates.put("card[number]", false);
        fieldStates.put("card[name]", false);
        fieldStates.put("card[expiry]", false);
        fieldStates.put("card[cvv]", false);
        FieldCallback listener = null;
        if (context instanceof FieldCallback) {
            listener = (FieldCallback) context;
        }

        // The key passed to each watcher matches a key put into fieldStates above, so each watcher
        // is tied to the flag that was just reset.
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
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_card_payment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These must be bound before onActivityCreated attaches watchers and before
        // fillPaymentParams reads them.
        cardNumberInput = view.findViewById(R.id.edt_card_number);
        cardHolderInput = view.findViewById(R.id.edt_card_holder);
        expiryInput = view.findViewById(R.id.edt_card_expire);
        cvvInput = view.findViewById(R.id.edt_card_cvv);
    }
}

package com.garderia.invitekaro.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garderia.invitekaro.InviteApi;
import com.garderia.invitekaro.R;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cash on delivery: collects the delivery address (the fields of the Address table: flat number,
 * street, city, state and PIN), saves it on the user's record through InviteApi.updateUser and
 * answers RESULT_OK, which RazorPayActivity turns into payment id "cod".
 */
public class CODAddressActivity extends AppCompatActivity implements InviteApi.ResultCallback {

    public static final int REQUEST_CODE = 101;
    /**
     * Order must match the fields array built in onCreate. Index 4 is the PIN, which saveAddress
     * checks by position.
     */
    private static final String[] KEYS = {"flat", "street", "city", "state", "pinCode"};

    private final InviteApi helper = new InviteApi();
    private EditText[] fields;
    private ProgressBar progressBar;
    private JSONObject userJson;

    /**
     * `json` is the user's record as the server sent it (with the mobile and email typed on the
     * checkout screen), or null when it was not loaded.
     */
    public static void launch(Activity activity, FirebaseUser user, String json) {
        Intent intent = new Intent(activity, CODAddressActivity.class);
        intent.putExtra("fbu", user);
        intent.putExtra("json", json);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cod_address_activity);
        fields = new EditText[]{findViewById(R.id.edt_flat), findViewById(R.id.edt_street),
                findViewById(R.id.edt_city), findViewById(R.id.edt_state), findViewById(R.id.edt_pin)};
        progressBar = findViewById(R.id.progress_bar);

        FirebaseUser user = getIntent().getParcelableExtra("fbu");
        String json = getIntent().getStringExtra("json");
        try {
            // A missing record starts empty. So does one that does not parse (see the catch). The
            // screen then still works, but with no "userId" the address is not sent to the server.
            userJson = json == null ? new JSONObject() : new JSONObject(json);
            // A "userId" already in the record is kept.
            if (user != null && !userJson.has("userId")) {
                userJson.put("userId", user.u1());
            }
        } catch (JSONException e) {
            Log.e("CODLog", "onCreate ==> JSONException caught : " + e.getMessage());
            userJson = new JSONObject();
        }
        // A saved address is offered again.
        JSONObject saved = userJson.optJSONObject("address");
        if (saved != null) {
            for (int i = 0; i < KEYS.length; i++) {
                fields[i].setText(saved.optString(KEYS[i]));
            }
        }
        findViewById(R.id.save).setOnClickListener(v -> saveAddress());
    }

    private void saveAddress() {
        JSONObject address = new JSONObject();
        try {
            for (int i = 0; i < KEYS.length; i++) {
                String value = fields[i].getText().toString().trim();
                // Fields are checked in KEYS order. The first empty one gets the error and the
                // focus, and nothing is saved.
                if (value.isEmpty()) {
                    fields[i].setError(getString(R.string.field_required));
                    fields[i].requestFocus();
                    return;
                }
                address.put(KEYS[i], value);
            }
            // The PIN must be exactly six digits after trimming. "56001" and "5600 1" both fail.
            if (!address.getString("pinCode").matches("[0-9]{6}")) {
                fields[4].setError(getString(R.string.invalid_pin));
                fields[4].requestFocus();
                return;
            }
            // Replaces any address already on the record. The rest of the record is sent
            // unchanged.
            userJson.put("address", address);
        } catch (JSONException e) {
            return;
        }
        // Without a user there is no record to keep the address on.
        if (!userJson.has("userId")) {
            // Answered as a success, so the checkout still goes on as cash on delivery. Tag 2 is
            // the same one the server save uses.
            onSuccess(address.toString(), 2);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // The whole record goes to the server, not only the address. The answer comes back in
        // onSuccess or onError.
        helper.updateUser(userJson.toString(), 2, this);
    }

    @Override
    public void onSuccess(String result, int tag) {
        progressBar.setVisibility(View.GONE);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onError(String result) {
        progressBar.setVisibility(View.GONE);
        Log.e("CODLog", "onError ==> " + result);
        // The screen stays open with the fields filled, so the user can save again.
        Toast.makeText(this, R.string.address_not_saved, Toast.LENGTH_SHORT).show();
    }
}

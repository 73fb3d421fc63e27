/*
 * Collects a payment through Razorpay inside a WebView and hands the outcome back to the launching
 * screen as an activity result. On creation it reads the amount, an optional signed-in user and a
 * COD flag from the intent, then asks Razorpay which methods the key allows and builds the option
 * list. It shows non-card options only when the device country is India. When a user is passed,
 * their stored email and phone are fetched, and a phone of ten or more characters reveals the
 * method picker. Picking a method swaps in a matching fragment, and the pay button merges that
 * fragment's fields into the intent's payload before validating and submitting it.
 */
package com.garderia.invitekaro.view;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garderia.invitekaro.CurrencyConverter;
import com.garderia.invitekaro.FieldCallback;
import com.garderia.invitekaro.InviteApi;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.view.payment.CardPaymentFragment;
import com.garderia.invitekaro.view.payment.EmiPaymentFragment;
import com.garderia.invitekaro.view.payment.NetBankingFragment;
import com.garderia.invitekaro.view.payment.PaymentMethodFragment;
import com.garderia.invitekaro.view.payment.PaymentMethodFragment.PaymentMethod;
import com.garderia.invitekaro.view.payment.UpiFragment;
import com.garderia.invitekaro.view.payment.WalletPaymentFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseUser;
import com.razorpay.BaseRazorpay;
import com.razorpay.PaymentResultListener;
import com.razorpay.Razorpay;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the FieldCallback for the payment fragments and as the InviteApi result receiver for the
 * user fetch. Card, UPI, Razorpay errors and COD completion all finish it with RESULT_OK, and the
 * "success" extra tells the outcome apart.
 */
public class RazorPayActivity extends AppCompatActivity
        implements FieldCallback, InviteApi.ResultCallback {

    /**
     * Filled once, inside the payment-methods callback, and passed to every PaymentMethodFragment
     * that is created. It stays empty if Razorpay reports an error or the response fails to parse.
     */
    private ArrayList<PaymentMethod> paymentOptions = new ArrayList<>();
    /**
     * Raw Razorpay methods response; showError looks up sub-objects in it by the lowercased method
     * name. It is null until the methods callback has run.
     */
    private JSONObject paymentJson;
    /**
     * Last user record returned by InviteApi. Being non-null decides whether the COD address
     * screen receives prefilled data.
     */
    private JSONObject codJson;
    private Razorpay razorpay;

    /**
     * True only between onPostResume and onPause, so fragment transactions are not committed after
     * the activity state is saved, which would throw IllegalStateException.
     */
    private boolean resumed = false;

    private Button payButton;
    private TextView paymentMethodText;
    private WebView webView;
    private EditText phoneEdit;
    private EditText emailEdit;
    /**
     * Shown as-is in the header and used in the pay button label; it is null if the extra is
     * absent.
     */
    private String amount;
    private View fragmentContainer;
    private TextInputLayout phoneLayout;
    private TextInputLayout emailLayout;
    private ProgressBar progressBar;
    private FirebaseUser user;
    private boolean supportsCod;
    private InviteApi helper;

    /**
     * submitPayment reads the returned code. A fragment that does not implement this leaves the
     * payload with only contact and email added.
     */
    public static interface PayloadHandler{
        /**
         * Fills the payment payload with the data required to be submitted for the selected
         * payment method in the fragment
         *
         * @return 0 means failed, 2 means external app payment, anything else proceeds
         */
        public int fillPaymentParams(JSONObject payload);
    }

    {
        // Created in the initializer so the helper exists before onCreate reaches fetchUser.
        helper = new InviteApi();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("RPLog", "onCreate called");
        String apiKey;
        try {
            // Reads the key from the manifest meta-data entry; the placeholder below is used only
            // when the package lookup fails.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            apiKey = appInfo.metaData.getString("com.razorpay.ApiKey");
        } catch (PackageManager.NameNotFoundException e) {
            apiKey = "YOUR_RAZORPAY_KEY_ID";
        }

        setContentView(R.layout.activity_razor_pay);

        progressBar = findViewById(R.id.progress_bar);
        paymentMethodText = findViewById(R.id.text1);
        phoneEdit = findViewById(R.id.edt_phone_number);
        emailEdit = findViewById(R.id.edt_email);
        webView = findViewById(R.id.web_view);
        payButton = findViewById(R.id.btn_pay);
        fragmentContainer = findViewById(R.id.fragment_container);
        phoneLayout = findViewById(R.id.layout_phone);
        emailLayout = findViewById(R.id.layout_email);

        Intent intent = getIntent();
        if (intent != null) {
            // With no intent, amount and user stay null and supportsCod stays false, so the
            // contact fields and user fetch are skipped.
            amount = intent.getStringExtra("amount");
            user = intent.getParcelableExtra("fbu");
            supportsCod = intent.getBooleanExtra("scod", false);
        }

        final TextView orderText = findViewById(R.id.order);
        final TextView amountText = findViewById(R.id.amount);

        orderText.setText("Order #123456");
        amountText.setText(amount);

        // Apply your API key
        razorpay = new Razorpay(this, apiKey);

        // Get the list of payment methods for the api key
        razorpay.getPaymentMethods(new JSONObject(), new BaseRazorpay.PaymentMethodsCallback() {

            // Runs once Razorpay answers; it builds the option list and then, if a user is
            // present, starts the profile fetch.
            @Override
            public void onPaymentMethodsReceived(String result) {
                try {
                    Log.e("RPLog", "onPaymentMethodsReceived called");
                    String country = CurrencyConverter.getCountryCode(RazorPayActivity.this);
                    // Netbanking, wallet, UPI and COD are offered only when this country check
                    // passes; otherwise card is the only possible option.
                    boolean indian = country.equalsIgnoreCase("IN");
                    
                    paymentJson = new JSONObject(result);
                    // Add payment methods to the paymentOptions list using the 'add()' function
                    if(paymentJson.optBoolean("card")){
                        paymentOptions.add(new PaymentMethod("card" ,"Card", R.drawable.ic_razorpay_card));
                    }
                    if(indian) {
                        // Netbanking and wallet are JSON objects in the response (their bank or
                        // wallet lists), while card and UPI are plain booleans.
                        if (paymentJson.optJSONObject("netbanking") != null) {
                            paymentOptions.add(new PaymentMethod("netbanking", "Netbanking", R.drawable.ic_razorpay_netbanking));
                        }
                        if (paymentJson.optJSONObject("wallet") != null) {
                            paymentOptions.add(new PaymentMethod("wallet", "Wallet", R.drawable.ic_razorpay_wallet));
                        }
                        if (paymentJson.optBoolean("upi")) {
                            paymentOptions.add(new PaymentMethod("upi", "UPI", R.drawable.ic_razorpay_upi));
                        }
                        // COD is listed when the "scod" extra is false or missing.
                        if (!supportsCod) {
                            paymentOptions.add(new PaymentMethod("cod", "COD", R.drawable.ic_razorpay_cod));
                        }
                    }
                    // Watchers are attached before the fetch, so the fetched phone written in
                    // onSuccess fires the watcher and can open the picker on its own.
                    if(user != null){
                        progressBar.setVisibility(View.VISIBLE);
                        emailEdit.addTextChangedListener(textWatcher);
                        phoneEdit.addTextChangedListener(textWatcher);

                        helper.fetchUser(1, user, RazorPayActivity.this);
                    }
                } catch (JSONException e) {
                    Log.e("RPLog", "onPaymentMethodsReceived ==> JSONException caught : " + e.getMessage());
                }
            }

            // Errors are ignored, leaving paymentOptions empty for the picker.
            @Override
            public void onError(String error) {
            }
        });

        // Set the WebView where you want to show the payment screen
        razorpay.setWebView(webView);

        // Tapping the method label reopens the picker with the current options and hides the label
        // and button while choosing.
        paymentMethodText.setOnClickListener(v -> {
            Log.e("RPALog", "loading payment fragment!!");
            showFragment(PaymentMethodFragment.newInstance(paymentOptions));
            paymentMethodText.setVisibility(View.GONE);
            payButton.setVisibility(View.GONE);
        });
        payButton.setOnClickListener(v -> {
            submitPayment();
        });

        // Phone and email entry is offered only to a passed-in user; without one the fields stay
        // in their layout state.
        if(user != null){
            phoneLayout.setVisibility(View.VISIBLE);
            emailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the payload from the intent extra on every attempt, so values added by a failed try
     * never carry over. A missing "payload" extra makes parsing throw, and the outer catch only
     * logs it.
     */
    private void submitPayment(){
        Intent intent = getIntent();

        if(intent == null)
            return;

        try {
            JSONObject payload = new JSONObject(intent.getStringExtra("payload"));

            String contact = phoneEdit.getText().toString().trim();
            String email = emailEdit.getText().toString().trim();
            payload.put("contact", contact);
            payload.put("email", email);

            // Fetch the current fragment
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);

            // With no fragment, or one that is not a PayloadHandler, the payload goes straight to
            // validation.
            if(fragment instanceof PayloadHandler){
                // Checking all the required data
                int result = ((PayloadHandler)fragment).fillPaymentParams(payload);
                // Code 0 means the fragment rejected its input and has already reported it; code 2
                // hands off to an external UPI app named by the payload's "app" key, bypassing the
                // WebView.
                if(result == 0){
                    // Error - do nothing
                    return;
                }else if(result == 2){
                    // external payment
                    razorpay.openUpiApp(payload.getString("app"), "");
                    return;
                }
            }

            // The WebView is shown before validation because Razorpay renders into it; the
            // validation error path below restores the previous controls.
            webView.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.GONE);
            paymentMethodText.setVisibility(View.GONE);

            razorpay.validateFields(payload, new BaseRazorpay.ValidationListener() {
                        @Override
                        public void onValidationError(Map<String, String> error) {
                            Toast.makeText(RazorPayActivity.this, "Validation: "+error.get("field")+" "+error.get("description"), Toast.LENGTH_SHORT).show();

                            webView.setVisibility(View.GONE);
                            payButton.setVisibility(View.VISIBLE);
                            paymentMethodText.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onValidationSuccess() {

                            try {
                                // Razorpay drives the payment in the WebView and calls back
                                // exactly one of these listeners.
                                razorpay.submit(payload, new PaymentResultListener() {
                                    @Override
                                    public void onPaymentError(int i, String s) {
                                        Log.d("DDD", String.format(Locale.getDefault(), "onPaymentError(%d, %s)", i, s));

                                        // Failure still returns RESULT_OK; the caller must read
                                        // "success" and finds Razorpay's code and description
                                        // under "i" and "s".
                                        Intent i1 = new Intent();
                                        i1.putExtra("success", false);
                                        i1.putExtra("i", i);
                                        i1.putExtra("s", s);
                                        setResult(RESULT_OK, i1);
                                        finish();
                                    }

                                    @Override
                                    public void onPaymentSuccess(String s) {
                                        Log.d("DDD", String.format(Locale.getDefault(), "onPaymentSuccess(%s)", s));

                                        Intent i = new Intent();
                                        i.putExtra("success", true);
                                        i.putExtra("payment_id", s);
                                        setResult(RESULT_OK, i);
                                        finish();
                                    }
                                });
                            }catch (Exception e){
                                // A failure while starting submission restores the controls so the
                                // user can retry.
                                Toast.makeText(RazorPayActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();

                                webView.setVisibility(View.GONE);
                                payButton.setVisibility(View.VISIBLE);
                                paymentMethodText.setVisibility(View.VISIBLE);
                            }

                        }
                    });
        } catch (Exception e) {
            Log.d("DDD", "Exception: " + e.getMessage());
        }
    }

    /**
     * Switches between picker mode (true: hide contact fields, show the fragment area and label)
     * and contact-entry mode (false: hide the fragment area and label). False leaves the contact
     * fields' visibility unchanged.
     */
    private void showLoading(boolean b){
        if(b){
            phoneLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            fragmentContainer.setVisibility(View.VISIBLE);
            paymentMethodText.setVisibility(View.VISIBLE);
        }else{
            fragmentContainer.setVisibility(View.GONE);
            paymentMethodText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();

        resumed = false;
    }

    @Override
    protected void onPostResume(){
        super.onPostResume();
        resumed = true;
    }

    /**
     * Uses replace, so the container holds one fragment at a time. A request made while not
     * resumed is dropped, not queued.
     */
    public void showFragment(Fragment frag){
        if (resumed) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, frag);
            ft.commit();
        }
    }

    /**
     * Despite its name, this receives the chosen payment method's name and opens the matching
     * form. A null name is ignored. The pay button stays hidden until the fragment calls
     * setVisibility.
     */
    @Override
    public void showError(String e) {
        Log.e("RPLog", "RazorPayActivity ==> onPaymentMethodClicked : "+e);
        if(e == null)
            return;

        paymentMethodText.setText(e);
        paymentMethodText.setVisibility(View.VISIBLE);
        payButton.setVisibility(View.GONE);
        payButton.setText(String.format("Pay %s", amount));

        // Unknown names leave i at -1, which matches no case below, so nothing is shown.
        int i = -1;
        e = e.toLowerCase();
        JSONObject ob = paymentJson.optJSONObject(e);
        String js = null;
        // Only object-valued methods have data to pass. Card and UPI are booleans, so js is null
        // and their fragments take no argument. Example: "Netbanking" becomes "netbanking", maps
        // to 1, and opens NetBankingFragment with the netbanking bank list.
        if(ob != null){
            js = ob.toString();
        }else{
            Log.e("RPLog", "RazorPayActivity ==> onPaymentMethodClicked ob is null!!!");
            Log.e("RPLog", "RazorPayActivity ==> onPaymentMethodClicked mPaymentJson : "+paymentJson.toString());
        }
        switch (e){
            case "card" : i = 0; break;
            case "netbanking" : i = 1; break;
            case "wallet" : i = 2; break;
            case "upi" : i = 3; break;
            case "emi" : i = 4; break;
            case "cod" : i = 5; break;
        }

        switch (i){
            case 0:
                showFragment(CardPaymentFragment.newInstance());
                break;
            case 1:
                showFragment(NetBankingFragment.newInstance(js));
                break;
            case 2:
                showFragment(WalletPaymentFragment.newInstance(js));
                break;
            case 3:
                showFragment(UpiFragment.newInstance());
                break;
            case 4:
                showFragment(EmiPaymentFragment.newInstance(js));
                // For EMI the button leads to plan viewing instead of paying, so its label is
                // replaced.
                payButton.setText("View EMI");
                break;
            case 5:
                boolean delete;
                // A fetched user record means the address screen can be prefilled. The phone and
                // email currently typed overwrite the fetched ones first, and JSON errors there
                // are ignored.
                delete = codJson != null;
                if(delete){
                    // Complete any amend just before proceeding to COD selection
                    try {
                        codJson.put("mobile", phoneEdit.getText().toString().trim());
                        codJson.put("email", emailEdit.getText().toString().trim());
                    }catch (JSONException e1){
                    }
                }

                // The outcome comes back through onActivityResult under
                // CODAddressActivity.REQUEST_CODE.
                CODAddressActivity.launch(this, user, delete ? codJson.toString() : null);
                payButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Lets fragments show or hide the pay button once their input is complete or incomplete.
     */
    @Override
    public void setVisibility(int i){
        payButton.setVisibility(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // A COD confirmation finishes with payment_id "cod". Every result, including that one, is
        // still forwarded to Razorpay so it can complete external app flows.
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK && requestCode == CODAddressActivity.REQUEST_CODE){
            Intent i = new Intent();
            i.putExtra("success", true);
            i.putExtra("payment_id", "cod");
            setResult(RESULT_OK, i);
            finish();
        }

        if(razorpay != null){
            razorpay.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Shared by the phone and email fields, but only the phone length is checked. Example: 9
     * trimmed characters hide the picker, and 10 or more open it. Each edit at 10 or more replaces
     * the picker with a fresh instance.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(phoneEdit.getText().toString().trim().length() >= 10){
                showLoading(true);
                Log.e("RPALog", "afterTextChanged loading payment fragment!!");
                showFragment(PaymentMethodFragment.newInstance(paymentOptions));
                paymentMethodText.setVisibility(View.GONE);
                payButton.setVisibility(View.GONE);
            }else{
                showLoading(false);
            }
        }
    };

    /**
     * A failed fetch only stops the spinner; the user can still type contact details by hand.
     */
    @Override
    public void onError(String msg) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(String data, int action) {
        Log.e(RazorPayActivity.class.getSimpleName(), "result = "+data);

        try {
            codJson = new JSONObject(data);

            if(action == 1) {// fetch
                emailEdit.setText(codJson.optString("email"));
                phoneEdit.setText(codJson.optString("mobile"));
            }
        } catch (JSONException e) {
        }

        // The spinner is hidden whether or not parsing succeeded.
        progressBar.setVisibility(View.GONE);
    }
}

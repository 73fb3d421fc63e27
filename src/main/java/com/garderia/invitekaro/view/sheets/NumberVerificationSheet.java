/*
 * Bottom sheet that verifies a phone number with a one-time code. It fills the phone field from
 * the "mob_num" argument or from the host's user data, starts a request when the sheet starts, and
 * later submits the typed code through the same button. verificationListener is handed to the
 * request in sendVerificationCode. Its four callbacks switch the inputs, the progress bar and the
 * verificationInitiated flag, and that flag decides what a button click does. On success the
 * activity is told through VerificationHost.onNumberVerified if it implements it, and the sheet
 * dismisses itself.
 */
package com.garderia.invitekaro.view.sheets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.msg91.sendotpandroid.library.a_2;
import com.msg91.sendotpandroid.library.c_2;
import com.msg91.sendotpandroid.library.d_2;
import com.msg91.sendotpandroid.library.e_2;

import org.json.JSONException;
import org.json.JSONObject;

public class NumberVerificationSheet extends BottomSheetDialogFragment {

    /**
     * Stays null until a number passes validation in sendVerificationCode. onStart uses this to
     * decide whether to send, and the click handler only uses it once verificationInitiated is
     * true.
     */
    private d_2 verifier;
    /**
     * The region is used both to parse the typed number and to show the calling code in the
     * read-only field. It is set to "IN" in onViewCreated.
     */
    private String countryCode;
    private EditText countryCodeInput, phoneInput, otpInput;
    private Button verifyButton;
    private ProgressBar progressBar;
    private PhoneNumberUtil phoneUtil;
    private Activity activity;
    /**
     * Only loaded when no prefilled number was given. When it is present, a started request writes
     * the typed number back into its "mobile" key.
     */
    private JSONObject userJson;
    /**
     * Set by callback d. From then on the verify button submits the OTP instead of requesting a
     * new one.
     */
    private boolean verificationInitiated = false;
    /**
     * Read from the "mob_num" argument in onCreate; when present it is used instead of the host's
     * user data.
     */
    private String prefilledMobile;

    /**
     * Every use checks instanceof first. An activity without this interface still works, but gets
     * no prefill from user data and no success call.
     */
    public interface VerificationHost {
        JSONObject getUserData();
        void onNumberVerified();
    }

    /**
     * Every callback touches the bound views directly, so the callbacks rely on onViewCreated
     * having run.
     */
    private e_2 verificationListener = new e_2() {
        // verification initiated
        @Override
        public void d(String response) {
            Log.e("NVSLog", "onInitiated : " + response);
            // Locks the phone and country fields and relabels the button, so the number cannot
            // change while its code is being checked.
            verificationInitiated = true;
            verifyButton.setText(R.string.verify);
            verifyButton.setEnabled(true);
            phoneInput.setEnabled(false);
            countryCodeInput.setEnabled(false);
            progressBar.setVisibility(View.GONE);
        }

        // initiation failed
        @Override
        public void b(Exception exception) {
            Log.e("NVSLog", "onInitiationFailed : " + exception.getMessage());
            // Unlocks the phone field while verificationInitiated stays false. The next click
            // therefore passes the isEnabled check and sends a fresh request.
            phoneInput.setEnabled(true);
            verifyButton.setEnabled(true);
            otpInput.setEnabled(false);
            progressBar.setVisibility(View.GONE);
        }


        // number verified
        @Override
        public void c(String response) {
            Log.e("NVSLog", "onVerified : " + response);
            progressBar.setVisibility(View.GONE);
            if(activity instanceof VerificationHost) {
                ((VerificationHost) activity).onNumberVerified();
            }
            dismiss();
        }

        // verification failed
        @Override
        public void a(Exception exception) {
            Log.e("NVSLog", "onVerificationFailed : " + exception.getMessage());
            Toast.makeText(activity, R.string.verification_failed, Toast.LENGTH_SHORT).show();
            // Re-enables OTP entry, which the click handler disabled before submitting, so another
            // code can be tried.
            otpInput.setEnabled(true);
        }
    };

    /**
     * onStart runs after onViewCreated, so the phone field is already filled when the code is
     * requested. It also runs again whenever the sheet comes back to the foreground; a request is
     * only started here if none has been made yet.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (verifier == null) {
            sendVerificationCode();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL,R.style.Theme_MaterialComponents_BottomSheetDialog);
        // Obtained here because onViewCreated and sendVerificationCode both use it, and onCreate
        // runs before either.
        phoneUtil = PhoneNumberUtil.getInstance();
        Bundle args = getArguments();
        if(args != null) {
            prefilledMobile = args.getString("mob_num",null);
        }
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.number_verification_sheet,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        countryCodeInput = view.findViewById(R.id.country_code);
        phoneInput = view.findViewById(R.id.phone_number);
        otpInput = view.findViewById(R.id.otp);
        progressBar = view.findViewById(R.id.iprogress);
        verifyButton = view.findViewById(R.id.verify);

        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        countryCode = "IN";
        countryCodeInput.setEnabled(false); // read only field
        // Shows the calling code for the region, for example 91 for "IN".
        countryCodeInput.setText(Integer.toString(phoneUtil.getCountryCodeForRegion(countryCode)));
        if(activity instanceof VerificationHost) {
            Log.e("NVSLog","activity not null");
            // A prefilled number wins; the host's user data is read only when no "mob_num"
            // argument was given.
            if (prefilledMobile != null) {
                phoneInput.setText(prefilledMobile);
            } else {
                userJson = ((VerificationHost) activity).getUserData();
                if(userJson != null) {
                    Log.e("NVSLog", "userJson : " + userJson.toString());
                    phoneInput.setText(userJson.optString("mobile"));
                }else {
                    Log.e("NVSLog", "userJson  is null");
                }
            }
        }else{
            Log.e("NVSLog","activity is null");
        }
        // Before verification has started, a click requests a new code if the phone field is
        // editable; blank OTP entries are ignored.
        view.findViewById(R.id.verify).setOnClickListener(v -> {
            if(verificationInitiated){
                String otp = otpInput.getText().toString().trim();
                if(!AppUtils.isBlank(otp)) {
                    otpInput.setEnabled(false);
                    // submit the entered OTP
                    verifier.b(otp);
                }
            } else if (phoneInput.isEnabled()) {
                sendVerificationCode();
            }
        });
    }

    private void sendVerificationCode() {
        // Every failure path below hides the bar again. On success it stays visible until a
        // listener callback hides it.
        progressBar.setVisibility(View.VISIBLE);
        String phoneNumber = phoneInput.getText().toString();
        try {
            // Parsed with "IN" as the default region, so "9876543210" is read as a national
            // number. If it is valid, E164 formatting below writes it as "+919876543210".
            Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, countryCode);
            if (phoneUtil.isValidNumber(number)) {
                String formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
                Log.e("msg91LOG", "verifying number : " + formattedNumber);
                // build the OTP request and start sending it
                a_2 builder = c_2.a(formattedNumber);
                builder.c(activity);
                builder.b(Boolean.FALSE);
                // Once verifier is assigned, later onStart calls no longer start a request.
                verifier = c_2.b(builder.a(), verificationListener);
                verifier.a();
                if(userJson != null) {
                    // Stores the number as typed, not its E164 form.
                    userJson.put("mobile",phoneNumber);
                }
                // The inputs are locked right away instead of waiting for a callback, so the
                // number cannot be edited while the request is under way.
                phoneInput.setEnabled(false);
                countryCodeInput.setEnabled(false);
                otpInput.setEnabled(true);
            } else {
                // On an invalid but parseable number the progress bar is hidden.
                progressBar.setVisibility(View.GONE);
                verifyButton.setEnabled(true);
                Resources res = activity.getResources();
                Toast.makeText(activity, res.getString(R.string.invalid_phone_number, countryCode), Toast.LENGTH_SHORT).show();
            }
        } catch (NumberParseException e) {
            progressBar.setVisibility(View.GONE);
            verifyButton.setEnabled(true);
            Log.e("NVSLog", "NumberParseException caught : " + e.getMessage());
            Toast.makeText(activity, R.string.invalid_number, Toast.LENGTH_SHORT).show();
        } catch(JSONException ignore) {
            progressBar.setVisibility(View.GONE);
        }
    }
}

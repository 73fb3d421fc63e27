/*
 * Lets the user choose one of three priced plans, sign in, pay through a checkout screen, and then
 * hand the paid events to a background reminder service. For remType 5 the plans are 199, 399 and
 * 499, giving 1, 3 or 5 events. For any other remType they are 399, 799 and 999, giving schedules
 * of 3, 7 or 11. Control runs from onCreate (plan setup) to rbClick (selection), then buttonClick
 * on contacts opens ContactSelector2 (request 3), remType 5 then opens CalendarActivity (request
 * 7), and proceed starts RazorPayActivity (request 101). Events are shared through CardActivity's
 * static templates, and ReminderService is bound in onStart and unbound in onStop.
 */
package com.garderia.invitekaro.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.CurrencyConverter;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.service.ReminderService;
import com.google.firebase.auth.FirebaseUser;
import com.razorpay.PaymentResultListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Sign-in helpers such as checkAndSignIn and currentUser come from SignInActivity.
 * onPaymentSuccess is reached from the checkout result in onActivityResult, or replayed from
 * reminderConnection once the service connects.
 */
public class ReminderPaymentActivity extends SignInActivity implements PaymentResultListener {

    private RadioButton planOneButton;
    private RadioButton planTwoButton;
    private RadioButton planThreeButton;
    private Typeface typeface;
    /**
     * Plans are matched to this value with exact == checks against the literal prices, so only the
     * values set in rbClick or onCreate select a plan; 999.0 is the third plan of the non-reminder
     * screen.
     */
    private double selectedPrice = 999.0;
    /**
     * Stays null until a sign-in attempt completes; proceed uses it to choose between signing in
     * and starting checkout.
     */
    private String userToken;
    /**
     * Read from the launching intent, defaulting to 2; the value 5 switches every plan table to
     * the reminder prices and counts.
     */
    private int remType;

    private ReminderService reminderService;
    /** A payment that came back before the service connected; onServiceConnected goes on with it. */
    private String pendingPaymentId;

    /**
     * Binding is asynchronous, so reminderService is null from onStart until this callback runs.
     */
    private ServiceConnection reminderConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to ReminderService, cast the IBinder and get the ReminderService instance
            ReminderService.ReminderBinder binder = (ReminderService.ReminderBinder) service;
            reminderService = binder.getService();
            if (pendingPaymentId != null) {
                String paymentId = pendingPaymentId;
                // Cleared before replaying because onStart binds again on every start, and a stale
                // id would enqueue the same payment a second time on the next connection.
                pendingPaymentId = null;
                onPaymentSuccess(paymentId);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Resetting to null makes onPaymentSuccess defer the payment instead of using a
            // service that has gone away.
            reminderService = null;
        }
    };

    /**
     * Each highlight method leaves exactly one button bold on the rounded_rect background and the
     * other two plain, keeping the visual choice in step with the checked radio button.
     */
    private void highlightPlanOne(){
        // reset background of plan 2 and 3
        planTwoButton.setBackground(null);
        planThreeButton.setBackground(null);

        planOneButton.setBackgroundResource(R.drawable.rounded_rect);
        planOneButton.setTypeface(typeface, Typeface.BOLD);
        planTwoButton.setTypeface(typeface, Typeface.NORMAL);
        planThreeButton.setTypeface(typeface, Typeface.NORMAL);
    }

    private void highlightPlanTwo(){
        // reset background of plan 1 and 3
        planOneButton.setBackground(null);
        planThreeButton.setBackground(null);

        planTwoButton.setBackgroundResource(R.drawable.rounded_rect);
        planTwoButton.setTypeface(typeface, Typeface.BOLD);
        planOneButton.setTypeface(typeface, Typeface.NORMAL);
        planThreeButton.setTypeface(typeface, Typeface.NORMAL);
    }

    private void highlightPlanThree(){
        // reset background of plan 1 and 2
        planOneButton.setBackground(null);
        planTwoButton.setBackground(null);

        planThreeButton.setBackgroundResource(R.drawable.rounded_rect);
        planThreeButton.setTypeface(typeface, Typeface.BOLD);
        planOneButton.setTypeface(typeface, Typeface.NORMAL);
        planTwoButton.setTypeface(typeface, Typeface.NORMAL);
    }

    /**
     * Handles clicks on views with the proceed or contacts id; clicks on any other id do nothing.
     */
    public void buttonClick(View v){
        switch (v.getId()){
            case R.id.proceed : {
                // The sign-in callback only stores the token, so after signing in the user must
                // tap proceed again to reach checkout.
                if (userToken == null) {
                    // User not signed in so asking for sign-in
                    checkAndSignIn(
                            new AuthCallback() {
                                @Override
                                public void onAuthResult(boolean newUser, FirebaseUser user, String token, boolean completed) {
                                    if(completed){
                                        userToken = token;
                                    }else{
                                        Toast.makeText(ReminderPaymentActivity.this, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onError(String error) {

                                }
                            }, true
                    );
                }else {
                    startRazorPayCheckout();
                }
            }
            break;
            case R.id.contacts:
                try {
                    // For remType 2 a single current template is used; one is built only when
                    // CardActivity has none yet.
                    if(remType == 2){
                        InviteEvent rsvpEv = CardActivity.getCurrentTemplate();
                        if(rsvpEv == null){
                            rsvpEv = new InviteEvent();
                            rsvpEv.setOwnerUid(CardActivity.mintUid);
                            // The price chooses the schedule: 999 gives 11, 799 gives 7 and 399
                            // gives 3; any other price leaves the schedule unset.
                            if(selectedPrice == 999){
                                rsvpEv.setSchedule(11);
                            }else if(selectedPrice == 799){
                                rsvpEv.setSchedule(7);
                            }else if(selectedPrice == 399){
                                rsvpEv.setSchedule(3);
                            }
                            rsvpEv.setHostName(CardActivity.mintPid);
                            // The first formatted date becomes the event date; an empty list
                            // leaves it unset.
                            List<String> fd = CardActivity.getFormattedDates();
                            if(!fd.isEmpty()){
                                rsvpEv.setEventDate(fd.get(0));
                            }
                            CardActivity.setTemplates(rsvpEv, CardActivity.getTemplates());
                        }
                    }else{
                        // A template list that already exists is kept as is, even if the plan has
                        // changed since it was built.
                        if(CardActivity.getTemplates() == null){
                            int c = 0;
                            // The price chooses how many events to build: 499 gives 5, 399 gives 3
                            // and 199 gives 1. Any other price leaves c at 0, so no list is built.
                            if(selectedPrice == 499.0){
                                c = 5;
                            }else if(selectedPrice == 399.0){
                                c = 3;
                            }else if(selectedPrice == 199.0){
                                c = 1;
                            }

                            if(c > 0) {
                                // Each event gets a schedule of 1, so for example the 399 plan
                                // yields three events with one reminder each.
                                List<InviteEvent> l = new ArrayList<>(c);
                                for (int i = 0; i < c; i++) {
                                    InviteEvent e1 = new InviteEvent();
                                    e1.setOwnerUid(CardActivity.mintUid);
                                    e1.setSchedule(1);
                                    e1.setHostName(CardActivity.mintPid);
                                    l.add(e1);
                                }
                                InviteEvent rsvpEv = CardActivity.getCurrentTemplate();
                                CardActivity.setTemplates(rsvpEv, l);
                            }
                        }
                    }

                    Intent intent = new Intent(this, ContactSelector2.class);
                    intent.putExtra("remType", remType);
                    // Request code 3 is answered in onActivityResult, which enables proceed or,
                    // for remType 5, moves on to the calendar.
                    startActivityForResult(intent, 3);
                }catch (JSONException e){
                    Log.e("RPALog", "buttonClick ==> JSONException caught : "+e.getMessage());
                }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so proceed keeps whatever enabled state it had.
        if(resultCode == RESULT_OK) {
            if (requestCode == 3) {
                // The plan buttons are locked here because the event count was already fixed when
                // the templates were built in buttonClick.
                if (remType == 5) {
                    // reminder opening calendar widget
                    planOneButton.setEnabled(false);
                    planTwoButton.setEnabled(false);
                    planThreeButton.setEnabled(false);
                    Intent intent = new Intent(this, CalendarActivity.class);
                    startActivityForResult(intent, 7);
                } else {
                    // rsvp opening purchase-done activity
                    findViewById(R.id.proceed).setEnabled(true);
                }
            } else if (requestCode == 7) {
                // reminder opening purchase-done activity
                findViewById(R.id.proceed).setEnabled(true);
            } else if (requestCode == 101 && data != null) {
                boolean success = data.getBooleanExtra("success", false);
                if (success) {
                    String paymentId = data.getStringExtra("payment_id");
                    if (!TextUtils.isEmpty(paymentId)) {
                        onPaymentSuccess(paymentId);
                    }
                } else {
                    // -100000 marks a missing extra; onPaymentError runs only when both the code
                    // and the error string are present.
                    int code = data.getIntExtra("i", -100000);
                    String errorCode = data.getStringExtra("s");
                    if (code != -100000 && !TextUtils.isEmpty(errorCode)) {
                        onPaymentError(code, errorCode);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        remType = getIntent().getIntExtra("remType", 2);
        setContentView(R.layout.reminder_payment_activity);

        ImageView imageView = findViewById(R.id.image);
        // Posting defers the load until after layout, so the measured width and height passed to
        // the cache are the laid-out size rather than zero.
        imageView.post(() -> AppResourceManager.getInstance(ReminderPaymentActivity.this)
                        .getMemoryCache()
                        .loadImage(imageView,
                                null,
                                CardActivity.getCardImagePath(),
                                imageView.getMeasuredWidth(), imageView.getMeasuredHeight()));

        planOneButton = findViewById(R.id.rem_plan_1);
        planTwoButton = findViewById(R.id.rem_plan_2);
        planThreeButton = findViewById(R.id.rem_plan_3);

        // The buttons' own typeface is kept so the highlight methods change only its weight.
        typeface = planOneButton.getTypeface();

        // A restored state falls back to the default price for the current remType, which is 499.0
        // for reminders and 999.0 otherwise.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            selectedPrice = savedInstanceState.getDouble("spk", remType == 5 ? 499.0 : 999.0);
        } else if (remType == 5) {
            // A fresh reminder screen starts on the five reminders plan, as a restore does.
            selectedPrice = 499.0;
        }

        Resources res = getResources();

        if(remType == 5) {
            planOneButton.setText(res.getString(R.string.rem_plan_singular, 1, CurrencyConverter.formatPrice(this, 199, true)));
            planTwoButton.setText(res.getString(R.string.rem_plan_plural, 3, CurrencyConverter.formatPrice(this, 399, true)));
            planThreeButton.setText(res.getString(R.string.rem_plan_plural, 5, CurrencyConverter.formatPrice(this, 499, true)));

            // If the price matches none of the three plans, no button is checked or highlighted.
            if(selectedPrice == 499.0){
                planThreeButton.setChecked(true);
                highlightPlanThree();
            }else if(selectedPrice == 399.0){
                planTwoButton.setChecked(true);
                highlightPlanTwo();
            }else if(selectedPrice == 199.0){
                planOneButton.setChecked(true);
                highlightPlanOne();
            }
        }else {
            planOneButton.setText(res.getString(R.string.cd_plan, 3, CurrencyConverter.formatPrice(this, 399, true)));
            planTwoButton.setText(res.getString(R.string.cd_plan,7, CurrencyConverter.formatPrice(this, 799, true)));
            planThreeButton.setText(res.getString(R.string.cd_plan, 11, CurrencyConverter.formatPrice(this, 999, true)));

            if(selectedPrice == 999){
                planThreeButton.setChecked(true);
                highlightPlanThree();
            }else if(selectedPrice == 799){
                planTwoButton.setChecked(true);
                highlightPlanTwo();
            }else if(selectedPrice == 399){
                planOneButton.setChecked(true);
                highlightPlanOne();
            }
        }
    }

    /**
     * Only a button that ends up checked changes anything. Outside remType 5 the current
     * template's schedule also changes at once; for example, plan 2 sets 799.0 and a schedule of
     * 7.
     */
    public void rbClick(View v){
        boolean checked = ((RadioButton) v).isChecked();

        // Check which radio button was clicked
        switch(v.getId()) {
            case R.id.rem_plan_1:
                if (checked) {
                    highlightPlanOne();
                    if(remType == 5) {
                        selectedPrice = 199.0;
                    }else {
                        selectedPrice = 399.0;
                        setReminderCount(3);
                    }
                }
                break;
            case R.id.rem_plan_2:
                if (checked) {
                    highlightPlanTwo();
                    if(remType == 5) {
                        selectedPrice = 399.0;
                    }else {
                        selectedPrice = 799.0;
                        setReminderCount(7);
                    }
                }
                break;
            case R.id.rem_plan_3:
                if (checked) {
                    highlightPlanThree();
                    if(remType == 5) {
                        selectedPrice = 499.0;
                    }else {
                        selectedPrice = 999.0;
                        setReminderCount(11);
                    }
                }
                break;
        }
    }

    /**
     * When there is no current template this does nothing, and buttonClick later builds one with
     * the schedule taken from selectedPrice.
     */
    private void setReminderCount(int c){
        InviteEvent rsvpEv = CardActivity.getCurrentTemplate();
        if(rsvpEv != null) {
            rsvpEv.setSchedule(c);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The spk key is read back in onCreate.
        super.onSaveInstanceState(outState);
        // Save the selected plan price
        outState.putDouble("spk", selectedPrice);
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Sign-in is attempted on every start until a token arrives, with a toast shown each time
        // it does not complete.
        if(userToken == null){
            checkAndSignIn(new AuthCallback() {
                @Override
                public void onAuthResult(boolean newUser, FirebaseUser user, String token, boolean completed) {
                    if(completed){
                        userToken = token;
                    }else{
                        Toast.makeText(ReminderPaymentActivity.this, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(String error) {

                }
            }, true);
        }

        // Bind to ReminderService
        Intent intent = new Intent(this, ReminderService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives later in
        // reminderConnection.
        bindService(intent, reminderConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop(){
        // The binding from onStart is released here and reminderService is cleared, so a payment
        // that arrives before the next connection waits in pendingPaymentId.
        super.onStop();

        // Unbind from the service
            unbindService(reminderConnection);
        // The unbound service may be gone; onStart's binding hands over a live one.
        reminderService = null;
    }

    /**
     * The price is rounded, multiplied by 100 and converted from INR into the local currency code.
     * For example, 799.0 becomes 799 and then 79900 before conversion. The result returns through
     * onActivityResult under request 101.
     */
    public void startRazorPayCheckout(){
        String result = CurrencyConverter.getLocalCurrencyCode(this);
        String amount = "{\"currency\": \"" + result + "\", \"amount\": \""
                + CurrencyConverter.convertInrTo(result, ((int) (selectedPrice + 0.5)) * 100) + "\"}";

        Intent intent = new Intent(this, RazorPayActivity.class);
        intent.putExtra("payload", amount);
        intent.putExtra("email", currentUser.n1());
        // The displayed amount uses the same rounded whole price, before the multiplication by
        // 100.
        intent.putExtra("amount", CurrencyConverter.formatPrice(this, ((int) (selectedPrice + 0.5)), true));
        intent.putExtra("fbu", currentUser);
        intent.putExtra("scod", true);
        intent.putExtra("ut", userToken);

        startActivityForResult(intent, 101);
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {
        if (reminderService == null) {
            // The binding made in onStart has not connected yet.
            pendingPaymentId = razorpayPaymentID;
            return;
        }
        Intent i = new Intent(this, ReminderService.class);
        i.putExtra("fbu", currentUser);
        i.putExtra("ut", userToken);
        startService(i);

        // remType 2 enqueues only the current template; every other type enqueues each event in
        // the list that buttonClick built.
        if(remType == 2) {
            InviteEvent ev = CardActivity.getCurrentTemplate();
            ev.setTitle(razorpayPaymentID);
            reminderService.enqueue(ev);
        }else{
            List<InviteEvent> l = CardActivity.getTemplates();
            for(InviteEvent ev : l){
                ev.setTitle(razorpayPaymentID);
                reminderService.enqueue(ev);
            }
        }

        // After enqueueing, the user is taken to DesignPreviewActivity2 with the purchase flag set
        // and the same remType.
        i = new Intent(this, DesignPreviewActivity2.class);
        i.putExtra("purchase", true);
        i.putExtra("remType", remType);
        startActivity(i);
    }

    @Override
    public void onPaymentError(int code, String errorCode) {
        Log.e("CATag", "onPaymentError ==> Error in starting Razorpay Checkout" + errorCode +"  i : "+code);
    }
}

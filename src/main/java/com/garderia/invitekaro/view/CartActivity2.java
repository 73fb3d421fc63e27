/*
 * Shows the user's cart of cards, totals prices, discounts, cashback and wallet use, and runs
 * checkout. onStart connects the WalletManager and binds CardService; once bound, the service's
 * pending upload lists are taken over and TemplateLoader is asked for config and favourite
 * templates, whose callbacks fill cartItems and call populateCart. populateCart rebuilds the rows
 * and raw sums, and updateBillDetails rounds them and derives toPay and the wallet deduction.
 * Voucher checks and wallet replies arrive through walletListener and rewrite the same fields.
 * Checkout opens RazorPayActivity (request 101) when toPay is at least 1, or calls startPayment
 * directly; startPayment redeems the voucher, debits the wallet, and finishPurchase hands the
 * purchase to CardService and opens MainActivity2.
 */
package com.garderia.invitekaro.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.facebook.appevents.AppEventsLogger;
import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.CurrencyConverter;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.WalletManager;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.model.Invoice;
import com.garderia.invitekaro.service.CardService;
import com.garderia.invitekaro.view.sheets.BrandsDisplaySheet;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;
import com.razorpay.PaymentResultListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both PaymentResultListener callbacks are also invoked from onActivityResult, with the result
 * returned by RazorPayActivity, so payment outcomes reach the same two methods on either path.
 */
public class CartActivity2 extends CardActivity implements PaymentResultListener {

    /**
     * Stays null until initPaymentManager runs in onStart. applyVoucherCode checks for null, but
     * the wallet click handler, startPayment and onStop call it without a check.
     */
    private WalletManager walletManager = null;

    /**
     * The rows currently shown. onItemsResult replaces it with the loader's list plus pending cart
     * cards. Row views carry their index into this list as a tag, so every change must be followed
     * by populateCart, or edit and remove will act on the wrong item.
     */
    private List<JSONObject> cartItems = new ArrayList<>();
    /**
     * Rebuilt by populateCart with two lower-cased entries per item, group then category,
     * duplicates kept. isVoucherApplicable matches voucher tags against it.
     */
    private List<String> cartTags = new ArrayList<>();

    /**
     * Signed-in user passed in the intent.
     */
    private FirebaseUser user;
    /*
     * Value of the "ut" intent extra.
     * */
    private String userToken;

    /**
     * Set only by isVoucherApplicable, and only after its loop ends without a match. It is passed
     * to walletManager.applyVoucher and kept across recreation.
     */
    private String voucherTags = "";
    /**
     * Voucher type
     */
    private String voucherType = "";
    /**
     * Voucher code entered by the user
     */
    private String voucherCode = "";
    /**
     * Voucher id
     */
    private String voucherId = "";

    /**
     * Bill amounts in INR. populateCart zeroes the first three and re-sums them per item.
     * handleVoucherValidation can overwrite offerDiscount and zero cashback. updateBillDetails
     * rounds all of them to whole rupees and derives toPay from them.
     */
    private double checkoutPrice = 0;
    private double offerDiscount = 0;
    private double cashback = 0;
    private double toPay = 0;

    /**
     * Filled from the integer "points" of a balance reply (code 31), then reduced by the rounded
     * deduction once a debit succeeds (code 29).
     */
    private double walletBalance;
    /**
     * The part of the bill covered by the wallet, set by updateBillDetails. startPayment debits it
     * rounded to a whole number.
     */
    private double walletDeduction;

    /**
     * Views looked up once in onCreate. populateCart enables and recolours the checkout and
     * voucher controls according to whether the cart has items.
     */
    private RelativeLayout checkoutButton;
    private RelativeLayout checkoutBackground;
    private AppResourceManager resourceManager;
    private TemplateLoader templateLoader;
    private Bitmap cardPlaceholder;

    private ProgressBar progressBar;
    private TextView emptyText;
    private TextView emptyText2;
    private TextView useWalletText;
    private TextView walletText;
    private TextView checkoutText;
    private LinearLayout cartContainer;
    private LinearLayout applyVoucherLayout;
    private LinearLayout applyVoucherBackground;
    private LinearLayout walletBalanceLayout;

    /** Wallet customer id. */
    private String walletCustomerId;
    /** Razorpay payment id (for completed transactions). */
    private String paymentId;

    /**
     * Flipped only by toggleWallet. When true, updateBillDetails takes wallet balance off toPay
     * first.
     */
    private boolean walletApplied = false;
    /**
     * Config JSON from onConfigResult, passed to AppUtils.getDiscountValues for each item's
     * cashback and discount. It may still be null if the cart is populated before the config
     * arrives.
     */
    private JSONObject cartConfig;
    private AppEventsLogger eventsLogger;
    private FirebaseAnalytics analytics;
    private CardService cardService;
    private boolean favouritesUpdated;
    /**
     * Checkout is refused while CardService still has pending cards, or when the cart is empty.
     * Otherwise the payment screen is chosen by amount. For example, toPay 849 opens Razorpay,
     * while toPay 0, such as after a full wallet deduction, goes straight to startPayment.
     */
    private View.OnClickListener checkoutClickListener = view -> {
        // A non-empty pendingCards means uploads are still running, so paying now could leave
        // cards out of the purchase.
        if (this.pendingCards == null || this.pendingCards.size() <= 0) {
            if (cartItems != null && cartItems.size() > 0) {
                // toPay is already rounded by updateBillDetails, so in practice this means any
                // positive amount. An amount of zero skips the payment screen.
                if (toPay >= 1) {
                    openRazorpayCheckout();
                } else {
                    // With a null payment id, paymentId stays null, buildOrderInfo marks the
                    // invoice "CASH", and every item's rzrPayId becomes an empty string.
                    startPayment(null);
                }
            } else {
                // Reached when the cart list is empty. Nothing is charged; the
                // cant_checkout_on_upload text is shown in both refusal cases.
                Log.e("CALog", "startPayment not called");
                i.a.a.b_2.b_3 cookie = i.a.a.b_2.c(CartActivity2.this);
                cookie.j(getResources().getString(R.string.cant_checkout_on_upload));
                cookie.f(Gravity.TOP);
                cookie.e(R.color.google_normal);
                cookie.g(R.layout.layout_custom_cookie);
                cookie.h(5000L);
                cookie.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                cookie.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
                cookie.k();
            }
        } else {
            Log.e("CALog", "startPayment not called");
            i.a.a.b_2.b_3 cookie = i.a.a.b_2.c(CartActivity2.this);
            cookie.j(getResources().getString(R.string.cant_checkout_on_upload));
            cookie.f(Gravity.TOP);
            cookie.e(R.color.google_normal);
            cookie.g(R.layout.layout_custom_cookie);
            cookie.h(5000L);
            cookie.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
            cookie.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
            cookie.k();
        }
    };

    /**
     * Connection to CardService. Binding starts in onStart and ends in onStop, and all cart
     * loading is started from onServiceConnected.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to CardService: register for upload updates and take over its pending lists
            CardService.LocalBinder binder = (CardService.LocalBinder) service;
            cardService = binder.getService();
            // registerListener returns an array of lists. This class reads positions 0, 1, 4 and 5
            // as cards, tags, cart flags and purchase flags, which are kept parallel to each
            // other.
            LinkedList[] result = cardService.registerListener(new CardService.UploadListener() {
                @Override
                public void onSuccess(boolean success, LinkedList<JSONObject> favourites, LinkedList<String[]> tags, LinkedList<Boolean> ctFavList, LinkedList<Boolean> purchaseList, JSONObject updateObject, String[] uploadTags, boolean isFav, boolean isUpload, boolean isInterrupted, boolean isFinal) {
                    // The size is only logged; -1 marks a null list.
                    int fav = -1;
                    if (favourites != null) {
                        fav = favourites.size();
                    }
                    // For favourite updates, the service's latest lists replace the pending ones
                    // and favourites are queried again. The resulting onItemsResult then rebuilds
                    // the cart with the upload state current.
                    if (isFav) {
                        favouritesUpdated = true;
                        pendingCards = favourites;
                        pendingCartFlags = ctFavList;
                        pendingPurchaseFlags = purchaseList;
                        pendingTags = tags;
                        // Same query as in onServiceConnected (newest creationTime first), so the
                        // refreshed cart matches the first load.
                        templateLoader.getFavTemplates(user.u1(), userToken, null, "creationTime", "dsc", false, true, true);
                        // The success text is shown only for a finished, uninterrupted upload.
                        // Other favourite updates refresh the cart silently.
                        if (isUpload && !isInterrupted) {
                            i.a.a.b_2.b_3 cookie = i.a.a.b_2.c(CartActivity2.this);
                            cookie.j(getResources().getString(R.string.card_cart_upload_success));
                            cookie.f(Gravity.TOP);
                            cookie.e(R.color.green_tint);
                            cookie.g(R.layout.layout_custom_cookie);
                            cookie.h(5000L);
                            cookie.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                            cookie.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
                            cookie.k();
                        }
                        Log.e("CALog", "onFinished ==> favourite upload success : " + success +" size : " + fav);
                    } else {
                        Log.e("CALog", "onFinished ==> purchase upload success : " + success +" size : " + fav);
                    }
                }

                @Override
                public void onError(String message, LinkedList<JSONObject> favourites, JSONObject updateObject, String[] uploadTags, boolean isFav, boolean isUpload, boolean isRetry, boolean isFinal) {
                    // Only a favourite upload's first failure is shown to the user; retries and
                    // purchase failures are only logged.
                    if (isFav && isUpload && !isRetry) {
                        i.a.a.b_2.b_3 cookie = i.a.a.b_2.c(CartActivity2.this);
                        cookie.j(message);
                        cookie.f(Gravity.TOP);
                        cookie.e(R.color.google_normal);
                        cookie.g(R.layout.layout_custom_cookie);
                        cookie.h(5000L);
                        cookie.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                        cookie.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
                        cookie.k();
                        Log.e("CALog", "onError ==> favourite upload failed : " + message);
                    } else {
                        Log.e("CALog", "onError ==> purchase upload failed : " + message);
                    }
                }});
            // Picks up whatever the service is still uploading at bind time, so those cards appear
            // in the cart and block removal and checkout.
            pendingCards = result[0];
            pendingTags = result[1];
            pendingCartFlags = result[4];
            pendingPurchaseFlags = result[5];
            Log.e("CHQCall", "CartActivity2 ==> onServiceConnected :: setting cqh callback");
            // The callback is set before either request so both results reach templateCallback.
            // Nothing is requested if the connection lands while the activity is paused.
            if (!paused) {
                templateLoader.setCallback(templateCallback);
                templateLoader.getConfigJson(true);
                templateLoader.getFavTemplates(user.u1(), userToken, null, "creationTime", "dsc", false, true, true);
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
        }
    };
    /**
     * Cards CardService is still uploading, with three lists read in lockstep: element i of
     * pendingCartFlags, pendingPurchaseFlags and pendingTags belongs to element i of pendingCards.
     */
    private LinkedList<JSONObject> pendingCards;
    private LinkedList<Boolean> pendingCartFlags;
    private LinkedList<Boolean> pendingPurchaseFlags;
    private LinkedList<String[]> pendingTags;
    /**
     * Set in onPause and cleared in onResume. Read only by onServiceConnected.
     */
    private boolean paused = false;

    /**
     * Of these callbacks, only onItemsResult, onError2 and onConfigResult act; the rest are empty.
     */
    private TemplateLoader.TemplateCallback templateCallback = new TemplateLoader.TemplateCallback() {
        @Override
        public void onTemplatesResult(int queryType, String str1, String str2, List<JSONObject> itemList) {

        }

        @Override
        public void onItemsResult(int queryType, String str1, List<JSONObject> itemList, String[] strings, boolean proceed) {
            Log.e("CALog", "onTemplateResult ==> size : " + itemList.size() + " queryType : " + queryType +
                    " mintCart : " + proceed);
            // Only query type 5 with proceed set is treated as the cart result; any other result
            // is only logged.
            if (queryType == 5 && proceed) {
                progressBar.setVisibility(View.GONE);
                Log.e("CALog", "onTemplateResult ==> proceed is true");
                ListIterator<String[]> iterator = null;
                // The loader's list object itself becomes cartItems, so the pending cards added
                // below, and later removals, change that same list.
                cartItems = itemList;
                if (pendingCards != null) {
                    if (pendingTags != null) {
                        iterator = pendingTags.listIterator();
                    }
                    ListIterator<JSONObject> iterator1 = pendingCards.listIterator();
                    ListIterator<Boolean> iterator2 = null;
                    ListIterator<Boolean> iterator3 = null;
                    if (pendingCartFlags != null) {
                        iterator2 = pendingCartFlags.listIterator();
                    }
                    if (pendingPurchaseFlags != null) {
                        iterator3 = pendingPurchaseFlags.listIterator();
                    }
                    // The flag iterators advance with the card iterator, and an exhausted or null
                    // flag list counts as false. For example, with 3 pending cards, cart flags
                    // [true, false] and no purchase flags, only card 0 is added.
                    while (iterator1.hasNext()) {
                        JSONObject f = iterator1.next();
                        boolean isCart = false;
                        boolean purchased = false;
                        if (iterator2 != null && iterator2.hasNext()) {
                            isCart = iterator2.next().booleanValue();
                        }
                        if (iterator3 != null && iterator3.hasNext()) {
                            purchased = iterator3.next().booleanValue();
                        }
                        Log.e("CALog", "onTemplateResult ==> isCart : " + isCart);
                        // Only cards marked for the cart and not yet purchased are appended after
                        // the loaded items.
                        if (isCart && !purchased && f != null) {
                            cartItems.add(f);
                        }
                    }
                }
                populateCart();
            } else {
                Log.e("CALog", "onTemplateResult ==> proceed is false");
            }
        }

        @Override
        public void onRemindersResult(androidx.collection.ArrayMap<String, List<InviteEvent>> eventMap, androidx.collection.ArrayMap<String, InviteEvent> contactMap, boolean hasPersonal, String key) {

        }

        @Override
        public void onError2(int queryType, String message, String[] strings, boolean proceed) {
            // A failed cart query only hides the spinner; the cart keeps its previous rows.
            if (queryType == 5 && proceed) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPurchaseStatus(String[] strings) {

        }

        @Override
        public void onMoreItemsResult(int queryType, String str1, String str2, String[] tags, boolean proceed) {

        }

        @Override
        public void onCacheHit(int queryType, String str1, String str2, String cuuidKey) {

        }

        @Override
        public void onConfigResult(JSONObject configJson) {
            // Repopulating recomputes each item's cashback and discount with the new config. It
            // also resets offerDiscount, dropping any voucher discount applied earlier.
            cartConfig = configJson;
            populateCart();
        }

        @Override
        public void onGroupsResult(String str1, String[] pairs) {

        }
    };

    /**
     * Set true when any item's category equals "dotd", ignoring case, and recomputed by each
     * populateCart. Sent to RazorPayActivity as "scod".
     */
    private boolean hasDealOfTheDay = false;

    /**
     * The row's tag gives the index into cartItems. If loadCard throws a JSONException,
     * FormActivity is not opened.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Integer index = (Integer) view.getTag();
            try {
                loadCard(cartItems.get(index));
                Intent intent = new Intent(CartActivity2.this, FormActivity.class);
                startActivity(intent);
            } catch (JSONException e) {
                Log.e("CALog", "editClick ==> JSONException caught : " + e.getMessage());
            }
        }
    };

    /**
     * Cards still pending upload cannot be removed. Any other item is dropped from the list, sent
     * to CardService as a single-card update, and the rows are rebuilt so the indices match again.
     */
    private View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Integer index = (Integer) view.getTag();
            try {
                JSONObject item = cartItems.get(index);
                if (pendingCards != null && pendingCards.contains(item)) {
                    i.a.a.b_2.b_3 cookie = i.a.a.b_2.c(CartActivity2.this);
                    cookie.e(R.color.google_normal);
                    cookie.g(R.layout.layout_custom_cookie);
                    cookie.h(5000L);
                    cookie.j(getResources().getString(R.string.upload_in_progress));
                    cookie.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
                    cookie.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                    cookie.f(Gravity.TOP);
                    cookie.k();
                } else {
                    // intValue() selects List.remove(int). Passing the Integer itself would call
                    // remove(Object), which looks for an equal element, and a JSONObject is never
                    // equal to an Integer.
                    cartItems.remove(index.intValue());
                    // Only this item is serialised, with "del" and "mintCart" both true.
                    sendCardUpdate(item, null, true, true);
                    populateCart();
                }
            } catch (Exception e) {
                Log.e("CALog", "removeClick Exception caught : " + e.getMessage());
                i.a.a.b_2.b_3 cookie = i.a.a.b_2.c(CartActivity2.this);
                cookie.e(R.color.google_normal);
                cookie.j(getResources().getString(R.string.generic_client_error));
                cookie.f(Gravity.TOP);
                cookie.g(R.layout.layout_custom_cookie);
                cookie.h(5000L);
                cookie.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                cookie.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
                cookie.k();
            }
        }
    };

    /**
     * Replies are dispatched by request code: 3 voucher check, 5 redemption, 29 wallet
     * transaction, 19 customer id, 31 balance. Branches that touch views or fields post their work
     * with runOnUiThread, so it runs on the main thread.
     */
    private WalletManager.ResponseListener walletListener = new WalletManager.ResponseListener() {

        @Override
        public void onResult(int code, String tag, int statuscode, String response) {
            Log.d("TAG", "onResult: " + code);
            switch (code) {
                case 3: // voucher validity check
                    Log.e("CAVLog", "OnVoucherResultListener ==> onResult ==> CHECK_VOUCHER_VALIDITY : " +
                            "responseCode : " + statuscode + " response : " + response);
                    runOnUiThread(() -> handleVoucherValidation(response));
                    break;

                case 5: // voucher redemption
                    Log.e("CAVLog", "OnVoucherResultListener ==> onResult ==> REDEEM_VOUCHER : " +
                            "responseCode : " + statuscode + " response : " + response);
                    break;
                // Only a reply whose transaction_type is "debit" continues the purchase. For
                // example, a deduction of 149.5 is rounded to 150, so a balance of 500 becomes
                // 350, the deduction resets to 0, and finishPurchase runs.
                case 29: // wallet charge
                    runOnUiThread(() -> {
                        try {
                            JSONObject res = new JSONObject(response);
                            String status = res.getString("transaction_type");
                            if (status.equalsIgnoreCase("debit")) {
                                walletBalance = walletBalance-(int) (walletDeduction+0.5);
                                walletDeduction = 0;
                                finishPurchase();
                            }
                        } catch (JSONException e) {
                        }
                    });
                    break;
                // A non-empty customer id triggers a balance load, whose reply arrives as code 31.
                case 19: // wallet customer id
                    runOnUiThread(() -> {
                        walletCustomerId = response;
                        if (walletCustomerId != null && !walletCustomerId.isEmpty()) {
                            walletManager.loadBalance(walletCustomerId, false);
                        }
                    });
                    break;
                // A missing "points" value reads as 0. After the balance is stored, toggleWallet
                // flips walletApplied. This is how the first tap on the wallet text, via codes 19
                // and 31, ends up applying the wallet.
                case 31: // wallet balance
                    runOnUiThread(() -> {
                        try {
                            JSONObject obj = new JSONObject(response);
                            JSONObject data = obj.getJSONObject("data");
                            walletBalance = data.optInt("points");
                            toggleWallet();
                        } catch (JSONException e) {
                        }
                    });
                    break;
            }
        }

        @Override
        public void onException(int code, String tag, Exception e, String data) {
            // A failed voucher check is handled as a null reply, which clears the voucher. A
            // failed customer lookup shows insufficient_balance.
            switch (code) {
                case 3:
                    runOnUiThread(() -> handleVoucherValidation(null));
                    Log.e("CAVLog", "OnVoucherResultListener ==> onException ==> CHECK_VOUCHER_VALIDITY " +
                            "message : " + data + " e : " + e.toString());
                    break;

                case 5:
                    Log.e("CAVLog", "OnVoucherResultListener ==> onException ==> REDEEM_VOUCHER message " +
                            ": " + data + " e : " + e.toString());
                    break;
                case 19:
                    runOnUiThread(() -> Toast.makeText(CartActivity2.this , R.string
                                    .insufficient_balance, Toast.LENGTH_SHORT)
                            .show());
                    break;
            }
        }

        @Override
        public void onError(int code, String tag, int statusCode, String errorData) {
            switch (code) {
                case 3:
                    Log.e("CAVLog", "OnVoucherResultListener ==> onError ==> CHECK_VOUCHER_VALIDITY : " +
                            "responseCode : " + statusCode + " errorMessage : " + errorData);
                    runOnUiThread(() -> handleVoucherValidation(null));
                    break;

                case 5:
                    Log.e("CAVLog", "OnVoucherResultListener ==> onError ==> REDEEM_VOUCHER " +
                            "responseCode : " + statusCode + " errorMessage : " + errorData);
                    break;
                case 19:
                    runOnUiThread(() -> Toast.makeText(CartActivity2.this, R.string
                                    .insufficient_balance, Toast.LENGTH_SHORT)
                            .show());
                    break;
            }
        }

        @Override
        public void onConnectionChanged(boolean b, boolean b1) {

        }
    };

    /**
     * Applies the voucher and the wallet deduction, then records the purchase.
     */
    private void startPayment(String razorpayId) {
        // Stored in a field because, when the wallet is debited, finishPurchase runs later from
        // the code 29 reply and reads paymentId then.
        this.paymentId = razorpayId;
        // Redeems only after a successful validation has set the code, id and type.
        applyVoucher();
        if (walletDeduction > 0) {
            // The deduction is sent rounded half up; for example, 99.5 becomes 100. The purchase
            // is completed when the debit reply (code 29) arrives, not here.
            walletManager.createTransaction(walletCustomerId,(int) (walletDeduction+0.5) , "debit", false);
        } else {
            finishPurchase();
        }
    }

    /**
     * Rebuilds the rows from cartItems and re-sums the bill from scratch, then calls
     * updateBillDetails. A JSONException from any item stops the loop, leaving the rows added so
     * far and skipping the bill update.
     */
    private void populateCart() {
        try {
            checkoutPrice = 0;
            offerDiscount = 0;
            cashback = 0;
            cartTags.clear();
            hasDealOfTheDay = false;
            // All previous rows are removed first, so each call shows exactly the current items.
            cartContainer.removeAllViewsInLayout();
            cartContainer.requestLayout();
            LayoutInflater inflater = getLayoutInflater();
            int entries = cartItems.size();
            // An empty cart greys out and disables checkout and the voucher button, and shows both
            // empty texts.
            if (entries <= 0) {
                int grey = getResources().getColor(R.color.grey_button_bg);
                checkoutBackground.setBackgroundColor(grey);
                applyVoucherBackground.setBackgroundColor(grey);
                checkoutButton.setEnabled(false);
                checkoutText.setEnabled(false);
                applyVoucherLayout.setEnabled(false);
                emptyText.setVisibility(View.VISIBLE);
                emptyText2.setVisibility(View.VISIBLE);
            } else {
                int green = getResources().getColor(R.color.green_button);
                checkoutBackground.setBackgroundColor(green);
                applyVoucherBackground.setBackgroundColor(green);
                checkoutButton.setEnabled(true);
                checkoutText.setEnabled(true);
                applyVoucherLayout.setEnabled(true);
                emptyText.setVisibility(View.GONE);
                emptyText2.setVisibility(View.GONE);
            }
            // One edit icon tinted through the theme wrapper is created per rebuild and shared by
            // every row.
            ContextThemeWrapper colored = new ContextThemeWrapper(this, R.style.light_blue_tint_theme);
            VectorDrawableCompat iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable
                    .ic_edit_24dp, colored.getTheme());
            for (int idx = 0; idx < entries; idx++) {
                View view = inflater.inflate(R.layout.item_view, cartContainer, false);
                ImageView edit = view.findViewById(R.id.edit);
                edit.setImageDrawable(iconDrawable);
                TextView remove = view.findViewById(R.id.remove);
                // Both buttons carry the row index that the click listeners read back.
                edit.setTag(idx);
                remove.setTag(idx);
                edit.setOnClickListener(editClickListener);
                remove.setOnClickListener(removeClickListener);
                ScanImageView imageView = view.findViewById(R.id.image);
                TextView cardType = view.findViewById(R.id.cardType);
                TextView cardName = view.findViewById(R.id.cardName);
                TextView cardDesc = view.findViewById(R.id.cardDetail);
                TextView cardPrice = view.findViewById(R.id.cardPrice);
                JSONObject item = cartItems.get(idx);
                // getJSONObject and getString throw if "card", "category", "group" or "desc" is
                // missing, which ends the rebuild.
                JSONObject card = item.getJSONObject("card");
                String category = item.getString("category");
                String groupName = item.getString("group");
                cartTags.add(groupName.toLowerCase());
                cartTags.add(category.toLowerCase());
                cardType.setText(groupName);
                cardName.setText(groupName);
                cardDesc.setText(item.getString("desc"));
                // Once a deal-of-the-day item is found, later items cannot clear the flag.
                if (!hasDealOfTheDay) {
                    hasDealOfTheDay = category.equalsIgnoreCase("dotd");
                }
                // For example, a card priced 800 with a deal discount of 25 adds 800 to
                // checkoutPrice and 200 to offerDiscount. AppUtils.getDiscountValues then adds its
                // element 0 to cashback and its element 1 to offerDiscount.
                double cardPriceInINR = card.getDouble("price");
                offerDiscount += dotdDiscount(card, cardPriceInINR);
                double[] cashBackDisc = AppUtils.getDiscountValues(this, cartConfig, category, cardPriceInINR);
                checkoutPrice += cardPriceInINR;
                cashback += cashBackDisc[0];
                offerDiscount += cashBackDisc[1];
                Log.e("CBDLog", "cashBackDisc[0] : " + cashBackDisc[0] + " cashBackDisc[1] : " + cashBackDisc[1]);

                // The row shows the price rounded half up, so 499.5 is shown as 500.
                String localCurrency = CurrencyConverter.formatPrice(this , (int) (cardPriceInINR+0.5), true);
                cardPrice.setText(localCurrency);
                cartContainer.addView(view);
                // Cards still uploading are drawn in the scan state; remove and checkout refuse
                // them.
                if (pendingCards != null && pendingCards.contains(item)) {
                    imageView.setScan(true);
                }
                Resources res = getResources();
                int mw = res.getDimensionPixelSize(R.dimen.cart_card_width);
                int mh = res.getDimensionPixelSize(R.dimen.cart_card_height);
                Log.e("CQHILog", "calling load image from cart mw : " + mw + " mh : " + mh);
                // Loads the card's "cip" image into the row at the cart card size, with
                // cardPlaceholder in the meantime.
                templateLoader.loadImage(imageView, cardPlaceholder, card.getString("cip"), mw, mh);
            }
            updateBillDetails();
        } catch (JSONException e) {
            Log.e("CALog", "createViewsFromData ==> JSONException caught : " + e.getMessage());
        }
    }

    /**
     * uploadPurchase writes rzrPayId and vCode into each item before sendCardUpdate serialises the
     * whole cart, so both service intents carry those fields. A JSONException skips the update and
     * the navigation to MainActivity2.
     */
    private void finishPurchase() {
        try {
            uploadPurchase(paymentId);
            sendCardUpdate(null,null,true,true);
            Intent mainActivity = new Intent(CartActivity2.this, MainActivity2.class);
            mainActivity.putExtra("fbu", user);
            // MainActivity2 receives the same user and token, and launch_pos 4.
            mainActivity.putExtra("launch_pos", 4);
            mainActivity.putExtra("ut", userToken);
            startActivity(mainActivity);
        } catch (JSONException e) {
            Log.e("CALog", "JSONException caught while trying to add RazrPayId");
        }
    }

    /**
     * The invoice amount is toPay rounded to whole rupees and converted to the local currency.
     * Cashback is stored as computed in INR.
     */
    private Invoice buildOrderInfo(String orderId) {
        String currency = CurrencyConverter.getLocalCurrencyCode(CartActivity2.this);

        // Actual amount is in INR, convert it to the local currency.
        double amount = CurrencyConverter.convertInrTo(currency, (int) (toPay + 0.5));
        Invoice invoice = new Invoice();
        invoice.setUserId(user.u1());
        invoice.setAmount(amount);
        invoice.setCurrency(currency);
        invoice.setCashback(cashback);
        // Only an order id of "cod", in any case, makes a "COD" invoice. A null id, as in a
        // zero-amount checkout, or a payment id gives "CASH".
        if (orderId != null && orderId.equalsIgnoreCase("cod")) {
            invoice.setType("COD");
        } else {
            invoice.setType("CASH");
        }
        return invoice;
    }

    /**
     * A discount applies only when "dotd" is true, "discount" is positive, and the trimmed "date"
     * equals today's date in dd/MM/yyyy. For example, a price of 800 with discount 25 gives 200; a
     * date from yesterday gives 0.
     */
    private double dotdDiscount(JSONObject card, double cardPriceInINR) throws JSONException {
        int discount = 0;
        if (card.optBoolean("dotd")) {
            discount = card.optInt("discount");
        }
        if (discount > 0) {
            // "date" is read only when there is a positive discount, so cards without one need no
            // date field.
            String dotdDate = card.getString("date").trim();
            String todayDate = AppUtils.formatCurrentDate("dd/MM/yyyy");
            if (dotdDate != null && dotdDate.equals(todayDate)) {
                return (cardPriceInINR * discount) / 100;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Adds offer discounts
     */
    private void handleVoucherValidation(String data) {
        // Works through the reply step by step, setting either success with a value and unit, or a
        // message. On success it recomputes offerDiscount and clears cashback; on failure it
        // clears the entered code and id.
        Log.d("CAVLog", "handleVoucherValidation: " + data);
        String message = getString(R.string.coupon_success);
        double value = 0;
        String valueUnit = "value";
        int success = 0;
        if (data != null) {
            try {
                JSONObject response = new JSONObject(data);
                JSONObject validation = new JSONObject(response.getString("validation_status"));
                if (validation.getString("status").equals("1000")) {
                    JSONObject voucher = new JSONObject(response.getString("data"));
                    String type = voucher.getString("type");
                    // Stored before any check, so the type from a reply stays set even when the
                    // voucher is then rejected.
                    voucherType = type;
                    long expiry = voucher.getLong("expiry_time");
                    long currentTime = Calendar.getInstance().getTimeInMillis();

                    if (type.equals("coupon")) {
                        int active = voucher.getInt("active_status");
                        String code = voucher.getString("coupon_code");
                        if (code.equals(voucherCode)) {
                            if (active > 0) {
                                // A non-positive expiry is treated as never expiring; otherwise
                                // the expiry must not be earlier than the current time in
                                // milliseconds.
                                if (expiry >= currentTime || expiry <= 0) { // Not expired.
                                    value = voucher.getDouble("value");
                                    valueUnit = voucher.getString("value_unit");
                                    voucherId = voucher.getString("id");
                                    success = 1;
                                } else {
                                    message = getString(R.string.coupon_expired);
                                }
                            } else {
                                message = getString(R.string.coupon_not_active);
                            }
                        } else {
                            message = getString(R.string
                                    .coupon_generic_error);
                        }
                    } else {
                        JSONArray tags = voucher.getJSONArray("tag");

                        String code = voucher.getString("voucher_code");
                        String redeemed = voucher.getString("redeemed");

                        // A voucher must match the entered code, be unexpired, match a cart tag,
                        // and have "redeemed" equal to "0", checked in that order.
                        if (code.equals(voucherCode)) {
                            if (expiry >= currentTime || expiry <= 0) { // Not expired.
                                if (isVoucherApplicable(tags)) {
                                    if (redeemed.equals("0")) {
                                        value = voucher.getDouble("value");
                                        valueUnit = voucher.getString("value_unit");
                                        voucherId = voucher.getString("id");
                                        success = 1;
                                    } else {
                                        message = getString(R.string.voucher_already_redeemed);
                                    }
                                } else {
                                    // The message is nulled because isVoucherApplicable has
                                    // already shown one message per unmatched tag.
                                    message = null;
                                }
                            } else {
                                message = getString(R.string.voucher_expired);
                            }
                        } else {
                            message = getString(R.string
                                    .coupon_generic_error);
                        }
                    }
                } else {
                    // A status other than "1000" shows the reply's own message.
                    message = validation.getString("message");
                }
            } catch (JSONException e) {
                message = getString(R.string
                        .coupon_generic_error);
                Log.e("CAVLog", "handleVoucherValidation ==> JSONException caught : " +
                        e.getMessage());
            }
        } else {
            message = getString(R.string
                    .coupon_generic_error);
        }
        // Clearing the code and id makes applyVoucher skip redemption at checkout.
        if (success == 0) {
            voucherCode = "";
            voucherId = "";
            value = 0;
        }
        // Both types compute the same way. A percentage is capped at 100 of checkoutPrice; for
        // example, 15 on 1000 gives 150, and 120 is capped to give 1000 and so toPay 0. A flat
        // value is used as is. Cashback is zeroed either way.
        if (voucherType.equals("coupon")) {
            if (success != 0) {
                if (valueUnit.equals("percentage")) {
                    value = value > 100 ? 100 : value;
                    offerDiscount = ((checkoutPrice * value) * 0.01);
                } else {
                    offerDiscount = value;
                }
                cashback = 0;
            }
        } else if (success != 0) {
            if (valueUnit.equals("percentage")) {
                value = value > 100 ? 100 : value;
                offerDiscount = (checkoutPrice * value) * 0.01;
            } else {
                offerDiscount = value;
            }
            cashback = 0;
        }
        // Rounds the new discount and recomputes toPay, the wallet share and the displayed totals.
        updateBillDetails();

        // Hide progress bar
        LinearLayout progress_bar = findViewById(R.id.progressbar);
        progress_bar.setVisibility(View.INVISIBLE);

        // A null message means the user has already been told, so nothing more is shown.
        if (message != null) {
            i.a.a.b_2.b_3 cookie = i.a.a.b_2.c(CartActivity2.this);
            cookie.j(message);
            cookie.f(Gravity.TOP);
            cookie.e(success != 0?R.color.green_tint: R.color.google_normal);
            cookie.g(R.layout.layout_custom_cookie);
            cookie.h(5000L);
            cookie.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
            cookie.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
            cookie.k();
        }
    }

    /**
     * Checks whether one of the voucher tags matches a card type in the cart,
     * showing a message for each tag checked before a match.
     */
    private boolean isVoucherApplicable(JSONArray tags) {
        try {
            StringBuilder builder = new StringBuilder();
            // Tags are lower-cased before matching, since cartTags are lower-cased. For example,
            // voucher tags ["wedding", "Birthday"] against a cart holding "birthday" show one
            // invalid-tag message for "wedding", then return true. An empty array or a
            // JSONException returns false.
            for(int j = 0, size = tags.length(); j < size; j++) {
                String tag = tags.getString(j);
                builder.append(j == size - 1 ? tag : tag + ",");
                if (cartTags.contains(tag.toLowerCase())) {
                    return true;
                }
                i.a.a.b_2.b_3 cookie = i.a.a.b_2.c(CartActivity2.this);
                cookie.j(getResources().getString(R.string.invalid_voucher_for_card_type, tag));
                cookie.e(R.color.google_normal);
                cookie.g(R.layout.layout_custom_cookie);
                cookie.h(5000L);
                cookie.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
                cookie.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                cookie.f(Gravity.TOP);
                cookie.k();
            }
            voucherTags = builder.toString();
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * Sends one CardService request, IsFav false, with an invoice from buildOrderInfo and every
     * item serialised. Each item's JSON is changed in place to include rzrPayId and vCode, with
     * empty strings for null values.
     */
    private void uploadPurchase(String razorpayId) throws JSONException {
        if (cartItems != null) {
            Intent intent = new Intent(this, CardService.class);
            intent.putExtra("fbu", user);
            intent.putExtra("new", false);
            intent.putExtra("ut", userToken);
            intent.putExtra("IsFav", false);
            intent.putExtra("inv", buildOrderInfo(razorpayId));
            String[] cartJson = new String[cartItems.size()];
            JSONObject t;
            for (int idx = 0; idx < cartItems.size(); idx++) {
                t = cartItems.get(idx);
                t.put("rzrPayId", razorpayId == null ? "" : razorpayId);
                t.put("vCode", voucherCode == null ? "" : voucherCode);
                cartJson[idx] = t.toString();
            }
            intent.putExtra("cj", cartJson);
            startService(intent);
        }
    }

    /**
     * The label shows the action the next tap will take: use_wallet after removal, remove_wallet
     * after applying. The bill is recomputed right after the flip.
     */
    private void toggleWallet() {
        if (walletApplied) {
            useWalletText.setText(R.string.use_wallet);
        } else {
            useWalletText.setText(R.string.remove_wallet);
        }
        walletApplied = !walletApplied;
        updateBillDetails();
    }

    /**
     * Rounds by adding 0.5 and truncating, which is idempotent once values are whole. For example,
     * a price of 998.6 becomes 999 and a discount of 149.85 becomes 150, giving toPay 849. With
     * the wallet on and a balance of 300, the deduction is 300 and toPay is 549. With a balance of
     * 1000, the deduction is 849 and toPay is 0.
     */
    private void updateBillDetails() {
        Log.e("CBDLog", "updateBillDetailValues ==> checkoutPrize : " + checkoutPrice + " offerDiscount : " +
                offerDiscount + " walletApplied : " + walletApplied + " walletBalance : " + walletBalance +
                " cashback : " + cashback);

        checkoutPrice = (int)(checkoutPrice + 0.5);
        offerDiscount = (int)(offerDiscount + 0.5);
        cashback = (int)(cashback + 0.5);

        toPay = checkoutPrice - offerDiscount;
        // A discount larger than the price is cut back to the price, so the displayed discount
        // never exceeds the item total.
        if (toPay < 0) {
            offerDiscount = checkoutPrice;
            toPay = 0;
        }

        if (walletApplied) {
            if (walletBalance >= toPay) {
                walletDeduction = toPay;
                toPay = 0;
            } else {
                walletDeduction = walletBalance;
                toPay = toPay - walletBalance;
            }
        } else {
            walletDeduction = 0;
        }

        // Adds the wallet share back to the amount still due and subtracts cashback, floored at 0.
        // Continuing the example: 549 - 50 + 300 = 799, shown in the "ep" field.
        double dueAmount = toPay - cashback + walletDeduction;
        double totalEarnings = dueAmount < 0? 0: dueAmount;
        TextView cod_price = findViewById(R.id.itemTotal);
        TextView discount_price = findViewById(R.id.offerDiscount);
        TextView pay_price = findViewById(R.id.toPayTotal);
        TextView cashback_price = findViewById(R.id.cashback);
        TextView ep_price = findViewById(R.id.ep);

        String localAmount = CurrencyConverter.formatPrice(this, (int)checkoutPrice,true);
        cod_price.setText(localAmount);
        localAmount = CurrencyConverter.formatPrice(this, (int)offerDiscount,true);
        discount_price.setText(localAmount);
        localAmount = CurrencyConverter.formatPrice(this, (int)toPay,true);
        pay_price.setText(localAmount);
        localAmount = CurrencyConverter.formatPrice(this, (int)cashback,true);
        cashback_price.setText(localAmount);
        localAmount = CurrencyConverter.formatPrice(this, (int)totalEarnings,true);
        ep_price.setText(localAmount);
        localAmount = CurrencyConverter.formatPrice(this, (int)walletDeduction,true);
        walletText.setText(localAmount);
    }

    // If cardData is null whole cart will be sent as upload data set.
    private void sendCardUpdate(JSONObject cardData, String[] tags, boolean isFav, boolean isUpload) {
        // Every request is sent with IsFav true. The isFav parameter travels as "del" and isUpload
        // as "mintCart", and tags are added only when given. Both callers pass true for both
        // flags.
        Intent intent = new Intent(CartActivity2.this, CardService.class);
        intent.putExtra("fbu", user);
        intent.putExtra("new", false);
        intent.putExtra("ut", userToken);
        intent.putExtra("IsFav", true);
        intent.putExtra("del", isFav);
        intent.putExtra("mintCart", isUpload);
        if (tags != null) {
            intent.putExtra("tags", tags);
        }
        String[] cartJson;
        if (cardData == null) {
            cartJson = new String[cartItems.size()];
            for (int idx = 0; idx < cartItems.size(); idx++) {
                cartJson[idx] = cartItems.get(idx).toString();
            }
        } else {
            cartJson = new String[1];
            cartJson[0] = cardData.toString();
        }
        intent.putExtra("cj", cartJson);
        startService(intent);
    }

    /**
     * Each of code, id and type must be non-empty; a failed validation leaves the code and id
     * empty, so nothing is redeemed. voucherTags is passed along even if empty.
     */
    public void applyVoucher() {
        Log.e("CALog", "voucherCode : " + voucherCode);
        if (voucherCode != null && !voucherCode.isEmpty()) {
            if (voucherId != null && !voucherId.isEmpty()) {
                if (voucherType != null && !voucherType.isEmpty()) {
                    walletManager.applyVoucher(this,
                            voucherCode, voucherId, voucherType, voucherTags, user.u1(), false);
                }
            }
        }
    }

    /**
     * The listener is added on every onStart and removed in onStop, so exactly one registration is
     * live while the activity is started.
     */
    public void initPaymentManager() {
        walletManager = WalletManager.getInstance();
        walletManager.addResponseListener(walletListener);
        walletManager.connect();
    }

    /**
     * The amount is sent in hundredths: the cast binds to (toPay + 0.5) before multiplying, so
     * toPay 849 becomes 84900 and is then converted. The payload JSON is built by string
     * concatenation, with the amount quoted. Checkout analytics are logged before the screen opens
     * with request code 101.
     */
    public void openRazorpayCheckout() {
        String currency = CurrencyConverter.getLocalCurrencyCode(CartActivity2.this);

        // Actual amount is in INR, convert it to the local currency.
        int amount = CurrencyConverter.convertInrTo(currency, (int) (toPay + 0.5)*100);
        String payload = "{\"currency\": \"" + currency + "\", " + "\"amount\": " +
                "\"" + amount + "\"}";
        Intent razorpay = new Intent(CartActivity2.this, RazorPayActivity.class);
        razorpay.putExtra("payload", payload);
        razorpay.putExtra("email", user.n1());
        String localAmount = CurrencyConverter.formatPrice(this, (int)(toPay+0.5),true);
        razorpay.putExtra("amount", localAmount);
        razorpay.putExtra("fbu", user);
        razorpay.putExtra("scod", hasDealOfTheDay);
        razorpay.putExtra("ut", userToken);
        Bundle params = new Bundle();
        params.putString("user_uid", user.u1());
        params.putDouble("price", toPay);
        params.putString("currency", currency);
        params.putString("coupon",  voucherCode == null ? "" : voucherCode);
        analytics.logEvent("begin_checkout", params);
        eventsLogger.logEvent("fb_mobile_initiated_checkout",params);
        startActivityForResult(razorpay, 101);
    }

    /**
     * The progress view stays visible until the code 3 reply reaches handleVoucherValidation,
     * which hides it. If walletManager is null, nothing happens.
     */
    public void applyVoucherCode(String code) {
        if (walletManager != null) {
            // Show progress bar
            LinearLayout progress_bar = findViewById(R.id.progressbar);
            progress_bar.setVisibility(View.VISIBLE);

            walletManager.checkVoucher(this, code, user.u1(), false);
        }
    }

    /**
     * Results that are not RESULT_OK return before super is called. For request 101, success needs
     * a non-empty payment_id. Failure is forwarded only when "i" differs from the -100000 default
     * and "s" is non-empty.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 101 && data != null) {
            if (data.getBooleanExtra("success", false)) {
                String razorpayPaymentID = data.getStringExtra("payment_id");
                if (!TextUtils.isEmpty(razorpayPaymentID)) {
                    onPaymentSuccess(razorpayPaymentID);
                }
            } else {
                int code = data.getIntExtra("i", -100000);
                String message = data.getStringExtra("s");
                if (code != -100000 && !TextUtils.isEmpty(message)) {
                    onPaymentError(code, message);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saved voucher and bill fields are restored before the views exist. The cart itself is not
     * restored here; it is reloaded once CardService binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventsLogger = AppEventsLogger.newLogger(this);
        analytics = FirebaseAnalytics.getInstance(this);
        Intent intent = getIntent();
        user = intent.getParcelableExtra("fbu");
        userToken = intent.getStringExtra("ut");

        if (savedInstanceState != null) {
            voucherTags = savedInstanceState.getString("tags", "");
            voucherType = savedInstanceState.getString("type", "");
            voucherCode = savedInstanceState.getString("vCode", "");
            voucherId = savedInstanceState.getString("vId", "");
            checkoutPrice = savedInstanceState.getDouble("COPrice", 0);
            offerDiscount = savedInstanceState.getDouble("discount", 0);
            cashback = savedInstanceState.getDouble("cb", 0);
            toPay = savedInstanceState.getDouble("toPay", 0);
            walletBalance = savedInstanceState.getDouble("wb", 0);
            walletDeduction = savedInstanceState.getDouble("wd", 0);
            walletCustomerId = savedInstanceState.getString("vcid", null);
            paymentId = savedInstanceState.getString("payId", null);
            walletApplied = savedInstanceState.getBoolean("wapply", false);
        }
        resourceManager = AppResourceManager.getInstance(this);
        templateLoader = resourceManager.getMemoryCache();
        setContentView(R.layout.cart_activity);
        progressBar = findViewById(R.id.progress);
        emptyText = findViewById(R.id.empty);
        emptyText2 = findViewById(R.id.empty2);
        useWalletText = findViewById(R.id.use_wallet);
        cartContainer = findViewById(R.id.parent);
        checkoutButton = findViewById(R.id.checkout);
        checkoutBackground = findViewById(R.id.checkout_bg);
        checkoutText = findViewById(R.id.checkout_text);
        applyVoucherLayout = findViewById(R.id.applyVoucher);
        applyVoucherBackground = findViewById(R.id.applyVoucher_bg);
        walletBalanceLayout = findViewById(R.id.wallet_balance);
        walletText = walletBalanceLayout.findViewById(R.id.wallet);

        TextView checkout_details = findViewById(R.id.cb);
        // The sheet found by its tag is reused, and it is shown only when not already visible, so
        // repeated taps add no duplicates.
        checkout_details.setOnClickListener(v -> {
            BrandsDisplaySheet sheet = (BrandsDisplaySheet) getSupportFragmentManager().findFragmentByTag(BrandsDisplaySheet.class.getName());
            if (sheet == null) {
                sheet = new BrandsDisplaySheet();
            }
            if (!sheet.isVisible() ) {
                sheet.show(getSupportFragmentManager(), BrandsDisplaySheet.class.getName());
            }
        });

        // Ignored until the wallet is connected. With no customer id, it loads the customer (codes
        // 19 and 31 then toggle). With a positive balance, it toggles directly. Otherwise it
        // reloads the balance, whose reply also toggles.
        useWalletText.setOnClickListener(v ->{
            if (!walletManager.isConnected()) {
                return;
            }
            if (walletCustomerId == null){
                walletManager.loadCustomer(CartActivity2.this, user.u1(),false, false);
            } else if (walletBalance > 0) {
                toggleWallet();
            } else {
                walletManager.loadBalance(walletCustomerId, false);
            }
        });
        checkoutButton.setOnClickListener(checkoutClickListener);
        checkoutText.setOnClickListener(checkoutClickListener);
        Resources res = getResources();

        // A voucher can be entered only when the cart holds exactly one item. Two or more show
        // coupon_card_num_exceed, and an empty cart does nothing.
        applyVoucherLayout.setOnClickListener(v -> {
            if (cartItems != null) {
                int entries = cartItems.size();
                if (entries == 1) {

                    VoucherDialogFragment dialogFragment =
                            new VoucherDialogFragment();
                    Bundle dialogBundle = new Bundle();
                    dialogBundle.putInt("ptid", R.string.add);
                    dialogBundle.putInt("ntid", R.string.cancel);
                    dialogBundle.putString("title", res.getString(R.string.apply_coupon));
                    dialogBundle.putString("hint", res.getString(R.string
                            .enter_voucher_hint));
                    dialogFragment.setArguments(dialogBundle);
                    dialogFragment.setButtonListener((dialog, which) -> {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code is stored before validation so handleVoucherValidation
                                // can compare it with the reply, and it is cleared there if
                                // rejected.
                                voucherCode = dialogFragment.getVoucherCode();
                                Log.e("VBug", "clicked positive button");
                                applyVoucherCode(voucherCode);
                                Log.e("VBug", "voucherCode : " + voucherCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    });
                    dialogFragment.show(getSupportFragmentManager(), VoucherDialogFragment.class.getName());
                } else if (entries > 0) {
                    VoucherDialogFragment dialogFragment =
                            new VoucherDialogFragment();
                    Bundle dialogBundle = new Bundle();
                    dialogBundle.putBoolean("oack", false);
                    dialogBundle.putInt("ptid", R.string.ok);
                    dialogBundle.putString("msg", res.getString(R.string
                            .coupon_card_num_exceed));
                    dialogFragment.setArguments(dialogBundle);
                    dialogFragment.setButtonListener((dialog, which) -> {
                        dialog.dismiss();
                    });

                    dialogFragment.show(getSupportFragmentManager(), VoucherDialogFragment.class
                            .getName());
                }
            }
        });
    }

    /**
     * Replaces the user and token only; the cart is not reloaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        user = intent.getParcelableExtra("fbu");
        userToken = intent.getStringExtra("ut");
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Only logs; the cart, voucher and wallet state stay unchanged, so checkout can be retried.
     */
    @Override
    public void onPaymentError(int i, String s) {
        Log.e("CATag", "onPaymentError ==> Error in starting Razorpay Checkout" + s + " " +
                " i : " + i);
    }

    @Override
    public void onPaymentSuccess(String s) {
        Log.e("CALog", "Success in starting Razorpay Checkout" + s);
        String currency = CurrencyConverter.getLocalCurrencyCode(CartActivity2.this);
        Currency javaCurrency = CurrencyConverter.getLocalCurrency(this);
        // Analytics use whole local units, unlike the hundredths sent to Razorpay. startPayment
        // then records the payment id and completes the purchase.
        int amount = CurrencyConverter.convertInrTo(currency, (int) (toPay + 0.5));
        Bundle params = new Bundle();
        params.putString("user_uid", user.u1());
        params.putDouble("price", amount);
        params.putString("currency", currency);
        params.putString("transaction_id", s);
        params.putString("coupon",  voucherCode == null ? "" : voucherCode);
        analytics.logEvent("ecommerce_purchase", params);
        eventsLogger.logPurchase(new BigDecimal(amount),javaCurrency);
        startPayment(s);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused= false;
    }

    /**
     * Voucher strings are saved only when non-empty, and onCreate falls back to "" for absent
     * keys. The bill amounts, the wallet flag and the customer id are saved unconditionally.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!voucherTags.isEmpty()) {
            outState.putString("tags", voucherTags);
        }
        if (!voucherType.isEmpty()) {
            outState.putString("type", voucherType);
        }
        if (!voucherCode.isEmpty()) {
            outState.putString("vCode", voucherCode);
        }
        if (!voucherId.isEmpty()) {
            outState.putString("vId", voucherId);
        }
        outState.putDouble("COPrice", checkoutPrice);
        outState.putDouble("discount", offerDiscount);
        outState.putDouble("cb", cashback);
        outState.putDouble("toPay", toPay);
        outState.putDouble("wb", walletBalance);
        outState.putDouble("wd", walletDeduction);
        outState.putBoolean("wapply", walletApplied);
        outState.putString("vcid", walletCustomerId);
    }

    /**
     * Connects the wallet first, then binds. BIND_AUTO_CREATE creates the service if needed, and
     * its onServiceConnected starts the cart load.
     */
    @Override
    protected void onStart() {
        super.onStart();
        initPaymentManager();
        Intent intent = new Intent(this, CardService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Mirrors onStart: removes the wallet listener and unbinds, so replies and upload callbacks
     * stop reaching this activity while it is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        walletManager.removeResponseListener(walletListener);
        unbindService(serviceConnection);
    }
}

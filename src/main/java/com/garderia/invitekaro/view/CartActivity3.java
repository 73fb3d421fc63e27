package com.garderia.invitekaro.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import b.h.l.v;

import com.facebook.y.g_2;
import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.CurrencyConverter;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.WalletManager;
import com.garderia.invitekaro.model.BillSummary;
import com.garderia.invitekaro.model.CardOffer;
import com.garderia.invitekaro.model.Invoice;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.service.CardService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.n;
import com.razorpay.PaymentResultListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cart screen: shows the saved cart, builds one bill per plan, takes payment through the Razorpay
 * activity and then uploads the purchased cards to CardService. Callbacks from TemplateLoader and
 * CardService arrive at any time, so most fields may be null until those callbacks have run.
 */
public class CartActivity3 extends SignInActivity implements PaymentResultListener {

    private static final int RZR_START_REQ = 101;
    private BillSummary selectedPlan;
    private FirebaseAnalytics analytics;
    private CardService cardService;
    private boolean paused;
    private LinearLayout planContainer;
    private TextView emptyView;
    private LinearLayout cartContainer;
    private g_2 facebookLogger;
    private ProgressBar progressBar;
    private List<JSONObject> cartItems = new ArrayList<>();
    private List<JSONObject> planList;
    private TextView applyVoucherButton;
    private JSONObject cashbackDiscount;
    private LinkedList<JSONObject> favouriteCards;
    private LinkedList<Boolean> cartFlags;
    private LinkedList<Boolean> favouriteFlags;
    private LinkedList<String[]> purchaseTags;
    private com.google.firebase.auth.n user;
    private String userToken;
    private TemplateLoader cartManager;
    private List<CardOffer> cartItemModels;
    /**
     * Slot 0 is the plain bill, slot 1 the "ALL_M" plan and slot 2 the "ALL_Y" plan. They are
     * matched to the views with ids 1, 2 and 3 in planContainer.
     */
    private List<BillSummary> planBills = new ArrayList<BillSummary>(3);
    private String paymentId;
    private String voucherId = "";
    private String walletId;
    private double discount2;
    private double subtotal;
    private List<String> searchTerms = new ArrayList<>();
    private String currencyCode = "";
    private String voucherCode = "";
    private String voucherPin = "";
    private WalletManager voucherRepository = null;
    private String discountLabel;

    /**
     * After a confirmed payment, or a zero price, the voucher is applied first. When wallet credit
     * was used, the wallet debit runs and openHomeAfterPayment is not called here. Otherwise the
     * cart is uploaded and home opens at once.
     */
    private void completeOrder(String paymentId) {
        this.paymentId = paymentId;
        applyVoucherIfComplete();
        // selectedPlan must be non-null here. buttonClick only gets this far with a selected plan,
        // and onPaymentSuccess reads it the same way.
        final int walletUsed = selectedPlan.getWalletUsed();
        if (walletUsed > 0) {
            voucherRepository.createTransaction(walletId, walletUsed, "debit", false);
        } else {
            openHomeAfterPayment();
        }
    }

    /**
     * Rebuilds every cart row from cartItems and then refreshes the bills. The row position is
     * stored as the view tag, so any change to cartItems must be followed by a call to this
     * method, or the edit and remove clicks will hit the wrong item.
     */
    private void renderCartItems() {
        try {
            final int size = cartItems.size();
            Resources res = getResources();
            Button payButton = findViewById(R.id.pay);
            // With an empty cart, pay and voucher are both greyed out and disabled, so buttonClick
            // and onClick normally see at least one item.
            if (size <= 0) {
                payButton.setEnabled(false);
                applyVoucherButton.setEnabled(false);
                applyVoucherButton.setBackgroundColor(res.getColor(R.color.grey_button_bg));
                v.j0(payButton, androidx.core.content.a_2.e(this, R.color.grey_button_bg));
            } else {
                payButton.setEnabled(true);
                applyVoucherButton.setEnabled(true);
                applyVoucherButton.setBackgroundColor(res.getColor(R.color.green_button));
                v.j0(payButton, androidx.core.content.a_2.e(this, R.color.green_button));
            }

            // searchTerms is rebuilt from scratch, two entries per item: group and category,
            // lower-cased.
            searchTerms.clear();
            cartContainer.removeAllViews();
            emptyView.setVisibility(size > 0 ? View.GONE : View.VISIBLE);
            JSONObject cardFields;
            JSONObject cardItem;
            JSONObject item;
            CardOffer itemModel;
            int widthPixels;
            View cardItemView;
            LayoutInflater inflater = LayoutInflater.from(this);
            cartItemModels = new ArrayList<>(size);
            CardView cardContainer;
            ScanImageView imageView;
            int heightPixels;
            for (int i = 0; i < size; i++) {
                item = cartItems.get(i);
                cardItem = item.getJSONObject("card");
                itemModel = new CardOffer(item);
                // Cashback rules are applied with whatever config has arrived so far.
                // cashbackDiscount may still be null, and onConfigResult applies the rules again
                // once it arrives.
                itemModel.applyRules(this, cashbackDiscount);
                cartItemModels.add(itemModel);

                searchTerms.add(itemModel.getGroup().toLowerCase());
                searchTerms.add(itemModel.getCategory().toLowerCase());
                
                cardItemView = inflater.inflate(R.layout.cart_item_view, cartContainer, false);
                cardContainer = cardItemView.findViewById(R.id.card);
                cardContainer.setTag(i);
                cardContainer.setOnClickListener(editClickListener);
                ImageButton removeButton = cardItemView.findViewById(R.id.delete);
                removeButton.setTag(i);
                removeButton.setOnClickListener(removeClickListener);

                imageView = cardItemView.findViewById(R.id.image);
                widthPixels = res.getDimensionPixelSize(R.dimen.cart_card_width);
                heightPixels = res.getDimensionPixelSize(R.dimen.cart_card_height);

                cartContainer.addView(cardItemView);

                // A cart item that also appears in the service's pending favourite list is flagged
                // on its image. removeClickListener refuses to delete such items.
                if (favouriteCards != null) {
                    if (favouriteCards.contains(item)) {
                        imageView.setScan(true);
                    }
                }
                cartManager.loadImage(imageView, null, cardItem.getString("cip"),
                        widthPixels, heightPixels);
            }
            renderBillDetails();
        } catch (JSONException e) {
            Log.e("CALog", "JSONException caught : " + e.getMessage());
        }
    }

    /**
     * Creates or reuses the three bill slots and their views, so calling this repeatedly never
     * duplicates views. Plan bills are added only when planList holds "ALL_M" or "ALL_Y". Each
     * bill is rebound to the current subtotal, items and coupon.
     */
    private void renderBillDetails() {
        LayoutInflater inflater = LayoutInflater.from(this);
        BillSummary model10 = null;
        if (planBills.size() > 0) {
            model10 = planBills.get(0);
        }
        // The plain bill always exists, so slot 0 is valid even before any plan list has loaded.
        if (model10 == null) {
            model10 = new BillSummary();
            planBills.add(model10);
        }
        // The fixed view ids 1, 2 and 3 are how earlier inflations are found again. They must not
        // clash with other ids inside planContainer.
        View model10View = planContainer.findViewById(1);
        if (model10View == null) {
            model10View = inflater.inflate(R.layout.bill_detail_layout, planContainer, false);
            model10View.setId(1);
            planContainer.addView(model10View);
        }
        model10.bindView(model10View);
        model10.setWalletLimit(subtotal);
        model10.setItems(cartItemModels);
        // A coupon is shown only when a voucher pin is set and the discount is positive.
        if(!voucherPin.isEmpty()) {
            if(discount2 > 0) {
                model10.applyCoupon(discountLabel, discount2, currencyCode);
            }
        }
        // The first bill found expanded becomes the selection, unless the user already picked one.
        if (selectedPlan == null && model10.isExpanded()) {
            selectedPlan = model10;
        }
        model10.setWalletClickListener(billClickListener);
        model10.setListener(planSelectListener);
        try {
            if (planList != null) {
                final int plans = planList.size();
                JSONObject plan;
                String planId;
                for (int i = 0; i < plans; i++) {
                    plan = planList.get(i);
                    planId = plan.getString("planId");
                    if(planId.equals("ALL_M")) {
                        BillSummary model1M = null;
                        // Reuses slot 1 only when it exists. If "ALL_M" arrives while the list
                        // holds a single bill, the new bill is appended at index 1.
                        if(planBills.size() > 1) {
                            model1M = planBills.get(1);
                        }
                        if (model1M == null) {
                            model1M = new BillSummary();
                            planBills.add(model1M);
                        }
                        View model1MView = planContainer.findViewById(2);
                        if (model1MView == null) {
                            model1MView = inflater.inflate(R.layout.bill_detail_layout, planContainer, false);
                            model1MView.setId(2);
                            planContainer.addView(model1MView);
                        }
                        model1M.bindView(model1MView);
                        model1M.setWalletLimit(subtotal);
                        model1M.setSubscription(plan);
                        model1M.setItems(cartItemModels);
                        if(!voucherPin.isEmpty()) {
                            if(discount2 > 0) {
                                model1M.applyCoupon(discountLabel, discount2, currencyCode);
                            }
                        }
                        model1M.setWalletClickListener(billClickListener);
                        model1M.setListener(planSelectListener);
                        if(selectedPlan == null && model1M.isExpanded()) {
                            selectedPlan = model1M;
                        }
                    }
                    if(planId.equals("ALL_Y")) {
                        BillSummary model1Y = null;
                        // If "ALL_M" is missing from planList, this new bill lands at index 1
                        // rather than 2, while its view still uses id 3.
                        if(planBills.size() > 2) {
                            model1Y = planBills.get(2);
                        }
                        if (model1Y == null) {
                            model1Y = new BillSummary();
                            planBills.add(model1Y);
                        }
                        View model1YView = planContainer.findViewById(3);
                        if (model1YView == null) {
                            model1YView = inflater.inflate(R.layout.bill_detail_layout, planContainer, false);
                            model1YView.setId(3);
                            planContainer.addView(model1YView);
                        }
                        model1Y.bindView(model1YView);
                        model1Y.setWalletLimit(subtotal);
                        model1Y.setSubscription(plan);
                        model1Y.setItems(cartItemModels);
                        if(!voucherPin.isEmpty()) {
                            if(discount2 > 0) {
                                model1Y.applyCoupon(discountLabel, discount2, currencyCode);
                            }
                        }
                        model1Y.setWalletClickListener(billClickListener);
                        model1Y.setListener(planSelectListener);
                        if(selectedPlan == null && model1Y.isExpanded()) {
                            selectedPlan = model1Y;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("CALog", "generateBillDetails ==> JSONException caught : "+e.getMessage());
        }
        // When nothing is expanded, the plain bill is selected and expanded, so the user always
        // sees an open bill.
        if(selectedPlan == null && planBills.size() > 0) {
            selectedPlan = planBills.get(0);
            selectedPlan.toggleExpanded();
        }
    }

    /**
     * Works like an accordion. Picking another bill collapses the old one and expands the new one.
     * Picking the selected bill toggles it, and clears the selection when it collapses.
     */
    private BillSummary.SummaryListener planSelectListener = new BillSummary.SummaryListener() {
        @Override
        public void onSelect(BillSummary model) {
            if(selectedPlan != model) {
                if(selectedPlan == null) {
                    selectedPlan = model;
                    selectedPlan.toggleExpanded();
                } else {
                    selectedPlan.toggleExpanded();
                    selectedPlan = model;
                    selectedPlan.toggleExpanded();
                }
            } else {
                selectedPlan.toggleExpanded();
                if(!selectedPlan.isExpanded()) {
                    selectedPlan = null;
                }
            }
        }
    };

    /**
     * The wallet toggle is applied to every bill together, so all bills agree on whether wallet
     * credit is used.
     */
    private View.OnClickListener billClickListener = v -> {
        if(planBills != null) {
            for (BillSummary model :
                    planBills) {
                model.toggleWallet();
            }
        }
    };

    /**
     * The amount is the selected plan's INR pay price converted to the local currency. The type is
     * "COD" only when the payment id equals "cod", ignoring case. A null id, which is the
     * zero-price path, gives "CASH".
     */
    private Invoice buildInvoice(String paymentId) {
        final String lcc = CurrencyConverter.getLocalCurrencyCode(CartActivity3.this);
        final Invoice invoice = new Invoice();
        invoice.setUserId(user.u1());
        invoice.setAmount(CurrencyConverter.convertInrTo(lcc, selectedPlan.getPayPrice()));
        invoice.setCurrency(lcc);
        invoice.setCashback(selectedPlan.getCashback());
        if (paymentId == null || !paymentId.equalsIgnoreCase("cod")) {
            invoice.setType("CASH");
        } else {
            // user has opted for Cash on Delivery
            invoice.setType("COD");
        }
        return invoice;
    }

    /**
     * Purchase upload, with IsFav false. Each item is changed in place with the payment id and
     * voucher code before it is serialised, so cartItems keeps those keys afterwards.
     */
    private void uploadCartWithPayment(final String paymentId) throws JSONException {
        if (cartItems != null) {
            Intent uploadIntent = new Intent(this,
                    CardService.class);
            uploadIntent.putExtra("fbu", user);
            uploadIntent.putExtra("new", false);
            uploadIntent.putExtra("ut", userToken);
            uploadIntent.putExtra("IsFav", false);
            uploadIntent.putExtra("inv", buildInvoice(paymentId));
            String[] ca = new String[cartItems.size()];
            JSONObject co = null;
            for (int i = 0; i < cartItems.size(); i++) {
                co = cartItems.get(i);
                co.put("rzrPayId", paymentId == null ? "" : paymentId);
                co.put("vCode", voucherCode != null ? voucherCode : "");
                ca[i] = co.toString();
            }
            uploadIntent.putExtra("cj", ca);
            startService(uploadIntent);
        }
    }

    /**
     * Favourite or cart sync, with IsFav true. A null cartItem sends the whole cart. Otherwise
     * only that one item is sent.
     */
    private void syncCartToService(JSONObject cartItem, String[] tags, boolean del, boolean mintCart) {
        Intent uploadIntent = new Intent(this,
                CardService.class);
        uploadIntent.putExtra("fbu", user);
        uploadIntent.putExtra("new", false);
        uploadIntent.putExtra("ut", userToken);
        uploadIntent.putExtra("IsFav", true);
        uploadIntent.putExtra("del", del);
        uploadIntent.putExtra("mintCart", mintCart);
        if (tags != null) {
            uploadIntent.putExtra("tags", tags);
        }
        String[] ca;
        if (cartItem == null) {
            ca = new String[cartItems.size()];
            for (int i = 0; i < cartItems.size(); i++) {
                ca[i] = cartItems.get(i).toString();
            }
        } else {
            ca = new String[]{cartItem.toString()};
        }
        uploadIntent.putExtra("cj", ca);
        startService(uploadIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        facebookLogger = g_2.i(this);
        analytics = FirebaseAnalytics.getInstance(this);
        Intent intent = getIntent();
        user = intent.getParcelableExtra("fbu");
        userToken = intent.getStringExtra("ut");
        cartManager = AppResourceManager.getInstance(this).getMemoryCache();
        setContentView(R.layout.cart_activity3);
        progressBar = findViewById(R.id.cart_pg);
        emptyView = findViewById(R.id.cart_empty);
        cartContainer = findViewById(R.id.cart_container);
        planContainer = findViewById(R.id.plan_container);

        applyVoucherButton = findViewById(R.id.applyVoucher);

        final CropSupportingVideoView video = findViewById(R.id.video);
        // The coupon video loops silently. Below Oreo, audio focus is given back so that a muted
        // video does not pause other apps' audio.
        video.setOnPreparedListener(mp -> {
            video.setMediaPlayer(mp);
            if(!AppUtils.isAtLeastOreo()) {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    am.abandonAudioFocus(null);
                }
            }
            mp.setLooping(true);
            video.setVolume(0);
            video.start();
        });
        String uri = "android.resource://" + getPackageName() + "/" + R.raw.coupon_video_trimmed;
        video.stopPlayback();
        video.setVideoURI(Uri.parse(uri));
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onPaymentError(int i, String s) {
        Log.e("CATag", "onPaymentError ==> Error in starting Razorpay Checkout" + s + "  i : " + i);
    }

    /**
     * Logs the purchase analytics in the local currency and then completes the order. Also called
     * directly from onActivityResult with the returned payment id.
     */
    @Override
    public void onPaymentSuccess(String s) {
        Log.e("CALog", "Success in starting Razorpay Checkout" + s);
        final String lcc = CurrencyConverter.getLocalCurrencyCode(CartActivity3.this);
        final Currency localCurrency = CurrencyConverter.getLocalCurrency(CartActivity3.this);
        // Example: a pay price of 499 INR is converted once to the local currency, and that same
        // value goes to both analytics services.
        final int payPrice = CurrencyConverter.convertInrTo(lcc, selectedPlan.getPayPrice());
        Bundle params = new Bundle();
        params.putString("user_uid", user.u1());
        params.putDouble("price", payPrice);
        params.putString("currency", lcc);
        params.putString("transaction_id", s);
        params.putString("coupon", voucherCode != null ? voucherCode : "");
        analytics.a(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);
        facebookLogger.h(new BigDecimal(payPrice), localCurrency);
        completeOrder(s);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    private ServiceConnection cardServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CardService.LocalBinder binder = (CardService.LocalBinder) service;
            cardService = binder.getService();
            // Registering returns the service's pending queues. Index 0 holds items, 1 tags, 4
            // cart flags and 5 favourite flags. These indexes must match the order used by
            // CardService.
            LinkedList[] lls = cardService.registerListener(new CardService.UploadListener() {
                @Override
                public void onError(String msg, LinkedList<JSONObject> cartItems,
                                    JSONObject purchaseItem, String[] tags,
                                    boolean isFav, boolean remove, boolean markPurchased, boolean mintCart) {
                    // Only a failed favourite removal that was not a purchase is shown to the
                    // user. Every other failure is only logged.
                    if (isFav && remove && !markPurchased) {
                        i.a.a.b_2.b_3 cb = i.a.a.b_2.c(CartActivity3.this);
                        cb.j(msg);
                        cb.f(Gravity.TOP);
                        cb.e(R.color.google_normal);
                        cb.g(R.layout.layout_custom_cookie);
                        cb.h(5000);
                        cb.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                        cb.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
                        cb.k();
                        Log.e("CALog", "onError ==> favourite upload failed : " + msg);
                    } else {
                        Log.e("CALog", "onError ==> purchase upload failed : " + msg);
                    }
                }

                @Override
                public void onSuccess(boolean success, LinkedList<JSONObject> cartItems,
                                      LinkedList<String[]> tags, LinkedList<Boolean> carts,
                                      LinkedList<Boolean> favs, JSONObject purchased, String[] tagList,
                                      boolean purchaseSuccess, boolean isFav, boolean markPurchased, boolean mintCart) {
                    int size = -1;
                    if(cartItems != null) {
                        size = cartItems.size();
                    }
                    // On success the pending queues are replaced and the favourites are fetched
                    // again, which ends in onItemsResult type 5 and refreshes the cart.
                    if (purchaseSuccess) {
                        CartActivity3.this.favouriteCards = cartItems;
                        CartActivity3.this.cartFlags = carts;
                        CartActivity3.this.favouriteFlags = favs;
                        CartActivity3.this.purchaseTags = tags;
                        cartManager.getFavTemplates(user.u1(), userToken,
                                null, "creationTime", "dsc",
                                false, true, true);
                        if (isFav && !markPurchased) {
                            i.a.a.b_2.b_3 cb = i.a.a.b_2.c(CartActivity3.this);
                            cb.j(CartActivity3.this.getResources().getString(R.string.card_cart_upload_success));
                            cb.f(Gravity.TOP);
                            cb.e(R.color.green_tint);
                            cb.g(R.layout.layout_custom_cookie);
                            cb.h(5000);
                            cb.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                            cb.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
                            cb.k();
                        }
                        Log.e("CALog", "onFinished ==> favourite upload success : " + success + " size : "+size);
                    } else {
                        Log.e("CALog", "onFinished ==> purchase upload success : " + success + " size : "+size);
                    }
                }
            });
            CartActivity3.this.favouriteCards = lls[0];
            CartActivity3.this.purchaseTags = lls[1];
            CartActivity3.this.cartFlags = lls[4];
            CartActivity3.this.favouriteFlags = lls[5];
            Log.e("CHQCall", "CartActivity2 ==> onServiceConnected :: setting cqh callback");
            // While paused, the fetch is skipped. The spinner is shown only when no cart items are
            // loaded yet.
            if (!paused) {
                progressBar.setVisibility(cartItems.isEmpty() ? View.VISIBLE : View.GONE);
                cartManager.getConfigJson(true);
                cartManager.getFavTemplates(user.u1(), userToken, null, "creationTime", "dsc", false, true, true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        cartManager.setCallback(cartListener);
        // Plans are force-reloaded only on the first start, while planList is still null.
        cartManager.getAllSubscriptionPlans(planList == null);

        bindService(new Intent(this, CardService.class), cardServiceConnection,
                BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the bindService call in onStart. The binding lasts only while the activity
        // is visible.
        unbindService(cardServiceConnection);
    }

    /**
     * The position comes from the row tag set in renderCartItems. Items still waiting in the
     * service's favourite queue cannot be removed, and the user is told an upload is in progress.
     */
    private View.OnClickListener removeClickListener = view -> {
        Integer pos = (Integer) view.getTag();
        try {
            JSONObject item = cartItems.get(pos);
            if (favouriteCards != null) {
                if (favouriteCards.contains(item)) {
                    i.a.a.b_2.b_3 cb = i.a.a.b_2.c(this);
                    cb.e(R.color.google_normal);
                    cb.g(R.layout.layout_custom_cookie);
                    cb.h(5000);
                    cb.j(getResources().getString(R.string.upload_in_progress));
                    cb.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
                    cb.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                    cb.f(Gravity.TOP);
                    cb.k();
                    return;
                }
            }
            // intValue makes this remove by index. Passing the Integer directly would call
            // remove(Object) and leave the list unchanged.
            cartItems.remove(pos.intValue());
            syncCartToService(item, null, true, true);
            renderCartItems();
        } catch (Exception e) {
            Log.e("CALog", "removeClick Exception caught : " + e.getMessage());
            i.a.a.b_2.b_3 cb = i.a.a.b_2.c(this);
            cb.e(R.color.google_normal);
            cb.j(getResources().getString(R.string.generic_client_error));
            cb.f(Gravity.TOP);
            cb.g(R.layout.layout_custom_cookie);
            cb.h(5000);
            cb.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
            cb.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
            cb.k();
        }
    };

    private View.OnClickListener editClickListener = view -> {
        Integer pos = (Integer) view.getTag();
        try {
            JSONObject item = cartItems.get(pos);
            CardActivity.loadCard(item);
            startActivity(new Intent(CartActivity3.this, FormActivity.class));
        } catch (JSONException e) {
            Log.e("CALog", "editClick ==> JSONException caught : " + e.getMessage());
        }
    };

    /**
     * Pay is refused in several cases. With no selection it only selects and expands the first
     * bill. It does nothing while favourites are pending upload, or when the selected bill is a
     * subscription plan.
     */
    public void buttonClick(View view) {
        switch (view.getId()) {
            case R.id.more_plans:
                startActivity(new Intent(this, PlansActivity.class));
                break;
            case R.id.pay:
                if(selectedPlan == null) {
                    if(planBills != null && planBills.size() > 0) {
                        selectedPlan = planBills.get(0);
                        selectedPlan.toggleExpanded();
                    }
                    break;
                }
                // check if favourite Cards are being upload to server
                if (favouriteCards != null) {
                    if(favouriteCards.size() > 0) {
                        break;
                    }
                }
                if (cartItems != null) {
                    if (cartItems.size() > 0) {
                        if(selectedPlan.getSubscription() != null) {
                            break;
                        }
                        // Bill listeners are detached so the selection cannot change while
                        // checkout is running. Nothing in this class attaches them again.
                        setBillListeners(false);
                        // all is good ==> open payment dialog
                        if(selectedPlan.getPayPrice() >= 1) {
                            startRazorpayCheckout();
                        } else {
                            completeOrder(null);
                        }
                    }
                }
                break;
        }
    }

    /**
     * The payload amount is in minor units, because the price is multiplied by 100 before
     * conversion. Example: 499 INR gives 49900 before conversion to the local code. The displayed
     * amount is formatted from the INR price.
     */
    private void startRazorpayCheckout() {
        final int inrPayPrice = selectedPlan.getPayPrice();
        final String lcc = CurrencyConverter.getLocalCurrencyCode(CartActivity3.this);
        String payLoad = "{\"currency\": \""+lcc+"\", \"amount\": \"" +
                CurrencyConverter.convertInrTo(lcc,inrPayPrice*100) +  "\"}";
        Intent checkoutIntent = new Intent(this, RazorPayActivity.class);
        checkoutIntent.putExtra("payload", payLoad);
        checkoutIntent.putExtra("email", user.n1());
        checkoutIntent.putExtra("amount", CurrencyConverter.formatPrice(this, inrPayPrice,true));
        checkoutIntent.putExtra("fbu", user);
        checkoutIntent.putExtra("scod", selectedPlan.hasDiscount());
        checkoutIntent.putExtra("ut", userToken);
        Bundle params = new Bundle();
        params.putString("user_uid", user.u1());
        // Unlike onPaymentSuccess, the price sent here is the INR value, not the converted one.
        params.putDouble("price", inrPayPrice);
        params.putString("currency", lcc);
        params.putString("coupon", voucherCode != null ? voucherCode : "");
        analytics.a(FirebaseAnalytics.Event.BEGIN_CHECKOUT, params);
        facebookLogger.g("fb_mobile_initiated_checkout", params);
        startActivityForResult(checkoutIntent, RZR_START_REQ);
    }

    private void setBillListeners(boolean set) {
        if(planBills != null) {
            for (BillSummary model :
                    planBills) {
                model.setListener(set ? planSelectListener : null);
                model.setWalletClickListener(set ? billClickListener : null);
            }
        }
    }

    /**
     * Shows the progress overlay and starts the voucher check. It does nothing when
     * voucherRepository is null.
     */
    public void redeemVoucher(final String code) {
        if(voucherRepository != null) {
            LinearLayout lnr = findViewById(R.id.progressbar);
            lnr.setVisibility(View.VISIBLE);
            voucherRepository.checkVoucher(this, code, user.u1(), false);
        }
    }

    /**
     * The purchase is uploaded first, then the cart is deleted on the service, and then home opens
     * on tab position 4.
     */
    private void openHomeAfterPayment() {
        try {
            uploadCartWithPayment(paymentId);
            syncCartToService(null, null, true, true);
            Intent theIntent = new Intent(CartActivity3.this, MainActivity2.class);
            theIntent.putExtra("fbu", user);
            theIntent.putExtra("launch_pos", 4);
            theIntent.putExtra("ut", userToken);
            startActivity(theIntent);
        } catch (JSONException e) {
            Log.e("CALog", "JSONException caught while trying to add RazrPayId");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result code returns before super.onActivityResult is called.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case RZR_START_REQ:
                if(data != null) {
                    boolean success = data.getBooleanExtra("success", false);
                    if(success) {
                        // successful transaction
                        String transactionId = data.getStringExtra("payment_id");
                        if(!TextUtils.isEmpty(transactionId))
                            onPaymentSuccess(transactionId);
                    } else {
                        // -100000 is the marker for "no error code". An error is reported only
                        // when both a code and a message came back.
                        int i = data.getIntExtra("i", -100000);
                        String s = data.getStringExtra("s");
                        if(i != -100000 && !TextUtils.isEmpty(s))
                            onPaymentError(i, s);
                    }
                }
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The voucher is applied only when code, pin and id are all non-empty.
     */
    public void applyVoucherIfComplete() {
        Log.e("CALog", "voucherCode : "+voucherCode);
        if(voucherCode != null && !voucherCode.isEmpty() &&
                voucherPin != null && !voucherPin.isEmpty() &&
                voucherId != null && !voucherId.isEmpty()) {
            voucherRepository.applyVoucher(this, voucherCode,
                    voucherPin, voucherId, currencyCode, user.u1(), false);
        }
    }

    private TemplateLoader.TemplateCallback cartListener = new TemplateLoader.TemplateCallback() {

        @Override
        public void onConfigResult(JSONObject cbd) {
            // The config is stored so that later renders use it, and any items already built are
            // re-priced right away.
            cashbackDiscount = cbd;
            try {
                    if (cartItemModels != null && !cartItemModels.isEmpty()) {
                        for (CardOffer m:
                                cartItemModels) {
                            m.applyRules(CartActivity3.this, cbd);
                        }
                        renderBillDetails();
                    }
            } catch (JSONException e) {
                Log.e("CALog", "onCashBackDiscountResult ==> JSONException caught : "+e.getMessage());
            }
        }

        @Override
        public void onRemindersResult(b.e.a_2<String, List<InviteEvent>> categorized, b.e.a_2<String, InviteEvent> events, boolean success, String errorMsg) {

        }

        @Override
        public void onCacheHit(int reqType, String id, String group, String code) {

        }

        @Override
        public void onTemplatesResult(int type, String group, String category, List<JSONObject> results) {

        }

        @Override
        public void onItemsResult(int type, String id, List<JSONObject> resultList, String[] paginatedResultId, boolean success) {
            switch (type) {
                case 17: // subscription plans
                    // Type 17 carries the subscription plans. Storing them and rebuilding the
                    // bills adds the plan bills.
                    planList = resultList;
                    renderBillDetails();
                    break;
                case 5: // saved cart templates
                    if (success) {
                        progressBar.setVisibility(View.GONE);
                        // The server's list becomes cartItems directly, and queued items are
                        // appended to it.
                        cartItems = resultList;
                        if (favouriteCards != null) {
                            JSONObject orgItem;
                            ListIterator<JSONObject> orgLi = favouriteCards.listIterator();
                            ListIterator<Boolean> cfi = null;
                            if (cartFlags != null) {
                                cfi = cartFlags.listIterator();
                            }
                            ListIterator<Boolean> ffi = null;
                            if (favouriteFlags != null) {
                                ffi = favouriteFlags.listIterator();
                            }
                            ListIterator<String[]> sli;
                            if (purchaseTags != null) {
                                sli = purchaseTags.listIterator();
                            }
                            boolean isCart;
                            // The flag lists are walked in step with favouriteCards. An item
                            // queued as a cart item but not as a favourite is still in flight, so
                            // it is added to the cart view. A missing flag counts as false.
                            while (orgLi.hasNext()) {
                                orgItem = orgLi.next();
                                isCart = false;
                                if (cfi != null && cfi.hasNext()) {
                                    isCart = cfi.next();
                                }
                                boolean isFavourite = false;
                                if (ffi != null && ffi.hasNext()) {
                                    isFavourite = ffi.next();
                                }
                                Log.e("CALog", "onTemplateResult ==> isCart : " + isCart);
                                if (isCart) {
                                    if (!isFavourite) {
                                        if (orgItem != null) {
                                            cartItems.add(orgItem);
                                        }
                                    }
                                }
                            }
                        }
                        renderCartItems();

                    }
            }
        }

        @Override
        public void onError2(int reqType, String id, String[] group, boolean protectSecretApi) {
            if (reqType == 5 && protectSecretApi) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onMoreItemsResult(int type, String id, String group, String[] products, boolean success) {

        }

        @Override
        public void onPurchaseStatus(String[] purchases) {

        }

        @Override
        public void onGroupsResult(String type, String[] groups) {

        }
    };

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.applyVoucher) {
            Resources res = getResources();
            if (cartItems != null) {
                // A voucher can be applied only when the cart holds exactly one card. With more, a
                // message explains the limit. An empty cart shows nothing.
                switch (cartItems.size()) {
                    case 1:
                        final VoucherDialogFragment vdf = new VoucherDialogFragment();
                        Bundle b = new Bundle();
                        b.putInt("ptid", R.string.add);
                        b.putInt("ntid", R.string.cancel);
                        b.putString("title",res.getString(R.string.apply_coupon));
                        b.putString("hint",res.getString(R.string.enter_voucher_hint));
                        vdf.setArguments(b);
                        vdf.setButtonListener((dialog, which) -> {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    Log.e("VBug", "clicked positive button");
                                    // The code is stored before redemption, so later steps such as
                                    // analytics and upload use it even if the check fails.
                                    voucherCode = vdf.getVoucherCode();
                                    redeemVoucher(voucherCode);
                                    Log.e("VBug", "voucherCode : " + voucherCode);
                                    break;
                            }
                        });
                        vdf.showDialog(getSupportFragmentManager(), VoucherDialogFragment.class.getName());
                        break;
                    default:
                        if (cartItems.size() > 0) {
                            VoucherDialogFragment dialog = new VoucherDialogFragment();
                            Bundle args = new Bundle();
                            args.putBoolean("oack", false);
                            args.putInt("ptid", R.string.ok);
                            args.putString("msg", res.getString(R.string.coupon_card_num_exceed));
                            dialog.setArguments(args);
                            dialog.setButtonListener((dialog1, which) -> dialog1.dismiss());
                            dialog.showDialog(getSupportFragmentManager(), VoucherDialogFragment.class.getName());
                        }
                        break;
                }
            }
        }
    }
}

/*
 * Shows the signed-in user's purchased cards in a two-column staggered grid, and lets the user
 * complete a pending purchase by scanning or typing an invoice id and code. Once sign-in supplies
 * a user and token, startCardService asks the TemplateLoader for purchase status, reminders and
 * purchased cards and binds CardService; the results come back through the TemplateCallback
 * methods, which feed CardAdapter. After the server list is shown, PurchaseDbTask reads pending
 * purchases from DatabaseHelper, appends them to the grid and, when the service is bound, hands
 * them to CardService for upload. A completed invoice is posted to the mint API on a TaskExecutor
 * thread and, if it carries cashback, credited through WalletManager before its stored status
 * changes. The purchaseDataReady flag is cleared before each status request and set when status
 * arrives, and a card can only be opened while it is set.
 */
package com.garderia.invitekaro.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import androidx.collection.ArrayMap;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TaskExecutor;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.WalletManager;
import com.garderia.invitekaro.database.DatabaseHelper;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.model.Invoice;
import com.garderia.invitekaro.qrscanner.ScannerActivity;
import com.garderia.invitekaro.service.CardService;
import com.garderia.invitekaro.service.MintApiService;
import com.garderia.invitekaro.view.sheets.OptionDialogSheet;
import com.google.firebase.auth.FirebaseUser;

import okhttp3.ResponseBody;

import i.a.a.b_2;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;

public class PurchaseFragment extends Fragment implements MainActivity2.PageSelectionListener, TemplateLoader.TemplateCallback {

    private TextView titleView;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private TextView emptyView2;
    private ProgressBar progressBar;
    /**
     * Read from the "remType" argument, defaulting to 2, and used in onClick to choose the next
     * screen. With no arguments at all it stays 0, which takes the default branch there.
     */
    private int remType;

    private CardAdapter adapter;
    private PullToRefreshView refreshView;
    private RecyclerView.LayoutManager layoutManager;
    private boolean isLoadingMore;
    private String userToken;
    private FirebaseUser user;

    private TemplateLoader repository;
    /**
     * Filled by onRemindersResult and read in CardViewHolder.bind, where it is looked up by each
     * card's mintUid to decide whether the countdown icon shows.
     */
    private ArrayMap<String, InviteEvent> cardsByMintPid;
    /**
     * Also filled by onRemindersResult and looked up by mintUid; a hit shows the reminder icon and
     * supplies the list that onClick hands to CardActivity.
     */
    private ArrayMap<String, List<InviteEvent>> pendingCardsByMintPid;
    /**
     * True between bindService in startCardService and unbindService in onStop, so the service is
     * bound only once and unbound only when it was bound.
     */
    boolean bound;
    /**
     * Set in onAttach and used as the Context for services, the database, toasts and banners, so
     * any call before attach would have no activity to use.
     */
    private Activity activity;
    private AppResourceManager repositoryFactory;
    /**
     * Cleared before every getPurchaseStatus request and set again by
     * CardAdapter.setPurchaseStatus, so onClick refuses to open a card while status is still in
     * flight.
     */
    private boolean purchaseDataReady = false;
    /**
     * Assigned when the service connects; onLocalCardsLoaded starts uploads only while it is
     * non-null.
     */
    private CardService cardService;

    /**
     * Settles a completed invoice. With no cashback it is marked status 1 at once; otherwise a
     * WalletManager listener chains load customer, create customer if needed, and create a credit
     * transaction, and it stores status 1 on a credit confirmation or 2 on failure. It runs from
     * the TaskExecutor thread in uploadInvoice.
     */
    private void handleInvoice(DatabaseHelper cardDb, final Invoice invoice) {
        if(invoice.getCashback() > 0.0) {
            final WalletManager walletManager = WalletManager.getInstance();
            // The listener is added to the shared WalletManager instance and removes itself only
            // on terminal outcomes, so every request code below must reach either a status write
            // or a further request.
            walletManager.addResponseListener(new WalletManager.ResponseListener() {
                @Override
                public void onConnectionChanged(boolean prevState, boolean newState) {
                    // Reached when connect() was needed below; the customer is loaded only once
                    // the connection comes up.
                    if (newState) {
                        walletManager.loadCustomer(activity, invoice.getUserId(), false, false);
                    }
                }

                @Override
                public void onResult(int requestCode, String requestName, int statusCode, String result) {
                    // Each wallet response is matched to the request code it answers, which moves
                    // the chain one step forward.
                    switch(requestCode) {
                        case 19:
                            // An empty result for request code 19 means no customer came back, so
                            // one is created for the signed-in user; otherwise the result is used
                            // as the wallet id for the credit.
                            if(result == null || result.isEmpty()) {
                                walletManager.createCustomer(user.u1(), user.m1(), true);
                            } else {
                                // Cashback is rounded to whole units, e.g. 12.5 becomes 13 and
                                // 12.4 becomes 12, before it is credited.
                                int balance = (int) Math.round(invoice.getCashback());
                                walletManager.createTransaction(result, balance, "credit", true);
                            }
                            break;

                        // The new customer's id and user_id are parsed from the JSON; the id is
                        // stored against the user only when user_id matches the invoice owner, but
                        // the credit is made either way.
                        case 37:
                            try {
                                JSONObject response = new JSONObject(result);
                                String walletId = response.getString("id");
                                String userId = response.getString("user_id");
                                if(userId.equals(invoice.getUserId())) {
                                    cardDb.setVCustId(userId, walletId);
                                }
                                int balance = (int) Math.round(invoice.getCashback());
                                walletManager.createTransaction(walletId, balance, "credit", true);
                            } catch (JSONException ex) {
                                Log.e("VCSLog", "JSONException caught on CREATE_CUSTOMER response : " + ex.getMessage());
                            }
                            break;

                        // Only a "credit" transaction type marks the invoice as status 1 and
                        // detaches the listener; any other type leaves both unchanged.
                        case 29:
                            try {
                                JSONObject response = new JSONObject(result);
                                String type = response.getString("transaction_type");
                                if (type.equalsIgnoreCase("credit")) {
                                    invoice.setStatus(1);
                                    cardDb.updateInvoiceStatus(invoice.getServerId(), invoice);
                                    walletManager.removeResponseListener(this);
                                }
                            } catch (JSONException ex) {
                                Log.e("VCSLog", "JSONException caught on UPDATE_WALLET_BALANCE response : " + ex.getMessage());
                            }
                            break;
                    }
                }

                @Override
                public void onException(int requestCode, String requestName, Exception ex, String responseBody) {
                    // An exception on any step of the chain marks the invoice as status 2 and
                    // detaches the listener, so no further wallet events reach this invoice.
                    switch(requestCode) {
                        case 19:
                        case 37:
                        case 29:
                            invoice.setStatus(2);
                            cardDb.updateInvoiceStatus(invoice.getServerId(), invoice);
                            walletManager.removeResponseListener(this);
                            break;
                    }
                }

                @Override
                public void onError(int requestCode, String requestName, int statusCode, String errorMessage) {
                    switch (requestCode) {
                        // If loading the customer fails, a customer is created instead; user.m1()
                        // is passed only when the invoice owner equals user.u1(), otherwise an
                        // empty string is passed.
                        case 19:
                            String userId = invoice.getUserId();
                            if (userId.equals(user.u1())) {
                                walletManager.createCustomer(userId, user.m1(), true);
                            } else {
                                walletManager.createCustomer(userId, "", true);
                            }
                            break;

                        // A failed customer creation ends the chain with status 2.
                        case 37:
                            invoice.setStatus(2);
                            cardDb.updateInvoiceStatus(invoice.getServerId(), invoice);
                            walletManager.removeResponseListener(this);
                            Log.e("VCSLog", "CREATE_CUSTOMER onError response : " + errorMessage);
                            break;

                        // A failed credit ends the chain with status 2.
                        case 29:
                            invoice.setStatus(2);
                            cardDb.updateInvoiceStatus(invoice.getServerId(), invoice);
                            walletManager.removeResponseListener(this);
                            break;
                    }
                }
            });

            // Without a connection, loading is deferred to onConnectionChanged; with one, it
            // starts at once.
            if(!walletManager.isConnected()) {
                walletManager.connect();
            } else {
                walletManager.loadCustomer(activity, invoice.getUserId(), false, true);
            }
        } else {
            // Zero or negative cashback needs no wallet work, so the invoice is settled
            // immediately with status 1.
            invoice.setStatus(1);
            cardDb.updateInvoiceStatus(invoice.getServerId(), invoice);
        }
    }

    /**
     * Builds a new Retrofit client on every call and marks the invoice with status "C" for the
     * given id and code, authenticated with userToken and user.u1().
     */
    private Response<ResponseBody> postMintRequest(String mintIid, String mintCode) throws JSONException, IOException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", user.u1());
        jsonObject.put("mintIid", mintIid);
        jsonObject.put("mint_code", mintCode);
        jsonObject.put("mint_invoice_status", "C");
        Retrofit.Builder builder = new Retrofit.Builder();
        String baseUrl = "https://api.cardshop.example/mint/v1/";
        builder.baseUrl(baseUrl);
        MintApiService service = builder.build().create(MintApiService.class);
        // execute() is synchronous and blocks until the server answers, so this must stay off the
        // main thread; network failures surface as IOException and server rejections as an
        // unsuccessful Response.
        Response<ResponseBody> response = service.updateInvoice(userToken, user.u1(), mintCode, mintIid, "C").execute();
        return response;
    }

    /**
     * Sends the same cards to CardService as startPurchaseUpload, but with the IsFav, del and
     * mintCart flags set to true.
     */
    private void startFavouriteUpload(List<JSONObject> cardList) {
        Intent intent = new Intent(activity, CardService.class);
        intent.putExtra("fbu", user);
        intent.putExtra("new", false);
        intent.putExtra("ut", userToken);
        intent.putExtra("IsFav", true);
        intent.putExtra("del", true);
        intent.putExtra("mintCart", true);
        // Each JSONObject is converted to its string form, since an Intent extra cannot carry a
        // JSONObject directly.
        String[] cardArr = new String[cardList.size()];
        for(int i = 0; i < cardList.size(); i++) {
            cardArr[i] = cardList.get(i).toString();
        }
        intent.putExtra("cj", cardArr);
        activity.startService(intent);
    }

    /**
     * Called with the pending purchases read by PurchaseDbTask. They are appended to the grid, and
     * uploaded twice, once as a purchase and once as a favourite.
     */
    private void onLocalCardsLoaded(List<JSONObject> cardList) {
        if(adapter != null) adapter.addPendingPurchases(cardList);
        // Uploads start only while the service is bound and there is at least one card; a null or
        // empty list only updates the adapter.
        if(cardService != null && cardList != null && !cardList.isEmpty()) {
            startPurchaseUpload(cardList);
            startFavouriteUpload(cardList);
        }
    }

    /**
     * Shows an OptionDialogSheet with a title, caution text and choices, then attaches the
     * listener that gets the chosen index.
     */
    private void showChoiceDialog(String title, String caution, String[] choiceArr, OptionDialogSheet.OnChoiceListener listener) {
        FragmentManager fragmentManager = getChildFragmentManager();
        OptionDialogSheet fragment = (OptionDialogSheet) fragmentManager.findFragmentByTag(OptionDialogSheet.class.getName());
        // The tag lookup prevents a second sheet from stacking on one that is already visible.
        if(fragment == null || !fragment.isVisible()) {
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putStringArray("choices", choiceArr);
            bundle.putString("caution", caution);
            fragment = new OptionDialogSheet();
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, OptionDialogSheet.class.getName());
            fragment.setOnChoiceListener(listener);
        }
    }

    /**
     * Queues the cards with CardService as a plain purchase upload, with IsFav false.
     */
    private void startPurchaseUpload(List<JSONObject> cardList) {
        Intent intent = new Intent(activity, CardService.class);
        intent.putExtra("fbu", user);
        intent.putExtra("new", false);
        intent.putExtra("ut", userToken);
        intent.putExtra("IsFav", false);
        String[] cardArr = new String[cardList.size()];
        for(int i = 0; i < cardList.size(); i++) {
            cardArr[i] = cardList.get(i).toString();
        }
        intent.putExtra("cj", cardArr);
        activity.startService(intent);
    }

    /**
     * Shows a top banner through b_2: on success the card_purchase_successful text on green_tint,
     * otherwise the invalid_qr_code text in the custom layout. The failure text is the same
     * whether the code was unreadable or the server refused it.
     */
    private void showPurchaseResult(boolean success) {
        if (success) {
            b_2.b_3 builder = b_2.c(activity);
            builder.j(getResources().getString(R.string.card_purchase_successful));
            builder.f(Gravity.TOP);
            builder.e(R.color.green_tint);
            builder.h(5000);
            builder.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
            builder.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
            builder.k();
        } else {
            b_2.b_3 cookieBuilder = b_2.c(activity);
            cookieBuilder.e(R.color.google_normal);
            cookieBuilder.j(getResources().getString(R.string.invalid_qr_code));
            cookieBuilder.g(R.layout.layout_custom_cookie);
            cookieBuilder.h(5000);
            cookieBuilder.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
            cookieBuilder.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
            cookieBuilder.f(Gravity.TOP);
            cookieBuilder.k();
        }
    }

    /**
     * Issues the three repository requests whose answers arrive in onPurchaseStatus,
     * onRemindersResult and onItemsResult, then binds CardService. It is called from onStart when
     * a user is known, and from the sign-in callback when the service is not yet bound.
     */
    private void startCardService(FirebaseUser user) {
        Log.e("DBugLog", "startService onStart ==> calling getPurchasedCard");
        // Cleared first so that no card can be opened until the new status reaches the adapter.
        purchaseDataReady = false;
        repository.getPurchaseStatus(user.u1(), userToken, true);
        repository.getAllReminders(user, userToken, true);
        repository.getPurchasedCards(user.u1(), userToken, null,
                "creationTime", "dsc", false, true);
        // Paired with removeOnScrollListener in onStop, so each start and stop cycle registers
        // exactly one listener.
        recyclerView.addOnScrollListener(scrollListener);
        Intent intent = new Intent(activity, CardService.class);
        activity.bindService(intent, cardServiceConnection, Context.BIND_AUTO_CREATE);
        // Set right after bindService so onStop knows to unbind and the sign-in callback does not
        // bind a second time.
        bound = true;
    }

    /**
     * Posts a scanned or typed invoice on a TaskExecutor thread, and only settles the local
     * invoice when it exists with status 0 and the server accepted it. All UI work goes back
     * through runOnUiThread.
     */
    private void uploadInvoice(String mintIid, String mintCode) {
        TaskExecutor.DelayedTask task = new TaskExecutor.DelayedTask("", 0l, "") {
            @Override
            public void doWork() {
                try {
                    DatabaseHelper cardDb = DatabaseHelper.getInstance(activity);
                    Invoice invoice = cardDb.getInvoice(mintIid);
                    // With no local invoice, or one whose status is not 0, the request is still
                    // posted, but only the server result is shown and nothing is stored or
                    // credited.
                    if(invoice == null || invoice.getStatus() != 0) {
                        Response<ResponseBody> response = postMintRequest(mintIid, mintCode);
                        activity.runOnUiThread(() -> showPurchaseResult(response.isSuccessful()));
                    } else {
                        Response<ResponseBody> response = postMintRequest(mintIid, mintCode);
                        if (response.isSuccessful()) {
                            handleInvoice(cardDb, invoice);
                            // body().string() reads the body through to its end, so the body can
                            // be read only once and this log line is its only reader.
                            Log.e("PFLog", "onResponse ==> Invoice update Response : " + ((ResponseBody) response.body()).string());
                            // The status refresh and the banner touch the repository and the
                            // views, so they run on the UI thread; purchaseDataReady is cleared so
                            // a card cannot be opened until the new status arrives.
                            activity.runOnUiThread(() -> {
                                purchaseDataReady = false;
                                repository.getPurchaseStatus(user.u1(), userToken, true);
                                showPurchaseResult(true);
                            });
                        } else {
                            activity.runOnUiThread(() -> showPurchaseResult(false));
                        }
                    }
                } catch (JSONException ex) {

                } catch (IOException ex) {
                    Log.e("PFLog", "onResponse ==> IOException caught : " + ex.getMessage());
                }
            }
        };
        TaskExecutor.enqueue(task);
    }

    @Override
    public void onMoreItemsResult(int i, String s, String s1, String[] strings, boolean b) {
        Log.e("PBugLog", "onQueryResultAppended called : queryType : " + i);
        if(adapter != null) {
            switch (i) {
                case 7:
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override // TemplateCallback
    public void onRemindersResult(ArrayMap<String, List<InviteEvent>> pendingCardsByMintPid, ArrayMap<String, InviteEvent> cardsByMintPid, boolean userExist, String uid) {

        this.pendingCardsByMintPid = pendingCardsByMintPid;

        this.cardsByMintPid = cardsByMintPid;
        if(adapter != null) adapter.notifyDataSetChanged();
    }

    @Override // PageSelectionListener
    public void onPageSelected(int idx) {
        if(activity instanceof SignInActivity) ((SignInActivity)activity).checkAndSignIn(signInListener, true);
    }

    @Override // TemplateCallback
    public void onError2(int queryType, String errMsg, String[] strings, boolean b) {
        switch (queryType) {
            case 7:
                progressBar.setVisibility(View.GONE);
                break;
        }
        Log.e("DBugLog", "onError queryType : " + queryType + " errMsg : " + errMsg);
    }

    @Override // TemplateCallback
    public void onPurchaseStatus(String[] purchaseStatus) {
        Log.e("DBugLog", "PurchaseFragment onPurchaseStatusResult ==> purchaseStatus : "
                + (purchaseStatus == null ? -1 : purchaseStatus.length));
        if(adapter != null) adapter.setPurchaseStatus(purchaseStatus);
    }

    @Override // TemplateCallback
    public void onTemplatesResult(int i, String s, String s1, List<JSONObject> list) {}

    @Override // TemplateCallback
    public void onGroupsResult(String s, String[] strings) {}

    @Override // TemplateCallback
    public void onItemsResult(int queryType, String cacheTime, List<JSONObject> resultList, String[] freeCards, boolean connectivityEstablished) {
        Log.e("PBugLog", "onTemplateResult queryType : " + queryType);
        if(adapter != null) {
            switch (queryType) {
                case 7:
                    progressBar.setVisibility(View.GONE);
                    // Queued uploads are appended to the server list so that cards not yet on the
                    // server still appear. A null server list is replaced by an empty one first,
                    // and null queue entries are skipped.
                    if(adapter.uploadJsonList != null && adapter.uploadJsonList.size() > 0) {
                        if(resultList == null) {
                            resultList = new ArrayList<JSONObject>(adapter.uploadJsonList.size());
                        }
                        Log.e("PBugLog", "onTemplateResult uploadJsonList not null resultSize : " + resultList.size() + " uploadJsonList Size : " + adapter.uploadJsonList.size());
                        ListIterator<JSONObject> iterator = adapter.uploadJsonList.listIterator();
                        while(iterator.hasNext()) {
                            JSONObject cardJson = iterator.next();
                            if(cardJson != null) resultList.add(cardJson);
                        }
                    }
                    Log.e("PBugLog", "onTemplateResult calling setData resultSize : " + (resultList == null ? 0 : resultList.size()));
                    // A null second argument keeps the adapter's current upload queue, and the
                    // adapter now holds resultList itself as its card list.
                    adapter.setData(resultList, null);

                    // Runs after setData, so the pending purchases it loads are appended behind
                    // the server cards.
                    new PurchaseDbTask(this).execute();

                    refreshView.setRefreshing(false);

                    // The empty messages depend only on the server list plus queued uploads; local
                    // pending purchases added later by PurchaseDbTask do not hide them.
                    if(resultList == null || resultList.size() <= 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView2.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        emptyView2.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    @Override // TemplateCallback
    public void onCacheHit(int i, String s, String s1, String s2) {}

    @Override // TemplateCallback
    public void onConfigResult(JSONObject config) {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // Each column gets half of the width that remains after a 4dp gap. For
                        // example, at density 2.75 the gap is (int)(11 + 0.5) = 11px, and a 1080px
                        // width gives 1069, rounded down to the even 1068, so each item is 534px
                        // wide.
                        int px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics)+0.5f);
                        int totalWidth = recyclerView.getWidth();
                        if(totalWidth > 0) {
                            int itemWidth = totalWidth - px;
                            itemWidth -= itemWidth % 2;
                            itemWidth = (int) (0.5f * itemWidth);
                            adapter.setItemWidth(itemWidth);
                            // Removed once a non-zero width is seen, so the width is computed only
                            // once; a zero width keeps the listener waiting for a later layout.
                            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
        // Two vertical columns; the scroll listener casts this manager to
        // StaggeredGridLayoutManager and reads the first visible position of both spans.
        layoutManager = new StaggeredGridLayoutManager(2, RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CardAdapter();
        recyclerView.setAdapter(adapter);
        // A pull re-requests status and the first page of cards, with no effect before sign-in has
        // set user.
        refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e("PBugLog", "onRefresh called");
                if(user == null) return;
                purchaseDataReady = false;
                repository.getPurchaseStatus(user.u1(), userToken, true);
                repository.getPurchasedCards(user.u1(), userToken, null,
                        "creationTime", "dsc", false, true);
            }

            @Override
            public void onItemStateChanged(int pullState, boolean showArrow) {
                // The title shows only while the pull arrow is shown.
                titleView.setVisibility(showArrow ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 73:
                    try {
                        String scannedContent = data.getStringExtra("bci");
                        JSONObject jsonObject = new JSONObject(scannedContent);
                        String mintIid = jsonObject.getString("mintIid");
                        String mintCode = jsonObject.getString("code");
                        uploadInvoice(mintIid, mintCode);
                    } catch (JSONException ex) {
                        Log.e("PFLog", "onActivityResult ==> JSONException caught : " + ex.getMessage());
                    }
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity) {
            activity = (Activity)context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            remType = args.getInt("remType", 2);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.purchase_activity, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(user != null) startCardService(user);
    }

    @Override
    public void onStop() {
        super.onStop();
        recyclerView.removeOnScrollListener(scrollListener);
        if(bound) {
            activity.unbindService(cardServiceConnection);
            bound = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        repositoryFactory = AppResourceManager.getInstance(activity);
        repository = repositoryFactory.getMemoryCache();
        titleView = (TextView)view.findViewById(R.id.title);
        emptyView = (TextView)view.findViewById(R.id.empty);
        emptyView2 = (TextView)view.findViewById(R.id.empty2);
        progressBar = (ProgressBar)view.findViewById(R.id.progress);
        refreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        recyclerView = (RecyclerView)view.findViewById(R.id.cards_rv);
    }

    /**
     * Receives the sign-in result started by onPageSelected. It saves the user and token that
     * every repository and wallet call relies on, and starts the service only if it is not yet
     * bound.
     */
    SignInActivity.AuthCallback signInListener = new SignInActivity.AuthCallback() {
        @Override
        public void onAuthResult(boolean forced, FirebaseUser user, String userToken, boolean firstSignIn) {
            try {
                PurchaseFragment.this.user = user;
                PurchaseFragment.this.userToken = userToken;
                if (!bound) startCardService(user);
            } catch (Exception ex) {
                Log.e("CSLog", "Exception caught while uploading json : " + ex.getMessage());
                Log.e("CSLog", "Exception caught while uploading json : " + ex.toString());
            }
        }

        @Override
        public void onError(String errMsg) {
            b_2.b_3 cookieBuilder = b_2.c(activity);
            cookieBuilder.e(R.color.google_normal);
            cookieBuilder.j(getResources().getString(R.string.sign_in_failed));
            cookieBuilder.g(R.layout.layout_custom_cookie);
            cookieBuilder.h(5000);
            cookieBuilder.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
            cookieBuilder.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
            cookieBuilder.f(Gravity.TOP);
            cookieBuilder.k();
        }
    };

    /**
     * On connection it stores the service, registers an upload listener, and shows the service's
     * upload queue in the grid so queued cards can be marked.
     */
    private ServiceConnection cardServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CardService.LocalBinder binder = (CardService.LocalBinder) service;
            cardService = binder.getService();
            // registerListener returns an array, and its third element is the upload queue that
            // CardViewHolder.bind checks with contains().
            LinkedList<JSONObject> uploadJsonList = cardService.registerListener(new CardService.UploadListener() {
                @Override
                public void onError(String message, LinkedList<JSONObject> uploadList, JSONObject poppedCard, String[] poppedTags, boolean isFav, boolean mintCart, boolean isDelete, boolean update) {
                    if (isFav) {
                        Log.e("CALog", "onError ==> favourite upload failed : " + message);
                    } else {
                        Log.e("CALog", "onError ==> purchase upload failed : " + message);
                    }
                }

                // A finished favourite upload is only logged. A finished purchase upload gives the
                // adapter the new queue, refreshes status and cards, and shows the
                // card_purchase_upload_success banner.
                @Override
                public void onSuccess(boolean success, LinkedList<JSONObject> uploadList, LinkedList<String[]> tagsQueue, LinkedList<Boolean> cartFlags, LinkedList<Boolean> deleteFlags, JSONObject poppedCard, String[] poppedTags, boolean isFav, boolean mintCart, boolean isDelete, boolean update) {
                    int uploadListSize = uploadList != null ? uploadList.size() : -1;
                    if (isFav) {
                        Log.e("PBugLog", "onFinished ==> favourite upload success : " + success + " size : " + uploadListSize);
                    } else {
                        // Only the queue is replaced here; the card list stays until the refreshed
                        // list arrives in onItemsResult.
                        adapter.setData(null, uploadList);
                        Log.e("PBugLog", "onFinished ==> calling getPurchasedCard");
                        purchaseDataReady = false;
                        repository.getPurchaseStatus(user.u1(), userToken, true);
                        repository.getPurchasedCards(user.u1(), userToken, null,
                                "creationTime", "dsc", false, true);
                        b_2.b_3 cookieBuilder = b_2.c(activity);
                        cookieBuilder.j(getResources().getString(R.string.card_purchase_upload_success));
                        cookieBuilder.f(Gravity.TOP);
                        cookieBuilder.e(R.color.green_tint);
                        cookieBuilder.g(R.layout.layout_custom_cookie);
                        cookieBuilder.h(5000);
                        cookieBuilder.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                        cookieBuilder.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
                        cookieBuilder.k();
                        Log.e("PBugLog", "onFinished ==> purchase upload success : " + success + " size : " + uploadListSize);
                    }
                }
            })[2];
            int uploadJsonListCount = uploadJsonList == null ? 0 : uploadJsonList.size();
            Log.e("PBugLog", "calling set data from onServiceConnected"
                    + " : uploadJsonListCount : " + uploadJsonListCount);
            // A null card list keeps the cards already shown while the queue is updated.
            adapter.setData(null, uploadJsonList);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Loads the next page when scrolling down reaches the end of the list.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        int firstVisiblePosition;
        int visibleCount;
        int totalCount;
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // dy of 0 counts as scrolling up, so only a real downward move can load more.
            boolean scrollingUp = dy <= 0;
            visibleCount = layoutManager.getChildCount();
            totalCount = layoutManager.getItemCount();
            int[] positions = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
            // If the first span reports no visible item (-1), the second span's first visible
            // position is used.
            firstVisiblePosition = positions[0] != -1 ? positions[0] : positions[1];
            // Fires when the visible window reaches the last or next-to-last item. For example,
            // first visible 8 with 4 visible and 13 total gives 12 >= 12, so more are requested;
            // it can fire on every such scroll event.
            if (visibleCount > 0 && totalCount > 0 && !scrollingUp && (firstVisiblePosition+visibleCount) >= (totalCount - 1)) {
                isLoadingMore = true;
                Log.e("PBugLog", "onScrolled ==> calling getPurchasedCard");
                if(user != null) {
                    repository.getPurchasedCards(user.u1(), userToken, null,
                            "creationTime", "dsc", true, false);
                }
            }
        }
    };

    /**
     * Manual entry hands over the invoice id and code; both must be non-null and non-blank before
     * the same upload path as a QR scan is used.
     */
    private ManualCodeFragment.CodeEntryListener resultListener = (invoiceId, cancellationCode) -> {
        if(invoiceId != null && !AppUtils.isBlank(invoiceId)
                && cancellationCode != null && !AppUtils.isBlank(cancellationCode)) {
            uploadInvoice(invoiceId, cancellationCode);
        }
    };

    /**
     * Reads the pending purchases from the local database off the main thread and passes them to
     * onLocalCardsLoaded.
     */
    static class PurchaseDbTask extends AsyncTask<Void, Void, List<JSONObject>> {

        /**
         * A weak reference, so a running task does not keep a finished fragment alive.
         */
        private WeakReference<PurchaseFragment> fragmentRef;
        private DatabaseHelper cardDb;

        PurchaseDbTask(PurchaseFragment fragment) {
            this.fragmentRef = new WeakReference<PurchaseFragment>(fragment);
            // The helper is fetched in the constructor, while the fragment's activity is still
            // available on the calling thread.
            cardDb = DatabaseHelper.getInstance(fragment.activity);
        }

        @Override
        protected List<JSONObject> doInBackground(Void... voids) {
            List<JSONObject> pendingPurchases = null;
            try {
                pendingPurchases = cardDb.getPendingPurchases();
            } catch (JSONException ex) {
                Log.e("PBugLog", "PurchaseDBTask ==> JSONException caught while trying to query purchases : " + ex.getMessage());
            }
            return pendingPurchases;
        }

        protected void onPostExecute(List<JSONObject> resultList) {
            super.onPostExecute(resultList);
            Log.e("PBugLog", "onPostExecute ==> client db purchase result size : " + (resultList == null ? null : resultList.size()));
            PurchaseFragment fragment = fragmentRef.get();
            // Stops if the fragment has been collected or its activity is finishing; a null list
            // from a JSON error still goes on to onLocalCardsLoaded, which accepts null.
            if(fragment == null || fragment.activity.isFinishing()) return;
            fragment.onLocalCardsLoaded(resultList);
        }
    }

    /**
     * Holds the grid's cards, the service's upload queue and the purchase status, and passes all
     * three to each row on bind.
     */
    class CardAdapter extends RecyclerView.Adapter<CardViewHolder> {
        /**
         * Given by the service; rows whose card object is in this queue are drawn as being
         * scanned, and onItemsResult merges it into the shown list.
         */
        private LinkedList<JSONObject> uploadJsonList;
        List<JSONObject> cards;
        int itemWidth;
        private String[] purchaseStatus;

        CardAdapter() {
            super();
            cards = new ArrayList<>();
            new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
            // Width, queue and status are passed on every bind, so a redraw is enough to reflect a
            // change in any of them.
            holder.bind(cards.get(position), itemWidth, uploadJsonList, purchaseStatus);
        }

        @NonNull
        @Override
        public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            return new CardViewHolder(inflater.inflate(R.layout.card_item_view, parent, false));
        }

        /**
         * Either list may be null to leave that part unchanged, so callers can update the cards
         * and the queue on their own; the view is redrawn in every case.
         */
        public void setData(List<JSONObject> cardList, LinkedList<JSONObject> cardJsonList) {
            Log.e("PBugLog", "cardList : " + (cardList == null ? null : cardList.size())
                    + " uploadJsonList : " + (cardJsonList == null ? null : cardJsonList.size()));
            if(cardList != null) {
                cards = cardList;
            }
            if(cardJsonList != null) {
                uploadJsonList = cardJsonList;
            }
            notifyDataSetChanged();
        }

        public void setItemWidth(int width) {
            // An unchanged width skips the full redraw.
            if(itemWidth == width) return;
            itemWidth = width;
            new RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.WRAP_CONTENT);
            notifyDataSetChanged();
        }

        /**
         * Appends to the current card list in place, which is the same list object that the last
         * setData stored.
         */
        public void addPendingPurchases(List<JSONObject> cardList) {
            Log.e("PBugLog", "setPendingPurchase cardList : " + (cardList == null ? null : cardList.size()));
            if(cardList != null) {
                cards.addAll(cardList);
                notifyDataSetChanged();
            }
        }

        /**
         * Storing the status is what marks purchase data as ready, and the following redraw
         * updates the pending labels.
         */
        public void setPurchaseStatus(String[] purchaseStatus) {
            this.purchaseStatus = purchaseStatus;
            purchaseDataReady = true;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return cards == null ? 0 : cards.size();
        }
    }

    /**
     * One grid row: sizes and loads the card image, shows reminder and countdown icons, and on
     * click either starts invoice completion or opens the card.
     */
    class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private JSONObject cardJson;
        private ScanImageView cardImage;
        private InviteEvent cardPurchase;
        private List<InviteEvent> cardPurchases;
        private String mintPid;
        private String mintUid;

        private ImageView reminderIcon;
        private ImageView countdownIcon;
        private TextView pendingLabel;
        /**
         * True when the card's mintPid is in the purchase status array; such rows are darkened,
         * labelled as pending, and a click opens the completion dialog instead of the card.
         */
        private boolean isCod = false;

        // create constructor to get widget reference
        public CardViewHolder(View itemView) {
            super(itemView);
            cardImage = (ScanImageView) itemView.findViewById(R.id.image);
            pendingLabel = (TextView) itemView.findViewById(R.id.pending);
            reminderIcon = (ImageView) itemView.findViewById(R.id.reminder);
            countdownIcon = (ImageView) itemView.findViewById(R.id.countdown);
            itemView.setOnClickListener(this);
            View priceInfoPlaceHolder = itemView.findViewById(R.id.price_info);
            // The price area is always hidden in this grid.
            priceInfoPlaceHolder.setVisibility(View.GONE);
        }

        /**
         * Reads "card" with its "w" and "h", "mintPid" and "mintUid" from the JSON. A missing key
         * throws JSONException, which is logged, and the views keep whatever they showed before.
         */
        public void bind(JSONObject cardJson, int containerWidth,
                         List<JSONObject> uploadJsonList, String[] purchaseStatus) {
            this.cardJson = cardJson;

            //Set properties for card image
            try {
                JSONObject cardJsonObj = cardJson.getJSONObject("card");
                double cardWidth = cardJsonObj.getDouble("w");
                double cardHeight = cardJsonObj.getDouble("h");
                mintPid = cardJson.getString("mintPid");
                mintUid = cardJson.getString("mintUid");

                // Both reminder lookups use mintUid as the key; the assignment inside the
                // condition also keeps the list for onClick.
                if(pendingCardsByMintPid != null && (cardPurchases = pendingCardsByMintPid.get(mintUid)) != null) {
                    reminderIcon.setVisibility(View.VISIBLE);
                } else {
                    reminderIcon.setVisibility(View.INVISIBLE);
                }

                // The single entry stored here is what onClick passes to CardActivity and checks
                // when remType is 2.
                if(cardsByMintPid != null && (cardPurchase = cardsByMintPid.get(mintUid)) != null) {
                    countdownIcon.setVisibility(View.VISIBLE);
                } else {
                    countdownIcon.setVisibility(View.INVISIBLE);
                }

                // The loop stops at the first match, so isCod ends true if any entry equals
                // mintPid; a null status array leaves isCod unchanged from the row's previous
                // bind.
                if(purchaseStatus != null) {
                    isCod = false;
                    for (String pid : purchaseStatus) {
                        isCod = mintPid.equals(pid);
                        if (isCod) break;
                    }
                }
                Log.e("ifdLog", "cod : " + isCod + " mintPid : " + mintPid + " mintUid : " + cardJson.getString("mintUid"));

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardImage.getLayoutParams();
                params.width = containerWidth;
                // Height keeps the card's aspect ratio and is rounded. For example, w 600, h 900
                // at width 534 gives 900/600 × 534 = 801, plus 0.5 truncates to 801.
                params.height = (int) (cardHeight/cardWidth * containerWidth + 0.5);
                cardImage.setLayoutParams(params);
                AppResourceManager factory = AppResourceManager.getInstance(cardImage.getContext());
                TemplateLoader repository = factory.getMemoryCache();
                repository.loadImage(cardImage, null, cardJsonObj.getString("cip"), params.width, params.height);

                // contains() uses JSONObject.equals, which org.json does not override, so only the
                // very object held in the queue marks the card.
                cardImage.setScan(uploadJsonList != null && uploadJsonList.contains(cardJson));
                cardImage.setDarken(isCod);
                pendingLabel.setVisibility(isCod ? View.VISIBLE : View.GONE);

            } catch (JSONException ex) {
                Log.e("CGFLog", "CardViewHolder ==> initFromData : JSONException caught : " + ex.getMessage());
            }
        }

        /**
         * Chooses what a tap does: complete a pending purchase, wait for status, or open the card
         * in a screen chosen by remType.
         */
        @Override
        public void onClick(final View view) {
                final Context context = view.getContext();
                try {
                    // Pending purchases offer a scan or manual entry; both end in uploadInvoice,
                    // through onActivityResult or resultListener.
                    if (isCod) {
                        Resources resources = getResources();
                        showChoiceDialog(resources.getString(R.string.complete_purchase), resources.getString(R.string.complete_purchase_caution),
                            new String[]{resources.getString(R.string.scan_qr), resources.getString(R.string.enter_info_manually)}, (choice) -> {
                                switch (choice) {
                                    case 0:
                                        if (context != null) {
                                            Intent intent = new Intent(context, ScannerActivity.class);
                                            // Started from the fragment with code 73, so
                                            // onActivityResult here receives the scan.
                                            startActivityForResult(intent, 73);
                                        }
                                        break;

                                    case 1:
                                        if (context != null) {
                                            FragmentManager fragmentManager = getChildFragmentManager();
                                            ManualCodeFragment fragment = (ManualCodeFragment) fragmentManager.findFragmentByTag(ManualCodeFragment.class.getName());
                                            if (fragment == null || !fragment.isVisible()) {
                                                fragment = new ManualCodeFragment();
                                                // The listener is set on each new dialog so the
                                                // entered codes reach uploadInvoice.
                                                fragment.setResultListener(resultListener);
                                                fragment.show(fragmentManager, ManualCodeFragment.class.getName());
                                            }
                                        }
                                        break;
                                }
                            });
                    } else if(!purchaseDataReady) {
                        // While purchase status is still loading, the card cannot be opened, since
                        // isCod may not yet be right.
                        Toast.makeText(activity, R.string.gathering_purchase_data, Toast.LENGTH_SHORT).show();
                    } else if(mintPid != null) {
                        // The card and its reminder data are handed to CardActivity through static
                        // calls before the next screen starts.
                        CardActivity.loadCard(cardJson);
                        CardActivity.setTemplates(cardPurchase, cardPurchases);
                        // For type 5, payment is asked for when no pending list exists for the
                        // card; for type 2, when no single entry exists; otherwise the preview
                        // opens in purchase mode. Any other type opens the preview without a
                        // remType extra.
                        switch (remType) {
                            case 5:
                                if (cardPurchases == null || cardPurchases.isEmpty()) {
                                    Intent intent = new Intent(context, ReminderPaymentActivity.class);
                                    intent.putExtra("remType", remType);
                                    context.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(context, DesignPreviewActivity2.class);
                                    intent.putExtra("purchase", true);
                                    intent.putExtra("remType", remType);
                                    context.startActivity(intent);
                                }
                                break;

                            case 2:
                                if (cardPurchase == null) {
                                    Intent intent = new Intent(context, ReminderPaymentActivity.class);
                                    intent.putExtra("remType", remType);
                                    context.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(context, DesignPreviewActivity2.class);
                                    intent.putExtra("purchase", true);
                                    intent.putExtra("remType", remType);
                                    context.startActivity(intent);
                                }
                                break;

                            default:
                                Intent intent = new Intent(context, DesignPreviewActivity2.class);
                                intent.putExtra("purchase", true);
                                context.startActivity(intent);
                        }
                    } else {
                        // Shown when mintPid is null, which happens if bind failed before it set
                        // mintPid.
                        Toast.makeText(activity, R.string.pid_null, Toast.LENGTH_SHORT).show();
                    }
                    Log.e("CGFLog", "selected card mintuid : " + cardJson.get("mintUid"));
                } catch (JSONException ex) {
                    Toast.makeText(context, context.getResources().getString(
                            R.string.invalid_input, ex.getMessage()), Toast.LENGTH_SHORT).show();
                    Log.e("CGFLog", "CardGridFragment ==> setCardJson :: JSONException caught : " + ex.getMessage());
                } catch (ArrayIndexOutOfBoundsException ex) {
                    Toast.makeText(context, context.getResources().getString(
                            R.string.invalid_input, "sid value in forms is wrong!! :: " + ex.getMessage()), Toast.LENGTH_SHORT).show();
                }
        }
    }
}

/*
 * Shows the signed-in user's voucher history in a vertical list and lets the user copy a voucher's
 * code or pin to the clipboard. Each start registers a response listener with the shared
 * WalletManager and requests the history. The request goes out at once when connected, or after a
 * successful connection callback otherwise; each stop unregisters the listener. The listener
 * parses the JSON reply on the UI thread into Offer objects, which VoucherAdapter binds through
 * VoucherDetailViewHolder, or it shows the empty text when the data array is empty.
 */
package com.garderia.invitekaro.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.CurrencyConverter;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.WalletManager;
import com.garderia.invitekaro.model.Offer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherHistoryActivity extends SignInActivity {

    private RecyclerView recyclerView;
    private VoucherAdapter adapter;
    private TextView emptyText;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    /**
     * Shared WalletManager instance; it delivers replies for this screen through listener while
     * the activity is started.
     */
    private WalletManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        this.manager = WalletManager.getInstance();

        setContentView(R.layout.voucher_history_activity);

        this.recyclerView = findViewById(R.id.list);
        this.progressBar = findViewById(R.id.progress);
        this.emptyText = findViewById(R.id.empty_text);
        this.layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // One column with a 10dp gap: every row gets a bottom gap and only the first row gets a
        // top gap.
        this.recyclerView.addItemDecoration(new SpacingItemDecoration(1,
                (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()) + 0.5f),
                false));
        this.adapter = new VoucherAdapter(this);
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.manager.addResponseListener(this.listener);

        // When the manager is not ready yet, the history is requested from onConnectionChanged instead,
        // and only if connecting succeeds.
        if(this.manager.isConnected()) {
            this.manager.getVoucherHistory(SignInActivity.currentUser.u1(),false);
        } else {

            this.manager.connect();
        }

        // The spinner shows on every start until a reply is parsed, even while a list from an
        // earlier start is still displayed.
        this.progressBar.setVisibility(View.VISIBLE);
        this.emptyText.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with addResponseListener in onStart so a stopped screen does not receive callbacks.
        this.manager.removeResponseListener(this.listener);
    }

    /**
     * Only onResult and onConnectionChanged act; exceptions and errors are ignored, so the spinner
     * stays up on those paths.
     */
    private WalletManager.ResponseListener listener = new WalletManager.ResponseListener() {
        @Override
        public void onResult(int requestId, String requestTag, int responseCode, String responseText) {
            // 43 is the request id of the voucher history call
            if(requestId == 43) {
                // Views and the adapter are touched only inside runOnUiThread, which runs the
                // block on the main thread.
                runOnUiThread(() -> {
                    try {
                        JSONObject responseJson = new JSONObject(responseText);
                        JSONArray data = responseJson.getJSONArray("data");
                        int size = data.length();
                        if (size > 0) {
                            List<Offer> vouchers = new ArrayList<>(size);
                            for (int i = 0; i < size; ++i) {
                                // Every element must hold a product object with product_name,
                                // code, pin and validity_date strings; a missing one throws and
                                // stops the whole list from being set. The Offer fields are
                                // reused: subtitle holds the code, footer the pin and icon the
                                // validity date.
                                JSONObject product = data.getJSONObject(i).getJSONObject("product");
                                Offer vData = new Offer();
                                vData.setTitle(product.getString("product_name"));
                                vData.setSubtitle(product.getString("code"));
                                vData.setFooter(product.getString("pin"));
                                // optDouble gives NaN instead of throwing when amount is absent.
                                vData.setAmount(product.optDouble("amount"));
                                vData.setIcon(product.getString("validity_date"));
                                vouchers.add(vData);
                            }
                            if (adapter != null) {
                                adapter.setVouchers(vouchers);
                            }
                        } else {
                            // An empty array shows the empty text but leaves any earlier list in
                            // the adapter.
                            emptyText.setVisibility(View.VISIBLE);
                        }
                        progressBar.setVisibility(View.GONE);
                    } catch (JSONException ex) {
                        // Parse failures are only logged; the progress bar is hidden only on the
                        // successful path above.
                        Log.e("VHALog", "onResult ==> JSONException caught : " + ex.getMessage());
                    }
                });
            }
        }

        @Override
        public void onException(int requestId, String requestTag, Exception error, String errorMessage) {
        }

        @Override
        public void onConnectionChanged(boolean success, boolean sync) {
            if (success) {
                // Runs once a connect started in onStart succeeds; a failed connection leaves the
                // spinner showing.
                manager.getVoucherHistory(currentUser.u1(), false);
            }
        }

        @Override
        public void onError(int requestId, String requestTag, int responseCode, String responseText) {
        }
    };

    /**
     * Binds one voucher to its row and copies the code or pin when the matching copy view is
     * tapped.
     */
    static class VoucherDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private TextView codeView;
        private TextView pinView;
        private TextView priceView;
        private TextView dateView;
        private TextView copyCodeView;
        private TextView copyPinView;

        private Offer voucher;

        public VoucherDetailViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.name);
            this.codeView = itemView.findViewById(R.id.code);
            this.pinView = itemView.findViewById(R.id.pin);
            this.priceView = itemView.findViewById(R.id.price);
            this.dateView = itemView.findViewById(R.id.date);
            this.copyCodeView = itemView.findViewById(R.id.copy_code);
            this.copyPinView = itemView.findViewById(R.id.copy_pin);

            this.copyCodeView.setOnClickListener(this);
            this.copyPinView.setOnClickListener(this);
        }

        public void bind(Offer voucher) {
            // Kept so that onClick copies the values of the voucher currently bound to this
            // recycled row.
            this.voucher = voucher;

            this.nameView.setText(voucher.getTitle());
            this.codeView.setText(voucher.getSubtitle());
            this.pinView.setText(voucher.getFooter());
            // The price is formatted from getAmountRounded using the row's context.
            this.priceView.setText(CurrencyConverter.formatPrice(this.nameView.getContext(), voucher.getAmountRounded(), false));
            this.dateView.setText(voucher.getIcon());
        }

        @Override
        public void onClick(View vv) {
            Context context = vv.getContext();
            Resources res = context.getResources();
            String text = null;
            ClipData clip = null;
            // CLIPBOARD_SERVICE resolves through the Context constant inherited from the enclosing
            // activity.
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
            switch (vv.getId()) {
                case R.id.copy_code:
                    if (this.voucher != null) {
                        text = res.getString(R.string.copied_to_clipboard, "Code");
                        clip = ClipData.newPlainText("code", this.voucher.getSubtitle());
                    }
                    break;
                case R.id.copy_pin:
                    if (this.voucher != null) {
                        text = res.getString(R.string.copied_to_clipboard, "Pin");
                        clip = ClipData.newPlainText("pin", this.voucher.getFooter());
                    }
                    break;
            }
            // Nothing is copied or shown when no voucher is bound yet or the clipboard service is
            // unavailable.
            if (clip != null &&  clipboard != null) {
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Holds the list last passed to setVouchers; until then it reports zero items.
     */
    static class VoucherAdapter extends RecyclerView.Adapter<VoucherDetailViewHolder> {
        private LayoutInflater inflater;
        private List<Offer> vouchers;

        public VoucherAdapter(Context ctx) {
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public VoucherDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.gift_voucher_detail, parent, false);
            return new VoucherDetailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(VoucherDetailViewHolder holder, int position) {
            holder.bind(this.vouchers.get(position));
        }

        @Override
        public int getItemCount() {
            return this.vouchers == null ? 0 : this.vouchers.size();
        }

        public void setVouchers(List<Offer> vouchers) {
            // The list is held by reference, and every row is rebound on each call.
            this.vouchers = vouchers;
            notifyDataSetChanged();
        }
    }
}

/*
 * newInstance stores the wallet options JSON in the arguments. onViewCreated parses it into [code,
 * name] pairs and shows them in a three-column grid through WalletAdapter. Tapping a tile calls
 * selectItem with the holder's current position. That stores the pair, redraws the grid and, when
 * the host context is a FieldCallback, calls its setVisibility with VISIBLE. Later the host calls
 * fillPaymentParams, which reads the adapter's selection. A new view builds a new adapter, so a
 * pick only lasts as long as the view it was made in.
 */
package com.garderia.invitekaro.view.payment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.FieldCallback;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.view.RazorPayActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the wallets of the payment methods list in a grid. The wallet picked last is written into
 * the payment payload.
 */
public class WalletPaymentFragment extends Fragment implements RazorPayActivity.PayloadHandler {

    /**
     * This stays null until onViewCreated runs, which is why fillPaymentParams checks it.
     */
    private WalletAdapter adapter;
    /**
     * The attached context is kept for the toast and for building the grid and adapter.
     */
    private Context context;

    /**
     * `options` is a JSON object string mapping wallet code to display name, for example
     * {"paytm":"Paytm"}.
     */
    public static Fragment newInstance(final String options) {
        final Bundle bundle = new Bundle();
        // onViewCreated reads this back under the same key.
        bundle.putString("options", options);
        final Fragment fragment = new WalletPaymentFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns 1 once a wallet code is added, and 0 when no wallet is chosen.
     */
    @Override
    public int fillPaymentParams(final JSONObject payload) {
        try {
            // "method" is written before the check, so the payload carries "wallet" even when 0 is
            // returned.
            payload.put("method", "wallet");
            if (adapter != null && adapter.selected != null) {
                // Index 0 of a pair is the wallet code and index 1 the display name, so
                // {"paytm":"Paytm"} puts "paytm" here.
                payload.put("wallet", adapter.selected[0]);
                return 1;
            }
            Toast.makeText(context, R.string.choose_wallet, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This is reached when no wallet was picked and also when a JSONException was caught.
        return 0;
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallet_payment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final List<String[]> wallets = new ArrayList<>();
        // Missing arguments or an empty string give an empty grid.
        final String options = getArguments() == null ? null : getArguments().getString("options");
        if (!TextUtils.isEmpty(options)) {
            try {
                // A malformed string throws here, before any key is read, so the grid stays empty.
                final JSONObject object = new JSONObject(options);
                final Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    final String code = iterator.next();
                    // optString turns a non-string value into its string form and gives "" for a
                    // null one.
                    wallets.add(new String[]{code, object.optString(code)});
                }
            } catch (JSONException e) {
                Log.e("WPLog", "onViewCreated ==> JSONException caught : " + e.getMessage());
            }
        }
        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        // Assigning inside the call makes fillPaymentParams read this new adapter; any earlier
        // pick is gone.
        recyclerView.setAdapter(adapter = new WalletAdapter(context, wallets));
    }

    static class WalletAdapter extends RecyclerView.Adapter<WalletViewHolder> {

        private final List<String[]> items;
        /**
         * This is set only when the context implements FieldCallback; otherwise a pick notifies
         * nobody.
         */
        private FieldCallback callback;
        /**
         * selected is the same array object as an entry of items; onBindViewHolder relies on that
         * identity.
         */
        private String[] selected;

        WalletAdapter(final Context context, final List<String[]> items) {
            this.items = items;
            if (context instanceof FieldCallback) {
                this.callback = (FieldCallback) context;
            }
        }

        void selectItem(final int pos) {
            // getAdapterPosition returns -1 when the holder has no current position, and such taps
            // are ignored.
            if (pos < 0 || pos >= items.size()) {
                return;
            }
            selected = items.get(pos);
            // The whole grid is rebound so the previously picked tile loses its selected state.
            notifyDataSetChanged();
            if (callback != null) {
                callback.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull final WalletViewHolder holder, final int position) {
            // Every wallet tile shows the same icon; only the label differs.
            holder.icon.setImageResource(R.drawable.ic_razorpay_wallet);
            holder.label.setText(items.get(position)[1]);
            // This compares array identity, so a different array with the same code and name never
            // shows as picked.
            holder.layout.setSelected(items.get(position) == selected);
        }

        @NonNull
        @Override
        public WalletViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            // The adapter is passed to the holder so its click can call selectItem.
            return new WalletViewHolder(
                    LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.layout_razor_pay_grid_item, parent, false),
                    this);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    static class WalletViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout layout;
        final ImageView icon;
        final TextView label;

        WalletViewHolder(@NonNull final View itemView, final WalletAdapter adapter) {
            super(itemView);
            this.layout = itemView.findViewById(R.id.layout);
            this.icon = itemView.findViewById(R.id.image);
            this.label = itemView.findViewById(R.id.text);
            // The selector background is what makes setSelected on the layout visibly change the
            // tile.
            layout.setBackground(
                    ContextCompat.getDrawable(itemView.getContext(), R.drawable.selector_bg_bank_item));
            // The position is read at click time, not bind time, so it stays right after items
            // move or rebind.
            layout.setOnClickListener(v -> adapter.selectItem(getAdapterPosition()));
        }
    }
}

/*
 * Lets the user choose a bank for net-banking payment, either by tapping one of six fixed tiles in
 * a three-column grid or by picking from a spinner built from the bank map passed in the "options"
 * argument. Both paths write into the single selectedBank object: the spinner copies into it
 * directly, and the grid adapter holds that same object as its selection and copies each tapped
 * tile into it. fillPaymentParams later reads that object's code to fill the payment payload. The
 * grid adapter is created in onViewCreated and filled in onActivityCreated, so that lifecycle
 * order is required. A host context that implements FieldCallback is told to show or hide a
 * control as a bank becomes chosen or unchosen.
 */
package com.garderia.invitekaro.view.payment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.FieldCallback;
import com.garderia.invitekaro.view.RazorPayActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetBankingFragment extends Fragment
        implements AdapterView.OnItemSelectedListener, RazorPayActivity.PayloadHandler {

    /**
     * Spinner adapter; it stays null until onActivityCreated parses a non-empty options string
     * without error, and onItemSelected reads it.
     */
    private   BankAdapter bankAdapter;
    /**
     * Shared selection object: the grid adapter receives this same instance and overwrites its
     * code, name and selected flag, so it holds the latest choice from either the grid or the
     * spinner.
     */
    private   BankItem    selectedBank = new BankItem();
    private   BankGridAdapter gridAdapter;
    private   Spinner       bankSpinner;
    private   TextView      otherBankText;
    // The spinner fires one selection on setup; that first call is ignored.
    boolean spinnerInitialized;
    private Context context;

    /**
     * Stores the raw options string under "options"; onActivityCreated expects a JSON object whose
     * keys are bank codes and whose values are display names.
     */
    public static Fragment newInstance(final String options) {
        final Bundle bundle = new Bundle();
        bundle.putString("options", options);
        final Fragment fragment = new NetBankingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int fillPaymentParams(final JSONObject payload) {
        try {
            payload.put("method", "netbanking");
            if (selectedBank.getCode() != null) {
                payload.put("bank", selectedBank.getCode());
                return 1;
            } else {
                Toast.makeText(context, "ERRRRR", Toast.LENGTH_SHORT).show();
                return 0;
            }
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
        return 0;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle bundle = getArguments();
        // Grid tiles are fixed and set before the arguments are read, so they appear even when
        // options are missing, empty or unparseable.
        final List<BankItem> items = new ArrayList<>();
        items.add(new BankItem("SBIN", "SBI", R.drawable.ic_sbi_logo));
        items.add(new BankItem("HDFC", "HDFC", R.drawable.ic_hdfc_bank_logo));
        items.add(new BankItem("ICIC", "ICIC", R.drawable.ic_icici_bank_logo_symbol));
        items.add(new BankItem("UTIB", "Axis", R.drawable.ic_axis_bank_logo));
        items.add(new BankItem("KKBK", "Kotak", R.drawable.ic_kotak_mahindra_bank_logo));
        items.add(new BankItem("YESB_C", "Yes", R.drawable.ic_yes_bank_logo));
        // gridAdapter already exists here because onViewCreated runs before onActivityCreated.
        gridAdapter.setItems(items);
        if (bundle != null) {
            Log.e("NBLog",
                  "onActivityCreated ==> bundle is not null : " + bundle.toString());
            final String options = bundle.getString("options");
            if (TextUtils.isEmpty(options)) {
                return;
            }
            try {
                final JSONObject object = new JSONObject(options);
                final List<BankItem> list = new ArrayList<>();
                // Each key becomes a spinner entry's code and its value the label, with no icon;
                // for example {"ABCD":"Some Bank"} yields BankItem("ABCD", "Some Bank", 0).
                final Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    final String next = iterator.next();
                    list.add(new BankItem(next, object.optString(next), 0));
                }
                Log.e("NBLog", "onActivityCreated ==> setting spinner adapter");
                bankAdapter = new BankAdapter(context, android.R.layout.simple_list_item_1, list);
                bankSpinner.setAdapter(bankAdapter);
                // The listener is attached after setAdapter; the spinner's first selection
                // callback is then swallowed by the spinnerInitialized flag.
                bankSpinner.setOnItemSelectedListener(this);
            } catch (final JSONException e) {
                // On a parse error the spinner keeps no adapter, leaving the grid as the way to
                // pick a bank.
                Log.e("NBLog", "onActivityCreated ==> JSONException caught : " + e.getMessage());
            }
        } else {
            Log.e("NBLog", "onActivityCreated ==> bundle is null");
        }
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
        return inflater.inflate(R.layout.fragment_netbanking_payment, container, false);
    }

    @Override
    public void onItemSelected(final AdapterView<?> adapterView,
                               final View view,
                               final int position,
                               final long id) {
        // A spinner pick copies code and name into the shared selectedBank and clears the grid
        // highlight, so only one source appears chosen; the selected flag on selectedBank is left
        // as it was.
        if (spinnerInitialized) {
            final BankItem item = bankAdapter.getItem(position);
            selectedBank.setName(item.getName());
            selectedBank.setCode(item.getCode());
            otherBankText.setText(selectedBank.getName());
            gridAdapter.clearSelection();
            if (context instanceof FieldCallback) {
                ((FieldCallback) context).setVisibility(View.VISIBLE);
            }
        } else {
            spinnerInitialized = true;
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> adapterView) {
        otherBankText.setText("");
        // The code is cleared only when the shared object is not flagged selected, a flag that a
        // grid tap sets through the grid adapter; a grid choice therefore survives the spinner
        // reporting no selection.
        if (!selectedBank.isSelected()) {
            selectedBank.setCode(null);
            selectedBank.setCode(null);
            if (context instanceof FieldCallback) {
                ((FieldCallback) context).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view,
                              @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        // Passing selectedBank hands the grid adapter the shared object it will copy tile choices
        // into.
        recyclerView.setAdapter(gridAdapter = new BankGridAdapter(context, selectedBank));
        bankSpinner = view.findViewById(R.id.spinner);
        otherBankText = view.findViewById(R.id.edt_other_bank);
        // Tapping the more-banks card opens the spinner's dropdown programmatically.
        view.findViewById(R.id.layout_card_more_bank).setOnClickListener(v -> {
            Log.e("NBLog", "performing spinner click!!!");
            bankSpinner.performClick();
        });
    }

    /**
     * Backs the spinner with BankItem entries and displays each item's name.
     */
    static class BankAdapter extends ArrayAdapter<BankItem> {
        private final List<BankItem> items;

        public BankAdapter(@NonNull final Context context,
                           @LayoutRes final int resId,
                           @NonNull final List<BankItem> items) {
            super(context, resId, items);
            this.items = items;
        }

        @Override
        public BankItem getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public View getDropDownView(final int position,
                                    @Nullable final View convertView,
                                    @NonNull final ViewGroup parent) {
            // The cast to TextView holds because the fragment builds this adapter with
            // android.R.layout.simple_list_item_1; the text is replaced with the name because
            // ArrayAdapter would otherwise show toString, which BankItem does not override.
            final TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            view.setText(getItem(position).getName());
            return view;
        }

        @NonNull
        @Override
        public View getView(final int position,
                            @Nullable final View convertView,
                            @NonNull final ViewGroup parent) {
            final TextView view = (TextView) super.getView(position, convertView, parent);
            view.setText(getItem(position).getName());
            return view;
        }
    }

    /**
     * Shows the fixed bank tiles and keeps at most one of them highlighted.
     */
    static class BankGridAdapter extends RecyclerView.Adapter<BankViewHolder> {

        private List<BankItem>     items;
        private FieldCallback      callback;
        /**
         * selectedBank is the tile currently highlighted inside items; selection is the fragment's
         * shared object that each pick is copied into.
         */
        private BankItem           selectedBank;
        private BankItem           selection;

        /**
         * The callback and the shared selection are stored only when the context implements
         * FieldCallback.
         */
        public BankGridAdapter(final Context context, final BankItem item) {
            if (context instanceof FieldCallback) {
                this.callback = (FieldCallback) context;
                this.selection = item;
            }
        }

        private void setItems(final List<BankItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public void selectItem(final int pos) {
            // The range check also rejects RecyclerView.NO_POSITION (-1), which getAdapterPosition
            // can return during a pending layout change.
            if (pos < 0 || pos >= items.size()) {
                return;
            }
            final BankItem bankItem = items.get(pos);
            // Tapping the tile already selected does nothing, so the callback is not fired again.
            if (bankItem.isSelected()) {
                return;
            }
            if (selectedBank != null) {
                selectedBank.setSelected(false);
            }
            bankItem.setSelected(true);
            selectedBank = bankItem;
            // Copies the new pick into the fragment's shared object, setting its selected flag to
            // true so onNothingSelected keeps this code.
            selection.setSelected(selectedBank.selected);
            selection.setCode(selectedBank.getCode());
            selection.setName(selectedBank.getName());
            // A full rebind is needed because two tiles, the old and the new, change their
            // highlight.
            notifyDataSetChanged();
            if (callback != null) {
                callback.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull final BankViewHolder holder, final int position) {
            final BankItem item = items.get(position);
            if (item != null) {
                // The layout's selected state drives the selector background set in
                // BankViewHolder.
                holder.icon.setImageResource(item.iconRes);
                holder.label.setText(item.getName());
                holder.layout.setSelected(item.isSelected());
            }
        }

        @NonNull
        @Override
        public BankViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            return new BankViewHolder(
                    LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.layout_razor_pay_grid_item, parent, false),
                    this);
        }

        /**
         * Unhighlights the current tile but keeps the reference; a later tap on that same tile
         * passes the isSelected check and selects it again.
         */
        public void clearSelection() {
            if (selectedBank != null) {
                selectedBank.setSelected(false);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
    }
    /**
     * Bank entry used by both the grid and the spinner; iconRes is 0 for spinner entries, which
     * carry no icon.
     */
    static class BankItem {
        private boolean selected;
        private String name;
        private String code;
        private int    iconRes;

        public BankItem() {

        }

        public String getCode() { return code; }

        public String getName() { return name; }

        public boolean isSelected() { return selected; }

        public void setCode(final String code) { this.code = code; }

        public void setName(final String name) { this.name = name; }

        public void setSelected(final boolean selected) { this.selected = selected; }

        public BankItem(final String code, final String name, final int iconRes) {
            this.name = name;
            this.code = code;
            this.iconRes = iconRes;
        }
    }

    static class BankViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout layout;
        final ImageView icon;
        final TextView  label;

        public BankViewHolder(@NonNull final View itemView, @Nullable final BankGridAdapter adapter) {
            super(itemView);
            this.layout = itemView.findViewById(R.id.layout);
            this.icon = itemView.findViewById(R.id.image);
            this.label = itemView.findViewById(R.id.text);
            // The selector background lets setSelected on the layout show which tile is chosen.
            layout.setBackground(
                    ContextCompat.getDrawable(itemView.getContext(), R.drawable.selector_bg_bank_item));
            layout.setOnClickListener(v -> {
                if (adapter != null) {
                    // The position is read at click time rather than bind time, so it stays
                    // correct after rebinds.
                    adapter.selectItem(getAdapterPosition());
                }
            });
        }
    }
}

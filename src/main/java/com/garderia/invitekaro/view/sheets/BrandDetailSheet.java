/*
 * Bottom sheet that shows one Merchant's logo, name and the wallet balance, and lets the user pick
 * one of its denominations from a horizontal list. onCreate reads the Merchant and balance from
 * the arguments, and onViewCreated uses them, so both must be set before the sheet is shown. The
 * selection lives in the Merchant itself: each denomination tap changes its selected index,
 * rebinds the list, and refreshes the amount label and the Done button. Done hands the same
 * Merchant to the activity through DenomSelectListener and closes the sheet.
 */
package com.garderia.invitekaro.view.sheets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.CurrencyConverter;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.model.Merchant;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BrandDetailSheet extends BottomSheetDialogFragment {
    
    private TemplateLoader      imageLoader;
    private Activity            activity;
    private ImageView           image;
    private TextView            brandNameView;
    private TextView            walletBalanceView;
    private TextView            denomView;
    private RecyclerView        grid;
    private DenomAdapter        denomAdapter;
    private LinearLayoutManager layoutManager;
    private Button              doneButton;
    
    /**
     * Taps change the selection on this object in place, so the instance passed to
     * onDenomConfirmed carries the chosen index.
     */
    private Merchant           brand;
    private double             walletBalance;
    
    private View.OnClickListener clickListener = view -> {
        switch (view.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.done:
                // If the activity does not implement the listener, Done does nothing and the sheet
                // stays open.
                if (activity instanceof DenomSelectListener) {
                    ((DenomSelectListener) activity).onDenomConfirmed(brand);
                    dismiss();
                }
                break;
        }
    };

    /**
     * Runs once at setup and after every tap. Done is enabled only while getSelectedValue is
     * positive, so it stays disabled while that value is zero or less.
     */
    private void updateDoneState() {
        int denom = brand.getSelectedValue();
        denomView.setText(CurrencyConverter.formatPrice(activity, denom, true));
        doneButton.setEnabled(denom > 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            brand = args.getParcelable("key");
            // Defaults to 0.0 when the key is absent.
            walletBalance = args.getDouble("wb");
            String vCustID = args.getString("vCustId", null);
            String userID = args.getString("userId", null);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.brand_detail_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        imageLoader = AppResourceManager.getInstance(activity).getMemoryCache();
        image = view.findViewById(R.id.image);
        // Posted so that the image has been measured first; before layout, both measured sizes
        // would be 0.
        image.post(() -> imageLoader.loadImage(image, null,
                brand.getLogoUrl(), image.getMeasuredWidth(),
                image.getMeasuredHeight()));
        brandNameView = view.findViewById(R.id.brand_name);
        brandNameView.setText(brand.getName());
        denomView = view.findViewById(R.id.denom);
        walletBalanceView = view.findViewById(R.id.wallet_balance);
        // The balance is rounded to the nearest whole unit before formatting, so 249.5 becomes
        // 250.
        walletBalanceView.setText(getResources().getString(R.string.wallet_balance,
                CurrencyConverter.formatPrice(activity,
                        (int) Math.round(walletBalance), true)));
        grid = view.findViewById(R.id.grid);
        
        layoutManager = new LinearLayoutManager(activity,
                RecyclerView.HORIZONTAL, false);
        // The adapter uses the array only for its count; holders read their values from
        // brand.getValues() directly.
        denomAdapter = new DenomAdapter(activity, brand.getValues());
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(denomAdapter);
        doneButton = view.findViewById(R.id.done);
        doneButton.setOnClickListener(clickListener);
        view.findViewById(R.id.cancel).setOnClickListener(clickListener);
        // Sets the amount label and button state for whatever selection the Merchant arrived with.
        updateDoneState();
    }

    /**
     * An inner class, so it can reach the sheet's brand, denomAdapter and updateDoneState.
     */
    class DenomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView    label;
        int         value;
        /**
         * The adapter position from the last bind, compared with the selected index on tap.
         */
        int         position;

        public DenomViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.text);
            label.setOnClickListener(this);
        }

        public void bind(int index) {
            this.position = index;
            this.value = brand.getValues()[index];
            label.setText(value + "");
            Resources resources = getResources();
            // The selected item is drawn filled on gray with white text; the others are drawn
            // outlined.
            if (brand.getSelectedIndex() == index) {
                label.setTextColor(resources.getColor(android.R.color.white));
                label.setBackgroundColor(resources.getColor(R.color.gray_70));
            } else {
                label.setTextColor(resources.getColor(R.color.gray_45));
                label.setBackgroundResource(R.drawable.grey70_outline_rect);
            }
        }

        @Override
        public void onClick(View v) {
            // Tapping the selected item again clears the selection with -1; tapping another item
            // moves the selection there.
            if (position != brand.getSelectedIndex()) {
                brand.setSelectedIndex(position);
            } else {
                brand.setSelectedIndex(-1); // no selected value
            }
            // Rebinds the whole list, since both the old and the new item change their look.
            denomAdapter.notifyDataSetChanged();
            updateDoneState();
        }
    }
    
    class DenomAdapter extends RecyclerView.Adapter<DenomViewHolder> {

        private int[] denominations;
        private LayoutInflater inflater;

        DenomAdapter(Context context, int[] denominations) {
            super();
            inflater = LayoutInflater.from(context);
            this.denominations = denominations;
        }

        @Override
        public void onBindViewHolder(@NonNull DenomViewHolder holder, int position) {
            holder.bind(position);
        }

        @NonNull
        @Override
        public DenomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DenomViewHolder(inflater.inflate(R.layout.denom_item, parent, false));
        }

        @Override
        public int getItemCount() {
            // A null values array gives an empty list.
            return denominations == null ? 0 : denominations.length;
        }
    }

    public interface DenomSelectListener {
        public void onDenomConfirmed(Merchant brand);
    }
}

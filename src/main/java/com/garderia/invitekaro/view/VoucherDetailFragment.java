/*
 * Shows one voucher in a dialog and lets the user copy its code or pin to the clipboard. onCreate
 * reads the Offer from the "vkey" argument, onViewCreated fills the name, code, pin, formatted
 * price and date fields from it, and one listener serves both copy buttons by view id. When no
 * voucher was passed the fields keep their layout text and the copy buttons do nothing.
 */
package com.garderia.invitekaro.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.model.Offer;
import com.garderia.invitekaro.CurrencyConverter;

public class VoucherDetailFragment extends DialogFragment {

    private Offer voucher;
    /**
     * The code is the voucher's subtitle and the pin its footer; the label inserted into
     * copied_to_clipboard names which one was copied.
     */
    private View.OnClickListener copyListener = v->{
        String toastText = null;
        ClipData data = null;
        Context context = v.getContext();
        Resources resources = context.getResources();

        ClipboardManager copyManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        switch (v.getId()){
            case R.id.copy_code:
                if(voucher!=null){
                    toastText = resources.getString(R.string.copied_to_clipboard, "Code");
                    data = ClipData.newPlainText("code", voucher.getSubtitle());
                }
                break;
            case R.id.copy_pin:
                if(voucher!=null){
                    toastText = resources.getString(R.string.copied_to_clipboard, "Pin");
                    data = ClipData.newPlainText("pin", voucher.getFooter());
                }
                break;
        }
        // Nothing is copied or shown when the voucher is null, the clicked id is neither copy
        // button, or no clipboard service is available.
        if(data!=null && copyManager != null){
            copyManager.setPrimaryClip(data);
            Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle!=null){
            // Read in onCreate so the voucher is set before onViewCreated fills the views.
            voucher = bundle.getParcelable("vkey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.gift_voucher_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();
        if(voucher!=null){
            ((TextView)view.findViewById(R.id.name)).setText(voucher.getTitle());
            ((TextView)view.findViewById(R.id.code)).setText(voucher.getSubtitle());
            ((TextView)view.findViewById(R.id.pin)).setText(voucher.getFooter());
            ((TextView)view.findViewById(R.id.price)).setText(CurrencyConverter.formatPrice(context, voucher.getAmountRounded(), true));
            ((TextView)view.findViewById(R.id.date)).setText(voucher.getIcon());
        }
        // Listeners are set even without a voucher; a click then copies nothing.
        view.findViewById(R.id.copy_code).setOnClickListener(copyListener);
        view.findViewById(R.id.copy_pin).setOnClickListener(copyListener);
    }
}

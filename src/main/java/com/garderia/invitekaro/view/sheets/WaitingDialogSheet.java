/*
 * Bottom sheet that shows an optional title and message, read from the "tk" and "mk" arguments.
 * Each text view gets its string and is made visible only when that string is non-null and not
 * blank by AppUtils.isBlank. Otherwise the view keeps whatever visibility the layout gives it.
 */
package com.garderia.invitekaro.view.sheets;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class WaitingDialogSheet extends BottomSheetDialogFragment {
    
    private String  title;
    private String  message;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog is built, so the theme takes effect.
        setStyle(STYLE_NORMAL, R.style.DialogNullBackground);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("tk");
            message = args.getString("mk");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.waiting_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleTV = view.findViewById(R.id.title);
        TextView msgTV = view.findViewById(R.id.text);

        // Both values are logged at error level each time the view is created, including when they
        // are null.
        Log.e("WDBSLog", "titleText : " + title);
        Log.e("WDBSLog", "msgText : " + message);
        // The null check comes first, so isBlank is never given null.
        if (title != null && !AppUtils.isBlank(title)) {
            titleTV.setText(title);
            titleTV.setVisibility(View.VISIBLE);
        }
        if (message != null && !AppUtils.isBlank(message)) {
            msgTV.setText(message);
            msgTV.setVisibility(View.VISIBLE);
        }
    }

}

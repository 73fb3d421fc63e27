/*
 * Bottom sheet offering two options, contacts and message, each shown as a tinted icon above a
 * label. A tap on either one forwards that view's id to the host activity through
 * CdOptionsListener.onOptionClicked2. The sheet does not dismiss itself. The activity is read in
 * onViewCreated, so taps can reach it only once the view exists.
 */
package com.garderia.invitekaro.view.sheets;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.garderia.invitekaro.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CdInfoUpdateSheet extends BottomSheetDialogFragment {
    
    private Activity     activity;
    
    /**
     * One listener serves both options, and the view id tells them apart. Taps are ignored if the
     * activity does not implement CdOptionsListener.
     */
    private View.OnClickListener clickListener = view -> {
        if (activity instanceof CdOptionsListener) {
            ((CdOptionsListener) activity).onOptionClicked2(view.getId());
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the normal style with the DialogNullBackground theme, set in onCreate before the
        // dialog is built.
        setStyle(STYLE_NORMAL, R.style.DialogNullBackground);
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cd_info_update_sheet, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        View    contactsView = view.findViewById(R.id.contacts);
        View    msgView = view.findViewById(R.id.msg);
        // Apply tint and set compound drawable for contacts icon
        ContextThemeWrapper contextThemeWrapper =
                new ContextThemeWrapper(activity, R.style.light_blue_tint_theme);
        VectorDrawableCompat drawable = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_person_24dp,
                contextThemeWrapper.getTheme());
        TextView textView = view.findViewById(R.id.contacts_text);
        // Placing the icon in the top slot puts it above the label text.
        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        // Apply tint and set compound drawable for message icon
        drawable = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_message_24dp,
                contextThemeWrapper.getTheme());
        textView = view.findViewById(R.id.msg_text);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        
        // The listeners go on the contacts and msg views, whose ids are what the activity
        // receives, rather than on the text views that carry the icons.
        contactsView.setOnClickListener(clickListener);
        msgView.setOnClickListener(clickListener);
    }
    
    public interface CdOptionsListener {
        public void onOptionClicked2 (int viewID);
    }
}

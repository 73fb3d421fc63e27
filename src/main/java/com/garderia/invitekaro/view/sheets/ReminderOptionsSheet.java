/*
 * Bottom sheet offering three options, contacts, message and calendar, each shown as a tinted icon
 * above a label. A tap on any of them forwards that view's id to the host activity through
 * ReminderOptionsListener.onOptionClicked. The sheet does not dismiss itself. The activity is read
 * in onViewCreated, so taps reach it only after the view exists. Other than its layout, its third
 * option and its interface, the setup matches the two-option sheet in the same package.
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

public class ReminderOptionsSheet extends BottomSheetDialogFragment {

    private Activity    activity;

    /**
     * One listener serves all three options, and the view id tells them apart. Taps are ignored if
     * the activity does not implement ReminderOptionsListener.
     */
    private View.OnClickListener clickListener = view -> {
        if (activity instanceof ReminderOptionsListener) {
            ((ReminderOptionsListener) activity).onOptionClicked(view.getId());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set in onCreate, before the dialog is created, so it takes effect.
        setStyle(STYLE_NORMAL, R.style.DialogNullBackground);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rem_info_update_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        View contactsView = view.findViewById(R.id.contacts);
        View msgView = view.findViewById(R.id.msg);
        View calView = view.findViewById(R.id.cal);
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
        // Apply tint and set compound drawable for calendar icon
        drawable = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_calendar_24dp,
                contextThemeWrapper.getTheme());
        textView = view.findViewById(R.id.cal_text);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        
        // The listeners go on the container views, so the ids sent to the activity are contacts,
        // msg and cal, not the text view ids.
        contactsView.setOnClickListener(clickListener);
        msgView.setOnClickListener(clickListener);
        calView.setOnClickListener(clickListener);
    }
    
    public interface ReminderOptionsListener {
        public void onOptionClicked(int viewID);
    }
}

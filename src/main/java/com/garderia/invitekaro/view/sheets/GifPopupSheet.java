/*
 * Shows a bottom sheet of share and card options plus a GIF or video choice. onViewCreated reads
 * the edit and free flags from the arguments, tints the option icons, and decides which options
 * are shown and clickable; one click listener handles every option. The two radio buttons only
 * update the gifSelected flag. Any other option reports its view id, that flag and the free flag
 * to the host activity and closes the sheet.
 */
package com.garderia.invitekaro.view.sheets;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.garderia.invitekaro.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class GifPopupSheet extends BottomSheetDialogFragment {

    /**
     * False means video; it becomes true only after a tap on the GIF radio button and false again
     * after a tap on video.
     */
    private boolean gifSelected = false;
    private Activity activity;
    /**
     * Set from the free argument in onViewCreated and passed along with every option callback.
     */
    private boolean freeUser = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_MaterialComponents_BottomSheetDialog);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.gif_popup, container, false);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for icon loading here and for the host callback in the click listener.
        activity = getActivity();
        // clickListener is a field initialised when the fragment is constructed, so it is already
        // non-null here even though it is declared further down.
        view.findViewById(R.id.radio_gif).setOnClickListener(clickListener);
        view.findViewById(R.id.radio_video).setOnClickListener(clickListener);
        view.findViewById(R.id.facebook).setOnClickListener(clickListener);
        view.findViewById(R.id.twitter).setOnClickListener(clickListener);
        view.findViewById(R.id.whats_app).setOnClickListener(clickListener);
        view.findViewById(R.id.share).setOnClickListener(clickListener);

        View music  = view.findViewById(R.id.music);
        View edit   = view.findViewById(R.id.edit);

        View rem   = view.findViewById(R.id.reminder);
        View countdown   = view.findViewById(R.id.countdown);

        View cancel = view.findViewById(R.id.cancel);
        View save   = view.findViewById(R.id.save);
        View upload = view.findViewById(R.id.upload);
        boolean isEditMode = false;
        Bundle args = getArguments();
        if(args!=null){
            isEditMode = args.getBoolean("edit", false);
            freeUser   = args.getBoolean("free", false);
        } else {
            freeUser = false;
        }

        // The wrapper applies the light blue tint theme to the vector icons, which are then set as
        // the top compound drawable of each label.
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(activity, R.style.light_blue_tint_theme);
        VectorDrawableCompat icon = VectorDrawableCompat.create(activity.getResources(), R.drawable.alarm_clock_24dp, themeWrapper.getTheme());
        TextView setReminderText = view.findViewById(R.id.rem_text);
        setReminderText.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

        VectorDrawableCompat icon2 = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_timer_24dp, themeWrapper.getTheme());
        TextView setCountdownText = view.findViewById(R.id.cd_text);
        setCountdownText.setCompoundDrawablesWithIntrinsicBounds(null, icon2, null, null);


        rem.setOnClickListener(clickListener);
        countdown.setOnClickListener(clickListener);

        // Edit, music, cancel and save are shown and wired only when arguments exist, edit is true
        // and the user is not free; otherwise they stay hidden with no listener. Example:
        // edit=true with free=true hides all four.
        if(args!=null && isEditMode  && !freeUser){
            VectorDrawableCompat icon3 = VectorDrawableCompat.create(activity.getResources(), R.drawable.music, themeWrapper.getTheme());
            TextView musicText = view.findViewById(R.id.music_text);
            musicText.setCompoundDrawablesWithIntrinsicBounds(null, icon3, null, null);

            VectorDrawableCompat icon4 = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_edit_24dp, themeWrapper.getTheme());
            TextView editText = view.findViewById(R.id.edit_text);
            editText.setCompoundDrawablesWithIntrinsicBounds(null, icon4, null, null);


            edit.setVisibility(View.VISIBLE);
            music.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
            save.setVisibility(View.VISIBLE);

            edit.setOnClickListener(clickListener);
            music.setOnClickListener(clickListener);
            cancel.setOnClickListener(clickListener);
            save.setOnClickListener(clickListener);
        } else {
            edit.setVisibility(View.GONE);
            music.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            save.setVisibility(View.GONE);

        }

        upload.setOnClickListener(clickListener);

        // Free users also have the card type group hidden, in addition to the edit options above.
        if(freeUser){
            View cardTypeGroup = view.findViewById(R.id.card_type);
            cardTypeGroup.setVisibility(View.GONE);
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        return d;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Each radio button unchecks its sibling, found through the shared parent, so only one
            // is checked at a time; the sheet stays open.
            switch (id){
                case R.id.radio_gif: {
                    RadioButton r1 = (RadioButton)view;
                    r1.setChecked(true);
                    View group = (View) r1.getParent();
                    RadioButton r2 = group.findViewById(R.id.radio_video);
                    r2.setChecked(false);
                    gifSelected = true;
                } break;

                case R.id.radio_video: {
                    RadioButton r1 = (RadioButton)view;
                    r1.setChecked(true);
                    View group = (View) r1.getParent();
                    RadioButton r2  = group.findViewById(R.id.radio_gif);
                    r2.setChecked(false);
                    gifSelected = false;
                } break;

                // Every other option, including upload, reminder, countdown and the share targets,
                // forwards its id and the current flags to the host if it implements
                // OptionSelectedListener, then dismisses.
                default: {
                    if(activity instanceof OptionSelectedListener){
                        ((OptionSelectedListener)activity).onOptionSelected(view.getId(), gifSelected, freeUser);
                    }
                    dismiss();
                }
            }
        }
    };

    public interface OptionSelectedListener {
        /**
         * opId is the clicked view's id, so the host tells options apart by layout id.
         */
        public void onOptionSelected(int opId, boolean isGifSelected, boolean isFreeUser);
    }
}

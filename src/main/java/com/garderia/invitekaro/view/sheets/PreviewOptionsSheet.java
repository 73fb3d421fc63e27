/*
 * Shows a bottom sheet of options, each reported to the host activity by its view id.
 * onViewCreated tints the option icons, attaches one shared click listener to all eleven options,
 * and then sets visibility from the FromFav argument. The listener passes the clicked id to a host
 * that implements OptionClickListener and then closes the sheet.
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

public class PreviewOptionsSheet extends BottomSheetDialogFragment {

    private Activity activity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogNullBackground);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain every id looked up in onViewCreated; a missing one would leave a
        // null view and fail at its setOnClickListener call.
        View root = inflater.inflate(R.layout.design_preview_op_sheet, container, false);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored for icon loading here and for the host check in the click listener.
        activity = getActivity();
        View edit       = view.findViewById(R.id.edit);
        View music      = view.findViewById(R.id.music);
        View effects    = view.findViewById(R.id.effects);
        View stickers   = view.findViewById(R.id.stickers);
        View tute       = view.findViewById(R.id.tute);
        View addVenue   = view.findViewById(R.id.add_venue);
        View cart       = view.findViewById(R.id.cart);
        View favourite  = view.findViewById(R.id.favourite);
        View free       = view.findViewById(R.id.free);
        View share      = view.findViewById(R.id.share);
        View editVenue  = view.findViewById(R.id.edit_venue);

        // Each icon is a vector drawable built with the light blue tint theme and placed above its
        // label as the top compound drawable.
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(activity, R.style.light_blue_tint_theme);
        VectorDrawableCompat icon = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_edit_24dp, themeWrapper.getTheme());
        TextView editText = view.findViewById(R.id.edit_text);
        editText.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

        VectorDrawableCompat icon2 = VectorDrawableCompat.create(activity.getResources(), R.drawable.music, themeWrapper.getTheme());
        TextView musicText = view.findViewById(R.id.music_text);
        musicText.setCompoundDrawablesWithIntrinsicBounds(null, icon2, null, null);

        VectorDrawableCompat icon3 = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_effects_24dp, themeWrapper.getTheme());
        TextView effectsText = view.findViewById(R.id.effects_text);
        effectsText.setCompoundDrawablesWithIntrinsicBounds(null, icon3, null, null);

        VectorDrawableCompat icon4 = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_anim_24dp, themeWrapper.getTheme());
        TextView stickersText = view.findViewById(R.id.sticker_text);
        stickersText.setCompoundDrawablesWithIntrinsicBounds(null, icon4, null, null);

        VectorDrawableCompat icon5 = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_add_24dp, themeWrapper.getTheme());
        TextView avText = view.findViewById(R.id.av_text);
        avText.setCompoundDrawablesWithIntrinsicBounds(null, icon5, null, null);

        VectorDrawableCompat icon6 = VectorDrawableCompat.create(activity.getResources(), R.drawable.help_outline_24dp, themeWrapper.getTheme());
        TextView tuteText = view.findViewById(R.id.tute_text);
        tuteText.setCompoundDrawablesWithIntrinsicBounds(null, icon6, null, null);

        VectorDrawableCompat icon7 = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_heart, themeWrapper.getTheme());
        TextView favouriteText = view.findViewById(R.id.favourite_text);
        favouriteText.setCompoundDrawablesWithIntrinsicBounds(null, icon7, null, null);

        VectorDrawableCompat icon8 = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_freesample, themeWrapper.getTheme());
        TextView freeText = view.findViewById(R.id.free_text);
        freeText.setCompoundDrawablesWithIntrinsicBounds(null, icon8, null, null);

        VectorDrawableCompat icon9 = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_share_24dp, themeWrapper.getTheme());
        TextView shareText = view.findViewById(R.id.share_text);
        shareText.setCompoundDrawablesWithIntrinsicBounds(null, icon9, null, null);


        // The edit-venue label shows the edit icon, passing the same drawable instance that was
        // created for the edit label.
        TextView evText = view.findViewById(R.id.ev_text);
        evText.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);


        // All eleven options share one listener; the clicked view's id is the only thing that
        // tells them apart for the host.
        edit       .setOnClickListener(clickListener);
        music      .setOnClickListener(clickListener);
        effects    .setOnClickListener(clickListener);
        stickers   .setOnClickListener(clickListener);
        addVenue   .setOnClickListener(clickListener);
        tute       .setOnClickListener(clickListener);
        cart       .setOnClickListener(clickListener);
        favourite  .setOnClickListener(clickListener);
        free       .setOnClickListener(clickListener);
        share      .setOnClickListener(clickListener);
        editVenue  .setOnClickListener(clickListener);
        // Edit, music and cart end up visible in both branches; the only difference is that
        // FromFav=true hides the favourite option. Without arguments, favourite is shown.
        Bundle args = getArguments();
        if(args!=null){
            boolean hasRem    = args.getBoolean("HasRem", false);
            boolean fromFav   = args.getBoolean("FromFav", false);
            edit.setVisibility(View.VISIBLE);
            music.setVisibility(View.VISIBLE);
            cart.setVisibility(View.VISIBLE);
            favourite.setVisibility(fromFav? View.GONE: View.VISIBLE);
        } else {
            edit.setVisibility(View.VISIBLE);
            music.setVisibility(View.VISIBLE);
            cart.setVisibility(View.VISIBLE);
            favourite.setVisibility(View.VISIBLE);
        }

        // Share is always hidden, after its listener was attached, so it cannot be tapped even
        // though it is wired.
        share.setVisibility(View.GONE);

    }

    /**
     * Created with the fragment, before onViewCreated assigns it to the options.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A host that does not implement OptionClickListener gets no callback, but the sheet
            // still dismisses.
            if(activity instanceof OptionClickListener){
                ((OptionClickListener)activity).onOptionClicked3(v.getId());
            }
            // The sheet is dismissed after the host callback returns, for every option.
            dismiss();
        }
    };

    /**
     * Implemented by the host activity to act on the chosen option id.
     */
    public interface OptionClickListener {
        public void onOptionClicked3(int id);
    }
}

/*
 * Shows either a trim slider for a video or a row of five effect options (original, reverse,
 * looping, zoom in, zoom in and out), marking the chosen option with a check icon. The "is_trim"
 * argument decides which one is visible: in trim mode the options are hidden, otherwise the slider
 * is hidden. When the host activity implements CardAssetCache, it plays the chosen effect,
 * supplies the video file, receives slider positions and performs filter changes. selectedId holds
 * the view id of the chosen option and is kept across recreation under "PSel". getStartTime and
 * getEndTime expose the trimmed range.
 */
package com.garderia.invitekaro.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.garderia.invitekaro.R;

import java.util.Objects;

public class VideoTrimFragment extends Fragment {
    private VideoClipperView videoClipper;
    private TextView originalOption, reverseOption, loopingOption, zoomInOption, zoomInOutOption;
    private Drawable selectedIcon, unselectedIcon;
    /**
     * A view id, not an index: it always equals the id of one option text view, starting with the
     * original option.
     */
    private int selectedId = R.id.original;

    public long getEndTime() {
        // Returns 0 before the view is created, and likewise in getStartTime.
        return videoClipper != null ? videoClipper.getEndTime() : 0L;
    }

    public int getSelectedId() {
        return selectedId;
    }

    public long getStartTime() {
        return videoClipper != null ? videoClipper.getStartTime() : 0L;
    }

    private void updateOptionIcon(int id, Drawable icon) {
        // requireNonNull throws once the view is gone, so this may only run while the fragment's
        // view exists, as it does inside the click listener.
        TextView tv = Objects.requireNonNull(getView()).findViewById(id);
        if (null != tv) {
            tv.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Runs after onViewCreated, so the option views and clipper are already bound here.
        if (args != null && args.getBoolean("is_trim", false)) {
            originalOption.setVisibility(View.GONE);
            reverseOption.setVisibility(View.GONE);
            loopingOption.setVisibility(View.GONE);
            zoomInOption.setVisibility(View.GONE);
            zoomInOutOption.setVisibility(View.GONE);
        }
        else {
            videoClipper.setVisibility(View.GONE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vid_trim_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key read back in onViewCreated to restore the chosen option.
        outState.putInt("PSel", selectedId);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Resources resources = getResources();
        videoClipper = view.findViewById(R.id.video_clipper);
        originalOption = view.findViewById(R.id.original);
        reverseOption = view.findViewById(R.id.reverse);
        loopingOption = view.findViewById(R.id.looping);
        zoomInOption = view.findViewById(R.id.zoomin);
        zoomInOutOption = view.findViewById(R.id.zoominout);

        originalOption.setOnClickListener(clickListener);
        reverseOption.setOnClickListener(clickListener);
        loopingOption.setOnClickListener(clickListener);
        zoomInOption.setOnClickListener(clickListener);
        zoomInOutOption.setOnClickListener(clickListener);

        Context ctx = new androidx.appcompat.view.ContextThemeWrapper(view.getContext(), R.style.gray_tint_theme);
        selectedIcon = VectorDrawableCompat.create(resources, R.drawable.ic_check_circle_24dp, ctx.getTheme());
        unselectedIcon = VectorDrawableCompat.create(resources, R.drawable.round_circle_outline, ctx.getTheme());
        if (savedInstanceState != null) {
            // The saved choice replaces the default before the icon and touch state below are
            // applied.
            selectedId = savedInstanceState.getInt("PSel");
        }
        // Only the chosen option receives the check icon here; the others keep the drawable set in
        // the layout. Touch on the slider is enabled only for the original option.
        switch (selectedId) {
            case R.id.original: {
                videoClipper.setTouchEnabled(true);
                originalOption.setCompoundDrawablesWithIntrinsicBounds(null, selectedIcon, null, null);
                break;
            }
            case R.id.reverse: {
                videoClipper.setTouchEnabled(false);
                reverseOption.setCompoundDrawablesWithIntrinsicBounds(null, selectedIcon, null, null);
                break;
            }
            case R.id.looping: {
                videoClipper.setTouchEnabled(false);
                loopingOption.setCompoundDrawablesWithIntrinsicBounds(null, selectedIcon, null, null);
                break;
            }
            case R.id.zoomin: {
                videoClipper.setTouchEnabled(false);
                zoomInOption.setCompoundDrawablesWithIntrinsicBounds(null, selectedIcon, null, null);
                break;
            }
            case R.id.zoominout: {
                videoClipper.setTouchEnabled(false);
                zoomInOutOption.setCompoundDrawablesWithIntrinsicBounds(null, selectedIcon, null, null);
                break;
            }
        }
        FragmentActivity act = getActivity();
        CardAssetCache host = (act instanceof CardAssetCache)?(CardAssetCache)act:null;
        if (host != null) {
            // The host starts playing the restored effect as soon as the view is built.
            host.playEffect(selectedId);
            // The slider always loads the original effect's file, whichever option is chosen.
            videoClipper.setVideoUri(Uri.fromFile(host.getEffectFile(R.id.original)));
            // Every slider move is passed to the host's pausePreviewAt.
            videoClipper.setOnSliderPositionChangeListener(host::pausePreviewAt);
        }
    }

    /**
     * Returns early when a host reports isBusy(), so no selection change happens then.
     */
    private final View.OnClickListener clickListener = v -> {
        FragmentActivity act = getActivity();
        CardAssetCache host = (act instanceof CardAssetCache)?(CardAssetCache)act:null;
        if (host != null && host.isBusy()) {
            return;
        }
        int id = v.getId();
        // Clicking the option that is already chosen changes nothing.
        boolean isChanged = selectedId != id;
        switch (id) {
            case R.id.reverse:
            case R.id.looping:
            case R.id.zoomin:
            case R.id.zoominout: {
                if (isChanged) {
                    // An effect option is taken only when a host exists and changeFilter returns
                    // true; otherwise the icons and selectedId stay as they were. changeFilter
                    // gets the previous id, so selectedId must be updated after this call.
                    if (host != null && host.changeFilter(selectedId, id)) {
                        videoClipper.setTouchEnabled(false);
                        // The old option is unmarked while selectedId still holds its id.
                        updateOptionIcon(selectedId, unselectedIcon);
                        updateOptionIcon(id, selectedIcon);
                        selectedId = id;
                    }
                }
                break;
            }
            case R.id.original: {
                // Switching back to the original option happens without conditions: the result of
                // changeFilter is ignored, and selectedId changes even without a host.
                if (isChanged) {
                    videoClipper.setTouchEnabled(true);
                    updateOptionIcon(selectedId, unselectedIcon);
                    updateOptionIcon(id, selectedIcon);
                    if (host != null) {
                        host.changeFilter(selectedId, id);
                    }
                    selectedId = id;
                }
                break;
            }
        }
    };
}

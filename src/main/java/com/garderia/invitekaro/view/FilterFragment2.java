/*
 * Shows a horizontal strip of tinted filter previews for a video and reports the tapped tint to
 * the host activity. onViewCreated asks a TrimHost activity for the video file and ratio, builds
 * one thumbnail drawable from the file, and hands both to FilterAdapter, so every row shows the
 * same picture under its own colored overlay. The fragment-level selectedIndex is shared by all
 * holders: a click stores the holder's tint there, redraws the whole list so the checkmark moves,
 * then notifies the host.
 */
package com.garderia.invitekaro.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;

import java.io.File;

public class FilterFragment2 extends Fragment {

    private Activity activity;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private FilterAdapter adapter;
    /**
     * Holds the tint value of the chosen item, not its adapter position; it starts at 0, so the
     * first item, whose tint is 0, shows the checkmark before any click.
     */
    private int selectedIndex;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.filter_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();

        recyclerView = view.findViewById(R.id.filter_rv);
        layoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // thumb stays null without a TrimHost, a file or a parsable duration, while videoRatio
        // stays 1.0 only when the activity is not a TrimHost.
        BitmapDrawable thumb = null;
        double videoRatio = 1.0;
        if(activity instanceof TrimHost){
            File file = ((TrimHost)activity).getVideoFile();
            if(file !=null){
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(file.getAbsolutePath());
                // The embedded picture is preferred; a frame is decoded from the video only when
                // it is absent or empty.
                byte[] art = retriever.getEmbeddedPicture();
                try{
                    Resources resource = activity.getResources();
                    if(art!=null && art.length>0){
                        Bitmap bitmap = BitmapFactory.decodeByteArray(art,0,art.length);
                        thumb = new BitmapDrawable(resource, bitmap);
                    }else{
                        // No embedded art: use the frame from the middle of the video
                        int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        // duration is in milliseconds, getFrameAtTime expects microseconds
                        long mid = (long)(0.5 * duration) * 1000;
                        // For a 10,000 ms video, mid is 0.5 × 10000 = 5000 ms, times 1000 =
                        // 5,000,000 µs, so the frame near the five-second mark becomes the
                        // thumbnail.
                        Bitmap bitmap = retriever.getFrameAtTime(mid);
                        thumb = new BitmapDrawable(resource, bitmap);
                    }
                }catch (NumberFormatException ex){
                    // A missing or non-numeric duration lands here, since Integer.parseInt throws
                    // NumberFormatException on null too; thumb then stays null.
                    Log.e("FilFragLog", "NumberFormatException caught while trying to extract duration : "  + ex.getMessage());
                }finally{
                    // The retriever is released in every outcome, and a failure while releasing is
                    // only logged so the view setup still finishes.
                    try{
                        retriever.release();
                    }catch(Exception e){
                        Log.e("FilFragLog", "Exception caught while releasing retriever : " + e.getMessage());
                    }
                }
            }
            videoRatio = ((TrimHost)activity).getVideoRatio();
        }
        adapter = new FilterAdapter(activity, thumb, videoRatio);
        recyclerView.setAdapter(adapter);
    }

    class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private ImageView filterIcon;
        private TextView nameLabel;
        private int tint;

        /**
         * The preview's ratio is set before the thumbnail is shown: 1.5 becomes the string
         * "1.5:1", an image one and a half times as wide as tall, and the default 1.0 gives
         * "1.0:1", a square.
         */
        public FilterViewHolder(View view, Drawable thumb, double ratio) {
            super(view);
            ConstraintSet set = new ConstraintSet();
            set.clone((ConstraintLayout)view.findViewById(R.id.layout_image));
            set.setDimensionRatio(R.id.image, ratio+":1");
            set.applyTo((ConstraintLayout)view.findViewById(R.id.layout_image));

            ImageView image = view.findViewById(R.id.image);
            image.setImageDrawable(thumb);
            filterIcon = view.findViewById(R.id.filter);
            nameLabel = view.findViewById(R.id.txt_filter);
            view.setOnClickListener(this);
        }

        /**
         * A tint of 0 gives a transparent overlay, and the checkmark shows only when selectedIndex
         * equals this tint.
         */
        public void setTint(int tint) {
            this.tint = tint;
            if (this.tint == 0)
                filterIcon.setBackgroundColor(Color.TRANSPARENT);
            else
                filterIcon.setBackgroundColor(this.tint);

            if(selectedIndex==this.tint){
                filterIcon.setImageResource(R.drawable.ic_checked);
            }else
                filterIcon.setImageDrawable(null);
        }



        @Override
        public void onClick(View v) {
            // The choice is recorded before notifyDataSetChanged, because rebinding every row
            // through setTint is what moves the checkmark; the host receives the tint value
            // itself.
            selectedIndex = this.tint;
            adapter.notifyDataSetChanged();
            if(activity instanceof TrimHost){
                ((TrimHost)activity).onFilterSelected(this.tint);
            }
        }
    }

    @Override
    public String toString() {
        return "Trim";
    }

    class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder>{

        private LayoutInflater inflater;
        /**
         * One overlay color per item, index 0 being the uncolored entry; names must keep the same
         * length and order, since onBindViewHolder reads both by position while getItemCount
         * counts only colors.
         */
        private int[] colors = { 0, 0x66FF0060, 0x66FF00E4, 0x66A200FF, 0x66005AFF, 0x66AEFF00,
                0x6600EAFF, 0x6600FF96, 0x66AEFF00, 0x66FF7800, 0x66FF0000,};
        private String[] names = {"New York", "Mumbai", "Tokyo", "Paris",
                "Delhi", "Istanbul", "SanFran", "Manila", "Cairo", "Moscow", "Barcelona"};
        private Drawable drawable;
        private double ratio;

        FilterAdapter(Context context, Drawable thumb, double ratio)
        {
            this.drawable = thumb;
            this.ratio = ratio;
            inflater = LayoutInflater.from(context);
        }


        @Override
        public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
            holder.nameLabel.setText(names[position]);
            holder.setTint(colors[position]);
        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FilterViewHolder(inflater.inflate(R.layout.filter_item, parent, false), drawable, ratio);
        }

        @Override
        public int getItemCount() {
            return colors.length;
        }
    }
}

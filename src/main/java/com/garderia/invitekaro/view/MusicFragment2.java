/*
 * Lists audio items loaded by a GalleryLoadTask as rows with a play button and title, and reports
 * a tapped song to the host. onViewCreated builds tinted icons, the list and its adapter; onStart
 * then starts a new load each time, whose onAudioItems result replaces the adapter's list, and
 * onStop cancels a load still running. Rows are redrawn only when the host calls refresh or a new
 * list arrives.
 */
package com.garderia.invitekaro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.ResultCallback;
import com.garderia.invitekaro.GalleryLoadTask;
import com.garderia.invitekaro.model.Attachment;

import java.util.ArrayList;
import java.util.List;

public class MusicFragment2 extends Fragment implements MusicActivity.FragmentRefresher {

    private Activity activity;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private MusicAdapter adapter;
    /**
     * Two tints of each icon: white for the selected row on its gray background, gray for other
     * rows on white.
     */
    private Drawable whitePlayIcon;
    private Drawable whiteStopIcon;
    private Drawable grayPlayIcon;
    private Drawable grayStopIcon;
    private int grayColor;
    private GalleryLoadTask audioTask;

    /**
     * Called by the host through MusicActivity.FragmentRefresher; it does nothing before
     * onViewCreated has created the adapter.
     */
    @Override
    public void refresh() {
        Log.e("GMFLog","notifyChange called");
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gallery_music_fragment, container, false);
    }

    /**
     * Only the audio callback is used; the image and video callbacks are left empty.
     */
    private GalleryLoadTask.MediaListener audioListener = new GalleryLoadTask.MediaListener() {
        @Override
        public void onImagePaths(List<String> imageList) {

        }

        @Override
        public void onVideoPaths(List<String> videoList) {

        }

        @Override
        public void onImageAndVideoPaths(List<String> imageList, List<String> videoList) {

        }

        @Override
        public void onAudioItems(List<Attachment> musicList) {
            // A null list is logged as size null and still passed on; getItemCount then reports 0.
            Log.e("GMFLog","onGalleryAudioRetrieved : musicList size : "+(musicList!=null?musicList.size():null));
            if(adapter!=null)
                adapter.setSongs(musicList);
        }
    };

    @Override
    public void onStart(){
        super.onStart();
        // onViewCreated has already set recyclerView, as the fragment lifecycle runs it before
        // onStart; a fresh task is built each start because an AsyncTask can be executed only
        // once.
        audioTask = new GalleryLoadTask(recyclerView.getContext(), audioListener, 83);
        audioTask.execute();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Only a RUNNING task is cancelled; a finished one is left alone, and cancel(true) may
        // interrupt its background thread.
        if(audioTask!=null && audioTask.getStatus() == AsyncTask.Status.RUNNING){
            audioTask.cancel(true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The two theme wrappers give the same vector resources different tints, so four drawables
        // come from two resources.
        ContextThemeWrapper darkContext = new ContextThemeWrapper(view.getContext(), R.style.gray_tint_theme);
        ContextThemeWrapper lightContext = new ContextThemeWrapper(view.getContext(), R.style.white_tint_theme);
        whitePlayIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_play_24dp, lightContext.getTheme());
        whiteStopIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_stop_24dp, lightContext.getTheme());
        grayPlayIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_play_24dp, darkContext.getTheme());
        grayStopIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_stop_24dp, darkContext.getTheme());
        grayColor = getResources().getColor(R.color.gray_70);

        // activity is the view's context cast to Activity and is what receives the ResultCallback
        // calls from the rows.
        activity = (Activity)view.getContext();
        recyclerView = view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MusicAdapter();
        recyclerView.setAdapter(adapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),((LinearLayoutManager) layoutManager).getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
    }


    class MusicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Attachment song;
        private ImageButton playButton;
        private TextView titleView;

        MusicViewHolder(View musicItem) {
            super(musicItem);
            playButton = musicItem.findViewById(R.id.play);
            titleView = musicItem.findViewById(R.id.song);
            playButton.setOnClickListener(this);
            titleView.setOnClickListener(this);
        }

        /**
         * isFailed picks the stop icon over play, and selected picks white icon and text on gray
         * over gray on white; all four are reset on each bind so recycled rows carry nothing over.
         */
        public void bind(Attachment song) {
            this.song = song;
            titleView.setText(song.getName());
            boolean selected = song.isSelected();
            if (song.isFailed())
                playButton.setImageDrawable(selected?whiteStopIcon:grayStopIcon);
            else
                playButton.setImageDrawable(selected?whitePlayIcon:grayPlayIcon);
            titleView.setTextColor(selected?Color.WHITE:grayColor);
            itemView.setBackgroundColor(selected?grayColor:Color.WHITE);
        }


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.play:
                case R.id.song:
                    // The flag is set on the shared Attachment, but other songs are not cleared
                    // and nothing is redrawn here; the host gets onFailure and then onSuccess,
                    // each only when the activity implements ResultCallback.
                    song.setSelected(true);
                    if(activity instanceof ResultCallback){
                        ((ResultCallback) activity).onFailure(song);
                    }
                    if(activity instanceof ResultCallback){
                        ((ResultCallback) activity).onSuccess(song);
                    }
                    break;
            }
        }
    }

    class MusicAdapter extends RecyclerView.Adapter<MusicViewHolder> {
        List<Attachment> songs;
        private LayoutInflater inflater;

        MusicAdapter() {
            songs = new ArrayList<>();
        }

        @Override
        public void onBindViewHolder(MusicViewHolder holder, int i) {
            holder.bind(songs.get(i));
        }

        @Override
        public MusicViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // Created lazily from the first parent's context and reused for every later row.
            if (inflater == null) {
                inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            return new MusicViewHolder(inflater.inflate(R.layout.music_item_layout, viewGroup, false));
        }

        /**
         * Keeps the given list itself; a null list empties the view.
         */
        public void setSongs(List<Attachment> songs) {
            this.songs = songs;
            notifyDataSetChanged();
        }


        @Override
        public int getItemCount() {
            return songs==null?0:songs.size();
        }

    }


}

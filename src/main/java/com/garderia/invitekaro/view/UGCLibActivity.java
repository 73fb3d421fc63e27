/*
 * Lets the user browse a video library for a birthday or marriage group, preview videos inline and
 * pick one to edit. The caller supplies the group, the media type, a keep-original flag and an
 * aspect width and height as intent extras. onStart registers the video callback and requests the
 * first page, and scrolling near the end requests more. The select button downloads the chosen
 * video to a temporary file; the download callback opens the editor with request code 11, and the
 * editor's result path is returned to the caller before this activity finishes. Only one row plays
 * at a time, tracked through playingHolder and playingPosition.
 */
package com.garderia.invitekaro.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.FileDownloadTask;
import com.garderia.invitekaro.FileStorage;
import com.garderia.invitekaro.MediaRepository;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.model.Attachment;
import com.garderia.invitekaro.model.CurrencyInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class UGCLibActivity extends AppCompatActivity implements FileDownloadTask.DownloadListener {

    private RecyclerView recyclerView;
    private VideoAdapter adapter;

    /**
     * Set to true when a page request starts and back to false when this group's videos arrive.
     */
    private boolean loading;
    private String group;
    private String mediaType;

    private RecyclerView.LayoutManager layoutManager;
    private MediaRepository videoRepository;
    private TemplateLoader templateService;
    private Drawable playIcon;
    private Drawable stopIcon;
    /**
     * Adapter position of the row last started, 0 until a row plays; pauseIfPlaying compares each
     * holder's position against it.
     */
    private int playingPosition;
    /**
     * Holder that last started playback; it is paused when another row starts.
     */
    private VideoViewHolder playingHolder;
    private FileDownloadTask downloadTask;
    /**
     * Video chosen with a row's select button, read by downloadSelectedVideo.
     */
    private CurrencyInfo selectedVideo;
    private boolean keepOriginal = false;
    /**
     * Aspect width and height from the intent, each 1.0 when absent; openEditor sends their
     * quotient to the editor.
     */
    private double aspectWidth;
    private double aspectHeight;
    private MediaRepository.MediaCallback videoListener = new MediaRepository.MediaCallback() {
        @Override
        public void onVideoLoaded(String type, String group, List<CurrencyInfo> data) {
            Log.e("UGCLALog", "onVideoQueryResult ==> group : " + group + " UGCLibActivity.this.group : " + UGCLibActivity.this.group);
            // Only video results for the current group replace the list; results for any other
            // type or group are ignored.
            if(adapter != null && "video".equalsIgnoreCase(type) && UGCLibActivity.this.group != null &&
                    UGCLibActivity.this.group.equalsIgnoreCase(group)) {
                Log.e("UGCLALog", "setting data in adapter");
                loading = false;
                adapter.setVideos(data);
            }
        }
        @Override
        public void onVideoPageAppended(String type, String group) {
            if(adapter != null && "video".equalsIgnoreCase(type) && UGCLibActivity.this.group != null &&
                    UGCLibActivity.this.group.equalsIgnoreCase(group)) {
                loading = false;
                // This callback carries no list, so the rows refresh from the list last passed to
                // setVideos.
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onAudioPageAppended(String type) {

        }

        @Override
        public void onAudioLoaded(String type, List<Attachment> data) {

        }
    };
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        int visibleCount;
        int totalCount;
        int firstVisiblePosition;
        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            super.onScrollStateChanged(view, newState);
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);

            boolean downScroll = dy <= 0;

            visibleCount = layoutManager.getChildCount();
            totalCount = layoutManager.getItemCount();
            firstVisiblePosition = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();

            Log.e("UGCLALog","onScrolled ==> downScroll : " + downScroll);
            Log.e("UGCLALog", "onScrolled ==> visibleItemCount : " + visibleCount + " totalItemCount : " + totalCount + " firstVisiblePosition : " + firstVisiblePosition);

            // Same end-of-list test as the tutorial list: with 3 visible, 8 total and first
            // visible 4, 4 + 3 = 7 reaches 8 - 1 = 7, so another page is requested.
            if (visibleCount > 0 && totalCount > 0 && !downScroll && visibleCount > 0 && firstVisiblePosition + visibleCount >= (totalCount - 1)) {
                loading = true;
                Log.e("UGCLALog","onScrolled ==> calling getVideoOfCatGrp");
                // Uses the same "video" type and current group that the callback's checks accept.
                videoRepository.loadVideoGroup("video",group,true, false);
            }
        }
    };

    private void downloadSelectedVideo() {
        if(selectedVideo != null) {

            try {
                FileStorage s = new FileStorage(this);
                // Every download targets the same temporary file name, "selected.mp4".
                File dest = s.getTempFile("selected.mp4");
                // While a download is still running, a new selection starts nothing and is only
                // logged.
                if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Log.e("MALog", "task is apparantly running");
                } else {
                    // A previous task that is not running is cancelled before it is replaced.
                    if (downloadTask != null) {
                        downloadTask.cancel(true);
                    }
                    downloadTask = new FileDownloadTask(this, dest.getAbsolutePath());
                    // Runs on the shared thread pool rather than the default serial executor, so
                    // it does not queue behind other AsyncTasks; the URL is the same
                    // getCurrencyCode value that bind uses as the playback URI.
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL(selectedVideo.getCurrencyCode()));

                }
            } catch (MalformedURLException e) {
                // A value that does not parse as a URL ends here with a toast, and no task is
                // created.
                Log.e("MALog","MalformedURLException caught while trying to download mp4 : " + e.getMessage());
                Toast.makeText(this,R.string.generic_client_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
    private void openEditor(String path) {
        Intent i = new Intent(this, CamFFmpegActivity2.class);
        i.putExtra("o", keepOriginal);
        i.putExtra("fp", new File(path));
        i.putExtra("type", mediaType);
        // Ratio is width over height, e.g. 16 and 9 give 1.777..., and with neither extra supplied
        // it is 1.0.
        double ar  = aspectWidth / aspectHeight;
        i.putExtra("ar", ar);

        // Request code 11 is the value onActivityResult checks to pick up the editor's output.
        startActivityForResult(i, 11);
    }

    @Override
    public void onDownloadFinished(String outputPath, boolean success, boolean cancelled) {
        Log.e("MALog", "onDownloadResult called success : " + success + " cancelled : " + cancelled);
        // Failure and cancellation both show the connection-error toast and leave the library open
        // for another choice.
        if(!cancelled && success) {
            openEditor(outputPath);
        }else {
            Toast.makeText(this, R.string.generic_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MediaPlayer.OnPreparedListener {

        private VideoView videoView;
        private Button selectButton;
        private ImageButton playButton;
        private ImageView thumbnail;
        private CurrencyInfo video;
        private boolean prepared = false;
        public VideoViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            videoView = (VideoView) itemView.findViewById(R.id.video);
            thumbnail = (ImageView) itemView.findViewById(R.id.image);
            selectButton = (Button) itemView.findViewById(R.id.selection);
            selectButton.setOnClickListener(this);
            playButton = (ImageButton) itemView.findViewById(R.id.play);
            playButton.setOnClickListener(this);
            thumbnail.setOnClickListener(this);
        }

        public void bind(CurrencyInfo rowItem) {
            this.video = rowItem;
            // Holders are reused for other rows, so playback from the previous row is stopped
            // before the new URI is set.
            if(videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            // Cleared until the new video reports prepared; until then only the select button
            // responds.
            prepared = false;
            videoView.setOnPreparedListener(this);
            videoView.setVideoURI(Uri.parse(video.getCurrencyCode()));
            playButton.setImageDrawable(playIcon);
            // Fee and rate serve here as the video's width and height, e.g. 719.6 and 404.5 round
            // to 720 and 405 for the thumbnail request.
            double w = rowItem.getFee(), h = rowItem.getRate();
            String description = rowItem.getLabel();
            // The thumbnail is requested and shown only when the label is non-empty.
            if(description != null && !description.isEmpty()) {
                templateService.loadImage(thumbnail, null, description, (int) (w + 0.5) , (int) (h + 0.5));
                thumbnail.setVisibility(View.VISIBLE);
            }
            ConstraintSet set = new ConstraintSet();
            set.clone((ConstraintLayout) itemView);
            // Width over height as a decimal string, e.g. 1280 and 720 give "1.7777777777777777",
            // which setDimensionRatio applies to the video view.
            String ratio = "" + (w / h);
            Log.e("UGCLALog", "bindData ratio : " + ratio);
            set.setDimensionRatio(R.id.video, ratio);
            // Constraints are cloned from the item layout and applied again on every bind, so a
            // reused row takes on the ratio of the video it now shows.
            set.applyTo((ConstraintLayout) itemView);
        }

        public void pauseIfPlaying() {
            // Acts only while this holder still shows the row that was started; once recycled to
            // another position it leaves its player alone.
            if(playingPosition == getAdapterPosition()) {
                if(videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setImageDrawable(playIcon);
                    thumbnail.setVisibility(View.VISIBLE);
                }
            }
        }


        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.selection) {
                // download the selected video and open it in the editor
                selectedVideo = video;
                downloadSelectedVideo();
                // Rebinding the row goes through bind, which stops its playback and resets its
                // player.
                adapter.notifyItemChanged(getAdapterPosition());
            }else if(prepared) {
                if(videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setImageDrawable(playIcon);
                    thumbnail.setVisibility(View.VISIBLE);
                }else {
                    videoView.start();
                    playButton.setImageDrawable(stopIcon);
                    thumbnail.setVisibility(View.INVISIBLE);
                    // Pauses the row that was playing before, so that only one video plays at a
                    // time.
                    if(playingHolder != null && playingHolder != this) {
                        playingHolder.pauseIfPlaying();
                    }
                    playingHolder = this;
                    playingPosition = getAdapterPosition();
                }
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            if(videoView != null) {
                // Looping keeps the preview running until the user pauses it.
                mp.setLooping(true);
                prepared = true;
                Log.e("UGCLALog","");
            }
        }
    }
    class VideoAdapter extends RecyclerView.Adapter<VideoViewHolder> {
        private LayoutInflater inflater;
        private List<CurrencyInfo> videos;

        public VideoAdapter() {
            inflater = LayoutInflater.from(UGCLibActivity.this);
        }
        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            // Reached only after setVideos, because getItemCount returns 0 while the list is null.
            holder.bind(videos.get(position));
        }

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VideoViewHolder(inflater.inflate(R.layout.video_item, parent, false));
        }

        public void setVideos(List<CurrencyInfo> videos) {
            this.videos = videos;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the RecyclerView shows no rows before the first
            // result.
            return videos == null ? 0: videos.size();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 11) {
            if(resultCode == Activity.RESULT_OK) {
                // Passes the editor's "result" path back to the caller, with img set to false.
                String resultPath = data.getStringExtra("result");
                Intent resultIntent = new Intent();
                resultIntent.putExtra("result", resultPath);
                resultIntent.putExtra("img", false);
                setResult(Activity.RESULT_OK, resultIntent);
            }

            // Finishes whatever the result code, so cancelling the editor also closes the library.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        group = i.getStringExtra("group");
        mediaType = i.getStringExtra("type");
        keepOriginal = i.getBooleanExtra("o", false);
        // The 1.0 defaults keep the aspect ratio at 1.0 when the caller sends no size.
        aspectWidth = i.getDoubleExtra("w",1.0d);
        aspectHeight = i.getDoubleExtra("h",1.0d);
        // any group other than birthday falls back to the marriage library
        if(group == null || !group.equalsIgnoreCase("birthday")){
            group = "marriage";
        }
        setContentView(R.layout.ugc_lib_activity);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new VideoAdapter();
        recyclerView.setAdapter(adapter);

        AppResourceManager services  = AppResourceManager.getInstance(this);
        videoRepository = services.getResourcePool();
        templateService = services.getMemoryCache();
        // Wraps the context in the white tint theme so both vector icons are created with its
        // tint; they are built once and shared by every holder.
        androidx.appcompat.view.ContextThemeWrapper wrapper = new androidx.appcompat.view.ContextThemeWrapper(this, R.style.white_tint_theme);
        playIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_play_24dp, wrapper.getTheme());
        stopIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_stop_24dp, wrapper.getTheme());
    }

    @Override
    protected void onStart() {
        super.onStart();

        recyclerView.addOnScrollListener(scrollListener);
        videoRepository.setListener(videoListener);
        // The listener is set before the first request, so the result reaches this activity's
        // callback.
        videoRepository.loadVideoGroup("video",group,false, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removed on stop and added again in onStart, so no pages are requested while the activity
        // is stopped.
        recyclerView.removeOnScrollListener(scrollListener);
    }
}

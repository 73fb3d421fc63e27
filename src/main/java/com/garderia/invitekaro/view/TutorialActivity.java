/*
 * Lists the app's tutorial videos in a vertical list and loads more as the user scrolls toward the
 * end. onCreate builds the list with an empty adapter and takes the media repository from the
 * resource manager. onStart attaches the scroll listener, registers the video callback and asks
 * for the "AppTutorials" group. The callback fills or refreshes the adapter only for that group
 * with a blank category. The scroll listener asks the repository for another page once the end of
 * the list is near, and the close button finishes the activity.
 */
package com.garderia.invitekaro.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.MediaRepository;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.model.Attachment;
import com.garderia.invitekaro.model.CurrencyInfo;
import com.garderia.invitekaro.view.tutorial.TutorialVideoAdapter;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private TutorialVideoAdapter adapter;

    /**
     * Set to true when a page request starts and back to false when this group's results arrive.
     */
    private boolean loading;
    /**
     * Group name sent with every repository request and compared, ignoring case, with the group of
     * each result.
     */
    private String group = "AppTutorials";

    private RecyclerView.LayoutManager layoutManager;
    private MediaRepository videoRepository;
    AppResourceManager services;
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.btnCloseHelp) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The navigation bar colour can only be set from Lollipop on, so older versions keep the
        // default.
        if(AppUtils.isAtLeastLollipop()) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.transparent_black));
        }
        setContentView(R.layout.activity_tutorial);


        services  = AppResourceManager.getInstance(this);
        videoRepository = services.getResourcePool();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Starts with an empty list so the RecyclerView has an adapter before the first result
        // arrives; the callback then supplies the videos.
        adapter = new TutorialVideoAdapter(this, new ArrayList<>());
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnCloseHelp).setOnClickListener(closeListener);
    }

    MediaRepository.MediaCallback videoListener = new MediaRepository.MediaCallback() {

        @Override
        public void onAudioLoaded(String group, List<Attachment> data) {

        }
        @Override
        public void onVideoLoaded(String group, String category, List<CurrencyInfo> data) {
            Log.e("UGCLALog", "onVideoQueryResult ==> group : " + category + " TutorialActivity.this.group : " + TutorialActivity.this.group);
            // Results for any other group, or with a non-blank category, are ignored; the requests
            // from this activity always pass a null category.
            if(adapter != null && TutorialActivity.this.group != null &&
                    TutorialActivity.this.group.equalsIgnoreCase(group) && AppUtils.isBlank(category)) {
                Log.e("UGCLALog", "setting data in adapter");
                loading = false;
                adapter.setVideos(data);
            }
        }
        @Override
        public void onVideoPageAppended(String group, String category) {
            if(adapter != null && TutorialActivity.this.group != null &&
                    TutorialActivity.this.group.equalsIgnoreCase(group) && AppUtils.isBlank(category)) {
                loading = false;
                // This callback carries no data, so only a refresh of the rows the adapter already
                // holds is requested.
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onAudioPageAppended(String group) {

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

            // True for zero or negative dy; the page check below therefore runs only while dy is
            // positive, that is, while the list moves toward its later items.
            boolean downScroll = dy <= 0;

            visibleCount = layoutManager.getChildCount();
            totalCount = layoutManager.getItemCount();
            firstVisiblePosition = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();

            Log.e("UGCLALog","onScrolled ==> downScroll : " + downScroll);
            Log.e("UGCLALog", "onScrolled ==> visibleItemCount : " + visibleCount + " totalItemCount : " + totalCount + " firstVisiblePosition : " + firstVisiblePosition);

            // Requests more once the last visible row reaches the second-to-last item: with 4
            // visible, 10 total and first visible 5, 5 + 4 = 9 is at least 9, so a page is
            // requested; with first visible 4 the sum 8 falls short.
            if (visibleCount > 0 && totalCount > 0 && !downScroll && visibleCount > 0 && firstVisiblePosition + visibleCount >= (totalCount - 1)) {
                loading = true;
                Log.e("UGCLALog","onScrolled ==> calling getVideoOfCatGrp");
                // Asks for the same group with the null category the callback checks for, passing
                // true, false where onStart passes false, true.
                videoRepository.loadVideoGroup(group,null,true, false);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Added on each start and removed in onStop, so scrolling triggers no page requests while
        // the activity is stopped.
        recyclerView.addOnScrollListener(scrollListener);
        videoRepository.setListener(videoListener);
        // The listener is set just before the request, so the result is delivered to this
        // activity's callback.
        videoRepository.loadVideoGroup(group,null,false, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        recyclerView.removeOnScrollListener(scrollListener);
    }
}

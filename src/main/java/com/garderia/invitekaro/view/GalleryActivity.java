/*
 * Lets the user pick media from an Images tab and a Videos tab and returns the choice through
 * setResult. A GalleryLoadTask started in onStart fills both tabs once it reports the image and
 * video paths. The adapter records each tab fragment's tag so the fragments can be found again. A
 * choice leaves through buttonClick (checked images), onItemOpened (one image) or onItemPicked
 * (one video). Each of these finishes with a "paths" extra and an "isImg" flag.
 */
package com.garderia.invitekaro.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.collection.SimpleArrayMap;

import com.garderia.invitekaro.GalleryLoadTask;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.model.Attachment;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class GalleryActivity extends AppCompatActivity implements GalleryFragment.GalleryListener {

    private ViewPager viewPager;
    /**
     * Null until the load task reports; once both lists are set, later onStart calls skip loading.
     */
    private List<String> imagePaths;
    private List<String> videoPaths;
    private GalleryLoadTask loadTask;
    private GalleryPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);
        viewPager = findViewById(R.id.pager);
        pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A load cancelled in onStop before it reported leaves the lists null, so the next onStart
        // loads again.
        if (imagePaths == null || videoPaths == null) {
            // Only the combined image-and-video callback does anything; the three single-type
            // callbacks are left empty.
            loadTask = new GalleryLoadTask(this, new GalleryLoadTask.MediaListener() {
                @Override
                public void onAudioItems(List<Attachment> attachments) {
                }

                @Override
                public void onImagePaths(List<String> paths) {
                }

                @Override
                public void onVideoPaths(List<String> paths) {
                }

                @Override
                public void onImageAndVideoPaths(List<String> imagePaths, List<String> videoPaths) {
                    GalleryActivity.this.imagePaths = imagePaths;
                    GalleryActivity.this.videoPaths = videoPaths;
                    // Fragments are found by the tags recorded in instantiation. The pager lays its
                    // pages out before a posted task runs; a page still missing then is skipped.
                    if (pagerAdapter != null) viewPager.post(() -> {
                        GalleryFragment f1 = (GalleryFragment) pagerAdapter.getImageFragment();
                        if (f1 != null)
                            f1.setItems(GalleryActivity.this.imagePaths);
                        GalleryFragment f2 = (GalleryFragment) pagerAdapter.getVideoFragment();
                        if (f2 != null)
                            f2.setItems(GalleryActivity.this.videoPaths);
                    });
                }
            }, 73);
            loadTask.execute();
        }
    }

    /**
     * On the Images page the checked paths are returned; on the Videos page only a notice is
     * shown.
     */
    public void buttonClick(View v) {
        int current = viewPager.getCurrentItem();
        switch (current) {
            case 0:
                GalleryFragment fragment = (GalleryFragment) pagerAdapter.getImageFragment();
                // The selection map's keys are the chosen paths; it is read by index using keyAt(i).
                SimpleArrayMap<String, Boolean> images = fragment.getSelectedItems();
                int size = images.size();
                // With nothing checked the activity stays open and a toast asks for a selection.
                if (size > 0) {
                    String[] paths = new String[size];
                    for (int i = 0; i < size; i++)
                        paths[i] = images.keyAt(i);
                    Intent i = new Intent();
                    // Images go back as a String array, even when only one is checked.
                    i.putExtra("paths", paths);
                    i.putExtra("isImg", true);
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    Toast.makeText(this, R.string.no_image_selected,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                // The video tab always reports that nothing was selected; only onItemPicked hands
                // back a video.
                Toast.makeText(this, R.string.no_video_selected, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a running task is cancelled; cancel(true) also interrupts its thread.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
            loadTask.cancel(true);
    }

    @Override
    public void onItemOpened(String path) {
        Intent intent = new Intent();
        intent.putExtra("paths", new String[]{path});
        intent.putExtra("isImg", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onItemPicked(String path) {
        Intent intent = new Intent();
        intent.putExtra("paths", path);
        intent.putExtra("isImg", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    static class GalleryPagerAdapter extends FragmentPagerAdapter {

        /**
         * Kept so the tab fragments can be looked up later by their recorded tags.
         */
        private FragmentManager fragmentManager;
        private String imageTag, videoTag;

        GalleryPagerAdapter(FragmentManager fm) {
            // 1: only the current fragment is resumed
            super(fm, 1);
            fragmentManager = fm;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    imageTag = fragment.getTag();
                    break;
                case 1:
                    videoTag = fragment.getTag();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The count is fixed: page 0 is images and page 1 is videos.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Images";
                default:
                    return "Videos";
            }
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return GalleryFragment.newInstance(97);
                default:
                    return GalleryFragment.newInstance(89);
            }
        }

        /**
         * Returns null until instantiateItem has run for page 0; the video lookup below works the
         * same way for page 1.
         */
        public Fragment getImageFragment() {
            if (imageTag != null)
                return fragmentManager.findFragmentByTag(imageTag);
            return null;
        }

        public Fragment getVideoFragment() {
            if (videoTag != null)
                return fragmentManager.findFragmentByTag(videoTag);
            return null;
        }
    }
}

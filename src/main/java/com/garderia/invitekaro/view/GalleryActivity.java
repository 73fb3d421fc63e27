package com.garderia.invitekaro.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.d_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.i_2;
import androidx.fragment.app.m;
import androidx.viewpager.widget.ViewPager;

import b.e.g_2;

import com.garderia.invitekaro.GalleryLoadTask;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.model.Attachment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

/**
 * Lets the user pick gallery images, returning them to the caller as a "paths" string array with
 * "isImg".
 */
public class GalleryActivity extends d_2 implements GalleryFragment.OnMediaSelectedListener {

    private ViewPager viewPager;
    private List<String> imagePaths;
    private List<String> videoPaths;
    private GalleryLoadTask loadTask;
    private GalleryPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);
        FloatingActionButton fab = findViewById(R.id.next);
        viewPager = findViewById(R.id.pager);
        pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Media is loaded only until both lists are filled, so a later restart reuses what was
        // already loaded.
        if (imagePaths == null || videoPaths == null) {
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
                    // Fragments are found by the tags recorded in instantiation. Before a page has
                    // been instantiated, the getter returns null and setPaths would throw.
                    if (pagerAdapter != null) {
                        GalleryFragment f1 = (GalleryFragment) pagerAdapter.getImageFragment();
                        f1.setPaths(GalleryActivity.this.imagePaths);
                        GalleryFragment f2 = (GalleryFragment) pagerAdapter.getVideoFragment();
                        f2.setPaths(GalleryActivity.this.videoPaths);
                    }
                }
            }, 73);
            loadTask.execute();
        }
    }

    public void buttonClick(View v) {
        int current = viewPager.getCurrentItem();
        switch (current) {
            case 0:
                GalleryFragment fragment = (GalleryFragment) pagerAdapter.getImageFragment();
                // The selection map's keys are the chosen paths; g_2 is read by index using i(i).
                g_2<String, Boolean> images = fragment.getSelectedPaths();
                int size = images.size();
                if (size > 0) {
                    String[] paths = new String[size];
                    for (int i = 0; i < size; i++)
                        paths[i] = images.i(i);
                    Intent i = new Intent();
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
                // The video tab always reports that nothing was selected; only returnVideo hands
                // back a video.
                Toast.makeText(this, R.string.no_video_selected, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a running load is cancelled. A pending one still runs, and its callback can arrive
        // after stop.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
            loadTask.cancel(true);
    }

    @Override
    public void returnImage(String path) {
        Intent intent = new Intent();
        intent.putExtra("paths", new String[]{path});
        intent.putExtra("isImg", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void returnVideo(String path) {
        Intent intent = new Intent();
        // A video returns a single String under "paths", unlike the String array used for images,
        // so the caller must read by type.
        intent.putExtra("paths", path);
        intent.putExtra("isImg", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    static class GalleryPagerAdapter extends m {

        private i_2 fragmentManager;
        private String imageTag, videoTag;

        GalleryPagerAdapter(i_2 fm) {
            // 1: only the current fragment is resumed
            super(fm, 1);
            fragmentManager = fm;
        }

        @Override
        public Object g(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.g(container, position);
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
        public int c() {
            return 2;
        }

        @Override
        public CharSequence e(int position) {
            switch (position) {
                case 0:
                    return "Images";
                default:
                    return "Videos";
            }
        }

        @Override
        public Fragment q(int position) {
            switch (position) {
                case 1:
                    return GalleryFragment.newInstance(97);
                default:
                    return GalleryFragment.newInstance(89);
            }
        }

        public Fragment getImageFragment() {
            if (imageTag != null)
                return fragmentManager.e(imageTag);
            return null;
        }

        public Fragment getVideoFragment() {
            if (videoTag != null)
                return fragmentManager.e(videoTag);
            return null;
        }
    }
}

/*
 * Runs a step-by-step form wizard: a ViewPager shows one FormFragment per JSON form from
 * CardActivity.getForms(), and a StateProgressBar tracks the current page. Leaving the first page
 * starts a ZipDownloadTask. That task's listener callbacks update assetReady, inProgress, the
 * circular progress and the task button. Completing the last form opens DesignPreviewActivity2
 * only once assetReady is set. In edit mode the pager opens directly at the form whose "mid" or
 * "tid" element matches the given id. Activity and permission results are passed on to whatever
 * PermissionRequester was registered through setPermissionRequest.
 */
package com.garderia.invitekaro.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.LoadingListener;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.ZipDownloadTask;
import com.garderia.invitekaro.permission.PermissionRequester;
import com.garderia.stateprogressbar.CircularProgress;
import com.garderia.stateprogressbar.StateProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormActivity extends CardActivity implements FormFragment.FormHost,
        ZipDownloadTask.ZipDownloadListener {

    private ViewPager viewPager;
    /**
     * Forms in page order; index i is pager page i and state states[i], and its length sets the
     * page count.
     */
    private JSONObject[] forms2;
    private FormPagerAdapter adapter;
    private StateProgressBar stateProgressBar;
    /**
     * Every StateNumber value, indexed by page position, so page 2 shows states[2].
     */
    private StateProgressBar.StateNumber[] states;
    private CircularProgress circularProgress;
    private ProgressBar progressBar;
    private ImageButton taskButton;
    private ZipDownloadTask downloadTask;
    /**
     * Set only by onDownloadSuccess; it gates the move to the preview from the last form.
     */
    private boolean assetReady = false;
    /**
     * True from the moment a download starts until success, cancel or failure clears it; read by
     * canPickMedia, buttonClick and the last-form branch.
     */
    private boolean inProgress = false;
    private boolean purchase = false;
    /**
     * Read from the intent; it picks the starting form in onCreate and makes back close the
     * activity at once.
     */
    private boolean editVenue;
    private String cid;
    private PermissionRequester permissionCallback;
    /**
     * Stored together with the callback, but only getRequestCode reads it.
     */
    private int requestCode;
    /**
     * On each page change, every recorded fragment that is a LoadingListener is told whether it is
     * the selected page, so only that page is set loading.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (adapter != null) {
                SparseArray<Fragment> fragments = adapter.getFragments();
                if (fragments == null) {
                    Fragment fragment = (Fragment) adapter.instantiateItem(viewPager, position);
                    if (fragment instanceof LoadingListener) {
                        LoadingListener l = (LoadingListener) fragment;
                        l.setLoading(true);
                    }
                } else {
                    for (int i = 0; i < fragments.size(); i++) {
                        Fragment fragment = fragments.valueAt(i);
                        if (fragment instanceof LoadingListener) {
                            LoadingListener l = (LoadingListener) fragment;
                            // Keys in the sparse array are page positions, so the key at this
                            // index is compared with the selected position.
                            l.setLoading(fragments.keyAt(i) == position);
                        }
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            purchase = intent.getBooleanExtra("purchase", false);
            editVenue = intent.getBooleanExtra("edit_venue", false);
            cid = intent.getStringExtra("id");
            Log.e("FCBug", "FormActivity ==> mEditVenue : " + editVenue + " cid : " + cid);
        }
        forms2 = CardActivity.getForms();
        Log.e("CrFFLog", "FormActivity onCreate ==> forms is not null? : " + (forms2 != null) );
        setContentView(R.layout.form_activity);
        taskButton = findViewById(R.id.task_button);
        viewPager = findViewById(R.id.viewpager);
        stateProgressBar = findViewById(R.id.form_state);
        circularProgress = findViewById(R.id.progress);
        progressBar = findViewById(R.id.iprogress);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Converts 8dp to pixels, rounding to nearest with +0.5 and truncation; at density 1.33
        // that is 10.64 + 0.5 = 11.14, giving 11.
        int px8 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                dm) + 0.5f);
        circularProgress.setProgressStrokeWidth(px8);
        // SP units use the scaled density, so the 12sp text size follows the user's font scale as
        // well as screen density.
        int px2 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                dm) + 0.5f);
        circularProgress.setTextSize(px2);
        // The two-argument getColor with a theme exists from API 23; older devices use the
        // one-argument form.
        int grey = AppUtils.isAtLeastMarshmallow() ? resources.getColor(R.color.progress_grey, null) :
                resources.getColor(R.color.progress_grey);
        circularProgress.setTextColor(grey);
        int blue = AppUtils.isAtLeastMarshmallow() ? resources.getColor(R.color.blue_button, null) :
                resources.getColor(R.color.blue_button);
        circularProgress.setProgressColor(blue);
        states = StateProgressBar.StateNumber.values();
        try {
            // The last state is the one at index forms.length - 1, so three forms give states[2];
            // with no forms, or more forms than states, the exception is only logged.
            stateProgressBar.setMaxStateNumber(states[forms2.length - 1]);
        } catch (Exception e) {
            Log.e("FALog", "Exception caught : " + e.getMessage());
        }
        stateProgressBar.setCurrentStateNumber(states[0]);
        stateProgressBar.enableAnimationToCurrentState(true);
        stateProgressBar.setAnimationDuration(3000);
        stateProgressBar.checkStateCompleted(true);
        // Stays 0 unless edit mode finds a matching element, so the wizard normally opens on the
        // first form.
        int idx = 0;
        // get the correct form from the forms to be loaded
        try {
            Log.e("FELog", "mEditVenue : " + editVenue + " cid : " + cid);
            // The search runs only in edit mode with forms present and a non-blank id.
            if (editVenue && forms2 != null && !AppUtils.isBlank(cid)) {
                outer :
                for (int i = 0, formLength = forms2.length; i < formLength; i++) {
                    // Each form's "mid" array is checked before its "tid" array. The first element
                    // whose trimmed "cid" equals the id, ignoring case, ends both loops. For
                    // example id "abc" matching " ABC " in form 2 opens page 2 and states[2].
                    if (forms2[i].has("mid")) {
                        JSONArray mediaElements = forms2[i].getJSONArray("mid");
                        for (int i1 = 0, length = mediaElements.length(); i1 < length; i1++) {
                            JSONObject medElem = mediaElements.getJSONObject(i1);
                            if (cid.equalsIgnoreCase(medElem.getString("cid").trim())) {
                                idx = i;
                                String formType = forms2[idx].optString("type");
                                Log.e("FCBug", "FormActivity medElem cid : " + cid + " idx : " + idx + " formType : " + formType);
                                // The adapter gets formType and cid before it is attached, so
                                // every fragment it creates receives them.
                                adapter = new FormPagerAdapter(getSupportFragmentManager());
                                adapter.setFormParams(formType, cid);
                                viewPager.setAdapter(adapter);
                                // Must follow setAdapter; the pager has no pages to select before
                                // that.
                                viewPager.setCurrentItem(idx);
                                stateProgressBar.setCurrentStateNumber(states[idx]);
                                break outer;
                            }
                        }
                    }
                    if (forms2[i].has("tid")) {
                        JSONArray textElements = forms2[i].getJSONArray("tid");
                        for (int i1 = 0, length = textElements.length(); i1 < length; i1++) {
                            JSONObject textElem = textElements.getJSONObject(i1);
                            if (cid.equalsIgnoreCase(textElem.getString("cid").trim())) {
                                idx = i;
                                String formType = forms2[idx].optString("type");
                                Log.e("FCBug", "FormActivity textElem cid : " + cid + " idx : " + idx + " formType : " + formType);
                                adapter = new FormPagerAdapter(getSupportFragmentManager());
                                adapter.setFormParams(formType, cid);
                                viewPager.setAdapter(adapter);
                                viewPager.setCurrentItem(idx);
                                stateProgressBar.setCurrentStateNumber(states[idx]);
                                break outer;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("FALog", "onCreate ==> JSONException caught : " + e.getMessage());
        }
        // Reached when not editing, when nothing matched or after a JSON error; this adapter has
        // null formType and cid and the pager stays on page 0.
        if (adapter == null) {
            adapter = new FormPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(adapter);
        }
    }

    @Override
    public JSONObject getFormJson(int position) {
        if (forms2 != null)
            return forms2[position];
        Log.e("CrFFLog", "forms is null!!!");
        return new JSONObject();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on whatever their request code; the registered requester must filter
        // them itself.
        if (permissionCallback != null) {
            permissionCallback.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionCallback != null) {
            permissionCallback.handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is active only between onStart and onStop.
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        viewPager.addOnPageChangeListener(pageChangeListener);
        // The download is cancelled only when the activity is finishing, so a stop while it stays
        // alive leaves the download running.
        if (downloadTask != null && isFinishing() && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            downloadTask.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode back exits instead of stepping through earlier forms.
        if (editVenue) {
            finish();
            return;
        }
        // Steps back one page with state animation off, so the bar jumps; on page 0 the default
        // back handling runs.
        int prev = viewPager.getCurrentItem() - 1;
        if (prev >= 0) {
            stateProgressBar.enableAnimationToCurrentState(false);
            viewPager.setCurrentItem(prev);
            stateProgressBar.setCurrentStateNumber(states[prev]);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onFormReady() {
        int current = viewPager.getCurrentItem();
        // With 4 forms, pages 0 to 2 advance and page 3 is treated as the last.
        if (current < forms2.length - 1) {
            int next = current + 1;
            viewPager.setCurrentItem(next);
            stateProgressBar.setCurrentStateNumber(states[next]);
            // The asset download starts only when leaving page 0.
            if (current == 0) {
                if (downloadTask != null) {
                    AsyncTask.Status status = downloadTask.getStatus();
                    // A running or finished task is kept. Only a PENDING task gets past this
                    // check; it is cancelled and replaced.
                    if (status == AsyncTask.Status.FINISHED || status == AsyncTask.Status.RUNNING)
                        return;
                    downloadTask.cancel(false);
                    // Set before execute so canPickMedia already returns false while the task is
                    // starting up.
                    inProgress = true;
                    downloadTask = new ZipDownloadTask(this, CardActivity.getAllFrameNames(),
                            CardActivity.getAllZipUrls(), CardActivity.getAllSizes());
                    downloadTask.execute();
                } else {
                    inProgress = true;
                    downloadTask = new ZipDownloadTask(this, CardActivity.getAllFrameNames(),
                            CardActivity.getAllZipUrls(), CardActivity.getAllSizes());
                    downloadTask.execute();
                }
            }
        } else {
            // The preview receives the purchase flag, and finish removes the wizard from the back
            // stack.
            if (assetReady) {
                Intent intent = new Intent(this, DesignPreviewActivity2.class);
                intent.putExtra("purchase", purchase);
                startActivity(intent);
                finish();
            } else if (inProgress) {
                i.a.a.b_2.b_3 builder = i.a.a.b_2.c(this);
                builder.j(getResources().getString(R.string.asset_download_in_progress));
                builder.e(R.color.google_normal);
                builder.g(R.layout.layout_custom_cookie);
                builder.h(5000L);
                builder.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
                builder.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                builder.f(48);
                builder.k();
            }
        }
    }

    @Override
    public boolean canPickMedia() {
        return assetReady || !inProgress;
    }

    /**
     * The task button toggles the download: while it runs it cancels and resets the ring.
     * Otherwise, when idle or after a failure or cancel, it starts a fresh task. Once assetReady
     * is true the button does nothing.
     */
    public void buttonClick(View view) {
        if (view.getId() == R.id.task_button) {
            Log.e("tbLog", "assetReady : " + assetReady + " inProgress : " + inProgress);
            if (!assetReady) {
                if (inProgress) {
                    if (downloadTask != null)
                        downloadTask.cancel(false);
                    circularProgress.setProgress(0);
                    taskButton.setImageResource(R.drawable.ic_download_24dp);
                } else {
                    if (downloadTask != null)
                        downloadTask.cancel(false);
                    // inProgress is not set here; onDownloadStarted sets it.
                    downloadTask = new ZipDownloadTask(this, CardActivity.getAllFrameNames(),
                            CardActivity.getAllZipUrls(), CardActivity.getAllSizes());
                    downloadTask.execute();
                    taskButton.setImageResource(R.drawable.cancel);
                }
            }
        }
    }

    @Override
    public void onDownloadStarted() {
        inProgress = true;
        circularProgress.setShowText(true);
        circularProgress.setVisibility(View.VISIBLE);
        taskButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressComplete() {
        circularProgress.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDownloadSuccess() {
        assetReady = true;
        inProgress = false;
        circularProgress.setProgress(100);
        circularProgress.setShowText(false);
        circularProgress.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        taskButton.setImageResource(R.drawable.ic_check_24dp);
    }

    @Override
    public void onDownloadCancelled() {
        taskButton.setImageResource(R.drawable.ic_download_24dp);
        circularProgress.setProgress(100);
        circularProgress.setShowText(false);
        circularProgress.setVisibility(View.VISIBLE);
        inProgress = false;
    }

    @Override
    public void onFailure() {
        assetReady = false;
        inProgress = false;
        circularProgress.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDownloadProgress(int progress) {
        Log.e("FALog", "onProgress called : " + progress);
        circularProgress.setProgress(progress);
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * A later call replaces the earlier requester and code; only one callback receives results at
     * a time.
     */
    public void setPermissionRequest(int requestCode, PermissionRequester callback) {
        this.permissionCallback = callback;
        this.requestCode = requestCode;
    }

    /**
     * Creates one FormFragment per form and records created fragments by position so the page
     * listener can reach them.
     */
    class FormPagerAdapter extends FragmentPagerAdapter {

        private String cid;
        private String formType;
        /**
         * Keyed by page position; filled in getItem and emptied in destroyItem.
         * FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for
         * that position, so a fragment the manager restores is not entered here.
         */
        private SparseArray<Fragment> fragments = new SparseArray<>();

        public FormPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }

        @Override
        public int getCount() {
            // The page count follows the forms array; with no forms the pager is empty.
            return forms2 == null ? 0 : forms2.length;
        }

        @Override
        public Fragment getItem(int i) {
            // Every page receives the same cid and formType, and both are null unless
            // setFormParams was called.
            FormFragment fragment = FormFragment.newInstance(forms2[i], i, cid, formType);
            fragments.put(i, fragment);
            return fragment;
        }

        public void setFormParams(String formType, String cid) {
            this.cid = cid;
            this.formType = formType;
        }

        public SparseArray<Fragment> getFragments() {
            return fragments;
        }
    }
}

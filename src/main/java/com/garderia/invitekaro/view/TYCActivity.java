/*
 * Hosts one card-grid fragment under a "thank you" screen and relays every template-loading result
 * to it. onCreate inflates the layout, fits the container around the system bars, adds the
 * fragment with this activity's class name as its tag, and takes the template loader from the
 * resource manager. onStart then registers the relay callback on that loader. Each callback method
 * looks the fragment up by that same tag and forwards the call only when the fragment implements
 * the callback interface, so results that arrive while no such fragment is attached are ignored.
 */
package com.garderia.invitekaro.view;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.collection.ArrayMap;
import androidx.core.view.ViewCompat;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.model.InviteEvent;

import java.util.List;

import org.json.JSONObject;

public class TYCActivity extends SignInActivity {
    /**
     * Template loader taken from the resource manager in onCreate; onStart registers the relay
     * callback on it, so it must be assigned first.
     */
    private TemplateLoader templateService;

    private FrameLayout fragmentContainer;
    /**
     * Last bottom and top system-bar insets in pixels, rewritten by the insets listener each time
     * insets are applied.
     */
    private int bottomInset;
    private int topInset;
    private FragmentManager fragmentManager;
    // forwards every template result to the hosted fragment
    private TemplateLoader.TemplateCallback callback = new TemplateLoader.TemplateCallback() {
        @Override
        public void onCacheHit(int orientation, String type, String group, String path) {
            // The lookup tag must match the one used when the fragment is added in onCreate; with
            // any other tag the lookup returns null and the instanceof test skips the call.
            Fragment fragment = fragmentManager.findFragmentByTag(TYCActivity.class.getName());
            if(fragment instanceof  TemplateLoader.TemplateCallback) {
                ((TemplateLoader.TemplateCallback)fragment).onCacheHit(orientation, type, group, path);
            }
        }

        @Override
        public void onRemindersResult(ArrayMap<String, List<InviteEvent>> eventMap, ArrayMap<String, InviteEvent> singleEvents, boolean noRange, String reminderId) {

        }

        @Override
        public void onGroupsResult(String type, String[] groups) {
            Fragment fragment = fragmentManager.findFragmentByTag(TYCActivity.class.getName());
            if(fragment instanceof  TemplateLoader.TemplateCallback) {
                ((TemplateLoader.TemplateCallback)fragment).onGroupsResult(type, groups);
            }

        }

        @Override
        public void onItemsResult(int viewType, String type, List<JSONObject> data, String[] sub, boolean append) {
            Log.e("TYLog", "onTemplateResult called !!");
            Fragment fragment = fragmentManager.findFragmentByTag(TYCActivity.class.getName());
            if(fragment instanceof  TemplateLoader.TemplateCallback) {
                ((TemplateLoader.TemplateCallback)fragment).onItemsResult(viewType, type, data, sub, append);
            }
        }

        @Override
        public void onTemplatesResult(int orientation, String type, String mediaName, List<JSONObject> data) {
            Log.e("TYLog", "onTemplateOfGrpResult called !!");
            Fragment fragment = fragmentManager.findFragmentByTag(TYCActivity.class.getName());
            if(fragment instanceof  TemplateLoader.TemplateCallback) {
                ((TemplateLoader.TemplateCallback)fragment).onTemplatesResult(orientation, type, mediaName, data);
            } else {
                // Reached both when no fragment holds the tag and when the fragment does not
                // implement the callback interface.
                Log.e("TYLog", "fragment is null!!!");
            }
        }

        @Override
        public void onError2(int viewType, String type, String[] sub, boolean append) {
            Log.e("TYLog", "onError called!!");
            Fragment fragment = fragmentManager.findFragmentByTag(TYCActivity.class.getName());
            if(fragment instanceof  TemplateLoader.TemplateCallback) {
                ((TemplateLoader.TemplateCallback)fragment).onError2(viewType, type, sub, append);
            }
        }

        @Override
        public void onMoreItemsResult(int orientation, String type, String mediaName, String[] mediaTypes, boolean append) {
            Fragment fragment = fragmentManager.findFragmentByTag(TYCActivity.class.getName());
            if(fragment instanceof  TemplateLoader.TemplateCallback) {
                ((TemplateLoader.TemplateCallback)fragment).onMoreItemsResult(orientation, type, mediaName, mediaTypes, append);
            }
        }

        @Override
        public void onPurchaseStatus(String[] mediaName) {
            Fragment fragment = fragmentManager.findFragmentByTag(TYCActivity.class.getName());
            if(fragment instanceof  TemplateLoader.TemplateCallback) {
                ((TemplateLoader.TemplateCallback)fragment).onPurchaseStatus(mediaName);
            }
        }

        @Override
        public void onConfigResult(JSONObject res) {
            Fragment fragment = fragmentManager.findFragmentByTag(TYCActivity.class.getName());
            if(fragment instanceof  TemplateLoader.TemplateCallback) {
                ((TemplateLoader.TemplateCallback)fragment).onConfigResult(res);
            }
        }
    };
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.tyc_activity);

        final Guideline guideline = findViewById(R.id.top);
        fragmentContainer = findViewById(R.id.fragment_container);

        // Converts 8dp to pixels and rounds to the nearest whole pixel, e.g. density 1.33 gives
        // 10.64, plus 0.5 is 11.14, cast to 11.
        final int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics())   + 0.5f);
        ViewCompat.setOnApplyWindowInsetsListener(fragmentContainer, (view, insets) -> {
            bottomInset = insets.getSystemWindowInsetBottom();
            topInset = insets.getSystemWindowInsetTop();

            // Keeps the current top padding and pads the bottom by the system inset plus the
            // margin, so the last content clears the navigation bar; the top inset moves the
            // guideline instead of padding the container.
            view.setPadding(0, view.getPaddingTop(), 0, bottomInset + margin);
            guideline.setGuidelineBegin(topInset);

            // The insets are passed on from here, consumed.
            return insets.consumeSystemWindowInsets();
        });
        AppResourceManager services = AppResourceManager.getInstance(this);
        TextView title = (TextView) findViewById(R.id.title);
        // The title uses font index 0 from the shared resource manager.
        title.setTypeface(services.getFont(0));
        fragmentManager = getSupportFragmentManager();
        // Only on first creation: after recreation the fragment manager restores the fragment
        // under its tag, and adding another would put a second copy under the same tag.
        if(b == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, CardGridFragment.newInstance("thank you", null, 0), TYCActivity.class.getName());
            transaction.commit();
        }

        templateService = services.getMemoryCache();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start, so results from the loader reach whichever fragment currently
        // holds the tag.
        templateService.setCallback(callback);

    }


}

/*
 * Hosts a PurchaseFragment for choosing a card for a reminder or a countdown, and passes template
 * loader results on to it. onCreate reads remType, sets the title and adds the fragment once;
 * onStart registers purchaseListener on the shared TemplateLoader and, while no customer id is
 * known, starts sign-in. Each purchaseListener callback looks up the fragment currently in
 * fragment_container and forwards the call only when that fragment has the needed type, so results
 * with no matching fragment are dropped. After sign-in, loginListener stores the customer id and
 * calls onPageSelected(0) on a PurchaseFragment.
 */
package com.garderia.invitekaro.view;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.model.InviteEvent;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;

import org.json.JSONObject;

public class CDPurchaseActivity extends SignInActivity
{
    /**
     * The TemplateLoader taken from AppResourceManager's memory cache; this same instance gets the
     * callback in onStart.
     */
    private TemplateLoader paymentManager;
    /**
     * Null until sign-in succeeds; onStart checks it so that sign-in is not repeated once an id is
     * known.
     */
    private String customerId;
    /**
     * Read from the intent with a default of 2; the value 5 selects "reminder" for the title and
     * any other value selects "countdown".
     */
    private int remType;

    private AuthCallback loginListener = new AuthCallback()
    {
        @Override
        public void onAuthResult(boolean success, FirebaseUser user, String custId, boolean isSignIn)
        {
            // A failed sign-in shows a toast and leaves customerId null, so the next onStart tries
            // again.
            if (isSignIn)
            {
                customerId = custId;
                // The fragment is looked up on each callback instead of kept, so the result
                // reaches whatever fragment the container holds at that moment.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment instanceof PurchaseFragment)
                {
                    PurchaseFragment purchaseFragment = (PurchaseFragment) fragment;
                    purchaseFragment.onPageSelected(0);
                }
            }
            else
                Toast.makeText(CDPurchaseActivity.this, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(String errorMsg)
        {

        }
    };
    /**
     * Each method repeats one pattern: find the container's fragment and forward the same
     * arguments only if it implements TemplateCallback.
     */
    private TemplateLoader.TemplateCallback purchaseListener = new TemplateLoader.TemplateCallback() {
        @Override
        public void onConfigResult(JSONObject config)
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof TemplateLoader.TemplateCallback)
            {
                TemplateLoader.TemplateCallback callback = (TemplateLoader.TemplateCallback) fragment;
                callback.onConfigResult(config);
            }
        }

        @Override
        public void onGroupsResult(String groupType, String[] groups)
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof TemplateLoader.TemplateCallback)
            {
                TemplateLoader.TemplateCallback callback = (TemplateLoader.TemplateCallback) fragment;
                callback.onGroupsResult(groupType, groups);
            }
        }

        @Override
        public void onCacheHit(int type, String groupType, String group, String items)
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof TemplateLoader.TemplateCallback)
            {
                TemplateLoader.TemplateCallback callback = (TemplateLoader.TemplateCallback) fragment;
                callback.onCacheHit(type, groupType, group, items);
            }
        }

        @Override
        public void onItemsResult(int type, String itemType, List<JSONObject> items, String[] route, boolean preFetch)
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof TemplateLoader.TemplateCallback)
            {
                TemplateLoader.TemplateCallback callback = (TemplateLoader.TemplateCallback) fragment;
                callback.onItemsResult(type, itemType, items, route, preFetch);
            }
        }

        @Override
        public void onError2(int code, String type, String[] path, boolean cacheFetch)
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof TemplateLoader.TemplateCallback)
            {
                TemplateLoader.TemplateCallback callback = (TemplateLoader.TemplateCallback) fragment;
                callback.onError2(code, type, path, cacheFetch);
            }
        }

        @Override
        public void onPurchaseStatus(String[] strings)
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof TemplateLoader.TemplateCallback)
            {
                TemplateLoader.TemplateCallback callback = (TemplateLoader.TemplateCallback) fragment;
                callback.onPurchaseStatus(strings);
            }
        }

        @Override
        public void onMoreItemsResult(int type, String id, String message, String[] route, boolean allItems)
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // onMoreItemsResult is forwarded only to a PurchaseFragment, not to any TemplateCallback.
            if (fragment instanceof PurchaseFragment)
            {
                PurchaseFragment purchaseFragment = (PurchaseFragment) fragment;
                purchaseFragment.onMoreItemsResult(type, id, message, route, allItems);
            }
        }

        @Override
        public void onTemplatesResult(int type, String itemType, String group, List<JSONObject> templates)
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof TemplateLoader.TemplateCallback)
            {
                TemplateLoader.TemplateCallback callback = (TemplateLoader.TemplateCallback) fragment;
                callback.onTemplatesResult(type, itemType, group, templates);
            }
        }

        @Override
        public void onRemindersResult(androidx.collection.ArrayMap<String, List<InviteEvent>> reminderGroups, androidx.collection.ArrayMap<String, InviteEvent> activeReminders, boolean totalLoaded, String searchValue)
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof TemplateLoader.TemplateCallback)
            {
                TemplateLoader.TemplateCallback callback = (TemplateLoader.TemplateCallback) fragment;
                callback.onRemindersResult(reminderGroups, activeReminders, totalLoaded, searchValue);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cd_purchase_activity);
        // For example, a remType extra of 5 gives a title built with "reminder", and a missing
        // extra gives 2 and "countdown".
        remType = getIntent().getIntExtra("remType", 2);
        Resources resources = getResources();
        paymentManager = AppResourceManager.getInstance(this).getMemoryCache();
        // A positive statusBarHeight value is used as the top guideline offset in pixels.
        if (statusBarHeight > 0)
        {
            Guideline topGuide = findViewById(R.id.top_guide);
            topGuide.setGuidelineBegin(statusBarHeight);
        }
        TextView titleText = findViewById(R.id.title);
        titleText.setText(resources.getString(R.string.select_card_rcd, remType == 5 ? "reminder" : "countdown"));
        // Only on first creation; after recreation the fragment manager restores the fragment
        // added earlier, and adding another here would place a second one in the container.
        if (savedInstanceState == null)
        {
            Fragment fragment = new PurchaseFragment();
            Bundle bundle = new Bundle();
            // The fragment receives the same remType under the "remType" key.
            bundle.putInt("remType", remType);
            fragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, fragment);
            transaction.commit();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.e("DBugLog", "CDPurchaseActivity onStart ==> setting CQH");
        // The callback is set on every start, so the loader reports to this activity again each
        // time it comes back to the foreground.
        paymentManager.setCallback(purchaseListener);
        if (customerId == null)
            checkAndSignIn(loginListener, true);
    }
}

/*
 * Hosts the app's main screen: a five-page ViewPager kept in step with a bubble bottom bar, plus a
 * navigation drawer, a speed-dial button and a toolbar with a title and a cart button. onCreate
 * builds the views and pages and, on a fresh start, handleLaunchIntent picks the opening page from
 * intent extras, a link URI or a deferred app link; onNewIntent repeats that for later intents.
 * onStart registers cardQueryCallback on the shared TemplateLoader, which passes every result on
 * to the pages that implement its callback, and starts an app info fetch whose reply may prompt an
 * update. Home taps arrive through onHomeItemClick and lead to other activities, pager pages,
 * sign-in or a contacts permission request, whose result comes back through permissionHelper. Page
 * positions 0 to 4 are shared by getTabIndex, launch_pos, the title switch and the
 * DiscoverFragment casts.
 */
package com.garderia.invitekaro.view;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.ViewCompat;

import c.d.a.a.g_2;

import com.facebook.applinks.AppLinkData;
import com.gauravk.bubblenavigation.BubbleNavigationLinearView;
import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.JsonFetchTask;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.ResponseListener;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.onboarding.CountDownTute;
import com.garderia.invitekaro.onboarding.ReminderTuteActivity;
import com.garderia.invitekaro.onboarding.ThankYouTute;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.permission.PermissionRequester;
import com.garderia.invitekaro.view.tutorial.TutorialPagerAdapter;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseUser;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.List;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SignInActivity, whose checkAndSignIn and setCallback it calls and whose navBarHeight and
 * statusBarHeight fields it fills; the three interfaces let the fetch task, the template loader
 * and HomeFragment call back into it.
 */
public class MainActivity2 extends SignInActivity implements JsonFetchTask.JsonResultListener , ResponseListener
                        , HomeFragment.HomeListener {

    /**
     * Shared AppResourceManager instance; it supplies the title typeface and, through
     * getMemoryCache, the TemplateLoader kept in cardQueryHelper.
     */
    private AppResourceManager fontManager;
    private ViewPager viewPager;
    /**
     * Set from the FL extra on every handleLaunchIntent call; when true it overrides launch_pos
     * and opens page 2.
     */
    private boolean fromLink = false;
    /**
     * Holds the five pages in a fixed order: 0 home, 1 discover, 2 deals, 3 favourites, 4
     * purchased. Other code reaches pages by these positions.
     */
    private TutorialPagerAdapter pagerAdapter;
    /**
     * Shared loader whose results reach the pages through cardQueryCallback, which onStart
     * registers on it.
     */
    private TemplateLoader cardQueryHelper;
    /**
     * Private prefs file; this class only reads the onboarding flags cd_ob, ty_ob and rem_ob from
     * it.
     */
    private SharedPreferences prefs;
    /**
     * Relays every loader result to the pages. Each method walks pagerAdapter positions 0 to
     * count-1 and forwards its arguments unchanged to each page that implements
     * TemplateLoader.TemplateCallback, skipping the others. The null check covers a call that
     * arrives while no adapter exists.
     */
    private TemplateLoader.TemplateCallback cardQueryCallback = new TemplateLoader.TemplateCallback() {
        @Override
        public void onMoreItemsResult(int i, String s, String jsonResult, String[] errors, boolean fromBrand) {
            if(pagerAdapter != null) {
                int count = pagerAdapter.getCount();
                for(int k = 0; k<count ; k++) {
                    Fragment fragment = pagerAdapter.getItem(k);

                    if (fragment instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) fragment).onMoreItemsResult(i, s, jsonResult, errors, fromBrand);
                    }
                }
            }
        }

        @Override
        public void onTemplatesResult(int mintStatus, String cid, String result, List<JSONObject> jobs) {
            if(pagerAdapter != null) {
                int count = pagerAdapter.getCount();
                for(int k = 0; k<count ; k++) {
                    Fragment fragment = pagerAdapter.getItem(k);

                    if (fragment instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) fragment).onTemplatesResult(mintStatus, cid, result, jobs);
                    }
                }
            }
        }

        @Override
        public void onRemindersResult(androidx.collection.ArrayMap<String, List<InviteEvent>> groupMap, androidx.collection.ArrayMap<String, InviteEvent> eventsMap, boolean hasUpdated, String errorMsg) {
            if(pagerAdapter != null) {
                int count = pagerAdapter.getCount();
                for(int k = 0; k<count ; k++) {
                    Fragment fragment = pagerAdapter.getItem(k);

                    if (fragment instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) fragment).onRemindersResult(groupMap, eventsMap, hasUpdated, errorMsg);
                    }
                }
            }
        }

        @Override
        public void onError2(int mintStatus, String type, String[] msg, boolean giveUp) {
            if(pagerAdapter != null) {
                int count = pagerAdapter.getCount();
                for(int k = 0; k<count ; k++) {
                    Fragment fragment = pagerAdapter.getItem(k);

                    if (fragment instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) fragment).onError2(mintStatus, type, msg, giveUp);
                    }
                }
            }
        }

        @Override
        public void onPurchaseStatus(String[] result) {
            if(pagerAdapter != null) {
                int count = pagerAdapter.getCount();
                for(int k = 0; k<count ; k++) {
                    Fragment fragment = pagerAdapter.getItem(k);

                    if (fragment instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) fragment).onPurchaseStatus(result);
                    }
                }
            }
        }

        @Override
        public void onCacheHit(int mintStatus, String type, String cid, String result) {
            if(pagerAdapter != null) {
                int count = pagerAdapter.getCount();
                for(int k = 0; k<count ; k++) {
                    Fragment fragment = pagerAdapter.getItem(k);

                    if (fragment instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) fragment).onCacheHit(mintStatus, type, cid, result);
                    }
                }
            }
        }

        @Override
        public void onGroupsResult(String err, String[] groups) {
            if(pagerAdapter != null) {
                int count = pagerAdapter.getCount();
                for(int k = 0; k<count ; k++) {
                    Fragment fragment = pagerAdapter.getItem(k);

                    if (fragment instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) fragment).onGroupsResult(err, groups);
                    }
                }
            }
        }

        @Override
        public void onItemsResult(int mintStatus, String group, List<JSONObject> itemJsons, String[] brands, boolean fromBrand) {
            if(pagerAdapter != null) {
                int count = pagerAdapter.getCount();
                for(int k = 0; k<count ; k++) {
                    Fragment fragment = pagerAdapter.getItem(k);

                    if (fragment instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) fragment).onItemsResult(mintStatus, group, itemJsons, brands, fromBrand);
                    }
                }
            }
        }

        @Override
        public void onConfigResult(JSONObject result) {
            Log.e("MALog","onCashBackDiscountResult cbJson : ");
            if (pagerAdapter != null) {
                int count = pagerAdapter.getCount();
                for (int k = 0; k < count; k++) {
                    Fragment fragment = pagerAdapter.getItem(k);

                    if (fragment instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) fragment).onConfigResult(result);
                    }
                }
            }
        }
    };
    /**
     * Config JSON cached by onJsonResult; while it is null, onResult asks the loader to fetch
     * config, and after that it is handed over directly.
     */
    private JSONObject cashBackData;
    /**
     * Toolbar title; the pager listener rewrites it whenever the page changes.
     */
    private TextView titleView;
    /**
     * Only read by getTitleBackgroundHeight.
     */
    private View titleBackground;

    /**
     * Chooses what the screen opens on, in this priority: the FL flag forces page 2, otherwise a
     * launch_pos of 0 to 4, otherwise the last segment of the intent URI through getTabIndex,
     * otherwise a deferred app link fetched asynchronously. A mintUid extra also opens
     * CardTemplateActivity without stopping page selection. It must run after viewPager has its
     * adapter.
     */
    private void handleLaunchIntent() {
        // -1 means no page was requested; it is also the default passed when reading launch_pos.
        int launchIndex = -1;
        Intent intent = getIntent();
        // Read on every call, so a later intent without FL resets this to false.
        fromLink = intent.getBooleanExtra("FL", false);
        Bundle extras = intent.getExtras();
        // Copies every extra, not just mintUid, so CardTemplateActivity sees the full launch
        // bundle; the method carries on afterwards, so the page below is still chosen.
        if(extras != null && extras.containsKey("mintUid")) {
            Intent intent1 = new Intent(this, CardTemplateActivity.class);
            intent1.putExtras(extras);
            startActivity(intent1);
        }
        launchIndex = intent.getIntExtra("launch_pos", launchIndex);

        if (fromLink) {
            launchIndex = 2; //set the current showing page to DOD page by default for Deep Links!!
        }

        // Accepts only 0 to 4, the pager's five positions; for example, a launch_pos of 7 falls
        // through to the URI and deferred-link checks.
        if (launchIndex > -1 && launchIndex < 5) {
            viewPager.setCurrentItem(launchIndex);
        } else {
            Uri data = intent.getData();
            if (data != null) {
                // Only the last path segment counts: for a path /x/favs the segment favs maps to
                // page 3.
                String host = data.getLastPathSegment();
                launchIndex = getTabIndex(host);
                // getTabIndex never returns a negative value, so any data URI moves the pager, and
                // an unknown segment goes to page 0.
                if (launchIndex >= 0) {
                    viewPager.setCurrentItem(launchIndex);
                }
            } else {
                // Reached only when there is no valid launch index and no data URI; the handler
                // can fire after the screen is already showing, and it only logs when no deferred
                // link exists.
                AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkdata) {
                        if(appLinkdata != null) {
                            Uri targetUrl = appLinkdata.getTargetUri();
                            if (targetUrl != null) {
                                // The pager and startActivity calls are wrapped in runOnUiThread
                                // so they run on the main thread, whichever thread delivers the
                                // link.
                                runOnUiThread(() -> {
                                    List<String> segments = targetUrl.getPathSegments();
                                    int size = segments.size();
                                    if (size > 0) {
                                        String seg0 = segments.get(0);
                                        int pos = 0;
                                        Log.e("FBLinkLog", "seg0 : " + seg0 + " size : " + size);
                                        // For page paths, /page/dotd moves to position 2 through
                                        // getTabIndex, while /page alone leaves pos at 0.
                                        if (seg0.equalsIgnoreCase("page")) {

                                            if (size > 1) {
                                                seg0 = segments.get(1);
                                                pos = getTabIndex(seg0);
                                                Log.e("FBLinkLog", "seg1 : " + seg0 + " size : " + size);
                                            }
                                            viewPager.setCurrentItem(pos);
                                        } else if(seg0.equalsIgnoreCase("mintUid")) {
                                            Intent cardIntent = new Intent(MainActivity2.this, CardTemplateActivity.class);
                                            if (size > 1) {
                                                seg0 = segments.get(1).trim();
                                                Bundle b = new Bundle();
                                                b.putString("mintUid", seg0);
                                                Log.e("FBLinkLog", "seg1 : " + seg0 + " size : " + size);
                                                cardIntent.putExtras(b);
                                            }
                                            startActivity(cardIntent);
                                        }
                                    }
                                });

                            }
                            Log.e("FBLinkLog", "getTargetUri : " + String.valueOf(targetUrl));
                        } else {
                            Log.e("FBLinkLog", "appLinkdata is null!!!");
                        }
                    }
                });
            }
        }
    }

    /**
     * Maps a tab name to a pager position in two steps, case-insensitively: name to menu number,
     * then menu number to position. For example, DOTD lowercases to dotd, then menu 3, then
     * position 2; favs gives 4 and then 3. Null, empty or unknown names leave pos at 0, the home
     * page, so the result is always between 0 and 4.
     */
    private int getTabIndex(String host) {
        int pos = 0;
        int menuId = -1;
        // Null is replaced so that toLowerCase and the string switch do not throw.
        if (host == null) {
            host = "";
        }
        host = host.toLowerCase();
        switch (host) {
            case "home":
                menuId = 1;
                break;

            case "purchased":
                menuId = 5;
                break;

            case "favs":
                menuId = 4;
                break;

            case "discover":
                menuId = 2;
                break;

            case "dotd":
                menuId = 3;
                break;
        }

        // A menuId still at -1 matches no case here, which leaves pos at 0.
        switch (menuId) {
            case 1:
                pos = 0;
                break;

            case 5:
                pos = 4;
                break;

            case 4:
                pos = 3;
                break;

            case 2:
                pos = 1;
                break;

            case 3:
                pos = 2;
                break;
        }

        return pos;
    }

    /**
     * Supplies config to a loader. With no cached JSON it calls getConfigJson(true) on that
     * loader; once cashBackData is set, it skips the call and passes the cached object straight to
     * the loader's current callback, if there is one.
     */
    @Override
    public void onResult(TemplateLoader helper) {
        if(cashBackData == null) {
            helper.getConfigJson(true);
        }else{
            TemplateLoader.TemplateCallback callback = helper.getCallback();
            if (callback != null) {
                callback.onConfigResult(cashBackData);
            }
        }
    }

    /**
     * Stores the fetched JSON, replacing any earlier one; later onResult calls reuse it.
     */
    @Override
    public void onJsonResult(JSONObject json) {
        this.cashBackData = json;
    }

    /**
     * Routes a home tap by view id. Onboarding entries open their tutorial only while the matching
     * prefs flag is false, and nothing here sets those flags. Category entries switch Discover to
     * a category and show page 1, and cart goes through sign-in first. Any id with no case of its
     * own takes the contacts path, wherever default sits in the switch.
     */
    @Override
    public void onHomeItemClick(int selectedId) {
        switch (selectedId) {
            case R.id.countdown:
                if (!prefs.getBoolean("cd_ob", false)) {
                    startActivity(new Intent(this, CountDownTute.class));
                }
                break;

            case R.id.thank_you:
                if (!prefs.getBoolean("ty_ob", false)) {
                    startActivity(new Intent(this, ThankYouTute.class));
                }
                break;

            case R.id.reminder:
                if (!prefs.getBoolean("rem_ob", false)) {
                    startActivity(new Intent(this, ReminderTuteActivity.class));
                }
                break;

            case R.id.rate:
                // Without an app that handles market: links, the tap does nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException ignored) {
                }
                break;

            default:
                // From Marshmallow on, contacts need a runtime grant; if it is missing, the
                // request result reaches permissionCallback, which opens ContactSelector2 when the
                // grant is given. Older versions grant at install, so the selector opens at once.
                if(AppUtils.isAtLeastMarshmallow()) {
                    if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        permissionHelper.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS});
                    } else {
                        startActivity(new Intent(this, ContactSelector2.class));
                    }
                }else{
                    startActivity(new Intent(this, ContactSelector2.class));
                }
                break;

            case R.id.wallet:
                startActivity(new Intent(this, BrandsActivity.class));
                break;

            case R.id.cart:
                // cartCallback receives the sign-in outcome and opens the cart.
                checkAndSignIn(cartCallback, true);
                break;

            case R.id.bday:
            case R.id.bday_more:
                ((DiscoverFragment) pagerAdapter.getItem(1)).selectCategory("birthday");
                viewPager.setCurrentItem(1);
                break;

            case R.id.contact:
                startActivity(new Intent(this, WhatsappContactActivity.class));
                break;

            case R.id.events:
            case R.id.events_more:
                ((DiscoverFragment) pagerAdapter.getItem(1)).selectCategory("events");
                viewPager.setCurrentItem(1);
                break;

            case R.id.wedding:
            case R.id.wedding_more:
                ((DiscoverFragment) pagerAdapter.getItem(1)).selectCategory("wedding");
                viewPager.setCurrentItem(1);
                break;


            // A view tap does nothing.
            case R.id.view:
                break;

            case R.id.cards_more:
                viewPager.setCurrentItem(1);
                break;

        }

    }

    /**
     * Created in onCreate; the two result overrides below forward to it, so it must exist before
     * any activity or permission result arrives.
     */
    private PermissionRequester permissionHelper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        permissionHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Receives permission outcomes as parallel arrays, where entry i of requestedPermissionResults
     * is the grant for requestedPermissions[i]. Both arrays being null counts as an error and is
     * ignored. Denied entries and RECORD_AUDIO are skipped. A granted READ_CONTACTS opens
     * ContactSelector2 only when it was the only permission in the request, so a batch such as
     * contacts plus storage opens nothing.
     */
    private PermissionRequester.PermissionCallback permissionCallback = (permissionRequested,
                                                                         requestedPermissions,
                                                                         requestedPermissionResults) -> {
        Log.e("PermissionLog", "MainActivity ----> onPermissionResult called");
        boolean error = (requestedPermissions == null && requestedPermissionResults == null);
        if (!error) {
            for (int i = 0; i < requestedPermissions.length; i++) {
                String fp = requestedPermissions[i];
                boolean fr = requestedPermissionResults[i];
                if(fr && (!fp.equals(Manifest.permission.RECORD_AUDIO))) {
                    if(fp.equals(Manifest.permission.READ_CONTACTS)) {
                        if (requestedPermissions.length == 1) {
                            startActivity(new Intent(this, ContactSelector2.class));
                        }
                    } else if(fp.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    }
                }
            }
        }
    };

    //DrawerLayout
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Builds the screen in an order later steps rely on: the layout before view lookups, prefs
     * before any tap can read them, and the pages and adapter before handleLaunchIntent moves the
     * pager. Launch handling runs only on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setNavigationBarColor exists only from API 21, hence the version check.
        if(AppUtils.isAtLeastLollipop()) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.transparent_black));
        }
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        setContentView(R.layout.main_activity2);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        // Handles drawer items; every path, including ids with no case, closes the drawer and
        // returns true to mark the item as selected.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                Context context = navigationView.getContext();
                switch (menuItem.getItemId()) {
                    case R.id.news:
                        Intent intent = new Intent(MainActivity2.this, AboutActivity.class);
                        startActivity(intent);
                        break;

                    // Shares a text link to the app's store listing, built from the package name,
                    // through a chooser.
                    case R.id.share:
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                "https://play.google.com/store/apps/details?id=" + getPackageName());
                        startActivity(Intent.createChooser(shareIntent, "Share using"));
                        break;

                    case R.id.rate:
                        // The catch covers devices with no app for market URIs; the tap then only
                        // closes the drawer.
                        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                        try {
                            startActivity(rateIntent);
                        } catch (ActivityNotFoundException ignored) {
                        }
                        break;

                    // Opens a chooser of email apps with a fixed recipient and subject line.
                    case R.id.contact:
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@cardshop.example"));
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, "support@cardshop.example");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback Mail");
                        startActivity(Intent.createChooser(sendIntent, "Choose Email Client"));
                        break;

                    case R.id.about:
                        Intent aboutIntent = new Intent(Intent.ACTION_VIEW);
                        aboutIntent.setData(Uri.parse("https://cardshop.example/"));
                        // The resolveActivity check means nothing starts when no app can show the
                        // page, instead of throwing.
                        if (aboutIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(aboutIntent);
                        }
                        break;
                }
                drawerLayout.closeDrawers();
                return true;
            }
        });

        Resources resources = getResources();

        //SpeedDial
        SpeedDialView speedDialView = findViewById(R.id.contact);
        // Builds two speed-dial actions from an id and an icon plus a color and a string resource;
        // the ids R.id.phone and R.id.whats_app are matched again in the selection listener below.
        SpeedDialActionItem.Builder phoneItem =
                new SpeedDialActionItem.Builder(R.id.phone, R.drawable.fui_ic_phone_white_24dp);
        phoneItem.n(resources.getColor(R.color.blue_button));
        phoneItem.o(R.string.call_us);

        speedDialView.d(phoneItem.create());

        SpeedDialActionItem.Builder whatsAppItem =
                new SpeedDialActionItem.Builder(R.id.whats_app, R.drawable.ic_whatsapp_outline);
        whatsAppItem.n(resources.getColor(R.color.wa_green));
        whatsAppItem.o(R.string.whatsapp_us);

        speedDialView.d(whatsAppItem.create());

        // The value from actionItem.r() is compared against R.id.phone and R.id.whats_app: phone
        // opens the dialer with a fixed number, whats_app opens WhatsappContactActivity, and any
        // other value does nothing.
        speedDialView.setOnActionSelectedListener(new SpeedDialView.OnActionSelectedListener() {
            @Override
            public boolean onActionSelected(SpeedDialActionItem actionItem) {
                int id = actionItem.r();
                Intent intent = null;
                Uri uri = null;
                switch (id) {
                    case R.id.phone:
                       uri = Uri.fromParts("tel", "+910000000000", null);
                       // ACTION_DIAL only fills in the dialer and does not place the call, so no
                       // call permission is needed.
                       intent = new Intent(Intent.ACTION_DIAL, uri);
                       startActivity(intent);
                       break;

                    case R.id.whats_app:
                        startActivity(new Intent(MainActivity2.this, WhatsappContactActivity.class));
                        break;
                }
                return false;
            }
        });
        viewPager = findViewById(R.id.view_pager);
        Guideline top = findViewById(R.id.top);
        bubbleNavigationView = findViewById(R.id.bottom_navigation_view_linear);
        // Converts 8dp to pixels with rounding: at density 2.75, 8 × 2.75 + 0.5 = 22.5, cast down
        // to 22 px; at density 2.0 the result is 16.
        int toolbarDp = 8;
        final int toolbarPadding = (int) (toolbarDp * getResources().getDisplayMetrics().density + 0.5f);
        // bottom inset pads the navigation bar, top inset positions the guideline below the status bar
        ViewCompat.setOnApplyWindowInsetsListener(bubbleNavigationView,(v, insets) -> {
            // The value stored in navBarHeight is used as bottom padding together with
            // toolbarPadding.
            navBarHeight = insets.getSystemWindowInsetBottom();
            v.setPadding(0, v.getPaddingTop(), 0, navBarHeight + toolbarPadding);
            // The value stored in statusBarHeight sets the guideline and is returned by
            // getStatusBarSize.
            statusBarHeight = insets.getSystemWindowInsetTop();
            top.setGuidelineBegin(statusBarHeight);
            Log.e("ISLog", "onApplyWindowInset ==> navBarSize : "
                    + navBarHeight + " statusBarSize : "
                    + statusBarHeight);
            // Returning the consumed insets keeps the bubble bar's children from applying the same
            // insets again.
            return insets.consumeSystemWindowInsets();
        });
        // The loader returned here is stored in cardQueryHelper, and onStart registers the page
        // relay on it.
        fontManager = AppResourceManager.getInstance(this);
        cardQueryHelper = fontManager.getMemoryCache();

        titleView = findViewById(R.id.title);
        titleView.setTypeface(fontManager.getFont(0));
        titleBackground = findViewById(R.id.title_bg);
        ImageButton cartView = findViewById(R.id.cart);
        // Menu and cart share one listener, which tells them apart by view id.
        findViewById(R.id.menu).setOnClickListener(toolbarClickListener);
        cartView.setOnClickListener(toolbarClickListener);
        // The helper is bound to this activity and receives permissionCallback before any request
        // is made, so every result has a handler.
        permissionHelper = new PermissionRequester(this);
        permissionHelper.setCallback(permissionCallback);
        // setCallback belongs to the SignInActivity base; signInCallback relays outcomes to the
        // fragment in fragment_container.
        setCallback(signInCallback);

        // Layout stable plus fullscreen lets content draw under the status bar, which is why the
        // inset listener moves the top guideline down by the status bar height.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The page order set here is what getTabIndex, launch_pos, the title switch and the casts
        // in onHomeItemClick depend on.
        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        HomeFragment homeFragment = new HomeFragment();
        pagerAdapter.addFragment(homeFragment);
        // Built with a null argument; page 1 must stay a DiscoverFragment for the casts in
        // onHomeItemClick.
        DiscoverFragment discoverFragment = new DiscoverFragment(null);
        pagerAdapter.addFragment(discoverFragment);

        DealTimerFragment dealsFragment = new DealTimerFragment();
        pagerAdapter.addFragment(dealsFragment);

        FavouriteFragment rFragment = FavouriteFragment.newInstance();
        pagerAdapter.addFragment(rFragment);
        PurchaseFragment purchaseFragment = new PurchaseFragment();
        pagerAdapter.addFragment(purchaseFragment);

        viewPager.setAdapter(pagerAdapter);

        g_2 config = g_2.u(this);
        config.o(3);
        config.p(3);
        config.r();

        // Bottom bar taps move the pager, and the pager listener below moves the bar back, so both
        // stay on the same position whichever side changed.
        bubbleNavigationView.setNavigationChangeListener((v, position) -> {
            viewPager.setCurrentItem(position);
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                bubbleNavigationView.setCurrentActiveItem(position);
                Fragment fragment = pagerAdapter.getItem(position);
                if (fragment instanceof PageSelectionListener) {
                    // A page the pager has not added yet (the one the app opens on) hears of it once added.
                    if (fragment.isAdded()) ((PageSelectionListener) fragment).onPageSelected(position);
                    else viewPager.post(() -> ((PageSelectionListener) fragment).onPageSelected(position));
                }
                // Positions 0 and 1 fall into default and show the app name; positions 2 to 4 get
                // their own titles.
                switch (position) {
                    default:
                        titleView.setText(R.string.app_name);
                        break;

                    case 2:
                        titleView.setText(R.string.deal_of_the_day);
                        break;

                    case 3:
                        titleView.setText(R.string.favourite);
                        break;

                    case 4:
                        titleView.setText(R.string.purchased_cards);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Skipped when restoring saved state, so a recreated screen does not reopen
        // CardTemplateActivity or repeat the deferred link fetch.
        if (savedInstanceState == null) {
            handleLaunchIntent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleLaunchIntent();
    }

    /**
     * Menu toggles the drawer between open and closed; cart runs the sign-in check with
     * cartCallback, the same path as the home cart entry.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.cart:
                    checkAndSignIn(cartCallback, true);
                    break;

                case R.id.menu:
                    if (drawerLayout.isDrawerOpen(navigationView)) {
                        drawerLayout.closeDrawer(navigationView);
                    } else {
                        drawerLayout.openDrawer(navigationView);
                    }
                    break;
            }
        }
    };

    /**
     * Opens CartActivity2 with the FirebaseUser under the key fbu and the token under ut.
     */
    private AuthCallback cartCallback = new AuthCallback() {
        @Override
        public void onAuthResult(boolean userStatus, FirebaseUser currentUser, String userToken, boolean canceled) {
            Intent intent = new Intent(MainActivity2.this, CartActivity2.class);
            intent.putExtra("fbu", currentUser);
            intent.putExtra("ut", userToken);
            startActivity(intent);
        }

        @Override
        public void onError(String s) {

        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("CHQCall", "MainFragment ==> onStart :: setting callback on CardQueryHelper!!!");
        cardQueryHelper.setCallback(cardQueryCallback);
        // appInfoTask stays non-null after the first start, so returning from another screen does
        // not fetch again.
        if (appInfoTask == null) {
            appInfoTask = new JsonFetchTask(this);
            appInfoTask.execute("https://s3.ap-south-1.amazonaws.com/lib.cardshop.example/app.json");
        }

        // Branch init
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // Outcomes are only logged; the referring parameters are not used anywhere else
                // here.
                if(error == null) {
                    Log.i("BRANCH SDK", referringParams.toString());
                }
                else {
                    Log.i("BRANCH SDK",error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);
        permissionHelper.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});

    }

    /**
     * Static, so it is shared across instances and points at the bar from the most recently
     * created activity.
     */
    public static BubbleNavigationLinearView bubbleNavigationView;

    /**
     * Relays sign-in outcomes to the fragment in fragment_container when that fragment implements
     * AuthCallback; otherwise the outcome is dropped.
     */
    private AuthCallback signInCallback = new AuthCallback() {
        @Override
        public void onAuthResult(boolean userStatus, FirebaseUser loginId, String userToken, boolean canceled) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof AuthCallback) {
                ((AuthCallback) fragment).onAuthResult(userStatus, loginId, userToken, canceled);
            }
        }

        @Override
        public void onError(String message) {
            i.a.a.b_2.b_3 snackBar = i.a.a.b_2.c(MainActivity2.this);
            snackBar.j(getResources().getString(R.string.sign_in_failed));
            snackBar.e(R.color.google_normal);
            snackBar.g(R.layout.layout_custom_cookie);
            snackBar.h(5000L);
            snackBar.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
            snackBar.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
            snackBar.f(Gravity.TOP);
            snackBar.e(R.color.google_normal);
            snackBar.k();
        }
    };

    private JsonFetchTask appInfoTask;
    /**
     * Implemented by pages that need to know when they become current; the pager listener calls
     * it, deferring the call with post until the page has been added.
     */
    public interface PageSelectionListener {
        void onPageSelected(int position);
    }

    /**
     * Returns the top inset last recorded by the inset listener in onCreate.
     */
    public int getStatusBarSize() {
        return statusBarHeight;
    }

    @Override
    public void onJsonReceived(JSONObject json) {
        try {
            if (json != null) {
                JSONObject appInfo = json.getJSONObject("AppInfo");
                // ask the user to update when a newer version code is published
                if (87 < appInfo.getInt("version_code")) {
                    i.a.a.b_2.b_3 snackBar = i.a.a.b_2.c(MainActivity2.this);
                    snackBar.j(getResources().getString(R.string.app_update_request));

                    snackBar.f(Gravity.TOP);
                    snackBar.e(R.color.green_tint);
                    snackBar.g(R.layout.layout_custom_cookie);
                    snackBar.h(5000L);
                    snackBar.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                    snackBar.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
                    // The action passed with download_now opens the store page only if some app
                    // resolves the market URI, so on a device without one the tap is ignored.
                    snackBar.b(R.string.download_now, () -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    });
                    snackBar.k();
                }
            }
        } catch (JSONException e) {
            Log.e("AppUpdate", "onAppUpdateInfo ==> JSONException : " + e.getMessage());
        }
    }

    /**
     * View.getHeight is 0 until the title background has been laid out, so callers get a real
     * value only after layout.
     */
    public int getTitleBackgroundHeight() {
        return titleBackground.getHeight();
    }
}

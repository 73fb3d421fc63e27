/*
 * Shows a tabbed pager of template categories, with one CardGridFragment page per category name
 * fetched through InviteApi. onViewCreated creates the pager, tabs, adapter and loader.
 * onActivityCreated then requests the categories with request type 1, and onPageSelected retries
 * that request while no categories are loaded. onSuccess parses the reply, drops a fixed set of
 * names, installs the list in the adapter and tabs, and then moves to the tab named by
 * initialCategory. The TemplateLoader callbacks all relay their arguments to the page fragments:
 * every cached page that implements TemplateCallback receives the call, or the current page alone
 * if none is cached.
 */
package com.garderia.invitekaro.view;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garderia.invitekaro.CurrencyConverter;
import com.garderia.invitekaro.InviteApi;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.model.InviteEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverFragment extends Fragment implements InviteApi.ResultCallback, MainActivity2.PageSelectionListener, TemplateLoader.TemplateCallback {
    /**
     * Pages are keyed by position in the category list; a page's fragment is created only when the
     * pager asks for that position.
     */
    class CategoryPagerAdapter extends FragmentStatePagerAdapter {
        private List<String> categories;
        /**
         * Holds the fragments made by getItem, keyed by position, and drops them in destroyItem.
         * It therefore tracks the pages the pager currently keeps, and these are the targets of
         * the relayed callbacks.
         */
        private SparseArray<Fragment> fragments;

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new SparseArray<>();
        }

        // Page destroyed: drop its fragment from the cache.
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.destroyItem(container, position, object);
            // Without this removal, relayed callbacks would still reach fragments whose pages were
            // destroyed.
            fragments.remove(position);
        }

        // Page count.
        @Override
        public int getCount() {
            return categories != null ? categories.size() : 0;
        }

        // Page title.
        @Override
        public CharSequence getPageTitle(int position) {
            // Only called while getCount() is above zero, so the list is set at that point.
            return categories.get(position);
        }

        // Creates and caches the page's fragment.
        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Each page is a new grid for the category name at that position, and it is recorded
            // in the cache before it is returned.
            CardGridFragment f = CardGridFragment.newInstance(categories.get(position), "", position);
            fragments.put(position, f);
            return f;
        }

        public SparseArray<Fragment> getFragments() {
            return fragments;
        }

        public List<String> getCategories() {
            return categories;
        }

        /**
         * Does not notify the pager. onSuccess sets the adapter on the pager again afterwards so
         * the new count is read.
         */
        public void setCategories(List<String> categories) {
            this.categories = categories;
        }
    }

    private CategoryPagerAdapter adapter;
    private InviteApi categoryLoader;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Name of the tab to open once categories arrive; it is compared without regard to case.
     */
    private String initialCategory;

    public DiscoverFragment() {
        super();
    }

    /**
     * Lets the caller choose the tab that opens first, before any categories are loaded.
     */
    public DiscoverFragment(String category) {
        super();
        initialCategory = category;
    }

    @Override
    public void onMoreItemsResult(int reqType, String errorTitle, String errorMessage, String[] errorCodes, boolean showErrorCodes) {
        // Nothing is relayed until categories have loaded. With an empty cache, instantiateItem
        // returns the fragment for the current page, creating it through getItem (and so caching
        // it) if needed. Otherwise each cached page receives the call.
        if (adapter != null && adapter.getCount() > 0) {
            SparseArray<Fragment> list = adapter.getFragments();
            if (list == null || list.size() == 0) {
                Fragment f = (Fragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                if (f instanceof TemplateLoader.TemplateCallback) {
                    ((TemplateLoader.TemplateCallback) f).onMoreItemsResult(reqType, errorTitle, errorMessage, errorCodes, showErrorCodes);
                }
            }
            else {
                for (int i = 0; i < list.size(); i++) {
                    Fragment f = list.valueAt(i);
                    if (f instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) f).onMoreItemsResult(reqType, errorTitle, errorMessage, errorCodes, showErrorCodes);
                    }
                }
            }
        }
    }

    @Override
    public void onTemplatesResult(int reqType, String category, String group, List<JSONObject> templates) {
        // Same relay as onMoreItemsResult: cached pages, or the current page when none is cached.
        if (adapter != null && adapter.getCount() > 0) {
            SparseArray<Fragment> list = adapter.getFragments();
            if (list == null || list.size() == 0) {
                Fragment f = (Fragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                if (f instanceof TemplateLoader.TemplateCallback) {
                    ((TemplateLoader.TemplateCallback) f).onTemplatesResult(reqType, category, group, templates);
                }
            }
            else {
                for (int i = 0; i < list.size(); i++) {
                    Fragment f = list.valueAt(i);
                    if (f instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) f).onTemplatesResult(reqType, category, group, templates);
                    }
                }
            }
        }
    }

    @Override
    public void onError(String message) {
        // Unlike the other callbacks, this error is only logged and is not passed on to any page.
        Log.i("RR", "ERROR:" + message);
    }

    @Override
    public void onError2(int reqType, String errorMessage, String[] errorCodes, boolean showErrorCodes) {
        // Same relay as onMoreItemsResult, for request errors.
        if (adapter != null && adapter.getCount() > 0) {
            SparseArray<Fragment> list = adapter.getFragments();
            if (list == null || list.size() == 0) {
                Fragment f = (Fragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                if (f instanceof TemplateLoader.TemplateCallback) {
                    ((TemplateLoader.TemplateCallback) f).onError2(reqType, errorMessage, errorCodes, showErrorCodes);
                }
            }
            else {
                for (int i = 0; i < list.size(); i++) {
                    Fragment f = list.valueAt(i);
                    if (f instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) f).onError2(reqType, errorMessage, errorCodes, showErrorCodes);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e("DFLog", "onActivityCreated called");
        // categoryLoader is set in onViewCreated, which runs before onActivityCreated, so the
        // request goes out on each fresh view.
        if (categoryLoader != null) {
            Log.e("DFLog", "querying categories!!");
            categoryLoader.fetchCategories(1, this);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // categoryLoader and adapter are both set in onViewCreated, so a non-null loader also
        // means the adapter exists. getCategories stays null until a reply has been parsed, so the
        // request is retried only while nothing has loaded.
        if (categoryLoader != null && adapter.getCategories() == null) {
            Log.e("DFLog", "onPageSelected querying categories!!");
            categoryLoader.fetchCategories(1, this);
        }
    }

    @Override
    public synchronized void onSuccess(String result, int reqType) {
        // 1: categories request
        if (reqType == 1) {
            try {
                // The reply may arrive after the fragment has left its activity; without this
                // check the context and views used below could be gone.
                if (!isAdded()) {
                    return;
                }
                JSONObject obj = new JSONObject(result);
                JSONArray cArr = obj.getJSONArray("categories");
                // Throws JSONException if "categories" is missing or is not an array; that
                // JSONException is caught below.
                int len = cArr.length();
                int pos = 0, cnt = 0;
                List<String> newCategories = new ArrayList<>();
                // The country code is only written to the log.
                String code = CurrencyConverter.getCountryCode(getContext());
                for (int i = 0; i < len; i++) {
                    String item = cArr.getString(i);
                    Log.e("DisCatBugLog", "name : "+item+" : locale : "+code);
                    // These names are never shown as tabs; the comparison ignores case.
                    if (item.equalsIgnoreCase("dotd") || item.equalsIgnoreCase("app_transition") ||
                            item.equalsIgnoreCase("stickers") || item.equalsIgnoreCase("thank you") ||
                            item.equalsIgnoreCase("western")) {
                        continue;
                    }
                    newCategories.add(item);
                    // pos counts only the kept categories, not raw array positions. For ["dotd",
                    // "Birthday", "Wedding"] with initialCategory "wedding", dotd is skipped,
                    // Birthday gets 0 and Wedding gets 1, so pos = 1. With no match, pos stays 0;
                    // with several matches, the last one wins.
                    if (initialCategory != null && initialCategory.equalsIgnoreCase(item)) {
                        pos = cnt;
                    }
                    cnt += 1;
                }
                adapter.setCategories(newCategories);
                // Setting the same adapter again makes the pager read the new page count and
                // rebuild its pages.
                viewPager.setAdapter(adapter);
                tabLayout.setViewPager(viewPager, Color.WHITE);
                final int position = pos;
                // Posted so the selection runs on a later pass of the main loop, after the pager
                // has taken up the new adapter.
                viewPager.post(() -> {
                    viewPager.setCurrentItem(position);
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCacheHit(int reqType, String category, String code, String message) {
        // Same relay as onMoreItemsResult, for cache hits.
        if (adapter != null && adapter.getCount() > 0) {
            SparseArray<Fragment> list = adapter.getFragments();
            if (list == null || list.size() == 0) {
                Fragment f = (Fragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                if (f instanceof TemplateLoader.TemplateCallback) {
                    ((TemplateLoader.TemplateCallback) f).onCacheHit(reqType, category, code, message);
                }
            }
            else {
                for (int i = 0; i < list.size(); i++) {
                    Fragment f = list.valueAt(i);
                    if (f instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) f).onCacheHit(reqType, category, code, message);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigResult(JSONObject config) {
        // Same relay as onMoreItemsResult, for the config object.
        if (adapter != null && adapter.getCount() > 0) {
            SparseArray<Fragment> list = adapter.getFragments();
            if (list == null || list.size() == 0) {
                Fragment f = (Fragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                if (f instanceof TemplateLoader.TemplateCallback) {
                    ((TemplateLoader.TemplateCallback) f).onConfigResult(config);
                }
            }
            else {
                for (int i = 0; i < list.size(); i++) {
                    Fragment f = list.valueAt(i);
                    if (f instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) f).onConfigResult(config);
                    }
                }
            }
        }
    }

    @Override
    public void onGroupsResult(String category, String[] groups) {
        // Same relay as onMoreItemsResult, for group lists.
        if (adapter != null && adapter.getCount() > 0) {
            SparseArray<Fragment> list = adapter.getFragments();
            if (list == null || list.size() == 0) {
                Fragment f = (Fragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                if (f instanceof TemplateLoader.TemplateCallback) {
                    ((TemplateLoader.TemplateCallback) f).onGroupsResult(category, groups);
                }
            }
            else {
                for (int i = 0; i < list.size(); i++) {
                    Fragment f = list.valueAt(i);
                    if (f instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) f).onGroupsResult(category, groups);
                    }
                }
            }
        }
    }

    @Override
    public void onItemsResult(int reqType, String category, List<JSONObject> templates, String[] groups, boolean fromCache) {
        // Same relay as onMoreItemsResult, for item results.
        if (adapter != null && adapter.getCount() > 0) {
            SparseArray<Fragment> list = adapter.getFragments();
            if (list == null || list.size() == 0) {
                Fragment f = (Fragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                if (f instanceof TemplateLoader.TemplateCallback) {
                    ((TemplateLoader.TemplateCallback) f).onItemsResult(reqType, category, templates, groups, fromCache);
                }
            }
            else {
                for (int i = 0; i < list.size(); i++) {
                    Fragment f = list.valueAt(i);
                    if (f instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) f).onItemsResult(reqType, category, templates, groups, fromCache);
                    }
                }
            }
        }
    }

    @Override
    public void onPurchaseStatus(String[] purchases) {
        // Same relay as onMoreItemsResult, for purchase status.
        if (adapter != null && adapter.getCount() > 0) {
            SparseArray<Fragment> list = adapter.getFragments();
            if (list == null || list.size() == 0) {
                Fragment f = (Fragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                if (f instanceof TemplateLoader.TemplateCallback) {
                    ((TemplateLoader.TemplateCallback) f).onPurchaseStatus(purchases);
                }
            }
            else {
                for (int i = 0; i < list.size(); i++) {
                    Fragment f = list.valueAt(i);
                    if (f instanceof TemplateLoader.TemplateCallback) {
                        ((TemplateLoader.TemplateCallback) f).onPurchaseStatus(purchases);
                    }
                }
            }
        }
    }

    /**
     * The name is stored first, so it still applies when categories load later. If categories are
     * already loaded, the pager moves to the first case-insensitive match; with no match, or a
     * null name, the current page is kept.
     */
    public void selectCategory(String category) {
        initialCategory = category;
        if (adapter == null) {
            return;
        }
        List<String> categories = adapter.getCategories();
        if (categories != null && category != null) {
            for (int i = 0; i < categories.size(); i++) {
                if (category.equalsIgnoreCase(categories.get(i))) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discover, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        categoryLoader = new InviteApi();
        viewPager = view.findViewById(R.id.viewpager);
        // Keeps one page on each side of the current one, so at most three page fragments stay
        // cached at once.
        viewPager.setOffscreenPageLimit(1);
        tabLayout = view.findViewById(R.id.sliding_tabs);
        tabLayout.setBackgroundColor(Color.TRANSPARENT);
        tabLayout.setSelectedIndicatorColors(Color.WHITE);
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        adapter = new CategoryPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // The host is cast to MainActivity2; getActivity can return null, in which case the tab
        // margin is left unchanged.
        MainActivity2 mainActivity = (MainActivity2) getActivity();
        if (mainActivity != null) {
            // Posted so the margin is applied after the first layout. It pushes the tabs down by
            // the height of the activity's title background.
            tabLayout.post(() -> {
                ConstraintLayout layout = view.findViewById(R.id.parent);
                androidx.constraintlayout.widget.ConstraintSet set = new androidx.constraintlayout.widget.ConstraintSet();
                set.clone(layout);
                // 3: top side
                set.setMargin(R.id.sliding_tabs, 3, mainActivity.getTitleBackgroundHeight());
                set.applyTo(layout);
            });
        }
    }

    @Override
    public void onRemindersResult(androidx.collection.ArrayMap<String, List<InviteEvent>> reminders_as_csv, androidx.collection.ArrayMap<String, InviteEvent> individualReminders, boolean fromCache, String errorMsg) {
        // do nothing.
    }
}

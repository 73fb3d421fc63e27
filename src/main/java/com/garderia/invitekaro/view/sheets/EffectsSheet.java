/*
 * Shows a bottom sheet with a tabbed pager of effect groups, either transition groups or sticker
 * groups depending on the opid argument. On start it registers itself as the callback of the
 * shared TemplateLoader and asks for the groups of its category. onGroupsResult then fills the
 * pager adapter, which makes one EffectsSheetFragment page per group name. Later more-items,
 * template, error and cache-hit results arrive at this sheet and are fanned out to the page
 * fragments the adapter currently tracks. On stop the callback is released, and on dismiss the
 * host is told through EffectsListener.
 */
package com.garderia.invitekaro.view.sheets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.view.SlidingTabLayout;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import androidx.collection.ArrayMap;

import java.util.List;

import org.json.JSONObject;

public class EffectsSheet extends BottomSheetDialogFragment implements TemplateLoader.TemplateCallback{

    private EffectsPagerAdapter adapter;
    /**
     * Host context kept from onAttach so onDismiss can notify it if it implements EffectsListener.
     */
    private Context context;
    private ViewPager pager;
    private SlidingTabLayout tabs;
    /**
     * Defaults to R.id.effects, which selects the app_transition category; any other value from
     * the opid argument selects stickers.
     */
    private int opId = R.id.effects;
    private TemplateLoader controller;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogNullBackground);

        Bundle args = getArguments();
        if(args!=null){
            opId = args.getInt("opid", opId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.effects_fragment, container, false);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loader comes from an app-wide instance and holds one callback at a time through
        // setCallback/getCallback, which is why it is claimed in onStart and released in onStop
        // rather than here.
        controller = AppResourceManager.getInstance(view.getContext()).getMemoryCache();
        // Instantiate a ViewPager and a PagerAdapter.
        pager = view.findViewById(R.id.viewpager);
        // The adapter starts with no groups, so the pager shows zero pages until onGroupsResult
        // supplies them.
        adapter = new EffectsPagerAdapter(getChildFragmentManager(), opId);
        pager.setAdapter(adapter);

        tabs = view.findViewById(R.id.sliding_tabs);
        tabs.setBackgroundColor(0);
        tabs.setSelectedIndicatorColors(Color.WHITE);
        tabs.setViewPager(pager, -1);

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if(context instanceof EffectsListener){
            ((EffectsListener)context).onSheetDismissed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Another screen may have taken the shared loader's callback in its onStart already.
        if (controller.getCallback() == this) {
            controller.setCallback(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before the request so that the request's results reach this sheet.
        controller.setCallback(this);
        controller.getAllGroupsOfCategory(opId==R.id.effects? "app_transition": "stickers", false);
    }

    @Override
    public void onMoreItemsResult(int op_id, String cat, String group_id, String[] subCat, boolean user_purchased) {
        // Forwarding rule shared by the result handlers below: with no tracked page fragments yet,
        // instantiateItem fetches or creates the fragment for the current page and only that page
        // receives the result; otherwise every tracked page gets it. Nothing is forwarded while
        // the adapter has zero pages.
        if(adapter!=null&&adapter.getCount()>0){
            SparseArray<Fragment> fragments = adapter.getFragments();
            if(fragments==null || fragments.size() == 0){
                Fragment f = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());
                if(f instanceof TemplateLoader.TemplateCallback)
                    ((TemplateLoader.TemplateCallback)f).onMoreItemsResult(op_id, cat, group_id, subCat, user_purchased);
            } else {
                for(int i = 0; i< fragments.size(); i++){
                    Fragment f  = fragments.valueAt(i);
                    if(f instanceof TemplateLoader.TemplateCallback)
                        ((TemplateLoader.TemplateCallback)f).onMoreItemsResult(op_id, cat, group_id, subCat, user_purchased);
                }
            }
        }
    }

    @Override
    public void onGroupsResult(String opName, String[] result) {

        // A transition result is applied only in effects mode, but a stickers result is applied
        // whatever opId is. tabs is non-null here because the callback is only registered in
        // onStart, after onViewCreated has set it up.
        if(opId==R.id.effects && "app_transition".equalsIgnoreCase(opName)){
            if(adapter!=null)
                adapter.setGroups(result);

            // Re-attaches the tab strip to the pager after the adapter's groups have changed.
            tabs.setViewPager(pager, -1);
        } else if("stickers".equalsIgnoreCase(opName)){
            if(adapter!=null)
                adapter.setGroups(result);

            tabs.setViewPager(pager, -1);
        }
    }

    /**
     * Reminder, config, purchase and item results are not used by this sheet.
     */
    @Override
    public void onRemindersResult(ArrayMap<String, List<InviteEvent>> events_map, ArrayMap<String, InviteEvent> purchasedEvents, boolean clearExisting, String cat) {

    }

    @Override
    public void onConfigResult(JSONObject result) {

    }

    @Override
    public void onPurchaseStatus(String[] result) {

    }

    @Override
    public void onItemsResult(int op_id, String category, List<JSONObject> items, String[] subCats, boolean clearExisting) {
    }

    @Override
    public void onTemplatesResult(int op_id, String cat,String query,  List<JSONObject> templates) {

        if(adapter!=null&&adapter.getCount()>0){
            SparseArray<Fragment> fragments = adapter.getFragments();
            if(fragments==null || fragments.size() == 0){
                Fragment f = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());
                if(f instanceof TemplateLoader.TemplateCallback)
                    ((TemplateLoader.TemplateCallback)f).onTemplatesResult(op_id, cat, query, templates);
            } else {
                for(int i = 0; i< fragments.size(); i++){
                    Fragment f  = fragments.valueAt(i);
                    if(f instanceof TemplateLoader.TemplateCallback)
                        ((TemplateLoader.TemplateCallback)f).onTemplatesResult(op_id, cat, query, templates);
                }
            }
        }

    }

    @Override
    public void onError2(int op_id, String cat, String[] subCat, boolean user_purchased) {
        if(adapter!=null&&adapter.getCount()>0){
            SparseArray<Fragment> fragments = adapter.getFragments();
            if(fragments==null || fragments.size() == 0){
                Fragment f = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());
                if(f instanceof TemplateLoader.TemplateCallback)
                    ((TemplateLoader.TemplateCallback)f).onError2(op_id, cat,  subCat, user_purchased);
            } else {
                for(int i = 0; i< fragments.size(); i++){
                    Fragment f  = fragments.valueAt(i);
                    if(f instanceof TemplateLoader.TemplateCallback)
                        ((TemplateLoader.TemplateCallback)f).onError2(op_id, cat, subCat, user_purchased);
                }
            }
        }
    }

    @Override
    public void onCacheHit(int op_id, String cat, String sub_cat, String diskPath) {
        // Same forwarding as the handlers above, except the category passed on to the pages is
        // always null.
        if(adapter!=null&&adapter.getCount()>0){
            SparseArray<Fragment> fragments = adapter.getFragments();
            if(fragments==null || fragments.size() == 0){
                Fragment f = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());
                if(f instanceof TemplateLoader.TemplateCallback)
                    ((TemplateLoader.TemplateCallback)f).onCacheHit(op_id, null, sub_cat, diskPath);
            } else {
                for(int i = 0; i< fragments.size(); i++){
                    Fragment f  = fragments.valueAt(i);
                    if(f instanceof TemplateLoader.TemplateCallback)
                        ((TemplateLoader.TemplateCallback)f).onCacheHit(op_id, null, sub_cat, diskPath);
                }
            }
        }
    }

    /**
     * Builds one page fragment per group name; pages are created on demand and recorded by
     * position so the sheet can reach the live ones.
     */
    static class EffectsPagerAdapter extends FragmentStatePagerAdapter {

        private SparseArray<Fragment> fragments;
        private String[] groups;
        private int tabOpId;

        EffectsPagerAdapter(FragmentManager fm, int i) {
            // Behavior flag 1 is FragmentStatePagerAdapter's
            // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible page is resumed.
            super(fm, 1);
            fragments = new SparseArray<>();
            tabOpId = i;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the sheet's opid and its group name as arguments. groups is non-null
            // here because getCount returns 0 while it is null, so the pager never asks for a
            // page. For groups {"a","b"}, position 1 yields a fragment with group "b", stored
            // under key 1.
            Bundle args = new Bundle();
            args.putInt("opid", tabOpId);
            args.putString("group", groups[position]);
            EffectsSheetFragment fragment = EffectsSheetFragment.newInstance(args);
            fragments.put(position, fragment);
            return fragment;
        }

        public SparseArray<Fragment> getFragments(){
            return fragments;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropping the entry keeps the map limited to fragments whose pages are still held, so
            // results are not forwarded to destroyed pages.
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }

        @Override
        public int getCount() {
            return groups==null ? 0: groups.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return groups==null ? "": groups[position];
        }

        public void setGroups(String[] groups){
            // Compares references, not contents: passing the same array again is ignored, while a
            // new array with equal contents still triggers notifyDataSetChanged.
            if(this.groups == groups)
                return;

            this.groups = groups;
            notifyDataSetChanged();
        }
    }

    /**
     * Implemented by the host; only onSheetDismissed is called from this sheet.
     */
    public interface EffectsListener{
        public void onTemplateSelected(JSONObject obj);
        public void onSheetDismissed();
        public void onFavouriteSelected(JSONObject obj);
    }
}

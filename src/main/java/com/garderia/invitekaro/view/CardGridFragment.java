/*
 * Shows the templates of one category and group in a two-column staggered grid, fed by the
 * memory-cache TemplateLoader through the TemplateCallback methods. newInstance stores category,
 * group and index as arguments; onCreateView reads them back, and onViewCreated then builds the
 * grid, adapter, pull-to-refresh and a one-shot column-width listener, so index is set before
 * setIndexId uses it. onResume posts loadTemplates, which queries only while the adapter is empty.
 * onTemplatesResult replaces the list, and onConfigResult hands the pricing config to the adapter.
 * Scrolling down near the end asks for more, and each row's expanded state lives in a
 * SparseBooleanArray that the adapter shares with its holders.
 */
package com.garderia.invitekaro.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import androidx.collection.ArrayMap;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.CurrencyConverter;
import com.garderia.invitekaro.LoadingListener;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.ResponseListener;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.view.sheets.BrandsDisplaySheet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CardGridFragment extends Fragment implements TemplateLoader.TemplateCallback, LoadingListener
{
    private RecyclerView recyclerView;
    private CardAdapter adapter;
    private PullToRefreshView refreshLayout;

    /**
     * The callbacks drop any result whose category and group differ from this pair.
     */
    private String category;
    private String group;
    private int index;
    private Context context;
    private TemplateLoader templateLoader;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar progressBar;
    /**
     * Set when the scroll listener sends a load-more request.
     */
    private boolean loading;

    private ItemStateListener listener;

    /**
     * Added in onResume and removed in onPause, so load-more requests are only sent while the
     * fragment is resumed.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
    {
        int visibleCount;
        int totalCount;
        int firstPosition;
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);

            boolean scrollingDown = dy > 0;
            visibleCount = layoutManager.getChildCount();
            totalCount = layoutManager.getItemCount();
            // There is one entry per span, two here; if the first span has no visible item it
            // holds -1, so the second span's position is used instead.
            int[] firstVisibles = ((StaggeredGridLayoutManager)layoutManager).findFirstVisibleItemPositions(null);
            if(firstVisibles[0] != -1)
                firstPosition = firstVisibles[0];
            else
                firstPosition = firstVisibles[1];
            // load more once the end of the list comes into view while scrolling down
            if(visibleCount > 0 && totalCount > 0 && scrollingDown)
            {
                // Fires within one item of the end: with firstPosition 10, visibleCount 8 and
                // totalCount 19, 10 + 8 = 18 >= 18, so a request is sent.
                if (visibleCount > 0 && (firstPosition + visibleCount >= totalCount-1))
                {
                    loading = true;
                    templateLoader.getTemplatesOfGroup(category, group,
                            "lastAccessedTime",
                            "dsc", true, false);
                }
            }
        }
    };

    /**
     * Holds the template JSON list, the shared config JSON (cardData), the column width and the
     * per-position expanded flags that every holder reads and writes.
     */
    static class CardAdapter extends RecyclerView.Adapter<CardViewHolder>
    {
        JSONObject cardData;
        List<JSONObject> items = new ArrayList<>();
        int columnWidth;
        private FragmentManager fragmentManager;
        /**
         * Keyed by adapter position, so it is cleared whenever the item list is replaced;
         * otherwise old expanded flags would land on new cards.
         */
        SparseBooleanArray selections = new SparseBooleanArray();

        CardAdapter(FragmentManager fragManager)
        {
            // Holders use this manager to show the BrandsDisplaySheet.
            fragmentManager = fragManager;
            new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View rootView = inflater.inflate(R.layout.card_item_view, parent, false);
            return new CardViewHolder(rootView, fragmentManager);
        }

        @Override
        public void onBindViewHolder(CardViewHolder holder, int position)
        {
            Log.e("VBLog", "onBindViewHolder calling initFromData position : " + position);
            JSONObject json = items.get(position);
            // cardData stays null until onConfigResult delivers it, and each holder passes it to
            // the discount calculation.
            holder.bind(json, cardData, columnWidth, selections);
        }

        public void setCardData(JSONObject cardData)
        {
            this.cardData = cardData;
            // A full rebind makes every visible card recompute its prices from the new config.
            this.notifyDataSetChanged();
        }

        public void setItems(List<JSONObject> Items)
        {
            this.items = Items;
            selections.clear();
            this.notifyDataSetChanged();
        }

        public void setColumnWidth(int columnWidth)
        {
            // Returning early skips a full rebind when the global-layout pass reports the same
            // width again.
            if(this.columnWidth == columnWidth)
                return;
            this.columnWidth = columnWidth;
            new RecyclerView.LayoutParams(columnWidth,
                    RecyclerView.LayoutParams.WRAP_CONTENT);
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount()
        {
            // A null list counts as zero items.
            return items == null ? 0 : items.size();
        }
    }

    /**
     * Binds one template to its image and price, with an expandable row of the cb, disc and mrp
     * labels and their values.
     */
    static class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private JSONObject card;

        private ImageView image;
        private TextView price;
        private ImageButton indicator;
        private TextView cb;
        private TextView cbVal;
        private TextView disc;
        private TextView discVal;
        private TextView mrp;
        private TextView mrpVal;

        /**
         * Static, so every holder passes the same bitmap to loadImage.
         */
        static Bitmap cardBitmap;
        private FragmentManager fragmentManager;

        private SparseBooleanArray selection;

        /**
         * The six detail views are shown or hidden together, and the indicator flips to a down
         * arrow when shown and an up arrow when hidden.
         */
        private void setDetailsVisible(boolean visible)
        {
            int visibility = visible ? View.VISIBLE : View.GONE;
            cb.setVisibility(visibility);
            cbVal.setVisibility(visibility);
            disc.setVisibility(visibility);
            discVal.setVisibility(visibility);
            mrp.setVisibility(visibility);
            mrpVal.setVisibility(visibility);
            indicator.setImageResource(
                    visible ?
                    android.R.drawable.arrow_down_float
                    :
                    android.R.drawable.arrow_up_float
            );
        }

        public CardViewHolder(View view, FragmentManager fragmentManager)
        {
            super(view);
            this.fragmentManager = fragmentManager;
            image = (ImageView) view.findViewById(R.id.image);
            price = (TextView) view.findViewById(R.id.price);
            price.setVisibility(View.VISIBLE);
            indicator = (ImageButton) view.findViewById(R.id.indicator);
            cb = (TextView) view.findViewById(R.id.cb);
            cbVal = (TextView) view.findViewById(R.id.cb_val);
            disc = (TextView) view.findViewById(R.id.disc);
            discVal = (TextView) view.findViewById(R.id.disc_val);
            mrp = (TextView) view.findViewById(R.id.mrp);
            mrpVal = (TextView) view.findViewById(R.id.mrp_val);
            // The item view, the cb label and the indicator all route to onClick, which dispatches
            // on the view id.
            view.setOnClickListener(this);
            cb.setOnClickListener(this);
            indicator.setOnClickListener(this);
        }

        /**
         * A missing group, category, card or card key throws JSONException, which is only logged,
         * so the views keep whatever was set before the failing key.
         */
        public void bind(JSONObject json, JSONObject cardData, int width, SparseBooleanArray selections)
        {
            try
            {
                card = json;
                selection = selections;
                String group = json.getString("group");
                String category = json.getString("category");
                Log.e("VBLog", "initFromData group : " + group);
                JSONObject cardConfig = json.getJSONObject("card");
                double W = cardConfig.getDouble("w");
                double H = cardConfig.getDouble("h");
                final int mrpVal = cardConfig.getInt("price");
                final Context context = price.getContext();
                // Entry [0] goes to cbVal and entry [1] to discVal, and both are subtracted from
                // the MRP.
                double[] finalPriceDiscs =
                        AppUtils.getDiscountValues(context, cardData,
                                category, (double) mrpVal);
                // Each value is rounded half-up to a whole number: with MRP 500, [0] = 24.6
                // becomes 25 and [1] = 49.5 becomes 50, giving a final price of 500 - 25 - 50 =
                // 425.
                finalPriceDiscs[1] = (int)(finalPriceDiscs[1]+0.5);
                finalPriceDiscs[0] = (int)(finalPriceDiscs[0]+0.5);
                final int finalPrice = (int)((mrpVal-finalPriceDiscs[0])-finalPriceDiscs[1]+0.5);

                discVal.setText(CurrencyConverter.formatPrice(context, (int) finalPriceDiscs[1], true));
                this.mrpVal.setText(CurrencyConverter.formatPrice(context, mrpVal, true));
                this.cbVal.setText(CurrencyConverter.formatPrice(context, (int) finalPriceDiscs[0], true));

                // An expanded row shows the plain final price, while a collapsed row shows a
                // strike-through price built from the MRP and the final price.
                boolean selected = selections.get(getAdapterPosition());
                if(selected)
                {
                    price.setText(CurrencyConverter.
                            formatPrice(price.getContext(), finalPrice, true));
                }
                else
                {
                    price.setText(
                            AppUtils.buildStrikeThroughPrice(price.getContext(),
                                    mrpVal, "value", finalPrice));
                }

                setDetailsVisible(selected);

                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) image.getLayoutParams();
                layoutParams.width = width;
                // The card's aspect ratio is kept: width 300 with w 5 and h 7 gives 300 * 1.4 =
                // 420.
                layoutParams.height = (int)((double)width * (H/W) + 0.5);
                image.setLayoutParams(layoutParams);
                if(cardBitmap == null)
                {
                }
                // The image from the cip key is requested at exactly the computed size.
                AppResourceManager.getInstance(image.getContext()).getMemoryCache()
                        .loadImage(image, cardBitmap, cardConfig.getString("cip"), layoutParams.width, layoutParams.height);
            }
            catch (JSONException e)
            {
                Log.e("CGFLog", "CardViewHolder ==> initFromData : JSONException caught : " + e.getMessage());
            }
        }

        @Override
        public void onClick(View view)
        {
            final Context context = view.getContext();

            switch (view.getId())
            {
                case R.id.cb:
                    // An existing sheet is found by its class-name tag and shown only if it is not
                    // already visible, so repeated taps do not stack copies.
                    BrandsDisplaySheet fragment = (BrandsDisplaySheet) fragmentManager.findFragmentByTag(BrandsDisplaySheet.class.getName());
                    if(fragment == null)
                        fragment = new BrandsDisplaySheet();
                    if(!fragment.isVisible())
                        fragment.show(fragmentManager, BrandsDisplaySheet.class.getName());
                    break;
                case R.id.indicator:
                    // This toggles the flag in the shared array and updates this holder directly,
                    // with no adapter notify, so the flag survives when the view is recycled and
                    // rebound.
                    final int itemPosition = getAdapterPosition();
                    boolean selected = selection.get(itemPosition, false);
                    Log.e("PILog", "indicator position : " + itemPosition + " selected : " + selected);
                    if(selected)
                    {
                        selection.put(itemPosition, false);
                        setDetailsVisible(false);
                    }
                    else
                    {
                        selection.put(itemPosition, true);
                        setDetailsVisible(true);
                    }
                    break;
                // A tap on the rest of the item hands the card to CardActivity.loadCard, then
                // opens CardTemplateActivity. Errors from that call or from reading mintUid are
                // shown as a toast instead.
                default:
                    try
                    {
                        CardActivity.loadCard(card);
                        Log.e("CGFLog", "selected card mintuid : " + card.get("mintUid"));
                        Intent intent = new Intent(view.getContext(), CardTemplateActivity.class);
                        context.startActivity(intent);
                    }
                    catch (JSONException e)
                    {
                        Toast.makeText(context, context.getResources().getString(R.string.invalid_input, e.getMessage()), Toast.LENGTH_SHORT).show();
                        Log.e("CGFLog", "CardGridFragment ==> setCardJson :: JSONException caught : " + e.getMessage());
                    }
                    catch (ArrayIndexOutOfBoundsException e)
                    {
                        Toast.makeText(context, context.getResources().getString(R.string.invalid_input, "sid value in forms is wrong!! :: " + e.getMessage()), Toast.LENGTH_SHORT).show();
                    }
            }
        }
    }

    public static CardGridFragment newInstance(String category, String group, int index)
    {
        Log.e("CGFLog", "newInstance called :: category : " + category + " group : " + group);
        CardGridFragment fragment = new CardGridFragment();
        // onCreateView reads these keys back, so the names must match there.
        Bundle args = new Bundle();
        args.putString("category", category);
        args.putString("group", group);
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends a query only when there are no items yet. Otherwise it just clears the progress and
     * refresh indicators, so resuming or reselecting a filled page does not reload it.
     */
    private void loadTemplates()
    {
        if(adapter == null || adapter.getItemCount() == 0)
        {
            Log.e("CGFLog", "resume called, querying templates category : " + category + " group : " + group);
            refreshLayout.setRefreshing(true);
            Log.e("VBLog", "resume ==> group : " + group + " index : " + index + " calling getTemplatesOfGroup");
            // The flags here, and in pull-to-refresh, are false, true, while the scroll listener's
            // load-more passes true, false.
            templateLoader.getTemplatesOfGroup(category, group,
                    "lastAccessedTime",
                    "dsc", false, true);
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            Log.e("CGFLog", "resume called, not querying templates");
        }
        // The host activity gets the loader whether or not a query was sent.
        if(context instanceof ResponseListener)
            ((ResponseListener) context).onResult(templateLoader);
    }

    @Override
    public void onMoreItemsResult(int queryType, String category, String group, String[] mintUInfoIds, boolean multipleMintuids)
    {
        // This only redraws the list for the matching category and group; the adapter keeps the
        // list object it was last given.
        if(adapter != null && category != null && category.equals(this.category) &&
            group != null && group.equals(this.group))
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCacheHit(int queryType, String category, String inviteCode, String errMsg)
    {

    }

    @Override
    public void onConfigResult(JSONObject configData)
    {
        // Storing the config triggers a rebind so prices use it, and the config is then forwarded
        // to a ResponseListener host.
        if(adapter != null)
        {
            adapter.setCardData(configData);
        }
        if(context instanceof ResponseListener)
            ((ResponseListener) context).onJsonResult(configData);
    }

    @Override
    public void onTemplatesResult(int queryType, String category, String group, List<JSONObject> templateData)
    {
        // Results are dropped before the view is built or when they belong to another category or
        // group.
        if(adapter == null || !category.equals(this.category) ||
                !group.equals(this.group))
            return;
        if(progressBar != null)
            progressBar.setVisibility(View.GONE);
        Log.e("VBLog", "onTemplateOfGrpResult ==> group : " + group + " index : " + index + " calling setData");
        // Replacing the items also clears every expanded flag.
        adapter.setItems(templateData);
        refreshLayout.setRefreshing(false);

    }

    @Override
    public void onPurchaseStatus(String[] statusData)
    {

    }

    @Override
    public void onGroupsResult(String category, String[] groups)
    {

    }

    @Override
    public void onItemsResult(int queryType, String category, List<JSONObject> items, String[] groups, boolean forPurchaseStatus)
    {

    }

    @Override
    public void onError2(int queryType, String errMsg, String[] valueArr, boolean isCb)
    {
        Log.e("CGFLog", "queryType : " + queryType + " errMsg : " + errMsg);
    }

    @Override
    public void onRemindersResult(ArrayMap<String, List<InviteEvent>> evtMap, ArrayMap<String, InviteEvent> linkEvtMap, boolean isOneTime, String category)
    {

    }

    /**
     * In onResume, loading waits for page selection when pageSelectionRequired is true.
     */
    private boolean pageSelectionRequired = false;
    private boolean pageSelected = false;
    @Override
    public void setLoading(boolean selected)
    {
        Log.e("CGFLog", "onPageSelectionStateChange called : selected : " + selected);
        pageSelected = selected;
        if(selected && adapter != null)
        {
            loadTemplates();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        category = args.getString("category");
        // group falls back to an empty string, while category has no default.
        group = args.getString("group", "");
        index = args.getInt("index");
        Log.e("VBLog", "CardGridFragment ==> onCreateView category : " + category + " group : " +
                group + " index : " + index);
        return inflater.inflate(R.layout.card_grid_fragment, container, false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the add in onResume, so the listener is never registered twice.
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.e("CGFLog", "onResume called pageSelectionRequired : " + pageSelectionRequired + " selected : " + pageSelected);
        recyclerView.addOnScrollListener(scrollListener);
        // Posting defers the load until after the pending layout pass, once the fragment is
        // resumed.
        recyclerView.post(() ->
        {
            if(pageSelectionRequired)
            {
                if(pageSelected)
                    loadTemplates();
            }
            else
            {
                loadTemplates();
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Kept so the callbacks can check whether the host implements ResponseListener.
        this.context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.cards_rv);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        refreshLayout = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        // index comes from onCreateView, which runs before this method.
        refreshLayout.setIndexId(index);
        templateLoader = AppResourceManager.getInstance(context).getMemoryCache();
        Log.e("CGFLog", "onViewCreated called");

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The column width can only be computed once the grid has a measured width, so it waits
        // for a layout pass.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        final int spacingLimit = 4;
                        // Converts 4 dp to pixels, rounded; at density 2.625 that is 10.5 + 0.5,
                        // which gives 11.
                        int spacing = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingLimit, metrics)+0.5f);
                        int size = recyclerView.getWidth();
                        if(size > 0)
                        {
                            // The odd pixel is dropped so both columns are equal: for size 1080
                            // and spacing 11, 1069 % 2 = 1 and (1080 - 12) * 0.5 = 534.
                            int margin = (size-spacing) % 2;
                            int width = (int)((float)(size-(spacing+margin))*0.5f);
                            // adapter is assigned below, but this callback runs only on a later
                            // layout pass, so it is set by then.
                            adapter.setColumnWidth(width);
                            // Removed after the first non-zero width, so the width is set once per
                            // view.
                            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                    }
                });
        recyclerView.setLayoutManager((layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)));
        adapter = new CardAdapter(getChildFragmentManager());
        recyclerView.setAdapter(adapter);
        // A pull reloads with the same arguments as the first load. Item state changes are
        // forwarded to listener only when one is set.
        refreshLayout.setOnRefreshListener(new PullToRefreshView.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                templateLoader.getTemplatesOfGroup(category, group,
                        "lastAccessedTime",
                        "dsc", false, true);
            }

            @Override
            public void onItemStateChanged(int position, boolean selected)
            {
                if(listener != null)
                    listener.onItemStateChanged(position, selected);
            }
        });
    }
}

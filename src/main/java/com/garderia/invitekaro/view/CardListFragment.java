/*
 * Shows one category's card templates in a two-column staggered grid. Cards are fetched through a
 * shared TemplateLoader whose callbacks are applied only when their category and subcategory match
 * this fragment's. onViewCreated wires the views, adapter and pull-to-refresh, and onResume
 * registers the scroll listener and loads; setLoading lets the host load when the page is
 * selected. Templates flagged "dotd" are checked against today's date, and if any is current, a
 * static countdown to midnight (measured in onStart) runs in the timer text. CardAdapter keeps
 * cards and expanded flags per group, and CardViewHolder binds prices, badge and image and handles
 * clicks.
 */
package com.garderia.invitekaro.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;


import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.CurrencyConverter;
import com.garderia.invitekaro.LoadingListener;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.ResponseListener;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.view.sheets.BrandsDisplaySheet;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the loader's TemplateCallback; only the more-items, config and templates callbacks
 * do anything here, the rest are intentionally empty.
 */
public class CardListFragment extends Fragment implements TemplateLoader.TemplateCallback, LoadingListener {
    /**
     * Group key sent to the loader and to the adapter; results carrying any other category are
     * dropped by the callbacks.
     */
    protected String category;
    /**
     * Defaults to an empty string, which matches the empty subcategory loadCards requests, so the
     * first templates result passes the equality check.
     */
    protected String subCategory = "";

    private CardAdapter adapter;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private PullToRefreshView refreshView;
    private RecyclerView.LayoutManager layoutManager;
    private TemplateLoader cardFetcher;
    private Context context;
    /**
     * Recomputed from scratch on every matching templates result; true when at least one "dotd"
     * card carries today's date.
     */
    private boolean hasActiveDeal;
    /**
     * Static, so it points at the timer text of whichever instance last ran onViewCreated, and the
     * shared countdown always writes there.
     */
    private static TextView timerText;
    /**
     * Filled on each tick: 90061 seconds gives days 1, hours 1, minutes 1, seconds 1.
     */
    static int days, hours, minutes, seconds;
    /**
     * Milliseconds from the moment onStart ran until the next midnight; the countdown starts from
     * this stored value.
     */
    static long millisUntilEndOfDay;
    /**
     * One countdown for all instances; startSaleCountdown cancels the previous one before
     * replacing it.
     */
    private static CountDownTimer saleTimer;

    /**
     * Ticks once per second for the given millis and hides the timer text when it finishes.
     */
    static void startSaleCountdown(long millis) {
        if (saleTimer != null) saleTimer.cancel();
        saleTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onFinish() {
                timerText.setVisibility(View.GONE);
            }
            @Override
            public void onTick(long millis) {
                // Whole seconds left, split into day, hour, minute and second parts; 3723 seconds
                // gives 0, 1, 2 and 3.
                long secFromMilli = millis / 1000;
                days = (int) (secFromMilli / (60 * 60 * 24));
                hours = (int) ((secFromMilli - days * 86400) / (60 * 60));
                minutes = (int) ((secFromMilli - (days * 86400 + hours * 3600)) / 60);
                // Modulo 60 gives the same value as subtracting the larger parts, since those are
                // all multiples of 60 seconds.
                seconds = (int) ((secFromMilli) % 60);

                RotateAnimation rotate = new RotateAnimation(0, 90, 250, 273);
                rotate.setFillAfter(true);
                String desiredFormat = "%02d:%02d:%02d";
                // Days are not shown; a countdown started from millisUntilEndOfDay is under 24
                // hours, so hours cover it.
                timerText.setText("Sale Ends in : " + String.format(desiredFormat, hours, minutes, seconds));
            }
        }.start();
    }

    private boolean pendingLoad = false;

    @Override
    public void onMoreItemsResult(int errorCode, String category, String subCategory, String[] errorInfo, boolean isAnonymous) {
        // Only error code 3 with a matching category and subcategory hides the progress bar and
        // redraws the list; any other code is ignored.
        if(adapter != null && errorCode == 3) {
            if(category.equals(this.category) && subCategory.equals(this.subCategory)) {
                if(progressBar!=null) progressBar.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onError2(int errorCode, String category, String[] errorInfo, boolean isAnonymous) {

    }

    @Override
    public void onCacheHit(int type, String category, String subCategory, String group) {
    }

    @Override
    public void onConfigResult(JSONObject userData) {
        // The adapter is absent until onViewCreated; the host activity still receives the config
        // if it implements ResponseListener.
        if(adapter != null) {
            adapter.setUserInfo(userData);
        }

        if(context instanceof ResponseListener)
            ((ResponseListener)context).onJsonResult(userData);
    }

    @Override
    public void onPurchaseStatus(String[] status) {
    }

    @Override
    public void onTemplatesResult(int type, String category, String subCategory, List<JSONObject> templates) {
        // The loader is shared, so results for other categories or subcategories are skipped here.
        if (adapter != null && category.equals(this.category) && subCategory.equals(this.subCategory)) {
            if(progressBar!=null) progressBar.setVisibility(View.GONE);
            // The array defaults to false, so any card without the "dotd" flag counts as not
            // expired. Only deal cards can set hasActiveDeal.
            final boolean[] expiredDeals = new boolean[templates.size()];
            hasActiveDeal = false;
                for (int i = 0; i < templates.size(); i++) {
                    try {
                        JSONObject card = templates.get(i).getJSONObject("card");
                        if(card.optBoolean("dotd")) {
                            // A deal is current only when its trimmed "date" string equals today's
                            // date formatted as dd/MM/yyyy; any other text, including another
                            // format, marks it expired.
                            String cfre = card.getString("date");
                            String page = AppUtils.formatCurrentDate("dd/MM/yyyy");
                            expiredDeals[i] = !cfre.trim().equals(page);
                            hasActiveDeal = hasActiveDeal || !expiredDeals[i];
                        }
                        // Each pass hands over the same list and flag array, so index i of the
                        // flags lines up with template i.
                        adapter.setGroupCards(category, templates, expiredDeals);

                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            // The countdown runs for the span measured in onStart, not the time left at this
            // moment.
            if (hasActiveDeal) {
                startSaleCountdown(millisUntilEndOfDay);
                timerText.setVisibility(View.VISIBLE);
            }else {
                timerText.setVisibility(View.GONE);
            }

            // Ends the pull-to-refresh spinner started by loadCards or a user pull.
            refreshView.setRefreshing(false);
        }
    }

    @Override
    public void onItemsResult(int type, String category, List<JSONObject> items, String[] errorInfo, boolean isAnonymous) {
    }

    @Override
    public void onRemindersResult(androidx.collection.ArrayMap<String, List<InviteEvent>> eventsMap, androidx.collection.ArrayMap<String, InviteEvent> alarmMap, boolean hasErrors, String errorMsg) {
    }

    @Override
    public void onGroupsResult(String category, String[] groups) {
    }

    // ---------------------- Scroll listener that loads more cards near the end of the list -----------------------------------------
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Loading happens only when dy is positive, which for this vertical list means it
            // moved toward its end.
            boolean goingDown = dy <= 0;
            int childCount = layoutManager.getChildCount();
            int itemCount = layoutManager.getItemCount();
            // Passing null lets the manager allocate an array with one slot per span, two here.
            int[] positions = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);

            // A span with no visible item reports -1, so the second span's position is used
            // instead.
            int firstVisible = positions[0] != -1
                    ? positions[0]
                    : positions[1];

            if(childCount > 0 && itemCount > 0 && !goingDown) {

                // Fetch more cards when the end of the list is near

                if (childCount > 0 && firstVisible + childCount >= itemCount - 1) {
                    // Asks for further templates of the current group in ascending creation time;
                    // the result arrives through onTemplatesResult or onMoreItemsResult.
                    cardFetcher.getTemplatesOfGroup(category, subCategory, "creationTime", "asc", true, false);
                }
            }
        }
    };

    @Override
    public void onPause() {
        // Paired with the registration in onResume so the listener is never added twice.
        super.onPause();
        // Unregister the scroll listener from the RecyclerView
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register the scroll listener with the RecyclerView
        recyclerView.addOnScrollListener(scrollListener);

        // Run the loadCards call after the RecyclerView's execution queue is cleared
        recyclerView.post(() -> {
            // With pendingLoad set, loading waits for the page to be selected; otherwise it loads
            // on every resume.
            if(pendingLoad) {
                if(pageSelected)
                    loadCards();
            } else
                loadCards();
        });
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        // Cancels only when the static timer text belongs to this view, so destroying another
        // instance leaves a countdown shown by the live fragment running.
        if (saleTimer != null && view != null && timerText == view.findViewById(R.id.timerText)) {
            saleTimer.cancel();
            saleTimer = null;
        }
        super.onDestroyView();
    }

    private boolean pageSelected = false;

    @Override
    public void setLoading(boolean selected) {
        // Records selection; loading is triggered only when selected and after the adapter exists,
        // otherwise onResume handles it.
        Log.e("TBFLog", "onPageSelectionStateChange called : selected : " + selected);
        this.pageSelected = selected;
        if (selected) {
            if (adapter != null)
                loadCards();
            else
                Log.e("TBFLog", "adapter is null");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Next midnight is built by moving one day ahead and zeroing hour, minute and second; at
        // 22:30:00 the result is 5,400,000 ms.
        Calendar mCalendar = new GregorianCalendar();
        Calendar mCalendar2 = Calendar.getInstance();
        mCalendar.add(Calendar.DATE, 1);
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);

        Date mCalendar3 = mCalendar.getTime();
        Date now2 = mCalendar2.getTime();
        millisUntilEndOfDay = mCalendar3.getTime() - now2.getTime();
    }

    @Override
    public void onViewCreated(View parent, Bundle savedInstanceState) {
        super.onViewCreated(parent, savedInstanceState);
        context = parent.getContext();
        recyclerView = parent.findViewById(R.id.cards_rv);
        progressBar = parent.findViewById(R.id.progress);
        refreshView = parent.findViewById(R.id.pull_to_refresh);
        timerText = parent.findViewById(R.id.timerText);
        // The timer text starts visible only when the navigation's item at position 2 is active;
        // onTemplatesResult later sets it from hasActiveDeal.
        if(MainActivity2.bubbleNavigationView.getCurrentActiveItemPosition() == 2){
            timerText.setVisibility(View.VISIBLE);
        }else{
            timerText.setVisibility(View.GONE);
        }
        refreshView.setIndexId(0);
        // The same loader object serves template fetches here and image loading in CardViewHolder.
        cardFetcher = AppResourceManager.getInstance(getContext()).getMemoryCache();
        final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();

        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                // Padding is 4 dp rounded to pixels; at density 2.0 that is 8 px, so a width of
                // 721 gives 713, evened to 712, and columns of 356.
                int padding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics) + 0.5f);
                int width = recyclerView.getWidth();
                if (width > 0) {
                    int widthPadded = width - padding;
                    int widthPaddedEven = widthPadded - widthPadded % 2;
                    int col2Width = (int)(widthPaddedEven * 0.5f);
                    adapter.setColumnWidth(col2Width);
                    // Removed only once a non-zero width is seen, so the column width is set once;
                    // until then each layout pass retries.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Two vertical spans; the scroll listener casts to this class, so the manager must stay a
        // StaggeredGridLayoutManager.
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The child fragment manager is handed to every view holder for showing the sheet.
        adapter = new CardAdapter(getChildFragmentManager());
        recyclerView.setAdapter(adapter);

        refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onItemStateChanged(int viewId, boolean isRefreshEnabled) {
                // Do nothing here
            }

            @Override
            public void onRefresh() {
                // A pull refetches the current group sorted by last access, newest first.
                cardFetcher.getTemplatesOfGroup(category, subCategory, "lastAccessedTime", "dsc", false, true);
            }
        });
    }

    /**
     * A group already held by the adapter is shown at once; otherwise a fetch starts with an empty
     * subcategory and the list fills in onTemplatesResult. Either way the host activity gets the
     * loader if it implements ResponseListener.
     */
    protected void loadCards() {
        if(adapter != null && !adapter.isGroupMissing(category)) {
            adapter.setCurrentGroup(category);
            progressBar.setVisibility(View.GONE);
            refreshView.setRefreshing(false);
        }
        else {
            refreshView.setRefreshing(true);
            cardFetcher.getTemplatesOfGroup(category, "", "creationTime", "dsc", false, true);
        }

        if(context instanceof ResponseListener)
            ((ResponseListener)context).onResult(cardFetcher);
    }

    /**
     * Stores card lists and expanded flags per group but only exposes the current group to the
     * RecyclerView.
     */
    static class CardAdapter extends RecyclerView.Adapter<CardViewHolder> {
        private String currentGroup;
        private FragmentManager fragmentManager;
        private ArrayMap<String, List<JSONObject>> cardsByGroup = new ArrayMap<>();
        private ArrayMap<String, SparseBooleanArray> expandedByGroup = new ArrayMap<>();
        private JSONObject userInfo;
        int columnWidth;
        /**
         * A single array from the latest setGroupCards call, indexed by adapter position, not kept
         * per group.
         */
        private boolean[] expiredFlags;

        CardAdapter(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
            new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        }

        /**
         * True until setGroupCards has stored a list for the group.
         */
        boolean isGroupMissing(String group) {
            return cardsByGroup.get(group) == null;
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new CardViewHolder(layoutInflater.inflate(R.layout.card_item_view, parent, false), fragmentManager);
        }

        @Override
        public void onBindViewHolder(CardViewHolder holder, int position) {
            // Expects expiredFlags to be at least as long as the current group's list, since
            // position indexes both.
            List<JSONObject> cardJsons = cardsByGroup.get(currentGroup);
            SparseBooleanArray expandedFlags = expandedByGroup.get(currentGroup);
            Log.e("Position", "is : " + position);
            if(cardJsons != null)
                holder.bind(cardJsons.get(position), userInfo, columnWidth, expandedFlags, expiredFlags[position]);
        }

        /**
         * Makes the group current and resets its expanded flags, so all cards of a reloaded group
         * start collapsed.
         */
        public void setGroupCards(String group, List<JSONObject> cards, boolean[] expiredDeals) {
            currentGroup = group;
            expiredFlags = expiredDeals;
            cardsByGroup.put(group, cards);
            expandedByGroup.put(group, new SparseBooleanArray());
            notifyDataSetChanged();
        }

        public void setUserInfo(JSONObject userInfo) {
            this.userInfo = userInfo;
            notifyDataSetChanged();
        }

        public void setCurrentGroup(String group) {
            this.currentGroup = group;
            notifyDataSetChanged();
        }

        public void setColumnWidth(int columnWidth) {
            // An unchanged width returns early to avoid rebinding every item.
            if(this.columnWidth == columnWidth) return;
            this.columnWidth = columnWidth;
            new RecyclerView.LayoutParams(columnWidth, RecyclerView.LayoutParams.WRAP_CONTENT);
            notifyDataSetChanged();
        }

        /**
         * Returns the total number of items in the data set held by the adapter.
         *
         * @return The total number of items in this adapter.
         */
        @Override
        public int getItemCount() {
            // No list for the current group gives zero items, including before any group is set.
            List<JSONObject> items = cardsByGroup.get(currentGroup);
            return items == null ? 0 : items.size();
        }

    }

    /**
     * Binds one card and handles clicks on the whole item, the cb label and the expand indicator.
     */
    static class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView cardImage;
        private ImageButton indicatorButton;
        private TextView discountText, priceText, cbValueText, discValueText, mrpValueText, cbText, discText, mrpText;
        private SparseBooleanArray expandedStates;
        private JSONObject cardJson;
        private FragmentManager fragmentManager;
        /**
         * Static flag read on click; while it is false, "dotd" cards open regardless of expiry.
         */
        static boolean expiredDealsBlocked;

        /**
         * Static placeholder shared by all holders and passed to loadImage while the card image
         * loads.
         */
        static Bitmap placeholderBitmap;

        public CardViewHolder(View itemView, FragmentManager fragmentManager) {
            super(itemView);
            this.fragmentManager = fragmentManager;
            cardImage = itemView.findViewById(R.id.image);
            indicatorButton = itemView.findViewById(R.id.indicator);
            priceText = itemView.findViewById(R.id.price);
            priceText.setVisibility(View.VISIBLE);
            discountText = itemView.findViewById(R.id.text_discount);
            cbText = itemView.findViewById(R.id.cb);
            cbValueText = itemView.findViewById(R.id.cb_val);
            discText = itemView.findViewById(R.id.disc);
            discValueText = itemView.findViewById(R.id.disc_val);
            mrpText = itemView.findViewById(R.id.mrp);
            mrpValueText = itemView.findViewById(R.id.mrp_val);

            // The three click targets share onClick, which branches on the view id.
            itemView.setOnClickListener(this);
            cbText.setOnClickListener(this);
            indicatorButton.setOnClickListener(this);
        }

        /**
         * Shows or hides the six detail labels together; the arrow points down while expanded and
         * up while collapsed.
         */
        private void setDetailsVisible(boolean visible) {
            int vis = visible ? View.VISIBLE : View.GONE;
            cbText.setVisibility(vis);
            cbValueText.setVisibility(vis);
            discText.setVisibility(vis);
            discValueText.setVisibility(vis);
            mrpText.setVisibility(vis);
            mrpValueText.setVisibility(vis);

            indicatorButton.setImageResource(visible ? android.R.drawable.arrow_down_float : android.R.drawable.arrow_up_float);
        }

        public void bind(JSONObject card, JSONObject userInfo, int columnWidth, SparseBooleanArray expandedStates, boolean expiredDeal) {

            try {
                Log.e("Boolean", "Value always is :  "+expiredDeal);
                cardJson = card;
                this.expandedStates = expandedStates;
                String brandId = card.getString("group");
                String tempGroupName = card.getString("category");
                Log.e("VBLog", "initFromData group : "+expandedStates);

                JSONObject cardInfo = card.getJSONObject("card");
                // The template's w and h fix the image aspect ratio used when sizing the image
                // view below.
                double width = cardInfo.getDouble("w"), height = cardInfo.getDouble("h");
                Log.e("VBLog", "cardInfocardInfo group : "+cardInfo);
                int price = cardInfo.getInt("price");
                Context context = priceText.getContext();
                // With price 500 and discounts 50 and 24.6, netPrice is 450 and spValue is
                // (int)(425.4 + 0.5), which is 425.
                double[] discounts = AppUtils.getDiscountValues(context, userInfo, tempGroupName, price);

                double netPrice = price - discounts[0];
                int spValue = (int)(netPrice - discounts[1] + 0.5);

                // The badge is always visible: a current card shows "Sale N %" on green with N
                // from "discount" (0 if absent), an expired one shows "Expired".
                if(!expiredDeal){
                    int discValue = cardInfo.optInt("discount");
                    discountText.setVisibility(View.VISIBLE);
                    discountText.setText(expiredDeal ?  "Expired" :String.format(Locale.getDefault(), "Sale %d %s", discValue, "%"));
                    discountText.setBackgroundColor(ContextCompat.getColor(context , expiredDeal? R.color.google_selected : R.color.green_button));
                }
                else{
                    discountText.setVisibility(View.VISIBLE);
                    discountText.setText("Expired");
                    discountText.setBackgroundColor(ContextCompat.getColor(context, R.color.google_selected));

                }

                // Each detail value is rounded half up before formatting; the price itself is
                // already an int.
                discValueText.setText(CurrencyConverter.formatPrice(context, (int)(discounts[1] + 0.5), true));
                mrpValueText.setText(CurrencyConverter.formatPrice(context, price, true));
                cbValueText.setText(CurrencyConverter.formatPrice(context, (int)(discounts[0] + 0.5), true));

                // Expanded state is keyed by adapter position in the group's shared array, so it
                // follows the position across recycled holders.
                boolean expanded = expandedStates.get(getAdapterPosition());
                if(expanded)
                    priceText.setText(CurrencyConverter.formatPrice(priceText.getContext(), spValue, true));
                else
                    priceText.setText(AppUtils.buildStrikeThroughPrice(priceText.getContext(), price, "value", spValue));

                setDetailsVisible(expanded);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cardImage.getLayoutParams();
                lp.width = columnWidth;
                // For w 600, h 900 and columnWidth 356 the height is 1.5 × 356 + 0.5, truncated to
                // 534.
                lp.height = (int) (height / width * columnWidth + 0.5);
                cardImage.setLayoutParams(lp);

                if (placeholderBitmap == null) {
                    int resizeFactor = lp.width;
                }

                // Loads the image from the card's "cip" value at exactly the size just set on the
                // view.
                AppResourceManager.getInstance(cardImage.getContext()).getMemoryCache().loadImage(cardImage, placeholderBitmap, cardInfo.getString("cip"), lp.width, lp.height);
            }
            catch (JSONException e) {
                Log.e("CGFLog", "CardViewHolder ==> initFromData : JSONException caught : " + e.getMessage());
            }

        }

        @Override
        public void onClick(View view) {
            Context context = view.getContext();
            switch (view.getId()) {
                case R.id.cb:
                    // Looks up an existing sheet by its tag first, so repeated taps do not show a
                    // second one.
                    BrandsDisplaySheet discountDialog = (BrandsDisplaySheet) fragmentManager.findFragmentByTag(BrandsDisplaySheet.class.getName());
                    if(discountDialog == null) discountDialog = new BrandsDisplaySheet();
                    if(!discountDialog.isVisible())
                        discountDialog.show(fragmentManager, BrandsDisplaySheet.class.getName());
                    break;

                case R.id.indicator:
                    // Flips the flag for this position and updates the views directly, without
                    // asking the adapter to rebind.
                    int pos = getAdapterPosition();

                    if(expandedStates.get(pos)) {
                        expandedStates.put(pos, false);
                        setDetailsVisible(false);
                    } else {
                        expandedStates.put(pos, true);
                        setDetailsVisible(true);
                    }
                    break;

                default:
                    try {
                        Log.e("TabBaseFragment", "card | "+cardJson);
                        if (cardJson != null) {
                            JSONObject cardInfo = cardJson.optJSONObject("card");
                            if(cardInfo != null && cardInfo.optBoolean("dotd")&& expiredDealsBlocked) {
                                // Deal expired, show message here
                                Toast toast = Toast.makeText(context, "The Deal has been expired.", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP,0, context.getResources().getDimensionPixelSize(R.dimen.form_head_text_size));
                                toast.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.google_normal));
                                toast.show();
                                break;
                            }

                            // The card is handed over through CardActivity.loadCard because the
                            // intent below carries no extras.
                            CardActivity.loadCard(cardJson);
                            // A missing "mintUid" throws after loadCard but before startActivity,
                            // so the screen does not open and the catch shows a toast.
                            Log.e("CGFLog", "selected card mintuid : " + cardJson.get("mintUid"));
                            Intent intent = new Intent(view.getContext(), CardTemplateActivity.class);
                            context.startActivity(intent);
                        }
                    }
                    catch (JSONException ex) {
                        Toast.makeText(context, context.getResources().getString(R.string.invalid_input, ex.getMessage()), Toast.LENGTH_SHORT).show();
                        Log.e("CGFLog", "CardGridFragment ==> setCardJson :: JSONException caught : " + ex.getMessage());
                    }
                    catch (ArrayIndexOutOfBoundsException aiobe) {
                        // Also surfaced as a short toast instead of letting the click crash the
                        // app.
                        Toast.makeText(context, context.getResources().getString(R.string.invalid_input,"sid value in forms is wrong!! :: " + aiobe.getMessage()), Toast.LENGTH_SHORT).show();
                    }
            }
        }
    }
}

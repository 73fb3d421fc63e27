/*
 * Shows the signed-in user's favourite cards in a horizontal card slider, with animated labels
 * above it, and sends cart and delete requests for the active card to CardService. Page selection
 * starts a sign-in check, and the auth callback stores the user and token and calls
 * bindCardService. That method asks the template loader for favourites, which come back to
 * onItemsResult as request 5, and binds CardService. When the service connects, its pending-upload
 * lists are read, and refreshCardList merges into cards every pending entry not marked for cart or
 * delete. Lifecycle order matters: onAttach must set activity before onCreate uses it, and
 * onViewCreated must find the views that the setup calls in onActivityCreated configure.
 */
package com.garderia.invitekaro.view;

import android.annotation.SuppressLint;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.collection.ArrayMap;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.CurrencyConverter;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.service.CardService;
import com.google.firebase.auth.FirebaseUser;
import com.ramotion.cardslider.CardSliderLayoutManager;
import com.ramotion.cardslider.CardSnapHelper;

import i.a.a.b_2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives template-loader results, page-selection events from MainActivity2, and clicks on the
 * cart and delete buttons, which are told apart by view id in onClick.
 */
public class FavouriteFragment extends Fragment implements TemplateLoader.TemplateCallback, MainActivity2.PageSelectionListener, View.OnClickListener {

    private AppResourceManager appResources;
    private TemplateLoader cardLoader;
    private CardSliderLayoutManager layoutManager;
    /**
     * Label animation length read in setupLabels and applied to the whole AnimatorSet in
     * animateTitle.
     */
    private long animationDuration;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextSwitcher priceSwitcher;
    private TextSwitcher titleSwitcher;
    private TextSwitcher timeSwitcher;
    private TextSwitcher descriptionSwitcher;

    private TextView title1;
    private TextView title2;

    /**
     * Adapter position whose data the labels last showed; it starts at 0, so settling on card 0
     * triggers no update and resetHeader fills card 0's text instead.
     */
    private int activePosition;
    private CardService service;
    /**
     * Set right after bindService and cleared in onStop, so onStop only calls unbindService for a
     * connection this fragment opened.
     */
    boolean bound;
    /**
     * Resting x of the visible title label; cardWidth is the off-card x that labels slide in from
     * or out to.
     */
    private int leftOffset;

    private int cardWidth;
    private FirebaseUser user;
    private String userToken;
    /**
     * mintCartList, uploadJsonList, uploadTagsList and deleteList are parallel lists from
     * CardService: index i of each describes the same pending upload, and refreshCardList walks
     * them in step.
     */
    private LinkedList<Boolean> mintCartList;
    private LinkedList<JSONObject> uploadJsonList;
    private TextView emptyText;
    private TextView emptyText2;
    private MainActivity2 activity;
    private LinkedList<String[]> uploadTagsList;
    private LinkedList<Boolean> deleteList;
    private boolean loadingMore;
    /**
     * Saved and restored under the key "ulstatus" across instance-state saves.
     */
    private boolean uploadFinished;
    /**
     * Replaced by reference in onItemsResult and appended to by refreshCardList; the adapter reads
     * it directly, so each change needs a notifyDataSetChanged before the slider shows it.
     */
    private List<JSONObject> cards = new ArrayList<>();
    private CardAdapter adapter = new CardAdapter();

    /**
     * Passed to checkAndSignIn from onPageSelected; a successful result stores the user and token
     * and then binds, and any exception from binding is caught and only logged.
     */
    SignInActivity.AuthCallback signInCallback = new SignInActivity.AuthCallback() {

        @Override
        public void onAuthResult(boolean authResult, FirebaseUser firebaseUser, String uid, boolean isNewUser) {

            try {
                user = firebaseUser;
                userToken = uid;
                FavouriteFragment.this.bindCardService(firebaseUser);
            } catch (Exception ex) {
                Log.e("CSLog", "Exception caught while uploading json : " + ex.getMessage());
                Log.e("CSLog", "Exception caught while uploading json : " + ex.toString());
            }
        }

        @Override
        public void onError(String error) {
            // On sign-in failure, configures the b_2 builder with the sign_in_failed text, the
            // google_normal colour, the custom cookie layout, slide animations and top gravity,
            // and k() is called only after every option is set.
            b_2.b_3 builder = b_2.c(activity);
            builder.e(R.color.google_normal);
            builder.j(getResources().getString(R.string.sign_in_failed));
            builder.g(R.layout.layout_custom_cookie);
            builder.h(5000);
            builder.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
            builder.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
            builder.f(Gravity.TOP);
            builder.k();
        }
    };

    /**
     * The arguments Bundle is empty and nothing in the fragment reads it.
     */
    public static FavouriteFragment newInstance() {
        FavouriteFragment fragment = new FavouriteFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyText = view.findViewById(R.id.empty);
        emptyText2 = view.findViewById(R.id.empty2);
        progressBar = view.findViewById(R.id.progress);
        recyclerView =  view.findViewById(R.id.recycler_view);
        title1 = view.findViewById(R.id.tv_title_1);
        title2 = view.findViewById(R.id.tv_title_2);
        priceSwitcher = view.findViewById(R.id.ts_price);
        titleSwitcher = view.findViewById(R.id.ts_title);
        timeSwitcher = view.findViewById(R.id.ts_time);
        descriptionSwitcher = view.findViewById(R.id.ts_description);

        final ConstraintLayout parent =  view.findViewById(R.id.parent);

        // activity was set in onAttach and is dereferenced here without a check, so the host must
        // be a MainActivity2.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int statusBarHeight = activity.getStatusBarSize();

        // Converts 48dp to pixels, rounding via +0.5f, then adds the status bar height; at density
        // 2.0 that is 96.5 → 96, and with a 48 px status bar the top margin becomes 144 px.
        int titleMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, dm) + 0.5f);
        titleMargin += statusBarHeight;

        // The ConstraintSet copies every child constraint of parent, changes only the top margins
        // of titles and ts_price, and writes the result back with applyTo.
        ConstraintSet set = new ConstraintSet();
        set.clone(parent);
        set.setMargin(R.id.titles, ConstraintSet.TOP, titleMargin);
        set.setMargin(R.id.ts_price, ConstraintSet.TOP, titleMargin);
        set.applyTo(parent);

        TextView dText = (TextView) view.findViewById(R.id.delete_text);
        Context wrapper = view.getContext();
        // Wraps the view context in light_blue_tint_theme so the vector delete icon resolves its
        // theme attributes against that theme; the icon is then set as the left drawable of
        // delete_text.
        Context wrapper2 = new androidx.appcompat.view.ContextThemeWrapper(wrapper, R.style.light_blue_tint_theme);
        Drawable deleteImg = VectorDrawableCompat.create(getResources(),R.drawable.ic_delete_24dp,wrapper2.getTheme());
        dText.setCompoundDrawablesWithIntrinsicBounds(deleteImg,null,null,null);


        // Both buttons go to this fragment's onClick, which acts on the card at the layout
        // manager's current position.
        view.findViewById(R.id.cart).setOnClickListener(this);
        view.findViewById(R.id.delete).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: setupCardSlider creates layoutManager, which checkActiveCard and onClick
        // read; setupLabels sets cardWidth and leftOffset for animateTitle; the switchers need
        // factories before resetHeader sets their text.
        setupCardSlider();
        setupLabels();
        setupTextSwitchers();

    }

    private void setupCardSlider() {

        Context context = getActivity();
        // getActivity returns null when the fragment is detached; the slider is then left unset
        // and layoutManager stays null.
        if(context == null) {
            return;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Slider geometry in pixels: 50dp truncated, 130dp rounded, and a 12dp float gap; at
        // density 3.0 these become 150, 390 and 36.0.
        int skiddedDistance = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm));
        int zoomedDistance = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, dm) + 0.5f);
        float spaceBetweenCards = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new CardSliderLayoutManager(skiddedDistance,zoomedDistance,spaceBetweenCards));
        recyclerView.setHasFixedSize(true);
        // Only the idle state is checked, so the labels change once after a fling and snap have
        // settled rather than on every scroll frame.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    checkActiveCard();
                }
            }
        });

        layoutManager = (CardSliderLayoutManager) recyclerView.getLayoutManager();
        // Snaps the list so that a card settles into the slider's active slot when scrolling
        // stops.
        new CardSnapHelper().attachToRecyclerView(recyclerView);

        recyclerView.setNestedScrollingEnabled(true);

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            // Coordinates of the previous event, plus a 10 px vertical distance that must be
            // exceeded before the outer container may take the gesture.
            private float lastX = 0;
            private float lastY = 0;
            private int slop = 10;

            // Keeps horizontal swipes inside the slider and hands vertical drags back to the outer container
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

                switch (e.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // The RecyclerView's grandparent is asked not to intercept from the moment
                        // of touch-down, so a swipe starts owned by the slider.
                        rv.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_MOVE:

                        // Example: a move from (100,200) to (130,210) has |dx| 30 > |dy| 10, so
                        // the slider keeps it; (100,200) to (103,220) has dy 20 > 10, so the outer
                        // view may take over; (100,200) to (103,208) matches neither branch and
                        // leaves the earlier request in place.
                        if (Math.abs(e.getX() - lastX) > Math.abs(e.getY() - lastY)) {
                            rv.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                        } else if (Math.abs(e.getY() - lastY) > slop) {
                            rv.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        break;
                }

                // Updated on every action so each MOVE is compared with the event just before it,
                // not with the touch-down point.
                lastX = e.getX();
                lastY = e.getY();

                // Returning false never consumes the event, so RecyclerView's own scrolling still
                // runs.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }

    private void setupTextSwitchers() {

        // Only the price label is centred; description gets fixed fade animations here, while the
        // price, title and time animations are chosen per change in updateActiveCard.
        priceSwitcher.setFactory(new TextViewFactory(R.style.PriceTextView, true));
        titleSwitcher.setFactory(new TextViewFactory(R.style.TitleTextView, false));
        timeSwitcher.setFactory(new TextViewFactory(R.style.TimeTextView, false));
        descriptionSwitcher.setInAnimation(activity, android.R.anim.fade_in);
        descriptionSwitcher.setOutAnimation(activity, android.R.anim.fade_out);
        descriptionSwitcher.setFactory(new TextViewFactory(R.style.DescriptionTextView, false));
    }

    private void setupLabels() {

        animationDuration = getResources().getInteger(R.integer.labels_animation_duration);
        leftOffset = getResources().getDimensionPixelSize(R.dimen.left_offset);
        cardWidth = getResources().getDimensionPixelSize(R.dimen.card_width);

        title1.setX(leftOffset);
        // title2 starts off to the right and fully transparent, so the first animateTitle call
        // treats title1 as the shown label.
        title2.setX(cardWidth);
        title2.setAlpha(0f);

        title1.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/open-sans-extrabold.ttf"));
        title2.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/open-sans-extrabold.ttf"));
    }

    @SuppressLint("SetTextI18n")
    private void checkActiveCard() {
        // Comparing with activePosition stops a re-settle on the same card from animating the
        // labels again.
        int position = layoutManager.Z1();
        if (position != RecyclerView.NO_POSITION && position != activePosition) {
            updateActiveCard(position);
        }
    }

    // Card Update
    private void updateActiveCard(int position) {

        int[] horizontalAnimations = new int[]{
                R.anim.app_slide_in_right, R.anim.app_slide_out_left
        };

        int[] verticalAnimations = new int[]{
                R.anim.slide_in_top, R.anim.slide_out_bottom
        };

        // A lower index means the user moved backward. Example: activePosition 3 and position 2
        // give true, so price slides in from the left and title and time come in from the bottom;
        // position 4 keeps the default right-in and top-in pair.
        boolean rightAnimation = position < activePosition;
        if (rightAnimation) {
            horizontalAnimations[0] = R.anim.app_slide_in_left;
            horizontalAnimations[1] = R.anim.app_slide_out_right;
            verticalAnimations[0] = R.anim.slide_in_bottom;
            verticalAnimations[1] = R.anim.slide_out_top;
        }

        priceSwitcher.setInAnimation(activity, horizontalAnimations[0]);
        priceSwitcher.setOutAnimation(activity, horizontalAnimations[1]);
        titleSwitcher.setInAnimation(activity, verticalAnimations[0]);
        titleSwitcher.setOutAnimation(activity, verticalAnimations[1]);
        timeSwitcher.setInAnimation(activity, verticalAnimations[0]);
        timeSwitcher.setOutAnimation(activity, verticalAnimations[1]);

        if(cards.size() > 0){

            try {

                JSONObject activeItem = cards.get(position);
                if(activeItem != null){
                    // getJSONObject throws if "card" is missing; the catch then skips price and
                    // desc, but activePosition below is still updated.
                    JSONObject firstCard = activeItem.getJSONObject("card");

                    // The group name drives both the sliding title label and titleSwitcher.
                    if(activeItem.has("group")){
                        String group = activeItem.getString("group");
                        animateTitle(group, rightAnimation);
                        titleSwitcher.setText(group);
                    }
                    if(firstCard.has("price")){
                        // optInt gives 0 when price is not numeric, so formatPrice then receives
                        // 0.
                        priceSwitcher.setText(CurrencyConverter.formatPrice(activity,firstCard.optInt("price"),true));
                    }
                    if(activeItem.has("desc")){
                        descriptionSwitcher.setText(activeItem.getString("desc"));
                    }
                }
            }catch (JSONException ex){
                Log.e("FALog","onActiveCardChange ==> JSONException caught : "+ex.getMessage());
            }
        }

        // Recorded even when cards is empty or parsing failed, so the next idle check compares
        // against this position.
        activePosition = position;
    }

    // Cross-fades the two title labels: the hidden one slides in to the left offset, the shown one slides out
    private void animateTitle(String text, boolean fromLeft) {
        TextView shownTitle;
        TextView hiddenTitle;
        // The more opaque label counts as shown, which also works mid-animation; with equal alpha,
        // title2 is treated as shown.
        if (title1.getAlpha() > title2.getAlpha()) {
            shownTitle = title1;
            hiddenTitle = title2;
        } else {
            shownTitle = title2;
            hiddenTitle = title1;
        }

        int outTargetX;
        // fromLeft places the incoming label at x 0 and sends the outgoing one toward cardWidth;
        // otherwise it is the mirror image, and in both cases the incoming label ends at
        // leftOffset.
        if (fromLeft) {
            hiddenTitle.setX(0f);
            outTargetX = cardWidth;
        } else {
            hiddenTitle.setX(cardWidth);
            outTargetX = 0;
        }

        hiddenTitle.setText(text);

        // Each single-value ofFloat animates from the property's current value to the target, so
        // an interrupted animation continues from where it stopped.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(hiddenTitle, "alpha", 1f);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(shownTitle, "alpha", 0f);
        ObjectAnimator moveIn = ObjectAnimator.ofFloat(hiddenTitle, "x", leftOffset);
        ObjectAnimator moveOut = ObjectAnimator.ofFloat(shownTitle, "x", outTargetX);

        AnimatorSet titleAnimation = new AnimatorSet();
        titleAnimation.playTogether(fadeIn, fadeOut, moveIn, moveOut);
        titleAnimation.setDuration(animationDuration);
        titleAnimation.start();
    }

    // Reset Header
    @SuppressLint("SetTextI18n")
    private void resetHeader(){
        // Uses setCurrentText so the first fill has no switcher animation; title1 gets the group
        // directly because it is the label shown at start.
        if(cards.size() > 0){

            try {

                emptyText.setVisibility(View.GONE);
                emptyText2.setVisibility(View.GONE);

                JSONObject firstElementObject = cards.get(0);
                if(firstElementObject != null){

                    if(firstElementObject.has("group")){
                        title1.setText((firstElementObject.getString("group")));
                    }
                    // If "card" is missing, title1 has already been set but the switchers keep
                    // their old text.
                    JSONObject firstCard = firstElementObject.getJSONObject("card");

                    if(firstElementObject.has("group")){
                        titleSwitcher.setCurrentText((firstElementObject.getString("group")));
                    }
                    if(firstCard.has("price")){
                        priceSwitcher.setCurrentText(CurrencyConverter.formatPrice(activity,firstCard.optInt("price"),true));
                    }
                    if(firstElementObject.has("desc")){
                        descriptionSwitcher.setCurrentText(firstElementObject.getString("desc"));
                    }
                }
            }catch (JSONException ex){
                Log.e("FALog","onDataReset ==> JSONException caught : "+ex.getMessage());
            }
        }else{
            // An empty list shows both empty-state texts instead.
            emptyText.setVisibility(View.VISIBLE);
            emptyText2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Supplies the TextView children that each TextSwitcher swaps between when its text changes.
     */
    private class TextViewFactory implements ViewSwitcher.ViewFactory {

        final boolean centered;
        final int textStyle;

        TextViewFactory(int style, boolean center) {
            textStyle = style;
            centered = center;

        }

        @SuppressWarnings("deprecation")
        @Override
        public View makeView() {
            TextView textView = new TextView(activity);

            if (centered) {
                textView.setGravity(Gravity.CENTER);
            }

            // API 23 and later use setTextAppearance(int), and older versions need the Context
            // overload.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                textView.setTextAppearance(activity, textStyle);
            } else {
                textView.setTextAppearance(textStyle);
            }

            // A just-constructed TextView normally has no layout params, so the first branch
            // creates MATCH_PARENT ones; the else branch widens any existing params.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) textView.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            textView.setLayoutParams(lp);
            return textView;
        }
    }

    /**
     * Merges the service's pending uploads into cards and then refreshes the adapter, whether or
     * not a merge happened.
     */
    private void refreshCardList(){

        if(uploadJsonList != null){

            Log.e("FALog","onServiceConnected ==> uploadJsonList not null!!! uploadFinished : "+uploadFinished);

            // A list may be absent or shorter than uploadJsonList; missing entries then default to
            // mintCart and shouldRemove false.
            ListIterator<String[]> tagsIterator = null;
            if(uploadTagsList != null){
                tagsIterator = uploadTagsList.listIterator();
            }

            ListIterator<Boolean> cartsIterator = null;
            if(mintCartList != null){
                cartsIterator = mintCartList.listIterator();
            }

            ListIterator<Boolean> deletesIterator = null;
            if(deleteList != null){
                deletesIterator = deleteList.listIterator();
            }

            String[] tags = null;

            for (ListIterator<JSONObject> i = uploadJsonList.listIterator(); i.hasNext(); ) {

                if(tagsIterator != null && tagsIterator.hasNext()){
                    tags = tagsIterator.next();
                }
                JSONObject jsonObject = i.next();

                boolean mintCart = false, shouldRemove = false;
                if(cartsIterator != null && cartsIterator.hasNext()){
                    mintCart = cartsIterator.next();
                }
                if(deletesIterator != null && deletesIterator.hasNext()){
                    shouldRemove = deletesIterator.next();
                }

                // Example: uploads [A,B,C] with mintCart [false,true,false] and delete
                // [false,false,true] add only A. contains uses equals, which JSONObject does not
                // override, so only the same object counts as a duplicate.
                if(shouldRemove || mintCart ){
                    continue;
                }
                if(jsonObject != null && !cards.contains(jsonObject)){
                    cards.add(jsonObject);
                }
            }
        }

        // Also runs when there is nothing to merge, so a list just replaced by onItemsResult is
        // displayed.
        adapter.notifyDataSetChanged();
    }

    /**
     * cachedBitmap is static and shared by every holder, and is passed to loadImage along with the
     * card.
     */
    static class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        static Bitmap cachedBitmap;
        JSONObject card;
        View cardView;
        ScanImageView image;

        public CardViewHolder(View view, MainActivity2 activity) {

            super(view);
            cardView = view;
            image = view.findViewById(R.id.image);
            view.setOnClickListener(this);
        }

        /**
         * Stores the card for onClick; scan is true when this card object is one of the service's
         * pending uploads.
         */
        public void bind(TemplateLoader loader, JSONObject jsonObject, boolean scan) {

            card = jsonObject;
            image.setScan(scan);
            String dataPoint = null;
            // The sizes are read before the measure call below, so they come from the last layout
            // pass and can be 0 on a fresh view.
            int height = cardView.getMeasuredHeight();
            int width = cardView.getMeasuredWidth();

            try {
                // The image source is the "cip" field under "card"; if it is missing, dataPoint
                // stays null and loadImage is still called with null.
                dataPoint = jsonObject.getJSONObject("card").getString("cip");
                cardView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                Bitmap placeholder = cachedBitmap;
            } catch (JSONException ex) {
                Log.e("FALog", "bindData ==> JSONException caught : " + ex.getMessage());
            }

            Log.e("FBDLog", "url : " + dataPoint);
            loader.loadImage(image, cachedBitmap, dataPoint, width, height);
        }

        @Override
        public void onClick(View v) {

            try{
                // loadCard can throw JSONException, in which case DesignPreviewActivity2 is not
                // started; otherwise it opens with FromFav set to true.
                CardActivity.loadCard(card);
                Context context = v.getContext();
                Intent intent = new Intent(context, DesignPreviewActivity2.class);
                intent.putExtra("FromFav",true);
                context.startActivity(intent);
            }catch(JSONException ex){
                Log.e("FALog","ViewHolder onClick ==> JSONException caught : "+ex.getMessage());
            }
        }
    }

    class CardAdapter extends RecyclerView.Adapter<CardViewHolder> {

        public CardAdapter() {
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onBindViewHolder(CardViewHolder holder, int position) {
            JSONObject jsonObject = cards.get(position);
            // The holder's scan flag is true when this exact object is in the pending-upload list.
            boolean uploadStatus = uploadJsonList != null && uploadJsonList.contains(jsonObject);
            holder.bind(cardLoader,jsonObject,uploadStatus);
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_slider_card, parent, false);
            return new CardViewHolder(view,activity);
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Stores the host only if it is a MainActivity2; onAttach runs before onCreate and the
        // view callbacks that read activity.
        if(context instanceof MainActivity2){
            activity = (MainActivity2)context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null){
            // Restores the flag written by onSaveInstanceState.
            uploadFinished = savedInstanceState.getBoolean("ulstatus");
        }

        appResources = AppResourceManager.getInstance(activity);
        // The favourites queries and card image loads both go through this object from
        // getMemoryCache.
        cardLoader = appResources.getMemoryCache();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favourite_activity,container,false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ulstatus",uploadFinished);
    }

    @Override
    public void onClick(View v) {

        int position = layoutManager.Z1();

        // A negative position, such as NO_POSITION (-1), means no card is in the active slot, so
        // the click is ignored.
        if(position < 0){
            return;
        }

        switch (v.getId()){

            case R.id.cart:{
                // Cart needs a signed-in user: it sends the card as a cart update and then opens
                // CartActivity2 with the user and token.
                if(cards.isEmpty() || user == null){
                    return;
                }
                JSONObject jsonObject = cards.get(position);
                sendFavouriteUpdate(user,jsonObject,null,true,false);

                Intent intent = new Intent(activity, CartActivity2.class);
                intent.putExtra("fbu",user);
                intent.putExtra("ut",userToken);
                startActivity(intent);
            }break;

            case R.id.edit:{
                try{
                    if(cards.isEmpty()) {
                        return;
                    }
                    JSONObject jsonObject = cards.get(position);
                    CardActivity.loadCard(jsonObject);
                    startActivity(new Intent(activity, FormActivity.class));
                }catch (JSONException ex){
                    Log.e("FALog","Edit Button ==> JSONException caught : "+ex.getMessage());
                }
            }break;

            case R.id.delete:{
                if(cards.isEmpty()) {
                    return;
                }
                JSONObject jsonObject = cards.get(position);
                // Sent with delete true; the outcome comes back through the UploadListener, which
                // refetches favourites and shows the delete notice.
                sendFavouriteUpdate(user,jsonObject,null,false,true);
            }break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinds on restart once a user is known; on first start user is null and binding waits
        // for the sign-in callback.
        if(user != null){
            bindCardService(user);
        }
    }

    private void bindCardService(FirebaseUser currentUser){

        // Removed before adding and removed again in onStop, so at most one copy is registered.
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.addOnScrollListener(scrollListener);
        // A fresh favourites fetch is made only while the slider has no items, so rebinding keeps
        // the cards already shown.
        if(adapter == null || adapter.getItemCount() <= 0){
            cardLoader.getFavTemplates(currentUser.u1(),userToken,null,"creationTime","dsc",false,true, false);
        }
        Intent intent = new Intent(activity,CardService.class);
        // BIND_AUTO_CREATE starts CardService if needed; onServiceConnected then delivers the
        // binder.
        activity.bindService(intent,serviceConnection,Context.BIND_AUTO_CREATE);
        bound = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes both steps of bindCardService so the listener and the binding end together.
        recyclerView.removeOnScrollListener(scrollListener);
        if(bound){
            activity.unbindService(serviceConnection);
            bound = false;
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        int visibleCount;
        int totalCount;
        int firstVisible;

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

            super.onScrolled(recyclerView, dx, dy);
            // Only dx > 0 counts as forward; a zero dx is treated as backward and never loads
            // more.
            boolean backward = (dx > 0) ? false : true;

            visibleCount = layoutManager.getChildCount();
            totalCount = layoutManager.getItemCount();
            firstVisible = layoutManager.Z1();

            if (visibleCount > 0 && totalCount > 0 && !backward) {

                // Example: 3 visible, 10 total and first visible 6 give 9 ≥ 9, so the next page is
                // requested; first visible 5 gives 8 < 9, so nothing is requested.
                if ((visibleCount > 0) && (firstVisible + visibleCount) >= totalCount - 1) {
                    loadingMore = true;
                    if(user != null) {
                        cardLoader.getFavTemplates(user.u1(), userToken, null, "creationTime", "dsc", true, false, false);
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Casting to CardService.LocalBinder gives direct access to the service instance.
            service = ((CardService.LocalBinder) binder).getService();
            // registerListener returns an array of lists; indices 0, 1, 4 and 5 hold the upload
            // JSON, tags, cart flags and delete flags, and 2 and 3 are not read here.
            LinkedList[] linkedLists = service.registerListener(new CardService.UploadListener() {

                @Override
                public void onSuccess(boolean finishApp, LinkedList<JSONObject> uploadJsonList, LinkedList<String[]> uploadTagsList, LinkedList<Boolean> mintCartList, LinkedList<Boolean> deleteList, JSONObject cardJson, String[] tags, boolean finished, boolean mintCart, boolean delete, boolean delayed) {

                    // Only finished callbacks are handled; the four lists are replaced by the ones
                    // the service passes in.
                    if(finished){
                        uploadFinished = true;
                        FavouriteFragment.this.uploadJsonList = uploadJsonList;
                        FavouriteFragment.this.mintCartList = mintCartList;
                        FavouriteFragment.this.deleteList = deleteList;
                        FavouriteFragment.this.uploadTagsList = uploadTagsList;

                        // 1. Query favourite uploads
                        Log.e("FALog","onFinished called querying favourites mintCart : "+mintCart+" delete : "+delete);

                        // Cart requests stop here; for anything else, favourites are refetched
                        // from scratch and an upload-success or delete-success notice is
                        // configured and shown with k().
                        if(!mintCart){
                            cardLoader.getFavTemplates(user.u1(),userToken,null,"creationTime","dsc", false, true, false);
                            if(!delete) {
                                b_2.b_3 builder = b_2.c(activity);
                                builder.j(activity.getResources().getString(R.string.card_fav_upload_success));
                                builder.f(Gravity.TOP);
                                builder.e(R.color.green_tint);
                                builder.g(R.layout.layout_custom_cookie);
                                builder.h(5000);
                                builder.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                                builder.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
                                builder.k();
                            }else{
                                b_2.b_3 builder = b_2.c(activity);
                                builder.j(activity.getResources().getString(R.string.card_fav_delete_success));
                                builder.f(Gravity.TOP);
                                builder.e(R.color.green_tint);
                                builder.g(R.layout.layout_custom_cookie);
                                builder.h(5000);
                                builder.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                                builder.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
                                builder.k();
                            }
                        }
                    }
                }

                @Override
                public void onError(String error, LinkedList<JSONObject> uploadJsonList, JSONObject cardStringArray, String[] tags, boolean update, boolean remove, boolean finish, boolean fav) {

                }
            });

            // The lists are read after registerListener returns, so the merge below uses the
            // service's current queue.
            uploadJsonList = linkedLists[0];
            uploadTagsList = linkedLists[1];
            mintCartList = linkedLists[4];
            deleteList = linkedLists[5];

            // Get favourites
            refreshCardList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Hands the card to CardService as a favourite update; mintCart and delete select the
     * operation, and the JSON goes as a one-element String array under "cj".
     */
    private void sendFavouriteUpdate(FirebaseUser user, JSONObject jsonObject, String[] tags, boolean mintCart, boolean delete) {

        Intent intent = new Intent(activity, CardService.class);
        intent.putExtra("fbu",user);

        intent.putExtra("new",false);
        intent.putExtra("ut",userToken);
        intent.putExtra("IsFav",true);
        intent.putExtra("mintCart",mintCart);
        intent.putExtra("del",delete);
        if(tags != null){
            intent.putExtra("tags",tags);
        }
        // This removes the key from the same object held in cards, not from a copy.
        jsonObject.remove("rzrPayId");
        String[] cardJsonList = {jsonObject.toString()};
        intent.putExtra("cj",cardJsonList);
        activity.startService(intent);
    }

    @Override
    public void onPageSelected(int pageId) {
        // MainActivity2 is assigned to a SignInActivity variable, so the host acts as the sign-in
        // entry point; the callback fires on success or error.
        SignInActivity signInActivity = activity;
        if (signInActivity != null) {
            signInActivity.checkAndSignIn(signInCallback, true);
        }
    }

    @Override
    public void onCacheHit(int requestId, String tag, String url, String json) {

    }

    @Override
    public void onTemplatesResult(int requestId, String tag, String data, List<JSONObject> jsonObjects) {

    }

    // Request id 5 is the favourites query
    @Override
    public void onMoreItemsResult(int requestId, String tag, String data, String[] filter, boolean clearData) {

        // Only the favourites request is handled, and only when clearData is false, by redrawing
        // the current cards.
        if(requestId == 5){
            if(!clearData){
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemsResult(int requestId, String tag, List<JSONObject> jsonObjects, String[] query,boolean newQuery) {

        if(requestId == 5){
            if(!newQuery){
                Log.e("FALog","onTemplateResult size : "+jsonObjects.size());
                progressBar.setVisibility(View.GONE);
                // cards now refers to the loader's own list, so refreshCardList appends pending
                // uploads to that same list before the header is reset.
                cards = jsonObjects;
                refreshCardList();
                resetHeader();
            }
        }
    }

    @Override
    public void onGroupsResult(String tag, String[] jsonObjects) {

    }

    @Override
    public void onConfigResult(JSONObject jsonObject) {

    }


    @Override
    public void onRemindersResult(ArrayMap<String, List<InviteEvent>> inviteEventsListCardMap, ArrayMap<String, InviteEvent> stringEventCardMap, boolean requestIdIsAssetInstance, String query) {

    }

    @Override
    public void onPurchaseStatus(String[] response) {

    }

    @Override
    public void onError2(int requestId, String error, String[] query,boolean feed) {

        // A favourites error only hides the progress bar; cards and the header are left as they
        // were.
        if(requestId == 5){
            Log.e("FALog", "FAVOURITE_QUERY onError : " + error);
            progressBar.setVisibility(View.GONE);
        }
    }

}

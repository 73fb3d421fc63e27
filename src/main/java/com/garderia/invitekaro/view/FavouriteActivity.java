/*
 * Shows the user's favourite invitation cards in a horizontal card slider and lets them send the
 * active card to the cart or delete it. Card data comes by two routes: the TemplateLoader query
 * answers through the callback methods, and the bound CardService hands over its pending cards
 * through registerListener and an UploadListener. A query result replaces displayedCards, and
 * rebuildDisplayedCards then appends the service's pending cards that are not flagged for cart or
 * delete. onStart sets the loader callback before querying and binds the service, and onStop
 * removes the scroll listener and unbinds. Card actions reach the service as start intents, and a
 * finished upload that is not a cart action triggers a fresh favourites query.
 */
package com.garderia.invitekaro.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.StyleRes;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.service.CardService;
import com.google.firebase.auth.FirebaseUser;
import com.ramotion.cardslider.CardSliderLayoutManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteActivity extends CardActivity implements TemplateLoader.TemplateCallback {

	/**
	 * The title, price and time switchers get their slide animations for each move in
	 * updateActiveCard, while descriptionSwitcher always fades.
	 */
	private TextSwitcher titleSwitcher;
	private TextSwitcher priceSwitcher;
	private TextSwitcher timeSwitcher;
	private TextSwitcher descriptionSwitcher;
	/**
	 * titleView1 and titleView2 work as a pair: the one with the higher alpha is the visible
	 * title, and animateGroupTitle cross-fades them.
	 */
	private TextView titleView1;
	private TextView titleView2;
	/**
	 * leftOffset is the resting x of the visible title; cardWidth is the x where a hidden title
	 * waits or where the outgoing one slides to.
	 */
	private int leftOffset;
	private int cardWidth;
	/**
	 * Starts at 0, so the first card counts as already active; resetCardTexts fills its texts
	 * directly instead of animating them.
	 */
	private int activeCardPosition;
	private long animationDuration;
	private RecyclerView cardRecyclerView;
	private CardSliderLayoutManager cardLayoutManager;
	private boolean loadingMore;
	private AppResourceManager managerProvider;
	private TemplateLoader queryManager;
	private FirebaseUser firebaseUser;
	private String userToken;
	/**
	 * Backs the adapter; onItemsResult replaces it with the loader's list and
	 * rebuildDisplayedCards appends to it.
	 */
	private List<JSONObject> displayedCards = new ArrayList<>();
	private CardAdapter cardAdapter = new CardAdapter();
	private ProgressBar progressBar;
	/**
	 * These four lists run in parallel, one entry per pending card in the service, and come from
	 * registerListener or from a finished upload's onSuccess.
	 */
	private LinkedList<JSONObject> favouriteCards;
	private LinkedList<String[]> favouriteTags;
	private LinkedList<Boolean> mintCartFlags;
	private LinkedList<Boolean> deleteFlags;
	/**
	 * Survives activity recreation through the "ulstatus" key in onSaveInstanceState and onCreate.
	 */
	private boolean uploadFinished;
	private TextView emptyView;
	private TextView emptyMessageSecondary;
	private CardService cardService;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The cast holds only for a binder from CardService running in this process.
			CardService.LocalBinder binder = (CardService.LocalBinder) iBinder;
			cardService = binder.getService();
			CardService.UploadListener listener = new CardService.UploadListener() {

				@Override
				public void onSuccess(boolean fromCache, LinkedList<JSONObject> uploadList, LinkedList<String[]> tagsList, LinkedList<Boolean> downloads, LinkedList<Boolean> favourites, JSONObject card, String[] tags, boolean finished, boolean mintCart, boolean delete, boolean update) {
					// Only the final callback of an upload is acted on. The lists are swapped for
					// the service's lists, but displayedCards is not rebuilt here; that happens
					// when the re-query answers in onItemsResult.
					if (finished) {
						uploadFinished = true;
						favouriteCards = uploadList;
						mintCartFlags = downloads;
						deleteFlags = favourites;
						favouriteTags = tagsList;
						Log.e("FALog", "onFinished called querying favourites mintCart : " + mintCart + " update : " + update + " delete : " + delete);
						// A cart action gets no re-query and no notice, since buttonClick has
						// already opened the cart screen.
						if (!mintCart) {
							queryManager.getFavTemplates(firebaseUser.u1(), userToken, null,  "creationTime", "dsc", false, true, false);

							// The two branches differ only in the string resource: a delete uses
							// card_fav_delete_success, anything else card_fav_upload_success.
							if (!delete) {
								i.a.a.b_2.b_3 snackbar = i.a.a.b_2.c(FavouriteActivity.this);
								snackbar.j(getResources().getString(R.string.card_fav_upload_success));
								snackbar.f(Gravity.TOP);
								snackbar.e(R.color.green_tint);
								snackbar.g(R.layout.layout_custom_cookie);
								snackbar.h(5000L);
								snackbar.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
								snackbar.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
								snackbar.k();
							} else {
								i.a.a.b_2.b_3 snackbar = i.a.a.b_2.c(FavouriteActivity.this);
								snackbar.j(getResources().getString(R.string.card_fav_delete_success));
								snackbar.f(Gravity.TOP);
								snackbar.e(R.color.green_tint);
								snackbar.g(R.layout.layout_custom_cookie);
								snackbar.h(5000L);
								snackbar.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
								snackbar.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
								snackbar.k();
							}
						}
						
					}
				}
				
				@Override
				public void onError(String msg, LinkedList<JSONObject> uploadList, JSONObject card, String[] tags, boolean fromCache, boolean finished, boolean delete, boolean update) {

				}
			};
			// Slots 0, 1, 4 and 5 of the returned array are read as cards, tags, cart flags and
			// delete flags; the other slots are not used here. Rebuilding straight away shows
			// pending cards without waiting for the query.
			LinkedList[] uploadInfo = cardService.registerListener(listener);
			favouriteCards = (LinkedList<JSONObject>) uploadInfo[0];
			favouriteTags = (LinkedList<String[]>) uploadInfo[1];
			mintCartFlags = (LinkedList<Boolean>) uploadInfo[4];
			deleteFlags = (LinkedList<Boolean>) uploadInfo[5];
			rebuildDisplayedCards();	
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

		}
	};

	/**
	 * Loads the next page of favourites when scrolling towards the end of the list
	 */
	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		int visibleCount;
		int totalCount;
		int firstVisiblePosition;

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			// A dx of zero counts as going left, so a page load starts only on a positive
			// horizontal scroll.
			boolean goingLeft = dx <= 0;
			visibleCount = cardLayoutManager.getChildCount();
			totalCount = cardLayoutManager.getItemCount();
			firstVisiblePosition = cardLayoutManager.Z1();
			
			// Requests the next page once the visible range reaches the second-to-last item: with
			// 3 children, firstVisiblePosition 7 and 10 items, 7 + 3 = 10 >= 9 so the query runs;
			// with firstVisiblePosition 5, 8 < 9 and nothing happens. Every qualifying scroll
			// event sends a request.
			if (visibleCount > 0 && totalCount > 0 && !goingLeft && visibleCount > 0 && (firstVisiblePosition + visibleCount >= totalCount - 1)) {
				loadingMore = true;
				queryManager.getFavTemplates(firebaseUser.u1(), userToken, null,  "creationTime", "dsc", true, false, false);
			}
		}
		
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}
	};

	@Override
	public void onBackPressed() {
		// After super finishes this screen, MainActivity2 is started with CLEAR_TOP, so an
		// instance already in the task is reused and the activities above it are closed.
		super.onBackPressed();
		Intent intent = new Intent(FavouriteActivity.this, MainActivity2.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Only uploadFinished is restored; the card lists are refilled by the query and the
		// service binding in onStart.
		if (savedInstanceState != null) {
			uploadFinished = savedInstanceState.getBoolean("ulstatus");
		}

		Intent intent = getIntent();
		// Both extras are needed: firebaseUser is dereferenced in every favourites query and
		// userToken goes into each query and service intent.
		firebaseUser = intent.getParcelableExtra("fbu");
		userToken = intent.getStringExtra("ut");
		managerProvider = AppResourceManager.getInstance(this);
		queryManager = managerProvider.getMemoryCache();
		setContentView(R.layout.favourite_activity);

		emptyView = findViewById(R.id.empty);
		emptyMessageSecondary = findViewById(R.id.empty2);
		progressBar = findViewById(R.id.progress);
		cardRecyclerView = findViewById(R.id.recycler_view);
		titleView1 = findViewById(R.id.tv_title_1);
		titleView2 = findViewById(R.id.tv_title_2);
		priceSwitcher = findViewById(R.id.ts_price);
		titleSwitcher = findViewById(R.id.ts_title);
		timeSwitcher = findViewById(R.id.ts_time);
		descriptionSwitcher = findViewById(R.id.ts_description);
	
		// setupRecycler runs first so cardLayoutManager is set before any scroll callback can read
		// it.
		setupRecycler();
		setupTitleViews();
		setupTextSwitchers();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("ulstatus", uploadFinished);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e ("CHQCall", "FavouriteActivity ==> onStart :: setting cqh callback");
		// The callback is set before the query below so its reply reaches this activity.
		queryManager.setCallback(this);
		cardRecyclerView.addOnScrollListener(scrollListener);
		queryManager.getFavTemplates(firebaseUser.u1(), userToken, null,  "creationTime", "dsc", false, true, false);
		Intent serviceIntent = new Intent(this, CardService.class);
		// BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives
		// asynchronously, before or after the query result.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		cardRecyclerView.removeOnScrollListener(scrollListener);
		// Pairs with bindService in onStart, so each start binds once and each stop unbinds once.
		unbindService(serviceConnection);
	}

	private void setupRecycler() {
		RecyclerView.LayoutManager lm = new CardSliderLayoutManager(FavouriteActivity.this);
		cardRecyclerView.setAdapter(cardAdapter);
		cardRecyclerView.setLayoutManager(lm);
		cardRecyclerView.setHasFixedSize(true);
		// CardSnapHelper settles the slider, so when scrolling goes idle the resting card is
		// compared with activeCardPosition.
		cardRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					notifyActiveCardChanged();
				}
			}
		});
		// Read back from the recycler so the field is the same instance the recycler lays out
		// with.
		cardLayoutManager = (CardSliderLayoutManager) cardRecyclerView.getLayoutManager();
		com.ramotion.cardslider.CardSnapHelper helper = new com.ramotion.cardslider.CardSnapHelper();
		helper.attachToRecyclerView(cardRecyclerView);
	}
	
	private void setupTextSwitchers() {
		// Only the price text is centred; the description's fade is fixed here, the other
		// animations are set per move.
		priceSwitcher.setFactory(new TextViewFactory(R.style.PriceTextView, true));
		titleSwitcher.setFactory(new TextViewFactory(R.style.TitleTextView, false));
		timeSwitcher.setFactory(new TextViewFactory(R.style.TimeTextView, false));
		descriptionSwitcher.setInAnimation(this, android.R.anim.fade_in);
		descriptionSwitcher.setOutAnimation(this, android.R.anim.fade_out);
		descriptionSwitcher.setFactory(new TextViewFactory(R.style.DescriptionTextView, false));
	}

	/**
	 * Supplies the TextViews that each TextSwitcher flips between; setFactory calls makeView to
	 * create the switcher's two children.
	 */
	private class TextViewFactory implements ViewSwitcher.ViewFactory {

		@StyleRes final int textAppearance;
		final boolean centered;

		TextViewFactory(@StyleRes int textAppearance, boolean centered) {
			this.textAppearance = textAppearance;
			this.centered = centered;
		}

		@Override
		public View makeView() {
			final TextView textView = new TextView(FavouriteActivity.this);

			if (centered) {
				textView.setGravity(Gravity.CENTER);
			}

			// Below API level M only the overload taking a Context exists; from M on the
			// single-argument form is used.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				textView.setTextAppearance(FavouriteActivity.this, textAppearance);
			} else {
				textView.setTextAppearance(textAppearance);
			}
			// A freshly created TextView has no layout params, so the null branch builds full-size
			// FrameLayout params to fill the switcher.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textView.getLayoutParams();
			if (params == null) {
				params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			} else {
				params.height = FrameLayout.LayoutParams.MATCH_PARENT;
				params.width = FrameLayout.LayoutParams.MATCH_PARENT;
			}
			textView.setLayoutParams(params);

			return textView;
		}
	}

	private void setupTitleViews() {
		// titleView1 starts visible at leftOffset and titleView2 hidden at cardWidth; both get the
		// same font so swapping them shows no change in style.
		animationDuration = (long) getResources().getInteger(R.integer.labels_animation_duration);
		leftOffset = getResources().getDimensionPixelSize(R.dimen.left_offset);
		cardWidth = getResources().getDimensionPixelSize(R.dimen.card_width);
		titleView1.setX(leftOffset);
		titleView2.setX(cardWidth);
		titleView2.setAlpha(0f);
		titleView1.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/open-sans-extrabold.ttf"));
		titleView2.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/open-sans-extrabold.ttf"));
	}

	/**
	 * Notifies the currently active card is changed
	 */
	private void notifyActiveCardChanged() {
		final int position = cardLayoutManager.Z1();
		// NO_POSITION and an unchanged position are ignored, so settling again on the same card
		// runs no animation.
		if (position == RecyclerView.NO_POSITION || position == activeCardPosition) {
			return;
		}
		updateActiveCard(position);
	}

	/**
	 * Do card animation when active card changed
	 * 
	 * @param position
	 *            position of new active card
	 */
	private void updateActiveCard(int position) {
		int[] animH = new int[] { R.anim.app_slide_in_right, R.anim.app_slide_out_left };
		int[] animV = new int[] { R.anim.slide_in_top, R.anim.slide_out_bottom };
		// Moving to a lower position, say from 4 to 2, makes left2right true: price enters from
		// the left and leaves right, title and time enter from the bottom and leave at the top.
		// Moving from 4 to 5 keeps the defaults.
		final boolean left2right = position < activeCardPosition;
		if (left2right) {
			animH[0] = R.anim.app_slide_in_left;
			animH[1] = R.anim.app_slide_out_right;
			animV[0] = R.anim.slide_in_bottom;
			animV[1] = R.anim.slide_out_top;
		}

		priceSwitcher.setInAnimation(this, animH[0]);
		priceSwitcher.setOutAnimation(this, animH[1]);
		titleSwitcher.setInAnimation(this, animV[0]);
		titleSwitcher.setOutAnimation(this, animV[1]);
		timeSwitcher.setInAnimation(this, animV[0]);
		timeSwitcher.setOutAnimation(this, animV[1]);
		
		if (displayedCards.size() > 0) {
			try {
				JSONObject cardJson = displayedCards.get(position);
				if (cardJson != null) {
					// getJSONObject throws when "card" is missing; the catch then skips the texts,
					// yet activeCardPosition below is still updated.
					JSONObject card = cardJson.getJSONObject("card");
					if (cardJson.has("group")) {
						String group = cardJson.getString("group");
						animateGroupTitle(group, left2right);
						titleSwitcher.setText(group);	
					}
					if (card.has("price")) {
						// The price gets the escaped prefix and a space; a missing key leaves that
						// switcher on the previous card's text.
						priceSwitcher.setText("\u20b9 " + card.getString("price"));		
					}
					if (cardJson.has("desc")) {
						descriptionSwitcher.setText(cardJson.getString("desc"));	
					}
				}
			} catch (JSONException e) {
				Log.e("FALog", "onActiveCardChange ==> JSONException caught : " + e.getMessage());
			}
		}

		// Assigned only after the texts so left2right above compares against the previous card.
		activeCardPosition = position;
	}

	/**
	 * Shows card 0's texts without animation through setCurrentText and hides the empty messages,
	 * or shows them when the list is empty. titleView1 is set before "card" is read, so a card
	 * without "card" still gets its group title but no switcher texts.
	 */
	private void resetCardTexts() {	
		if (displayedCards.size() > 0) {
			try {
				emptyView.setVisibility(View.GONE);
				emptyMessageSecondary.setVisibility(View.GONE);
				JSONObject cardJson = displayedCards.get(0);
				if (cardJson != null) {
					if (cardJson.has("group")) {
						titleView1.setText(cardJson.getString("group"));	
					}
					JSONObject card = cardJson.getJSONObject("card");
					if (cardJson.has("group")) {
						titleSwitcher.setCurrentText(cardJson.getString("group"));	
					}
					if (card.has("price")) {
						priceSwitcher.setCurrentText("\u20b9 " + card.getString("price"));		
					}
					if (cardJson.has("desc")) {
						descriptionSwitcher.setCurrentText(cardJson.getString("desc"));	
					}
				}
			} catch (JSONException e) {
				Log.e("FALog", "onDataReset ==> JSONException caught : " + e.getMessage());
			}
		} else {
			emptyView.setVisibility(View.VISIBLE);
			emptyMessageSecondary.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuild displayed cards from an Uploaded JsonObject list
	 */
	private void rebuildDisplayedCards() {
		// Appends the service's pending cards to displayedCards without clearing it first. The
		// four lists are parallel and walked in step. A null or shorter tags or flag list gives
		// null tags and false flags for the remaining cards. Cards flagged for cart or delete,
		// null entries, and cards already shown are skipped.
		if (favouriteCards != null) {

			Log.e("FALog", "onServiceConnected ==> uploadJsonList not null!!! uploadFinished : " + uploadFinished);
			
			ListIterator<String[]> tagsIt = null;
			ListIterator<Boolean> mintCartIt = null;
			ListIterator<Boolean> deleteIt = null;

			if (favouriteTags != null) {
				tagsIt = favouriteTags.listIterator();
			}
			
			if (mintCartFlags != null) {
				mintCartIt = mintCartFlags.listIterator();
			}

			if (deleteFlags != null) {
				deleteIt = deleteFlags.listIterator();
			}

			ListIterator<JSONObject> cards = favouriteCards.listIterator();
	
			while (cards.hasNext()) {
				String[] tags = null;

				if (tagsIt != null && tagsIt.hasNext()) {
					tags = tagsIt.next();
				}

				JSONObject card = cards.next();

				boolean mintCart = false;
				if (mintCartIt != null && mintCartIt.hasNext()) {
					mintCart = mintCartIt.next();		
				}
				
				boolean delete = false;

				if (deleteIt != null && deleteIt.hasNext()) {
					delete = deleteIt.next();	
				}
				// contains relies on equals, which JSONObject inherits from Object, so only the
				// same instance counts as already shown.
				if (!mintCart && !delete && card != null && !displayedCards.contains(card)) {
					displayedCards.add(card);
				}
			}
			
		}
		// Runs even when favouriteCards is null, so the adapter refreshes on every call.
		cardAdapter.notifyDataSetChanged();
	}

	/**
	 * Do title animation when active card changed
	 * 
	 * @param text
	 *            new title
	 * @param left2right
	 *            moving direction
	 */
	private void animateGroupTitle(String text, boolean left2right) {
		final TextView invisibleText;
		final TextView visibleText;

		// Equal alphas make titleView2 the visible one.
		if (titleView1.getAlpha() > titleView2.getAlpha()) {
			visibleText = titleView1;
			invisibleText = titleView2;
		} else {
			visibleText = titleView2;
			invisibleText = titleView1;
		}

		final int vOffset;
		// Left to right, the incoming title starts at x 0 and the outgoing one slides to
		// cardWidth; otherwise the incoming title starts at cardWidth and the outgoing one slides
		// to 0. The incoming title always ends at leftOffset.
		if (left2right) {
			invisibleText.setX(0);
			vOffset = cardWidth;
		} else {
			invisibleText.setX(cardWidth);
			vOffset = 0;
		}

		invisibleText.setText(text);

		final ObjectAnimator iAlpha = ObjectAnimator.ofFloat(invisibleText, "alpha", 1f);
		final ObjectAnimator vAlpha = ObjectAnimator.ofFloat(visibleText, "alpha", 0f);
		final ObjectAnimator iX = ObjectAnimator.ofFloat(invisibleText, "x", leftOffset);
		final ObjectAnimator vX = ObjectAnimator.ofFloat(visibleText, "x", vOffset);

		// All four animators run together for animationDuration, after which the alpha comparison
		// above picks the other view as visible.
		final AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(iAlpha, vAlpha, iX, vX);
		animSet.setDuration(animationDuration);
		animSet.start();

	}

	/**
	 * Send card to upload service with proper flags
	 * @param card
	 * @param tags (can be null)
	 * @param mintCart
	 * @param delete
	 */
	private void sendCardAction(JSONObject card, String[] tags, boolean mintCart, boolean delete) {	
		Intent uploadIntent = new Intent(this, CardService.class);
		uploadIntent.putExtra("fbu", firebaseUser);
		uploadIntent.putExtra("new", false);
		uploadIntent.putExtra("ut", userToken);
		uploadIntent.putExtra("IsFav", true);
		uploadIntent.putExtra("mintCart", mintCart);
		uploadIntent.putExtra("del", delete);
		if (tags != null) {
			uploadIntent.putExtra("tags", tags);
		}
		// The key is removed from the same JSONObject held in displayedCards, so the shown card
		// loses it too, before the card is serialized.
		card.remove("rzrPayId");
		// The card travels as its JSON text inside a one-element string array; the tags extra is
		// only added when tags is non-null.
		final String[] uploadInfo = new String[]{card.toString()};
		uploadIntent.putExtra("cj", uploadInfo);
		startService(uploadIntent);
	}

	@Override
	public void onMoreItemsResult(int i, String s, String s1, String[] strings, boolean b) {
		// Only type 5 with b false refreshes the adapter; every other result is ignored.
		switch (i) {
			case 5 :
				if (!b) {
					if (cardAdapter != null) {
						cardAdapter.notifyDataSetChanged();	
					}
				}
				break;
		}			
	}

	class CardAdapter extends RecyclerView.Adapter<CardViewHolder> {

		public CardAdapter() {
			FrameLayout.LayoutParams childLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		@Override
		public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_slider_card, parent, false);
			return new CardViewHolder(v);
		}

		@Override
		public void onBindViewHolder(CardViewHolder holder, int position) {
			JSONObject card = displayedCards.get(position);
			// The flag is true for cards that are also in the service's pending list, compared by
			// instance, and that flag is what setScan receives.
			holder.bindData(queryManager, card, favouriteCards != null && favouriteCards.contains(card));
		}

		@Override
		public int getItemCount() {
			return displayedCards.size();
		}
	}

	static class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		JSONObject card;
		View itemView;
		ScanImageView image;
		static Bitmap placeholderBitmap;

		public CardViewHolder(final View itemView) {
			super(itemView);
			this.itemView = itemView;
			image = itemView.findViewById(R.id.image);
			itemView.setOnClickListener(this);
		}

		/**
		 * Binds the card image, marking cards that are still pending in the upload service
		 */
		public void bindData(TemplateLoader queryManager, final JSONObject card, boolean favourite) {
			this.card = card;
			image.setScan(favourite);
			// The sizes are read before the measure call, so they come from the view's last
			// measure pass and can be zero on a first bind.
			int height = itemView.getMeasuredHeight();
			int width = itemView.getMeasuredWidth();
			String cardImagePortraitUrl = null;
			try {
				JSONObject cardObj = card.getJSONObject("card");
				// A missing "card" or "cip" key leaves the URL null, and loadImage is still called
				// with it.
				cardImagePortraitUrl = cardObj.getString("cip");
				itemView.measure(0, 0);
				if (placeholderBitmap == null) {
				}
			} catch (JSONException e) {
				Log.e("FALog", "bindData ==> JSONException caught : " + e.getMessage());
			}
			Log.e ("FBDLog", "url : " + cardImagePortraitUrl);
			queryManager.loadImage(image, placeholderBitmap, cardImagePortraitUrl, width, height);
		}

		@Override
		public void onClick(View v) {

			try {
				// loadCard runs before the preview starts; if it throws JSONException the preview
				// is not opened.
				loadCard(card);
				Context context = v.getContext();
				Intent intent = new Intent(context, DesignPreviewActivity2.class);
				intent.putExtra("FromFav", true);
				context.startActivity(intent);

			} catch (JSONException e) {
				Log.e("FALog", "ViewHolder onClick ==> JSONException caught : " + e.getMessage());
			}

		}
	}
	
	@Override
	public void onItemsResult(int type, String tag, List<JSONObject> items, String[] uids, boolean moreData) {
		// Only a type 5 result with no more data is handled: the progress bar is hidden and the
		// texts are reset to card 0.
		if (type == 5 && !moreData) {
			Log.e("FALog", "onTemplateResult size : " + items.size());
			progressBar.setVisibility(View.GONE);
			// displayedCards now refers to the loader's own list, so the rebuild below appends
			// pending service cards to the end of that list.
			displayedCards = items;
			rebuildDisplayedCards();
			resetCardTexts();
		} 
	}
	
	@Override
	public void onConfigResult(JSONObject jsonObject) {
		
	}

	@Override
	public void onError2(int type, String error, String[] keys, boolean retry) {
		// A type 5 error only hides the progress bar; the empty messages keep their current state.
		if (type == 5) {
			Log.e("FALog", "FAVOURITE_QUERY onError : " + error);
			progressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCacheHit(int i, String s, String s1, String s2) {

	}

	@Override
	public void onGroupsResult(String s, String[] strings) {
		
	}

	@Override
	public void onTemplatesResult(int i, String s, String s1, List<JSONObject> list) {
		
	}
	@Override
	public void onRemindersResult(androidx.collection.ArrayMap<String, List<InviteEvent>> holidayReminders, androidx.collection.ArrayMap<String, InviteEvent> specialReminders, boolean error, String errorMsg) {
	
	}

	@Override
	public void onPurchaseStatus(String[] r) {

	}

	public void buttonClick(View v) {
		// The card stays in the slider after either action until the service finishes and the
		// re-query replaces the list.
		final int position = cardLayoutManager.Z1();
		if (position >= 0) {
			switch(v.getId()){
				case R.id.cart :
					if (!displayedCards.isEmpty()) {
						JSONObject active = displayedCards.get(position);
						// The cart screen opens right after the service is started, without
						// waiting for the upload to finish.
						sendCardAction(active, null, true, false);
						Intent cartIntent = new Intent(this, CartActivity2.class);
						cartIntent.putExtra("fbu", firebaseUser);
						cartIntent.putExtra("ut", userToken);
						startActivity(cartIntent);
					}
					break;	
				case R.id.delete :
					if (!displayedCards.isEmpty()) {
						JSONObject active = displayedCards.get(position);
						// For a delete, the finished upload's onSuccess re-queries the favourites
						// and shows the delete-success notice.
						sendCardAction(active, null, false, true);
					}
					break;	
			}
		}
	}
}

/*
 * Shows a two-column staggered grid of gift-card brands for the category named in the launching
 * intent, requesting each product by id from WalletManager and appending it to the grid as each
 * response arrives. One response listener dispatches results by status code and updates shared
 * fields (rewards JSON, wallet balance, customer id, selected reward) on the UI thread. It is
 * registered in onStart and removed in onStop. Loading begins once the manager is connected,
 * either straight from onStart or through onConnectionChanged, and the customer lookup result then
 * triggers the balance request. A card's select button opens BrandDetailSheet, whose confirmation
 * returns through onDenomConfirmed; its terms button opens TosBottomSheet, which reads the rewards
 * JSON through getTosJson.
 */
package com.garderia.invitekaro.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.WalletManager;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.model.Merchant;
import com.garderia.invitekaro.model.Offer;
import com.garderia.invitekaro.view.sheets.BrandDetailSheet;
import com.garderia.invitekaro.view.sheets.TosBottomSheet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardsActivity extends SignInActivity implements 
		TemplateLoader.TemplateCallback, BrandDetailSheet.DenomSelectListener,
		TosBottomSheet.TosDataProvider {	
	private RecyclerView rewardsList;
	private StaggeredGridLayoutManager layoutManager;
	private WalletManager apiManager;
	private RewardsAdapter rewardsAdapter;
	private TemplateLoader imageLoader;
	private ProgressBar progressBar;
	/**
	 * Stays null until a rewards response parses; while null, each loadRewards call requests it
	 * again.
	 */
	private JSONObject rewardsJson;
	private JSONObject productJson;
	/**
	 * Null when the category has no entry in productIdsForCategory, which leaves the grid empty.
	 */
	private int[] categoryProductIds;
	/**
	 * Created once per activity instance; its being non-null stops later starts from requesting
	 * products and the customer again.
	 */
	private List<Merchant> productList;
	/**
	 * Read by onDenomConfirmed and passed to BrandDetailSheet; it is zero when there is no user or
	 * customer, and it is lowered locally on a matching debit.
	 */
	private double walletBalance;
	private String category, customerId;
	private Merchant selectedReward;
	
	/**
	 * Field writes and view changes are posted through runOnUiThread, so these callbacks may run
	 * on any thread.
	 */
	private WalletManager.ResponseListener responseListener = new WalletManager.ResponseListener() {
		@Override
		public void onResult(int status, String communicator, int tag, String response) {
			switch (status) {
				case 17: // product details
					try {
						Merchant reward = new Merchant();
						Log.e("RALog", "onResult ==> GET_PRODUCT_INFO response : " + response);
						// Only the first element of "data" is read, so each response adds at most
						// one product.
						JSONArray jArr = new JSONObject(response).getJSONArray("data");
						JSONObject data = jArr.getJSONObject(0);
						reward.setCode(data.getString("product_id"));
						reward.setName(data.getString("brand_name"));
						JSONArray denominations = data.getJSONArray("denomination");
						int length = denominations.length(), j;
						int[] denomArray = new int[length];
						for (j = 0; j < length; j++) {
							// Denominations arrive as strings and are trimmed before parsing; a
							// non-numeric entry throws NumberFormatException, which is caught
							// below so the product is skipped.
							denomArray[j] = Integer.parseInt(denominations.getString(j).trim());
						}
						reward.setValues(denomArray);
						reward.setLogoUrl(data.getString("logo_link"));
						// The Merchant is fully built before posting, and the UI thread only
						// appends it. Notifying the single inserted position at the old size keeps
						// the grid in step with the list, and the first product to arrive also
						// hides the progress bar.
						runOnUiThread(() -> {
							progressBar.setVisibility(View.GONE);
							int count = productList.size();
							productList.add(reward);
							rewardsAdapter.notifyItemInserted(count);
						});
					} catch (JSONException | NumberFormatException e) {
						Log.e("RALog", "JSONException caught : " + e.getMessage());
					}
					break;
				case 41: // rewards data
					runOnUiThread(() -> {
						try {
							rewardsJson = new JSONObject(response);
						} catch (JSONException e) {}
					});
					break;
				case 31: // wallet balance
					runOnUiThread(() -> {
						try {
							JSONObject allData = new JSONObject(response);
							JSONObject data = allData.getJSONObject("data");
							// optInt yields 0 when "points" is absent or not numeric; a response
							// without "data" throws and leaves the balance unchanged.
							walletBalance = data.optInt("points");
						} catch (JSONException e) {}
					});
					break;
				case 19: // customer id lookup
					runOnUiThread(() -> {
						customerId = response;
						// A null lookup result means no customer record, so no balance request is
						// made.
						if (customerId == null) {
							walletBalance = 0;
						} else {
							apiManager.loadBalance(customerId, false);
						}
					});
					break;
				case 29: // wallet transaction
					try {
						JSONObject jObj = new JSONObject(response);
						String type = jObj.getString("transaction_type");
						int transactionValue = jObj.getInt("transaction_value");
						runOnUiThread(() -> {
							if (selectedReward != null) {
								// Only a debit equal to the denomination chosen in
								// onDenomConfirmed is subtracted; with 500 selected, a 500 debit
								// lowers the balance by 500, while a 200 debit or any credit is
								// ignored.
								if (type.equalsIgnoreCase("debit") && transactionValue == selectedReward.getSelectedValue()) {
									walletBalance -= transactionValue;
								}
							}
						});
					} catch (JSONException e) {
						Log.e("RALog", "JSONException caught : " + e.getMessage());
						Log.e("RALog", "response : " + response);
					}
					break;
				case 23: // voucher created
					runOnUiThread(() -> {
						try {
							// Hidden before parsing so the spinner clears even when the JSON is
							// malformed.
							hideProgress();
							JSONObject jObj = new JSONObject(response);
							productJson = jObj.getJSONObject("product");
							if (productJson != null) {
								VoucherDetailFragment dialog = new VoucherDetailFragment();
								Bundle args = new Bundle();
								// The voucher code, PIN and validity date travel to
								// VoucherDetailFragment in the Offer's subtitle, footer and icon
								// fields.
								Offer offer = new Offer();
								offer.setTitle(productJson.getString("product_name"));
								offer.setSubtitle(productJson.getString("code"));
								offer.setFooter(productJson.getString("pin"));
								offer.setAmount(productJson.optDouble("amount"));
								offer.setIcon(productJson.getString("validity_date"));
								args.putParcelable("vkey", offer);
								dialog.setArguments(args);
								dialog.show(getSupportFragmentManager(), VoucherDetailFragment.class.getName());
							}
						} catch (JSONException e) {
							Log.e("RALog", "JSONException caught CREATE_PRESENT : " + e.getMessage());
						}
					});
					break;
			}
		}

		@Override
		public void onError(int status, String communicator, int tag, String response) {
			// Only these two statuses clear the progress bar; errors for other requests are
			// ignored here.
			switch (status) {
				case 29:
					hideProgress();
					break;
				case 23:
					hideProgress();
					break;
			}
		}

		@Override
		public void onException(int status, String communicator, Exception error, String response) {
			switch (status) {
				case 29:
					hideProgress();
					break;
				case 23:
					hideProgress();
					break;
			}
		}

		@Override
		public void onConnectionChanged(boolean credsChecked, boolean existingUser) {
			// This is the loading path when onStart had to connect first; nothing loads until
			// credentials have been checked.
			if (credsChecked) loadRewards();
		}
	};

	/**
	 * Maps the category extra to a fixed list of product ids; any category not listed yields null.
	 */
	private int[] productIdsForCategory() {
		switch (category) {
			case "Jewellery":
				return new int[] {46653, 46667, 30587};
			case "Fashion":
				return new int[] {11176, 42048, 5022, 21708, 11106, 42040, 42037, 11182,
						11186, 42783, 21115, 42034, 288, 33281};
			case "LifeStyle":
				return new int[] {41788, 21297, 42020};
			case "E-Commerce":
				return new int[] {15365, 21568, 1007};
			case "Travel":
				return new int[] {21296, 24346, 24347, 24348, 2810};
		}
		return null;
	}

	/**
	 * Runs on every start, but it only requests what is still missing: the rewards JSON until one
	 * parses, and products plus the customer only on the first call with a known category.
	 */
	private void loadRewards() {
		categoryProductIds = productIdsForCategory();
		if (rewardsJson == null) {
			apiManager.fetchRewards(getResources(), false);
		}
		if (productList == null && categoryProductIds != null) {
			// Capacity matches the id count, and the adapter shares this list, so later appends
			// show up without calling setRewards again.
			productList = new ArrayList<>(categoryProductIds.length);
			rewardsAdapter.setRewards(productList);
			progressBar.setVisibility(View.VISIBLE);
			apiManager.fetchProducts(categoryProductIds, false);
			// Without a signed-in user the balance stays zero, so onDenomConfirmed will refuse any
			// denomination.
			if (SignInActivity.currentUser != null) {
				apiManager.loadCustomer(this, SignInActivity.currentUser.u1(), false, false);
			} else {
				walletBalance = 0;
			}
		}
	}

	/**
	 * Posted to the UI thread so the listener can call it from any thread.
	 */
	private void hideProgress() {
		runOnUiThread(() -> progressBar.setVisibility(View.GONE));
	}

	/**
	 * Only the back view is handled; clicks from other views do nothing.
	 */
	public void buttonClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}

	@Override
	public JSONObject getTosJson() {
		return rewardsJson;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		category = getIntent().getStringExtra("category");
		apiManager = WalletManager.getInstance();
		setContentView(R.layout.rewards_activity);
		progressBar = findViewById(R.id.progress);
		imageLoader = AppResourceManager.getInstance(this).getMemoryCache();
		rewardsList = (RecyclerView) findViewById(R.id.grid);
		layoutManager = new StaggeredGridLayoutManager(2, RecyclerView.VERTICAL);
		rewardsList.setLayoutManager(layoutManager);
		// Converts 6dp to pixels and rounds by adding 0.5 before truncating; at density 2.625,
		// 15.75 + 0.5 gives 16 px.
		int spacing = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics()) + 0.5f);
		// The first argument matches the layout manager's span count of 2.
		SpacingItemDecoration itemDecoration = new SpacingItemDecoration(2, spacing, true);
		rewardsList.addItemDecoration(itemDecoration);
		rewardsAdapter = new RewardsAdapter(this);
		rewardsList.setAdapter(rewardsAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered before connect so that onConnectionChanged from the new connection reaches
		// this listener.
		apiManager.addResponseListener(responseListener);
		if (!apiManager.isConnected()) {
			apiManager.connect();
		} else {
			loadRewards();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Responses that arrive while the activity is stopped are not handled by this listener.
		apiManager.removeResponseListener(responseListener);
	}

	@Override
	public void onDenomConfirmed(Merchant reward) {
		// Kept so that a later debit response can be matched against this denomination.
		selectedReward = reward;
		final int x = reward.getSelectedValue();
		// A user must be signed in, the denomination must be positive and the balance must cover
		// it; a balance of 450 with 500 selected shows the toast instead.
		if (SignInActivity.currentUser != null && x > 0 && walletBalance >= x) {
			VoucherDialogFragment dlg = new VoucherDialogFragment();
			Bundle args = new Bundle();
			args.putString("msg", getString(R.string.redirect_for_reward_msg));
			args.putInt("ptid", R.string.continu);
			dlg.setArguments(args);
			dlg.setButtonListener((dialog, which) -> {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
					case DialogInterface.BUTTON_POSITIVE:
						try {
							int amount = selectedReward.getSelectedValue();
							String whatsAppMsg = getString(R.string.whats_app_voucher_text, selectedReward.getName(),
									amount, SignInActivity.currentUser.u1());
							String url = "https://api.whatsapp.com/send?phone=910000000000" +
									"&text=" + URLEncoder.encode(whatsAppMsg, "UTF-8");
							Intent i = new Intent();
							// Restricting the intent to the WhatsApp package makes resolveActivity
							// return null when WhatsApp is not installed, which leads to the
							// fallback dialog.
							i.setPackage("com.whatsapp");
							i.setData(Uri.parse(url));
							if (i.resolveActivity(getPackageManager()) != null) {
								startActivity(i);
								dialog.dismiss();
							} else {
								dialog.dismiss();
								VoucherDialogFragment dialog1 = new VoucherDialogFragment();
								Bundle y = new Bundle();
								y.putBoolean("oack", true);
								y.putString("msg", getString(R.string.no_whatsapp_fallback_text,
										"+910000000000"));
								dialog1.setArguments(y);
								dialog1.show(getSupportFragmentManager(), VoucherDialogFragment.class.getName());
							}
						} catch (UnsupportedEncodingException iex) {}
						break;
				}
			});
			dlg.show(getSupportFragmentManager(), VoucherDialogFragment.class.getName());
		} else {
			Toast.makeText(this, R.string.insufficient_balance, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onTemplatesResult(int status, String communicator, String country, List<JSONObject> templates) {
	}

    @Override
    public void onItemsResult(int status, String communicator, List<JSONObject> reminders, String[] errors, boolean cacheHit) {}

    @Override
    public void onGroupsResult(String cardId, String[] groups) {}

    @Override
    public void onRemindersResult(androidx.collection.ArrayMap<String, List<InviteEvent>> reminders, androidx.collection.ArrayMap<String, InviteEvent> rIds, boolean credsChecked, String errorId) {}

	@Override
	public void onConfigResult(JSONObject json) {
	}

	@Override
	public void onCacheHit(int cacheError, String errorMsg, String id, String path) {}

	@Override
	public void onMoreItemsResult(int status, String communicator, String country, String[] favorites, boolean cacheHit) {}

	@Override
	public void onError2(int status, String communicator, String[] errors, boolean cacheHit) {}

	@Override
	public void onPurchaseStatus(String[] purchases) {}

	/**
	 * Binds the activity's shared product list to grid cells; it draws images with the activity's
	 * imageLoader.
	 */
	class RewardsAdapter extends RecyclerView.Adapter<RewardViewHolder> {
		private List<Merchant> rewards;
		private LayoutInflater inflater;
		
		RewardsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public void onBindViewHolder(RewardViewHolder holder, int position) {
			holder.bind(rewards.get(position), imageLoader);
		}
	
		@Override
		public RewardViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			View view = inflater.inflate(R.layout.reward_item, parent, false);
			RewardViewHolder viewHolder = new RewardViewHolder(view);
			return viewHolder;
		}
		
		/**
		 * Keeps the list by reference, so the activity's later appends plus notifyItemInserted
		 * update the grid.
		 */
		public void setRewards(List<Merchant> rList) {
			this.rewards = rList;
			notifyDataSetChanged();
		}
	
		@Override
		public int getItemCount() {
			// Reports zero items until setRewards has been called.
			return rewards == null ? 0 : rewards.size();
		}
	}
	
	/**
	 * Holders are recycled, so boundReward is reset on each bind and clicks always act on the
	 * reward currently shown.
	 */
	class RewardViewHolder extends RecyclerView.ViewHolder 
			implements View.OnClickListener {
		private ImageView rewardImage;
		private Merchant boundReward;
		
		public RewardViewHolder(View view) {
			super(view);
			rewardImage = view.findViewById(R.id.image);
			Button select = view.findViewById(R.id.select);
			select.setOnClickListener(this);
			Button tos = view.findViewById(R.id.tos);
			tos.setOnClickListener(this);
		}
		
		public void bind(Merchant reward, TemplateLoader downloader) {
			boundReward = reward;
			// The image view's current measured size is passed as the target size for the loaded
			// logo.
			downloader.loadImage(rewardImage, null, reward.getLogoUrl(),
					rewardImage.getMeasuredWidth(), rewardImage.getMeasuredHeight());
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.select:
					BrandDetailSheet sheet = new BrandDetailSheet();
					Bundle bundle = new Bundle();
					bundle.putParcelable("key", boundReward);
					// The sheet receives the balance as it stood at tap time; later balance
					// changes do not reach an open sheet.
					bundle.putDouble("wb", walletBalance);
					if (SignInActivity.currentUser != null) {
						bundle.putString("userId", SignInActivity.currentUser.u1());
					}
					if (customerId != null) {
						bundle.putString("vCustId", customerId);
					}
					sheet.setArguments(bundle);
					sheet.show(getSupportFragmentManager(),
							BrandDetailSheet.class.getName());
					break;
				case R.id.tos:
					Bundle args = new Bundle();
					args.putString("category", category);
					// Only identifying fields are passed here; the terms content itself comes from
					// getTosJson.
					args.putString("name", boundReward.getName());
					args.putString("key", boundReward.getCode());
					TosBottomSheet tosSheet = new TosBottomSheet();
					tosSheet.setArguments(args);
					tosSheet.show(getSupportFragmentManager(),
							TosBottomSheet.class.getName());
					break;
			}
		}
	}
}

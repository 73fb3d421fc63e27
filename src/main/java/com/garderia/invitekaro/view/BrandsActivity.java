/*
 * Shows five gift categories in a two-column staggered grid, each tile looping a muted video,
 * above a wallet balance line that fills in after sign-in. CategoryAdapter binds a fixed list of
 * names to CategoryViewHolder, which maps the name to a video address, makes the tile square and
 * starts playback once the player is prepared; tapping a tile opens RewardsActivity for that
 * category. For the balance, onResume asks SignInActivity to sign in, loginListener connects
 * WalletManager or asks it for the customer, and walletListener stores the customer id, requests
 * the balance and writes it on the UI thread. walletListener is registered only between onStart
 * and onStop, so replies arriving while the screen is stopped are not seen.
 */
package com.garderia.invitekaro.view;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.garderia.invitekaro.CurrencyConverter;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.WalletManager;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandsActivity extends SignInActivity
{
    /**
     * The item list is fixed and has no setter, so getItemCount is always 5.
     */
    static class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder>
    {
        private LayoutInflater inflater;
        /**
         * Each name is the tile's label, the key bindData switches on, and the extra handed to
         * RewardsActivity; a name missing from bindData's switch gets the default video.
         */
        String[] categories = {"Jewellery", "Travel", "Fashion", "E-Commerce", "LifeStyle"};
        CategoryAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new CategoryViewHolder(inflater.inflate(R.layout.brands_category, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position)
        {
            holder.bindData(categories[position]);
        }

        /**
         * Playback stops as soon as a tile leaves the window, so off-screen tiles do not keep
         * playing.
         */
        @Override
        public void onViewDetachedFromWindow(@NonNull CategoryViewHolder holder)
        {
            super.onViewDetachedFromWindow(holder);
            holder.recycle();
        }

        @Override
        public void onViewRecycled(@NonNull CategoryViewHolder holder)
        {
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount()
        {
            return categories.length;
        }
    }

    /**
     * Holds one tile's video view, label and constraint root; category keeps the bound name for
     * the click handler.
     */
    static class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
    {
        private GifVideoView video;
        private TextView text;
        private ConstraintLayout parent;
        private String category;
        public CategoryViewHolder(View itemView)
        {
            super(itemView);
            Log.e("BALog", "ViewHolder Created!!! position : " + getAdapterPosition());
            // The row and the video view share this listener, so a tap on either opens
            // RewardsActivity.
            itemView.setOnClickListener(this);
            parent = itemView.findViewById(R.id.parent);
            video = itemView.findViewById(R.id.video);
            video.setOnClickListener(this);
            video.setOnPreparedListener(this);
            video.setOnErrorListener(this);
            text = itemView.findViewById(R.id.text);
        }

        @Override
        public void onPrepared(MediaPlayer mp)
        {
            // Once prepared, the video loops with both channels at volume 0 from its first frame.
            mp.setLooping(true);
            mp.setVolume(0, 0);
            mp.start();
        }

        public void bindData(String category)
        {
            Log.e("BALog", "bindData ==> position : " + getAdapterPosition() + " category : " + category);
            this.category = category;
            TextView text = this.text;
            text.setText(category);
            int tCat;
            // Two steps, name to number and number to address; an unknown name gives -1, which
            // falls to the default address, the same one used for case 1.
            switch (category)
            {
                case "Jewellery":
                    tCat = 1;
                    break;
                case "Travel":
                    tCat = 2;
                    break;
                case "Fashion":
                    tCat = 3;
                    break;
                case "E-Commerce":
                    tCat = 4;
                    break;
                case "LifeStyle":
                    tCat = 5;
                    break;
                default:
                    tCat = -1;
                    break;
            }
            String videoUrl;
            switch (tCat)
            {
                case 1:
                    videoUrl = "https://api.mediahost.example/gift/v2/app/media/UGJXSjhnU0cySk1MdXRmdzhpX1U1UT09/mp4";
                    break;
                case 2:
                    videoUrl = "https://api.mediahost.example/gift/v2/app/media/MmxYMVFSRDhORlNuVDdBWFlVcG82Zz09/mp4";
                    break;
                case 3:
                    videoUrl = "https://api.mediahost.example/gift/v2/app/media/VmYtZm5xMFg2aWVUSWFlenNJa1dGQT09/mp4";
                    break;
                case 4:
                    videoUrl = "https://api.mediahost.example/gift/v2/app/media/SmFSSjAwWUVxX2d6YUN5M0tCSkFqdz09/mp4";
                    break;
                case 5:
                    videoUrl = "https://api.mediahost.example/gift/v2/app/media/aThELTlwYkdLVFZZSkNxSzhydUlvUT09/mp4";
                    break;
                default:
                    videoUrl = "https://api.mediahost.example/gift/v2/app/media/UGJXSjhnU0cySk1MdXRmdzhpX1U1UT09/mp4";
                    break;
            }
            // A ratio of 1 makes the video parent square: the string "1" is set as the dimension
            // ratio of vid_parent on a copy of the root's constraints, then applied back to the
            // root.
            float ratio = 1;
            ConstraintSet set = new ConstraintSet();
            set.clone(this.parent);
            set.setDimensionRatio(R.id.vid_parent, "" + ratio);
            set.applyTo(this.parent);
            // A reused holder may still be playing the previous category's video, so it is stopped
            // before the new address is set.
            if (video.isPlaying())
                video.stopPlayback();
            video.setParentAspectRatio(ratio);
            // Setting the URI begins preparation; playback itself starts in onPrepared.
            video.setVideoURI(Uri.parse(videoUrl));
        }

        public void recycle()
        {
            Log.e("BALog", "onRecycle ==> position : " + getAdapterPosition() + " category : " + category);
            if (video.isPlaying())
                video.stopPlayback();
        }

        @Override
        public void onClick(View v)
        {
            Context context = v.getContext();
            Intent intent = new Intent(context, RewardsActivity.class);
            // RewardsActivity receives the bound name under the "category" key.
            intent.putExtra("category", category);
            context.startActivity(intent);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            // On a player error the player is released and true is returned, marking the error as
            // handled.
            mp.release();
            return true;
        }
    }

    private RecyclerView grid;
    private StaggeredGridLayoutManager gridLayoutManager;
    private CategoryAdapter adapter;
    private WalletManager walletManager;
    private String customerId;
    private double walletPoints;
    private TextView walletText;
    private WalletManager.ResponseListener walletListener = new WalletManager.ResponseListener()
    {
        @Override
        public void onResult(int type, String id, int errCode, String errMsg)
        {
            // The reply type picks the meaning of errMsg: for 19 it carries the customer id, for
            // 31 a JSON body with the balance.
            switch (type)
            {
                case 19: // customer id received
                {
                    // A null or empty id leaves customerId unset, so the vouchers button keeps
                    // taking its not-set-up branch.
                    if (errMsg != null && !errMsg.isEmpty())
                    {
                        customerId = errMsg;
                        walletManager.loadBalance(errMsg, true);
                    }
                    break;
                }
                case 31: // wallet balance received
                    // Parsing and the text update are posted to the UI thread, as walletText is a
                    // view.
                    runOnUiThread(() -> {
                        try
                        {
                            JSONObject jsonResponse = new JSONObject(errMsg);
                            JSONObject jsonData = jsonResponse.getJSONObject("data");
                            // optInt yields 0 when "points" is absent, while a missing "data"
                            // object throws JSONException and leaves the previous text shown.
                            walletPoints = jsonData.optInt("points");
                            // The balance is rounded to an int before formatting, so a points
                            // value of 250 is passed to formatPrice as 250.
                            walletText.setText(getResources().getString(R.string.wallet_balance, CurrencyConverter.formatPrice(BrandsActivity.this, (int) Math.round(walletPoints), true)));
                        }
                        catch (JSONException e)
                        {
                            // ignore this error
                        }
                    });
                    break;
            }
        }

        @Override
        public void onConnectionChanged(boolean success, boolean reconnect)
        {
            // Once a connect succeeds, the customer load skipped in loginListener is issued from
            // here.
            if (success)
                walletManager.loadCustomer(BrandsActivity.this, currentUser.u1(), false, false);
        }

        @Override
        public void onError(int type, String id, int errCode, String errMsg)
        {

        }

        @Override
        public void onException(int type, String id, Exception ex, String errMsg)
        {

        }
    };
    private AuthCallback loginListener = new AuthCallback()
    {
        @Override
        public void onAuthResult(boolean success, FirebaseUser user, String custId, boolean isSignIn)
        {
            // When not connected, connect is started and the method returns; the customer is then
            // loaded from onConnectionChanged.
            if (!walletManager.isConnected())
            {
                walletManager.connect();
                return;
            }
            walletManager.loadCustomer(BrandsActivity.this, user.u1(), false, false);
        }

        @Override
        public void onError(String errorMsg)
        {
            // Any sign-in error closes the screen.
            Log.e("BALog", "loginResponseListener ==> onError : " + errorMsg);
            finish();
        }
    };

    /**
     * Shared click handler: back closes the screen, and vouchers needs both a signed-in user and a
     * known customer id.
     */
    public void buttonClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back:
            {
                finish();
                break;
            }
            case R.id.vouchers:
            {
                // Without either one, a builder is filled with the wallet_not_setup text and
                // layout and animation resources instead of opening the history.
                if (currentUser == null || customerId == null)
                {
                    i.a.a.b_2.b_3 builder = i.a.a.b_2.c(this);
                    builder.j(getResources().getString(R.string.wallet_not_setup));
                    builder.f(Gravity.TOP);
                    builder.e(R.color.google_normal);
                    builder.g(R.layout.layout_custom_cookie);
                    builder.h(5000L);
                    builder.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                    builder.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
                    builder.k();
                }
                else
                {
                    Intent intent = new Intent(this, VoucherHistoryActivity.class);
                    // VoucherHistoryActivity receives the id under "vCustId".
                    intent.putExtra("vCustId", customerId);
                    this.startActivity(intent);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        walletManager = WalletManager.getInstance();
        setContentView(R.layout.brands_activity);
        walletText = findViewById(R.id.wtext);
        // Shows a formatted zero until the wallet reply arrives.
        walletText.setText(getResources().getString(R.string.wallet_balance, CurrencyConverter.formatPrice(this, 0, true)));
        grid = findViewById(R.id.grid);
        final int spanCnt = 2;
        gridLayoutManager = new StaggeredGridLayoutManager(spanCnt, RecyclerView.VERTICAL);
        grid.setLayoutManager(gridLayoutManager);
        // Converts 10dp to pixels and adds 0.5 before truncating, which rounds to the nearest
        // pixel; at a density of 2.75 this gives 27.5 + 0.5 = 28.
        int spacing = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()) + 0.5f);
        final boolean applyBoundary = true;
        // The same span count and spacing as the grid, with applyBoundary true.
        grid.addItemDecoration(new SpacingItemDecoration(spanCnt, spacing, applyBoundary));
        grid.setAdapter(adapter = new CategoryAdapter(this));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Sign-in runs on every resume, so the customer and balance are loaded again each time the
        // screen comes back.
        checkAndSignIn(loginListener, true);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with onStop, so the listener is attached only while the activity is started.
        walletManager.addResponseListener(walletListener);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        walletManager.removeResponseListener(walletListener);
    }
}

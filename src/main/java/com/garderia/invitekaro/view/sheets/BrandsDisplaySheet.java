/*
 * Bottom sheet that shows a fixed row of twelve brand images, which scrolls itself, plus a
 * description with a wallet icon inserted. A Handler created in onCreateView runs scrollRunnable
 * once a second between onStart and onStop. Each run moves to the item after the last fully
 * visible one, or back to the first at the end, and then schedules itself again. onStop removes
 * the pending run, which ends the cycle.
 */
package com.garderia.invitekaro.view.sheets;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoader;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BrandsDisplaySheet extends BottomSheetDialogFragment {

    private RecyclerView        recyclerView;
    private LinearLayoutManager layoutManager;
    private BrandAdapter        brandAdapter;
    /**
     * Created in onCreateView, so it exists before onStart posts the first run. The no-argument
     * Handler binds to the current thread's looper, which here is the main thread.
     */
    private Handler             handler;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        handler = new Handler();
        return inflater.inflate(R.layout.brands_display_sheet, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first step comes one second after the sheet starts.
        handler.postDelayed(scrollRunnable, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Because each run reposts itself, removing the pending run here is what stops the loop
        // after onStop.
        handler.removeCallbacks(scrollRunnable);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(brandAdapter = new BrandAdapter(context));
        TextView descView = view.findViewById(R.id.desc);
        String desc = getResources().getString(R.string.brands_display_desc);
        // Converts 32 dp to pixels; adding 0.5 before truncation rounds to the nearest pixel, so
        // density 1.5 gives 48 and density 2.0 gives 64.
        double f = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f,
                getResources().getDisplayMetrics());
        int pad = (int)(f+0.5);
        // Passes the description, the marker "wallet", the wallet drawable and the 32 dp size to
        // AppUtils.insertImageSpan.
        descView.setText(AppUtils.insertImageSpan(context, desc, "wallet",
                R.drawable.wallet_with_circle_bg, 0, pad,
                pad));
    }

    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            int itemCount = brandAdapter.getItemCount();
            // Returns NO_POSITION (-1) when no item is fully visible; the check below then scrolls
            // to position 0.
            int i = layoutManager.findLastCompletelyVisibleItemPosition();
            // With 12 items and item 3 the last fully visible, the list scrolls to 4. Once item 11
            // is fully visible, it jumps back to 0.
            if (itemCount > 0 && i < itemCount-1) {
                recyclerView.smoothScrollToPosition(i+1);
            } else if (itemCount > 0) {
                recyclerView.smoothScrollToPosition(0);
            }
            // Reposting keeps the cycle going; each delay counts from the end of the previous run.
            handler.postDelayed(scrollRunnable, 1000);
        }
    };

    class BrandAdapter extends RecyclerView.Adapter<BrandImageViewHolder> {

        private TemplateLoader imageLoader;
        private LayoutInflater inflater;

        private String[] brandUrls = {
                "https://media.example/image/upload/gift_vouchers/image/data/GiftVoucher/Vouchers_big/E-vouchers/amazon.jpg",
                "https://media.example/image/upload/gift_vouchers/image/data/GiftVoucher/arrow.jpg",
                "https://media.example/image/upload/gift_vouchers/image/data/GiftVoucher/yatra.jpg",
                "https://media.example/image/upload/gift_vouchers/image/data/GiftVoucher/Vouchers_big/E-vouchers/face.jpg",
                "https://media.example/image/upload/gift_vouchers/image/data/Gift%20Voucher/phpKtQcXw_oqzzqd.jpg",
                "https://media.example/image/upload/gift_vouchers/image/data/GiftVoucher/raymond.jpg",
                "https://media.example/image/upload/gift_vouchers/image/data/GiftVoucher/Gift_Card_Holidays_.png",
                "https://media.example/image/upload/gift_vouchers/image/data/GiftVoucher/flyingmachine.jpg",
                "https://media.example/image/upload/gift_vouchers/php7ujHMs_bmwonq.jpg",
                "https://media.example/image/upload/gift_vouchers/image/data/Gift%20Voucher/e%20Voucher/LP_SMALL.jpg",
                "https://media.example/image/upload/gift_vouchers/phpUayv0b_krsmyg.jpg",
                "https://media.example/image/upload/gift_vouchers/image/data/GiftVoucher/allensolly.jpg"
        };

        public BrandAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
            imageLoader = AppResourceManager.getInstance(context).getMemoryCache();
        }
        @Override
        public void onBindViewHolder(@NonNull BrandImageViewHolder holder, int pos) {
            // pos is bounded by getItemCount, which is the array length, so the index is in range.
            holder.loadImage(brandUrls[pos], imageLoader);
        }

        @NonNull
        @Override
        public BrandImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new BrandImageViewHolder(inflater.inflate(R.layout.brand_display_item, parent, false));
        }

        @Override
        public int getItemCount() {
            return brandUrls.length;
        }

    }

    class BrandImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;

        public BrandImageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }

        public void loadImage(String url, TemplateLoader loader) {
            // Requests a square image sized to the view's measured height. A view not yet measured
            // gives 0 for both sides.
            int height = image.getMeasuredHeight();
            loader.loadImage(image, null, url, height, height);
        }
    }

}

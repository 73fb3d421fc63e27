/*
 * Shows a horizontal strip of cards, each described by a JSONObject, and reports which card the
 * user taps. The host context receives taps through BrandSelectListener if it implements that
 * interface, which onAttach checks. setCards passes the list to CardAdapter, but the adapter only
 * exists after onViewCreated, so earlier calls are dropped. A tapped card is marked by giving its
 * CardView content padding. The fragment keeps that CardView and its JSONObject so
 * clearCardPadding can remove the mark and rebinding can restore it on the right item.
 */
package com.garderia.invitekaro.view.sheets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BottomCardFragment extends Fragment {
    
    private Context                 context;
    /**
     * The CardView currently drawn with highlight padding, as recorded by rememberCard;
     * clearCardPadding resets only this one view.
     */
    private CardView                cardView;
    private CardAdapter             adapter;
    private BrandSelectListener     brandListener;
    /**
     * The data object of the tapped card. bind compares it by reference, so an equal but distinct
     * JSONObject from a new setCards list does not count as selected.
     */
    private JSONObject              selectedData;

    private static class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

        /**
         * The backing list; replaceItems swaps out its whole contents.
         */
        List<JSONObject>    cards = new ArrayList<>();

        private BottomCardFragment fragment;

        public CardAdapter(BottomCardFragment fragment) {
            super();
            this.fragment = fragment;
        }

        static class CardViewHolder extends RecyclerView.ViewHolder {

            private JSONObject      data;
            private final ImageView image;
            private CardView        card;
            private int             padding;
            private final BottomCardFragment fragment;
            /**
             * It is static, so every holder shares one bitmap, which is passed to loadImage as the
             * placeholder.
             */
            static Bitmap           placeholderBitmap;

            public CardViewHolder(View itemView, BottomCardFragment fragment) {
                super(itemView);
                this.fragment = fragment;
                image = (ImageView) itemView.findViewById(R.id.image);
                // On a tap the listener is told first. The padding, remembered card and selected
                // data are then set in a Runnable posted to the card, so they apply on a later UI
                // pass. card is assigned below this registration, but the lambda reads it only
                // when a tap happens, after the constructor has finished.
                itemView.setOnClickListener(v -> {
                    if (fragment != null) {
                        if (fragment.brandListener != null) {
                            fragment.brandListener.onBrandSelected(data);
                        }
                        card.post(() -> {
                            card.setContentPadding(padding, padding, padding, padding);
                            fragment.rememberCard(card);
                            fragment.selectedData = data;
                        });
                    }
                });
                card = (CardView) itemView.findViewById(R.id.card);
                // getDimension returns pixels as a float, and the cast truncates any fraction.
                padding = (int) itemView.getContext().getResources().getDimension(R.dimen.padding_3dp);
            }

            public void bind(JSONObject data) {
                // A view bound again keeps the highlight padding only for the tapped card.
                int p = fragment != null && data == fragment.selectedData ? padding : 0;
                card.setContentPadding(p, p, p, p);
                // Recording the card again keeps cardView pointing at whichever recycled view now
                // shows the selected item.
                if (p > 0) fragment.rememberCard(card);
                try {
                    this.data = data;
                    Log.e("VBLog", "initFromData group : " + data.getString("group"));
                    JSONObject cData = data.getJSONObject("card");
                    double w = cData.getDouble("w");
                    double h = cData.getDouble("h");
                    FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) image.getLayoutParams();
                    lParams.height = (int) image.getContext().getResources().getDimension(R.dimen.bottom_sheet_height);
                    // The width keeps the card's aspect ratio at a fixed height. For example, a
                    // height of 300 px with w 4 and h 3 gives 300*4/3 = 400 px. If h is 0 the
                    // double division yields infinity or NaN, and the int cast turns these into
                    // Integer.MAX_VALUE or 0.
                    lParams.width = (int) ((double) lParams.height * w / h);
                    image.setLayoutParams(lParams);
                    AppResourceManager.getInstance(image.getContext())
                            .getMemoryCache().loadImage(image,
                            placeholderBitmap, cData.getString("cip"), lParams.width, lParams.height);
                } catch (JSONException e) {
                    // A missing group, card, w, h or cip key lands here. The padding and data set
                    // above stay, but sizing and the image load are skipped.
                    Log.e("CGFLog", "CardViewHolder ==> initFromData : JSONException caught : " + e.getMessage());
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
            holder.bind(cards.get(position));
        }

        @NonNull
        @Override
        public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_bottom_card_item, parent, false), fragment);
        }

        /**
         * A null list is ignored and the current cards stay; an empty list clears the strip.
         */
        public void replaceItems(List<JSONObject> items) {
            if (items == null) {
                return;
            }
            cards.clear();
            cards.addAll(items);
            // A full refresh, because the new list may differ at every position.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }
    }
    
    public static BottomCardFragment newInstance() {
        return new BottomCardFragment();
    }

    /**
     * Clears the remembered data, so later binds show no padding, and strips the padding from the
     * last remembered view.
     */
    public void clearCardPadding() {
        selectedData = null;
        if (cardView != null) {
            cardView.setContentPadding(0, 0, 0, 0);
        }
    }

    /**
     * Does nothing until onViewCreated has created the adapter.
     */
    public void setCards(List<JSONObject> cards) {
        if (adapter != null) {
            adapter.replaceItems(cards);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof BrandSelectListener) {
            brandListener = (BrandSelectListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bottom_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rView = view.findViewById(R.id.recycler_view);
        // Uses the context saved in onAttach.
        rView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        adapter = new CardAdapter(this);
        rView.setAdapter(adapter);
    }

    /**
     * Package-private so the view holders can record the highlighted card.
     */
    void rememberCard(CardView card) {
        cardView = card;
    }

    public interface BrandSelectListener {
        public void onBrandSelected(JSONObject data);
    }
}

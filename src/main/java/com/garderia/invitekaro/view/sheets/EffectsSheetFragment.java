/*
 * Shows a horizontal list of animated items for one group, as either transitions or stickers
 * chosen by the "opid" argument, and passes taps to the host activity. onViewCreated gets the
 * TemplateLoader from AppResourceManager and builds the adapter. onStart requests the group's
 * templates ordered by lastAccessedTime descending, and the scroll listener asks for more once the
 * last row is fully visible. Results come back through the TemplateCallback methods and are
 * filtered by matchesCurrent before they reach the adapter. The shared loading flag stops a new
 * request while one is pending, and the callbacks clear it.
 */
package com.garderia.invitekaro.view.sheets;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.collection.ArrayMap;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.view.sheets.EffectsSheet.EffectsListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EffectsSheetFragment extends Fragment implements TemplateLoader.TemplateCallback {

    /**
     * Host context saved in onAttach; the view holders cast it to EffectsListener when an item is
     * tapped.
     */
    private Context context;

    private RecyclerView recyclerView;
    private EffectsAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayoutManager layoutManager;

    /**
     * Assigned in onViewCreated, which the lifecycle runs before onStart, so onStart and the
     * scroll listener can use it without a null check.
     */
    private TemplateLoader dataLoader;

    @Override
    public void onMoreItemsResult(int what, String level1, String level2, String[] extra, boolean force) {
        // Passes no new items and only redraws from the list the adapter already holds, then
        // clears loading and hides the spinner so the scroll listener can request again.
        if(adapter != null && matchesCurrent(level1, level2)) {
            adapter.notifyDataSetChanged();
            loading = false;
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The remaining callbacks are not used by this sheet and do nothing.
     */
    @Override
    public void onItemsResult(int i, String s, List<JSONObject> list, String[] strings, boolean b) {}

    @Override
    public void onError2(int i, String s, String[] strings, boolean b) {}

    @Override
    public void onPurchaseStatus(String[] strings) {}

    @Override
    public void onConfigResult(JSONObject jsonObject) {}

    @Override
    public void onGroupsResult(String s, String[] strings) {}

    @Override
    public void onRemindersResult(ArrayMap<String, List<InviteEvent>> cardMap, ArrayMap<String, InviteEvent> cardMap1, boolean b, String s) {}

    /**
     * Accepts a result only if its category matches the sheet type and its group equals groupName.
     * For example, with sheetId R.id.effects and groupName "g1", ("app_transition", "g1") matches
     * but ("stickers", "g1") does not. A null level1 or a null groupName never matches.
     */
    private boolean matchesCurrent(String level1, String level2) {
        return sheetId == R.id.effects
                ? (level1 != null && level1.equals("app_transition") && groupName != null && groupName.equals(level2))
                : (level1 != null && level1.equals("stickers") && groupName != null && groupName.equals(level2));
    }

    @Override
    public void onTemplatesResult(int what, String level1, String level2, List<JSONObject> result) {
        if(adapter != null && matchesCurrent(level1, level2)) {
            // Replaces the whole list rather than appending. Unlike onMoreItemsResult, it leaves
            // the progress bar's visibility as it is.
            adapter.setItems(result);
            loading = false;
        }
    }

    @Override
    public void onCacheHit(int i, String s, String s1, String s2) {
        // Only the second string is checked, and only against "app_transition"; the group and the
        // sheet type play no part here.
        if(s1 != null && s1.equals("app_transition")) {
            loading = false;
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Row 0 is always a blank "empty" row, and rows 1..n show items 0..n-1. Until setItems is
     * called, the count is 0, so not even the blank row appears.
     */
    private static class EffectsAdapter extends RecyclerView.Adapter<EffectViewHolder>{

        private LayoutInflater inflater;
        private TemplateLoader loader;
        private List<JSONObject> items;
        private EffectsSheetFragment sheet;

        EffectsAdapter(Context context, EffectsSheetFragment sheet, TemplateLoader loader){
            inflater = LayoutInflater.from(context);
            this.loader = loader;
            this.sheet = sheet;
        }

        @Override
        public void onBindViewHolder(@NonNull EffectsSheetFragment.EffectViewHolder holder, int position) {
            // The row index is shifted by one for the blank row: position 3 binds items.get(2),
            // and position 0 binds null.
            holder.bind((position == 0) ? null : items.get(position - 1), loader);
        }

        @NonNull
        @Override
        public EffectsSheetFragment.EffectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType 1 comes only from getItemViewType for position 0; every other row gets the
            // default view type and the regular layout.
            switch (viewType){
                case 1:
                    return new EffectViewHolder(inflater.inflate(R.layout.effect_empty_item,
                            parent, false), sheet);
                default:
                    return new EffectViewHolder(inflater.inflate(R.layout.effect_item,
                            parent, false), sheet);
            }
        }

        void setItems(List<JSONObject> result) {
            this.items = result;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Example: 5 items give 6 rows; a null list gives 0 rows.
            return (items == null) ? 0 : items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0) ? 1 : super.getItemViewType(position);
        }
    }

    static class EffectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private ImageView image;
        private TextView title, text;
        private EffectsSheetFragment sheet;

        private JSONObject item;

        /**
         * Both layouts share this holder, so each view lookup may return null and is checked
         * before use.
         */
        EffectViewHolder(@NonNull View itemView, EffectsSheetFragment sheet) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            text = itemView.findViewById(R.id.text);
            if(title != null) title.setVisibility(View.VISIBLE);

            // Only the image and the text are clickable, not the whole row.
            if(image != null) image.setOnClickListener(this);
            if(text != null) text.setOnClickListener(this);

            this.sheet = sheet;
        }

        void bind(JSONObject item, TemplateLoader loader) {
            try {
                // Saved before the null check so that a tap on the blank row reports a null item.
                this.item = item;

                if(item == null) {
                    //Empty item
                    return;
                }

                title.setText(item.getString("title"));

                // Effect items keep their GIF path under card.effect.egp, while other sheets read
                // card.egp. A missing key throws before the GIF loads; the title may already be
                // set by then.
                if(sheet.sheetId == R.id.effects){
                    JSONObject card = item.getJSONObject("card");
                    JSONObject effect = card.getJSONObject("effect");

                    loader.loadGif(image, effect.getString("egp"));
                }
                else {
                    JSONObject card = item.getJSONObject("card");
                    loader.loadGif(image, card.getString("egp"));
                }
            } catch (JSONException e) {
                Log.e("EBSLog", "EffectsViewHolder ==> bindData ==> JSONException caught : " + e.getMessage());
            }
        }

        @Override
        public void onClick(View v) {
            // A tap on the blank row passes a null item. Sticker sheets call onTemplateSelected;
            // every other sheetId, including effects, calls onFavouriteSelected.
            if(sheet.context instanceof EffectsListener) {
                Log.e("EBSLog", "calling onEffectsSelected!!!");
                if(sheet.sheetId == R.id.stickers) {
                    ((EffectsListener) sheet.context)
                            .onTemplateSelected(item);
                }
                else {
                    ((EffectsListener) sheet.context)
                            .onFavouriteSelected(item);
                }
            }
            else {
                Log.e("EBSLog", "not gonna call onEffectsSelected!!!");
            }
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if(loading) return;

            // Example: with 6 rows, a last fully visible position of 5 meets 6 - 1 and starts the
            // next request.
            int position = layoutManager.findLastCompletelyVisibleItemPosition();
            if(position >= adapter.getItemCount() - 1) {
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                // Uses the same category, group and order as onStart, but with the two boolean
                // flags reversed.
                dataLoader.getTemplatesOfGroup((sheetId == R.id.effects ? "app_transition"
                                : "stickers"), groupName, "lastAccessedTime",
                        "dsc", true, false);
            }
        }
    };

    private String groupName;
    /**
     * Default used when the arguments carry no "opid".
     */
    private int sheetId = R.id.effects;
    private boolean loading = false;

    /**
     * The bundle is read in onCreate under "group" for the group name and "opid" for the sheet
     * type.
     */
    public static EffectsSheetFragment newInstance(Bundle args) {
        EffectsSheetFragment effectsSheetFragment = new EffectsSheetFragment();
        effectsSheetFragment.setArguments(args);
        return effectsSheetFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            groupName = args.getString("group");
            // Any value other than R.id.effects is treated as stickers when loading and binding.
            sheetId = args.getInt("opid", sheetId);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.effects_bottomsheet, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // loading is not reset in onStop, so if a request is still pending, a restart does not
        // send another.
        if(!loading) {
            loading = true;
            dataLoader.getTemplatesOfGroup((sheetId == R.id.effects ? "app_transition"
                            : "stickers"), groupName, "lastAccessedTime",
                    "dsc", false, true);
        }
        // Added on every start and removed in onStop, so the listener is never attached twice.
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = view.getContext();

        dataLoader = AppResourceManager.getInstance(context).getMemoryCache();

        // The list is looked up by R.id.effects whatever the sheet type is.
        recyclerView = view.findViewById(R.id.effects);
        adapter = new EffectsAdapter(context, this, dataLoader);
        layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        progressBar = view.findViewById(R.id.rv_progress);
    }
}

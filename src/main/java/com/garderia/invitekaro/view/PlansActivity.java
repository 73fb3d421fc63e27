/*
 * Fills a plain list with the subscription plans that the shared template loader returns. onCreate
 * builds the list with an empty adapter and takes the loader from AppResourceManager. onStart
 * makes this activity the loader's callback and then asks for the plans, so the answer comes back
 * through onItemsResult, which rebuilds the rows. Every other callback of the loader does nothing
 * here.
 */
package com.garderia.invitekaro.view;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.model.InviteEvent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Lists the subscription plans (the loader's query type 17) as "name - price". */
public class PlansActivity extends AppCompatActivity implements TemplateLoader.TemplateCallback {

    private TemplateLoader loader;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plans_activity);
        ListView list = findViewById(R.id.list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // The loader is fetched once here, but this activity only becomes its callback in onStart,
        // each time it comes back on screen.
        loader = AppResourceManager.getInstance(this).getMemoryCache();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The callback is set before the request so that the result has somewhere to arrive.
        loader.setCallback(this);
        loader.getAllSubscriptionPlans(false);
    }

    @Override
    public void onItemsResult(int queryType, String userId, List<JSONObject> items, String[] tags, boolean isMintCartTemplate) {
        // Results for other query types also arrive through this callback; they are ignored, and
        // so is a null list, so the rows shown stay as they are.
        if (queryType != 17 || items == null) return;
        // Clearing first means a second result, for example after another onStart, replaces the
        // rows instead of adding to them.
        adapter.clear();
        for (JSONObject plan : items) {
            // optString and optInt give "" and 0 for missing keys, so
            // {"planName":"Gold","planPrice":499} shows "Gold - 499", and a plan with no price
            // shows "Gold - 0".
            adapter.add(plan.optString("planName") + " - " + plan.optInt("planPrice"));
        }
    }

    /**
     * Errors and the other result kinds are ignored, so a failed load leaves the list as it was.
     */
    @Override public void onError2(int queryType, String errorMessage, String[] tags, boolean isMintCartTemplate) { }
    @Override public void onGroupsResult(String category, String[] groups) { }
    @Override public void onTemplatesResult(int queryType, String category, String group, List<JSONObject> cards) { }
    @Override public void onMoreItemsResult(int queryType, String category, String group, String[] tags, boolean isMintCartTemplate) { }
    @Override public void onRemindersResult(ArrayMap<String, List<InviteEvent>> groupedReminders, ArrayMap<String, InviteEvent> singleReminders, boolean getType, String errorMessage) { }
    @Override public void onCacheHit(int queryType, String userId, String category, String group) { }
    @Override public void onConfigResult(JSONObject config) { }
    @Override public void onPurchaseStatus(String[] cardIds) { }
}

/*
 * Shows the deal-of-the-day card list: once the activity is created it sets the inherited category
 * to "dotd" and loads the cards. A description view is shown until the user taps it once. That tap
 * is stored as "dotd_desc" in the "prefs" shared preferences, so the view stays hidden in later
 * sessions. Page selection changes are ignored.
 */
package com.garderia.invitekaro.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garderia.invitekaro.R;

public class DealTimerFragment extends CardListFragment implements MainActivity2.PageSelectionListener
{
    private boolean descriptionOpened;
    private SharedPreferences preferences;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // category is set before loadCards is called, so the load runs with "dotd".
        category = "dotd";
        Log.e("TBFLog", "DODFragment onActivityCreated calling resume");
        loadCards();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.card_timer_fragment, container, false);
    }

    @Override
    public void onViewCreated(View itemView, Bundle savedInstanceState)
    {
        super.onViewCreated(itemView, savedInstanceState);
        final Context context = itemView.getContext();
        preferences = context.getSharedPreferences("prefs", 0);
        descriptionOpened = preferences.getBoolean("dotd_desc", false);
        final TextView desc = (TextView) itemView.findViewById(R.id.desc);

        // The description shows only while the stored flag is false. A tap hides it and saves true
        // with apply(), which writes in the background.
        if(!descriptionOpened) {
            desc.setVisibility(View.VISIBLE);
            desc.setOnClickListener(v -> {
                descriptionOpened = true;
                desc.setVisibility(View.GONE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("dotd_desc", descriptionOpened);
                editor.apply();
            });
        }
        else {
            desc.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageSelected(int pos) {

    }
}

/*
 * Lists Place results as name and address rows and returns a tapped place to the owning
 * GooglePlacesActivity. Places are only appended or cleared, each change sending the matching
 * RecyclerView notification; a row click goes through onPlaceClicked, which puts the Place in a
 * result intent under "places", sets RESULT_OK and finishes the activity.
 */
package com.garderia.invitekaro.view;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;

class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.PlaceViewHolder> {

    List<Place> places = new ArrayList<>();
    private GooglePlacesActivity activity;

    static class PlaceViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView, addressView;

        public PlaceViewHolder(View view, final PlacesAdapter adapter) {
            super(view);
            nameView = view.findViewById(R.id.text_name);
            addressView = view.findViewById(R.id.text_address);
            // The position is read at click time, so it reflects inserts since binding and may be
            // -1 (NO_POSITION) while the adapter has changes not yet laid out.
            view.setOnClickListener(v-> adapter.onPlaceClicked(getAdapterPosition()));
        }
    }

    public PlacesAdapter(GooglePlacesActivity activity) {
        this.activity = activity;
    }

    public void addPlace(Place nearbyPlace) {
        if (nearbyPlace != null) {
            int index = places.size();
            places.add(nearbyPlace);
            notifyItemInserted(index);
        }
    }

    public void addPlaces(List<Place> places) {
        if (places != null) {
            int index = this.places.size();
            this.places.addAll(places);
            // places here is the parameter, so the count is the number added: with 5 places shown
            // and 3 added, items 5 to 7 are reported inserted.
            notifyItemRangeInserted(index, places.size());
        }
    }

    public void clear() {
        this.places.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(PlacesAdapter.PlaceViewHolder placeViewHolder, int position) {
        Place nearbyPlace = places.get(position);
        placeViewHolder.nameView.setText(nearbyPlace.getName());
        placeViewHolder.addressView.setText(nearbyPlace.getAddress());
    }

    @Override
    public PlacesAdapter.PlaceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new PlacesAdapter.PlaceViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_place_item, viewGroup, false), this);
    }

    protected void onPlaceClicked(int position) {

        // Rejects NO_POSITION and positions left stale by clear().
        if(position<0 || position >= places.size())
            return;

        Intent resultIntent = new Intent();
        resultIntent.putExtra("places",places.get(position));
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }

    @Override
    public int getItemCount() {
        return places.size();
    }
}

/*
 * Shows a list of paths in a two-column staggered grid whose click behavior depends on the integer
 * mode passed to newInstance. In mode 97 cells are square Glide thumbnails and a click calls
 * GalleryListener.onItemPicked; in mode 89 a click calls onItemOpened; any other mode toggles the
 * path in selectedItems, which the host reads through getSelectedItems. Paths arrive through
 * setItems, which has effect only once onViewCreated has created the adapter.
 */
package com.garderia.invitekaro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.AppResourceManager;

import java.util.List;

public class GalleryFragment extends Fragment {


    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private GalleryAdapter adapter;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Read once in onCreate from the "type" argument; it stays 0 when no arguments were set, which
     * selects the toggle behavior.
     */
    private int mode;
    /**
     * Keys are the selected paths; the value is always true, so only key presence matters.
     */
    private SimpleArrayMap<String, Boolean> selectedItems;

    /**
     * The mode travels in the arguments bundle, which onCreate reads back.
     */
    public static GalleryFragment newInstance(int  type) {
        GalleryFragment s = new GalleryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        s.setArguments(bundle);
        return s;
    }

    @Override
    public void onCreate(@Nullable Bundle saveInstanceState){
        super.onCreate(saveInstanceState);
        Bundle bundle = getArguments();
        if(bundle !=null){
            mode = bundle.getInt("type");
        }
        // selectedItems is created for every mode except 97. In mode 97 getSelectedItems returns
        // null.
        if(mode != 97)
            selectedItems = new SimpleArrayMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return inflater.inflate(R.layout.gallary_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        recyclerView = view.findViewById(R.id.grid);
        layoutManager = new StaggeredGridLayoutManager(2, RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GalleryAdapter();
        recyclerView.setAdapter(adapter);
    }

    public SimpleArrayMap<String, Boolean> getSelectedItems() {
        return selectedItems;
    }

    class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private String path;
        private ImageView image;
        private ImageView playIcon;
        private ImageView checkIcon;
        public GalleryViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            playIcon = view.findViewById(R.id.play);
            checkIcon = view.findViewById(R.id.check);
            image.setOnClickListener(GalleryViewHolder.this);
            // In mode 97 the image height is set to match constraints and tied to a 1:1 ratio, so
            // every cell is a square as wide as its column; each holder applies this once to its
            // own layout.
            if(mode == 97){
                image.setAdjustViewBounds(false);
                ConstraintLayout layout =(ConstraintLayout) image.getParent();
                ConstraintSet constraints = new ConstraintSet();
                constraints.clone(layout);
                constraints.constrainHeight(R.id.image, 0);
                constraints.setDimensionRatio(R.id.image, "1:1");
                constraints.applyTo(layout);
            }

        }

        public void bind(String path){
            this.path = path;
            if(mode == 97){
                // Picker cells never show the check icon, keep the play icon visible and
                // center-crop a Glide bitmap of the path.
                checkIcon.setVisibility(View.GONE);
                playIcon.setVisibility(View.VISIBLE);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                RequestBuilder<Bitmap> request = Glide.with(context).asBitmap();
                request.load(path);
                request.into(image);
            }else{
                // The check icon is recomputed from selectedItems on every bind, so a recycled
                // holder does not keep the previous path's mark; the image goes through the app's
                // memory cache at the view's current measured size.
                checkIcon.setVisibility(selectedItems.containsKey(path)?View.VISIBLE:View.GONE);
                AppResourceManager.getInstance(image.getContext()).getMemoryCache().loadImage(image,null, path,image.getMeasuredWidth(),image.getMeasuredHeight());
            }


        }

        @Override
        public void onClick(View v) {
            if(mode == 97){
                if(context instanceof GalleryListener)
                    ((GalleryListener)context).onItemPicked(path);
            }else if(mode == 89){
                if(context instanceof GalleryListener)
                    ((GalleryListener)context).onItemOpened(path);
            }else{
                // A selected path is removed and its check hidden, an unselected one is added and
                // shown; only this holder's icon changes, with no adapter refresh.
                if(selectedItems.containsKey(path)){
                    selectedItems.remove(path);
                    checkIcon.setVisibility(View.GONE);
                }else {
                    selectedItems.put(path,true);
                    checkIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder>{

        private List<String> items;

        @Override
        public void onBindViewHolder(@NonNull GalleryViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @NonNull
        @Override
        public GalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new GalleryViewHolder(inflater.inflate(R.layout.gallery_item, parent, false));
        }

        /**
         * Keeps the given list itself, not a copy, and redraws every cell.
         */
        public void replaceItems(List<String> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Before setItems has run, items is null and the grid is empty.
            return items==null?0:items.size();
        }
    }

    public interface GalleryListener{
        void onItemPicked(String path);
        void onItemOpened(String path);
    }

    /**
     * Calls made before onViewCreated, while adapter is still null, are dropped, so items must be
     * passed after the view exists.
     */
    public void setItems(List<String> items){
        if(adapter!=null)
            adapter.replaceItems(items);
    }
}

/*
 * Shows a horizontal strip of five video filter choices, each with the same thumbnail, a label and
 * a check mark on the selected one. When the host activity is a TrimHost, the thumbnail comes from
 * its video file (embedded picture, else a middle frame) and its aspect ratio sizes every item.
 * The selected filter id is kept across recreation under the key "PSel". Taps ask a CardAssetCache
 * host to switch filters, and the strip moves its selection only when that call succeeds.
 */
package com.garderia.invitekaro.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;

import java.io.File;

public class FilterFragment extends Fragment
{
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private FilterAdapter adapter;
	/**
	 * Parallel to filterNames by index; both arrays must keep the same length, since getItemCount
	 * uses filterIds.length while bind indexes filterNames too.
	 */
	private static final int[] filterIds = 
	{
		R.id.original, R.id.reverse, R.id.looping, R.id.zoomin, R.id.zoominout
	};
	private static final String[] filterNames =
	{
		"Original", "Reverse", "Boomerang", "Zoom In", "Zoom In Out"
	};
	/**
	 * Shared by every holder: bind compares against it and onClick updates it.
	 */
	private int selectedId = R.id.original;
	private Activity activity;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.filter_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		activity = getActivity();
		recyclerView = view.findViewById(R.id.filter_rv);
		layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);
		// Stays 1.0 (square thumbnails) unless the activity is a TrimHost.
		double ratio = 1.0;
		BitmapDrawable drawable = null;
		// Without a TrimHost host, drawable stays null and ratio stays 1.0, so items show a square
		// empty image.
		if(activity instanceof TrimHost)
		{
			File file = ((TrimHost) activity).getVideoFile();
			if(file != null)
			{
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(file.getAbsolutePath());
				byte[] img;
				img = retriever.getEmbeddedPicture();
				try
				{
					Resources resources = activity.getResources();
					if(img != null && img.length > 0)
					{
						Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
						drawable = new BitmapDrawable(resources, bitmap);
					}
					else
					{
						// No embedded picture: use the frame at the middle of the video
						long time = (long) (Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 0.5);
						Bitmap bitmap = retriever.getFrameAtTime(time);
						drawable = new BitmapDrawable(resources, bitmap);
						
					}
				}
				catch(NumberFormatException e)
				{
					Log.e("FilFragLog","NumberFormatException caught while trying to extract duration : "+e.getMessage());
				}
				finally
				{
					// Releasing in finally frees the retriever whether or not a thumbnail was
					// made; a failure to release is only logged.
					try
					{
						retriever.release();
					}
					catch(Exception e)
					{
						Log.e("FilFragLog","Exception caught while releasing retriever : "+e.getMessage());
					}
				}
			}
			// Read even when the file is null, so sizing still follows the host.
			ratio = ((TrimHost) activity).getVideoRatio();
		}
		if(savedInstanceState != null)
		{
			// Key must match the one written in onSaveInstanceState.
			selectedId = savedInstanceState.getInt("PSel", selectedId);
		}
		adapter = new FilterAdapter(activity, drawable, ratio);
		recyclerView.setAdapter(adapter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("PSel", selectedId);
	}
	
	
	class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		private ImageView imageView;
		private ImageView checkView;
		private TextView labelView;
		private BitmapDrawable thumbnail;
		private int filterId;
		
		public FilterViewHolder(View itemView, BitmapDrawable thumbnail, double ratio)
		{
			super(itemView);
			this.thumbnail = thumbnail;
			ConstraintSet constraintSet = new ConstraintSet();
			constraintSet.clone((ConstraintLayout) itemView.findViewById(R.id.layout_image));
			// Ratio is written as width:height, e.g. 1.5 gives "1.5:1", an image one and a half
			// times as wide as tall.
			constraintSet.setDimensionRatio(R.id.image, ratio + ":1");
			constraintSet.applyTo((ConstraintLayout) itemView.findViewById(R.id.layout_image));
			imageView = itemView.findViewById(R.id.image);
			checkView = itemView.findViewById(R.id.filter);
			labelView = itemView.findViewById(R.id.txt_filter);
			itemView.setOnClickListener(this);
			
		}
		
		public void bind(int i)
		{
			labelView.setText(filterNames[i]);
			filterId = filterIds[i];
			// Holders are recycled, so the check must be cleared explicitly on items that are not
			// selected.
			if(selectedId == filterId)
				checkView.setImageResource(R.drawable.ic_checked);
			else
				checkView.setImageDrawable(null);
			imageView.setImageDrawable(thumbnail);
		}
		
		@Override
		public void onClick(View view)
		{
			// Taps are ignored while the host reports busy; a host that is not a CardAssetCache
			// passes this check but fails the next, so nothing changes.
			if(!(activity instanceof CardAssetCache && ((CardAssetCache) activity).isBusy()))
			{
				if(selectedId != filterId)
				{
					// changeFilter receives the old id then the new one; the selection moves only
					// when it returns true.
					if(activity instanceof CardAssetCache && ((CardAssetCache) activity).changeFilter(selectedId, filterId))
					{
						selectedId = filterId;
						// Full refresh because both the old and the new item's check marks must
						// change.
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder>
	{
		private LayoutInflater inflater;
		private BitmapDrawable thumbnail;
		private double ratio;
		
		FilterAdapter(Context context, BitmapDrawable thumbnail, double ratio)
		{
			this.thumbnail = thumbnail;
			this.ratio = ratio;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public void onBindViewHolder(FilterViewHolder holder, int position)
		{
			holder.bind(position);
		}
		
		@Override
		public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			
			// Every holder gets the same thumbnail and ratio, so all items look alike apart from
			// label and check.
			return new FilterViewHolder(inflater.inflate(R.layout.filter_item, parent, false), thumbnail, ratio);
		}
		
		@Override
		public int getItemCount()
		{
			return filterIds.length;
		}
	}
	
}

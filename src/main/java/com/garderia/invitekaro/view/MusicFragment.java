/*
 * Shows four fixed audio categories as an expandable list, loads each category's songs on demand
 * from a shared media repository, and lets the user pick a song. onViewCreated builds tinted
 * icons, gets the repository from the app resource manager, registers the callback and installs
 * the adapter. Expanding a group asks the repository for that group, and onAudioLoaded writes the
 * result into the adapter's per-group map, which redraws the list. Tapping a row marks its song
 * selected and reports it to the hosting activity when that activity implements ResultCallback.
 * Video callbacks are left empty.
 */
package com.garderia.invitekaro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.collection.ArrayMap;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.MediaRepository;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.ResultCallback;
import com.garderia.invitekaro.model.Attachment;
import com.garderia.invitekaro.model.CurrencyInfo;

import java.util.ArrayList;
import java.util.List;

public class MusicFragment extends Fragment implements MusicActivity.FragmentRefresher {

    /**
     * Light icons are tinted through the white theme and drawn on selected rows, which have a gray
     * background; dark icons use the gray theme and go on unselected white rows.
     */
    private Drawable playIconDark;
    private Drawable stopIconDark;
    private Drawable playIconLight;
    private Drawable stopIconLight;
    private int grayColor;

    private ExpandableListView expandableListView;

    private MusicAdapter musicAdapter;

    private MediaRepository musicManager;
    private Activity activity;

    /**
     * Array order fixes group positions. Position i in the list always means groupKeys[i], and
     * these strings are also the keys of the adapter's song map.
     */
    private String[] groupKeys = new String[]{
        "wedding", "IndianWedding", "events", "birthday"
    };

    /**
     * The second flag passed to the repository is true only when the adapter already holds at
     * least one song for the expanded group.
     */
    private ExpandableListView.OnGroupExpandListener onGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {
        @Override
        public void onGroupExpand(int groupPosition) {
            if (musicAdapter != null) {

                // groupPosition indexes groupKeys directly, so the list's group order and this
                // array must stay aligned.
                List<Attachment> grpSongs = musicAdapter.songsByGroup.get(groupKeys[groupPosition]);
                if (grpSongs == null || grpSongs.isEmpty()) {
                    musicManager.loadAudioGroup(groupKeys[groupPosition], false, false);
                } else {
                    musicManager.loadAudioGroup(groupKeys[groupPosition], true, false);
                }
            }
        }
    };

    private MediaRepository.MediaCallback musicQueryListener = new MediaRepository.MediaCallback() {
        @Override
        public void onAudioLoaded(String category, List<Attachment> pageSongs) {
            if (musicAdapter != null) {
                // Matching ignores case, but the list is stored under the key from groupKeys. A
                // category "WEDDING" lands under "wedding", and a category matching no key is
                // dropped.
                for (String group : groupKeys) {
                    if (category.equalsIgnoreCase(group)) {
                        Log.e("IMFLog", "onMusicQueryResult setting data for grp : " + category);
                        // Replaces the group's whole list with the delivered one rather than
                        // adding to it.
                        musicAdapter.setGroupSongs(group, pageSongs);
                    }
                }
            }
        }

        // No data comes with this call, so it only redraws what the adapter's stored lists hold
        // now.
        @Override
        public void onAudioPageAppended(String category) {
            if (musicAdapter != null) {
                musicAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onVideoLoaded(String category, String page, List<CurrencyInfo> pageVideos) {
        }

        @Override
        public void onVideoPageAppended(String category, String page) {
        }
    };

    /**
     * Called through the activity's FragmentRefresher contract; it redraws rows so changed song
     * flags show up.
     */
    @Override
    public void refresh() {
        if (musicAdapter != null) {
            musicAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View viewHierarchy = inflater.inflate(R.layout.invitekaro_music_fragment, container, false);
        return viewHierarchy;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onViewCreated runs before onResume, so the adapter exists here on first resume.
        // getChild(0, 0) is null while the first group's list is null or empty, so that group is
        // loaded again on each resume until it has songs.
        if (musicAdapter != null && musicAdapter.getChild(0, 0) == null) {
            musicManager.loadAudioGroup(groupKeys[0], false, false);
        }
    }

    @Override public void onViewCreated(View rView, Bundle savedInstanceState) {
        super.onViewCreated(rView, savedInstanceState);

        Context c = rView.getContext();
        // Two theme wrappers over the same context supply the gray and the white tint for the
        // vector icons.
        ContextThemeWrapper ct = new ContextThemeWrapper(c, R.style.gray_tint_theme);
        ContextThemeWrapper cat = new ContextThemeWrapper(c, R.style.white_tint_theme);
        playIconLight = VectorDrawableCompat.create(getResources(), R.drawable.ic_play_24dp, cat.getTheme());
        stopIconLight = VectorDrawableCompat.create(getResources(), R.drawable.ic_stop_24dp, cat.getTheme());
        playIconDark = VectorDrawableCompat.create(getResources(), R.drawable.ic_play_24dp, ct.getTheme());
        stopIconDark = VectorDrawableCompat.create(getResources(), R.drawable.ic_stop_24dp, ct.getTheme());
        grayColor = getResources().getColor(R.color.gray_70);

        // The view's context must be the Activity itself, or this cast throws.
        activity = (Activity)rView.getContext();
        AppResourceManager appManager = AppResourceManager.getInstance(activity);
        musicManager = appManager.getResourcePool();
        musicManager.setListener(musicQueryListener);
        expandableListView = (ExpandableListView)rView.findViewById(R.id.exp_lv);

        // The adapter's inflater field is initialized from activity at construction, so activity
        // must be assigned before this line.
        musicAdapter = new MusicAdapter();
        expandableListView.setAdapter(musicAdapter);
        expandableListView.setOnGroupExpandListener(onGroupExpandListener);
    }

    /**
     * One holder per inflated row, reused as rows scroll. The play button and the title both route
     * to the same click handler.
     */
    class SongViewHolder implements View.OnClickListener {

        private View itemView;
        private TextView titleText;
        private ImageButton playButton;
        private Attachment song;

        SongViewHolder(View itemView) {
            this.itemView = itemView;
            playButton = (ImageButton)itemView.findViewById(R.id.play);
            titleText = (TextView)itemView.findViewById(R.id.song);
            playButton.setOnClickListener(this);
            titleText.setOnClickListener(this);
        }

        public void bind(Attachment song) {
            this.song = song;
            titleText.setText(song.getName());

            // The selected flag is shown as "playing", and failed songs get the stop icon instead
            // of play. For example, a selected failed song gets stopIconLight, white text and a
            // gray background.
            boolean isPlaying = song.isSelected();

            boolean error = song.isFailed();
            if (error) {
                playButton.setImageDrawable(isPlaying ? stopIconLight : stopIconDark);
            } else {
                playButton.setImageDrawable(isPlaying ? playIconLight : playIconDark);
            }

            titleText.setTextColor(isPlaying ? Color.WHITE : grayColor);
            itemView.setBackgroundColor(isPlaying ? grayColor : Color.WHITE);
        }

        @Override
        public void onClick(View view) {
            int clickId = view.getId();
            // Only sets the flag to true; it never clears other songs' flags. The row's look does
            // not change until the adapter rebinds it, for example through refresh.
            if (clickId == R.id.play || clickId == R.id.song) {
                song.setSelected(true);
                // Both callbacks receive the same song, and only when the activity implements
                // ResultCallback.
                if (activity instanceof ResultCallback) {
                    ((ResultCallback)activity).onFailure(song);
                }
                if (activity instanceof ResultCallback) {
                    ((ResultCallback)activity).onSuccess(song);
                }
            }
        }
    }

    /**
     * Holds a group row's title and arrow. The title's font is set once, when the row view is
     * first created.
     */
    class GroupViewHolder {

        private TextView titleText;
        private ImageView indicator;

        GroupViewHolder(View itemView) {
            Context c = itemView.getContext();
            titleText = (TextView)itemView.findViewById(R.id.text);
            titleText.setTypeface(AppResourceManager.getInstance(c).getFont(0));
            indicator = (ImageView)itemView.findViewById(R.id.indicator);
        }

        void bind(String category, boolean isExpanded) {
            titleText.setText(category);
            // An up arrow marks an expanded group and a down arrow a collapsed one.
            indicator.setImageResource(isExpanded ?
                R.drawable.ic_arrow_drop_up_24dp : R.drawable.ic_arrow_drop_down_24dp);
        }
    }

    /**
     * Backs the expandable list with a map from group key to song list. Group i reads the list
     * stored under groupKeys[i].
     */
    class MusicAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater = LayoutInflater.from(activity);
        private ArrayMap<String, List<Attachment>> songsByGroup;

        /**
         * Each key starts with an empty list, so lookups for known keys find a list until
         * setGroupSongs stores something else.
         */
        MusicAdapter() {

            songsByGroup = new ArrayMap<>();
            for (String key : groupKeys) {
                songsByGroup.put(key, new ArrayList<Attachment>());
            }
        }

        /**
         * Stores any key given. A key outside groupKeys is kept but never shown, because the list
         * only asks for groupKeys entries.
         */
        public void setGroupSongs(String groupKey, List<Attachment> songs) {
            songsByGroup.put(groupKey, songs);
            notifyDataSetChanged();
        }

        /**
         * Returns null for an empty or missing group. In a non-empty group, an index past the end
         * makes List.get throw.
         */
        @Override
        public Object getChild(int i, int i1) {
            List<Attachment> grpSongs = songsByGroup.get(groupKeys[i]);
            if (grpSongs != null && !grpSongs.isEmpty()) {
                return grpSongs.get(i1);
            }
            return null;
        }

        /**
         * The child id is just the index within its group, so ids repeat across groups;
         * hasStableIds returns false.
         */
        @Override
        public long getChildId(int i, int i1) {
            return i1;
        }

        @Override
        public View getChildView(int i, int i1, boolean b, View convertView, ViewGroup viewGroup) {
            // No null or range check here, because the list asks only for indices below
            // getChildrenCount.
            Attachment song = songsByGroup.get(groupKeys[i]).get(i1);

            SongViewHolder viewHolder;
            // A new row view gets a fresh holder stored in its tag; a recycled view reuses the
            // holder from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.music_item_layout, viewGroup, false);
                viewHolder = new SongViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SongViewHolder)convertView.getTag();
            }

            viewHolder.bind(song);

            return convertView;
        }

        @Override
        public int getChildrenCount(int i) {
            List<Attachment> grpSongs = songsByGroup.get(groupKeys[i]);
            // Guards against setGroupSongs having stored null for a group.
            if (grpSongs == null) {
                return 0;
            }
            return grpSongs.size();
        }

        @Override
        public Object getGroup(int i) {
            return groupKeys[i];
        }

        @Override
        public int getGroupCount() {
            return groupKeys.length;
        }

        @Override
        public long getGroupId(int i) {
            return i;
        }

        @Override
        public View getGroupView(int i, boolean b, View convertView, ViewGroup viewGroup) {
            String groupTitle = (String)getGroup(i);

            GroupViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.music_group, viewGroup, false);
                viewHolder = new GroupViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupViewHolder)convertView.getTag();
            }

            viewHolder.bind(groupTitle, b);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Children are not selectable, so the list's own child clicks stay off; taps reach
         * SongViewHolder through the listeners on the row's play button and title.
         */
        @Override
        public boolean isChildSelectable(int i, int i1) {
            return false;
        }
    }
}

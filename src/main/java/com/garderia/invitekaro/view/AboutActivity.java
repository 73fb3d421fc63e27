/*
 * Builds a fixed about screen as one vertical RecyclerView. onCreate assembles an array of
 * ListItem rows, ListAdapter picks a layout for each row's type, and ItemViewHolder finds the
 * views that type needs and fills them in bind. Type 1 and 2 rows each hold two clickable cards,
 * type 3 rows show one link with an image, a logo, a title and a description, and type 4 rows are
 * a heading with no bound content. Every tap is handled in ItemViewHolder.onClick, which picks an
 * intent from the tapped view's id together with the row type fixed when the holder was built.
 */
package com.garderia.invitekaro.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;

public class AboutActivity extends AppCompatActivity
{
    // Type 1: about/rate cards, 2: share/contact cards, 3: link card, 4: heading
    private static class ListItem
    {
        /**
         * The row kind, read by the adapter's getItemViewType; it picks both the layout and the
         * branches taken in ItemViewHolder.
         */
        private int type;
        ListItem(int type)
        {
            this.type = type;
        }
        public int getType()
        {
            return type;
        }
    }

    /**
     * A type 3 row: drawable resource ids for the large image and the logo, plus the display text
     * and the address opened when the row is tapped.
     */
    static private class LinkItem extends ListItem
    {
        int imageRes;
        int logoRes;
        String title;
        String desc;
        String url;
        LinkItem(int type, int imageRes, int logoRes, String title, String desc, String url)
        {
            super(type);
            this.imageRes = imageRes;
            this.logoRes = logoRes;
            this.title = title;
            this.desc = desc;
            this.url = url;
        }
    }

    /**
     * One holder class serves every row type, but viewType is set once in the constructor, so the
     * fields it fills and the click branches it takes never change for its lifetime, while item is
     * replaced on each bind.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private ListItem item;
        private int viewType;
        private CardView firstCard;
        private CardView secondCard;
        private ImageView firstImage;
        private ImageView secondImage;
        private ImageView photoImage;
        private ImageView logoImage;
        private TextView firstText;
        private TextView secondText;
        private TextView titleText;
        private TextView descText;
        ItemViewHolder(View itemView, int viewType)
        {
            super(itemView);
            this.viewType = viewType;
            // Only the views of the current type are looked up, and fields for other types stay
            // null; a type 4 heading matches no case and gets no click listener, so bind and
            // onClick do nothing for it.
            switch (viewType)
            {
                case 1:
                case 2:
                    firstCard = itemView.findViewById(R.id.first);
                    firstText = firstCard.findViewById(R.id.first_text);
                    firstImage = firstCard.findViewById(R.id.first_image);
                    // The holder itself listens on both cards, and onClick tells them apart by
                    // view id.
                    firstCard.setOnClickListener(this);
                    secondCard = itemView.findViewById(R.id.second);
                    secondText = secondCard.findViewById(R.id.second_text);
                    secondImage = secondCard.findViewById(R.id.second_image);
                    secondCard.setOnClickListener(this);
                    break;
                case 3:
                    photoImage = itemView.findViewById(R.id.image);
                    logoImage = itemView.findViewById(R.id.logo);
                    titleText = itemView.findViewById(R.id.title);
                    descText = itemView.findViewById(R.id.desc);
                    // For link rows the whole row is the click target, so its id matches neither
                    // card id and onClick reaches its default branch.
                    itemView.setOnClickListener(this);
                    break;
            }
        }

        /**
         * Types 1 and 2 share one layout and differ only in the colors, text and icons set here;
         * type 3 takes everything from the LinkItem.
         */
        void bind(ListItem item)
        {
            // Kept so that onClick on a link row can read the url of the row currently shown, even
            // after the holder has been reused for another row.
            this.item = item;
            Resources res = itemView.getResources();
            switch (viewType)
            {
                case 1:
                    firstCard.setCardBackgroundColor(res.getColor(R.color.about_bg));
                    firstText.setTextColor(res.getColor(R.color.header_op_text_color));
                    firstText.setText(R.string.about_invitekaro);
                    firstImage.setImageResource(R.mipmap.app_icon);
                    secondCard.setCardBackgroundColor(res.getColor(R.color.rate_bg));
                    secondText.setTextColor(res.getColor(R.color.header_op_text_color));
                    secondText.setText(R.string.rate);
                    secondImage.setImageResource(R.drawable.rate);
                    break;
                case 2:
                    firstCard.setCardBackgroundColor(res.getColor(R.color.share_bg));
                    firstText.setTextColor(res.getColor(android.R.color.white));
                    firstText.setText(R.string.share);
                    firstImage.setImageResource(R.drawable.share);
                    secondCard.setCardBackgroundColor(res.getColor(R.color.contact_bg));
                    secondText.setTextColor(res.getColor(android.R.color.white));
                    secondText.setText(R.string.contact_us);
                    secondImage.setImageResource(R.drawable.contact);
                    break;
                case 3:
                    // The cast holds because every type 3 row built in onCreate is a LinkItem; a
                    // plain ListItem created with type 3 would throw ClassCastException here.
                    LinkItem linkItem = (LinkItem) item;
                    logoImage.setImageResource(linkItem.logoRes);
                    titleText.setText(linkItem.title);
                    descText.setText(linkItem.desc);
                    photoImage.setImageResource(linkItem.imageRes);
                    break;
            }
        }

        @Override
        public void onClick(View v)
        {
            Context context = v.getContext();
            // The tapped view's id selects the card and viewType then selects the row; for
            // example, a tap on the second card of a type 2 row opens the email chooser.
            switch (v.getId())
            {
                case R.id.first:
                {
                    switch (viewType)
                    {
                        case 1:
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://www.cardstudio.example/"));
                            // The view intent is started only when some installed activity
                            // resolves it, so with no handler the tap is ignored instead of
                            // throwing.
                            if (intent.resolveActivity(context.getPackageManager()) != null)
                                context.startActivity(intent);
                            break;
                        }
                        case 2:
                        {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            // The shared text is a store address ending in this app's own package
                            // name, read at run time from the context.
                            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
                            // The chooser lets the user pick any app that accepts plain text.
                            context.startActivity(Intent.createChooser(intent, "Share using"));
                            break;
                        }
                    }
                    break;
                }
                case R.id.second:
                {
                    switch (viewType)
                    {
                        case 1:
                        {
                            // Without an app that handles market: links, the tap does nothing
                            // instead of crashing.
                            try
                            {
                                // The market: scheme hands the package name to whatever app claims
                                // that scheme.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                            }
                            catch (ActivityNotFoundException ignored)
                            {
                            }
                            break;
                        }
                        case 2:
                        {
                            // ACTION_SENDTO with a mailto: address limits the choice to email
                            // clients, and the subject line is filled in.
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@cardstudio.example"));
                            intent.putExtra(Intent.EXTRA_EMAIL, "support@cardstudio.example");
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback Mail");
                            context.startActivity(Intent.createChooser(intent, "Choose Email Client"));
                            break;
                        }
                    }
                    break;
                }
                default:
                {
                    switch (viewType)
                    {
                        case 3:
                        {
                            // Reads the url of the row bound last, and uses the same resolve check
                            // as the first card of a type 1 row.
                            LinkItem linkItem = (LinkItem) item;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(linkItem.url));
                            if (intent.resolveActivity(context.getPackageManager()) != null)
                                context.startActivity(intent);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Serves a fixed array of rows given through setItems; the row's own type is used directly as
     * the RecyclerView view type.
     */
    private static class ListAdapter extends RecyclerView.Adapter<ItemViewHolder>
    {
        private LayoutInflater inflater;
        private ListItem[] items;
        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // The inflater is created from the first parent's context and then reused for every
            // later row.
            if (inflater == null)
                inflater = LayoutInflater.from(parent.getContext());
            // Types 3 and 4 have their own layouts; every other type, which here means 1 and 2,
            // falls through to the shared two-card layout.
            switch (viewType)
            {
                case 3:
                    return new ItemViewHolder(inflater.inflate(R.layout.about_list_item, parent, false), viewType);
                case 4:
                    return new ItemViewHolder(inflater.inflate(R.layout.about_heading, parent, false), viewType);
            }
            return new ItemViewHolder(inflater.inflate(R.layout.about_list_head, parent, false), viewType);
        }

        @Override
        public int getItemViewType(int position)
        {
            // With no items getItemCount is 0, so no position is requested and the fallback 0 is
            // never used for a real row.
            return items != null ? items[position].getType() : 0;
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position)
        {
            holder.bind(items[position]);
        }

        @Override
        public int getItemCount()
        {
            return items == null ? 0 : items.length;
        }

        public void setItems(ListItem[] items)
        {
            this.items = items;
            // The whole list is redrawn, since any number of rows may have changed.
            notifyDataSetChanged();
        }
    }

    private RecyclerView aboutList;
    private RecyclerView.LayoutManager layoutManager;
    private ListAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        aboutList = findViewById(R.id.about_list);
        Resources resources = getResources();
        // Screen order: the about/rate card row, a heading, four link rows whose text and address
        // come from string resources, then the share/contact card row.
        ListItem[] items = {
                new ListItem(1),
                new ListItem(4),
                new LinkItem(3, R.drawable.cover, R.drawable.dc, resources.getString(R.string.dc_title),
                        resources.getString(R.string.dc_desc), resources.getString(R.string.dc_url)),
                new LinkItem(3, R.drawable.engagement, R.drawable.zee, resources.getString(R.string.zee_title),
                        resources.getString(R.string.zee_desc), resources.getString(R.string.zee_url)),
                new LinkItem(3, R.drawable.cocktail, R.drawable.bw, resources.getString(R.string.bw_title),
                        resources.getString(R.string.bw_desc), resources.getString(R.string.bw_url)),
                new LinkItem(3, R.drawable.wedding, R.drawable.aa, resources.getString(R.string.aa_title),
                        resources.getString(R.string.aa_desc), resources.getString(R.string.aa_url)),
                new ListItem(2)
        };
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        aboutList.setLayoutManager(this.layoutManager = layoutManager);
        aboutList.setAdapter(adapter = new ListAdapter());
        // Setting the items after the adapter is attached triggers the first layout of all seven
        // rows.
        adapter.setItems(items);
    }
}

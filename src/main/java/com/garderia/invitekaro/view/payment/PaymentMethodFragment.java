/*
 * Shows a three-column grid of payment-method tiles built from a list of PaymentMethod objects
 * passed in as a parcelable argument. onViewCreated creates an empty adapter and onActivityCreated
 * then appends the parceled methods to it, so the view must exist before the list is read. Tapping
 * a tile passes its label text to the host's FieldCallback.showError when the host implements that
 * interface; no tile is kept selected.
 */
package com.garderia.invitekaro.view.payment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.FieldCallback;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodFragment extends Fragment {

    private PaymentMethodAdapter adapter;
    private Context context;

    /**
     * The list is parceled into the arguments under "options", so it is restored from the Bundle
     * when the fragment is recreated.
     */
    @NonNull
    public static Fragment newInstance(final ArrayList<PaymentMethod> methods) {
        final Fragment fragment = new PaymentMethodFragment();
        final Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("options", methods);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing or null list leaves the grid empty.
            final ArrayList<PaymentMethod> methods = arguments.getParcelableArrayList("options");
            if (methods != null) {
                // Items are appended, not replaced; this relies on the adapter having been created
                // fresh in onViewCreated.
                adapter.items.addAll(methods);
                adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_method, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view,
                              @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerView.setAdapter(adapter = new PaymentMethodAdapter(context));
    }

    /**
     * Holds only display data; the callback is captured once from the context and handed to each
     * holder.
     */
    static class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodViewHolder> {

        private List<PaymentMethod> items = new ArrayList<>();
        private FieldCallback callback;

        /**
         * A context that does not implement FieldCallback leaves callback null, so tile taps do
         * nothing.
         */
        public PaymentMethodAdapter(@Nullable final Context context) {
            if (context instanceof FieldCallback) {
                this.callback = (FieldCallback) context;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull final PaymentMethodViewHolder holder,
                                     final int position) {
            holder.icon.setImageResource(items.get(position).iconRes);
            holder.label.setText(items.get(position).label);
        }

        @NonNull
        @Override
        public PaymentMethodViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                                          final int viewType) {
            return new PaymentMethodViewHolder(
                    LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.layout_razor_pay_grid_item, parent, false),
                    callback);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    static class PaymentMethodViewHolder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final TextView  label;

        public PaymentMethodViewHolder(@NonNull final View itemView,
                                       @Nullable final FieldCallback callback) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.image);
            this.label = itemView.findViewById(R.id.text);
            // The label is read from the TextView at click time, so it is whatever text the latest
            // bind put on this recycled holder.
            itemView.setOnClickListener(v -> {
                if (callback != null) {
                    callback.showError(label.getText().toString());
                }
            });
        }
    }

    /**
     * Parcelable so a list of methods can travel in the fragment arguments.
     */
    public static class PaymentMethod implements Parcelable {

        public static final Creator<PaymentMethod> CREATOR = new Creator<PaymentMethod>() {
            @Override
            public PaymentMethod createFromParcel(final Parcel in) {
                return new PaymentMethod(in);
            }

            @Override
            public PaymentMethod[] newArray(final int size) {
                return new PaymentMethod[size];
            }
        };
        /**
         * key is written to and read from the parcel but is not displayed by the grid.
         */
        private String key;
        private String label;
        private int iconRes;

        public PaymentMethod() {

        }

        public PaymentMethod(final String key, final String name, final int iconRes) {
            this.key = key;
            this.label = name;
            this.iconRes = iconRes;
        }

        /**
         * Reads fields in the same order writeToParcel writes them, key, label, then iconRes;
         * changing one order without the other would misassign the fields.
         */
        protected PaymentMethod(final Parcel in) {
            key = in.readString();
            label = in.readString();
            iconRes = in.readInt();
        }

        @Override
        public int describeContents() {
            // 0 because no file descriptors are written into the parcel.
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(key);
            dest.writeString(label);
            dest.writeInt(iconRes);
        }
    }
}

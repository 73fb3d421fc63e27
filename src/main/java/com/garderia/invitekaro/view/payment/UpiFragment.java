/*
 * Lets the user pay by UPI either through an installed app or by typing a payment address.
 * onViewCreated lists installed packages that match a fixed set of package names and are not
 * system apps, appends one manual-address row of type 2, and hands all rows to UpiAdapter. The
 * adapter tracks the single selected row, shows the address field only on the selected type-2 row,
 * and stores typed text as that row's address. fillPaymentParams reads the adapter's selection to
 * write either an app-intent entry or the address into the payload, and a host implementing
 * FieldCallback is told to show or hide a control as the choice becomes complete or incomplete.
 */
package com.garderia.invitekaro.view.payment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.FieldCallback;
import com.garderia.invitekaro.view.RazorPayActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UpiFragment extends Fragment implements RazorPayActivity.PayloadHandler {

    /**
     * Package names compared case-insensitively by shouldSkip; an installed app is listed only if
     * its package name appears here.
     */
    private final String[] upiPackages = {
            "com.phonepe.app",
            "in.amazon.mShop.android.shopping",
            "net.one97.paytm",
            "n.org.npci.upiapp",
            "com.mobikwik_new",
            "com.google.android.apps.nbu.paisa.user",
            "com.sbi.upi",
            "com.csam.icici.bank.imobile",
            "com.upi.axispay"
    };
    private RecyclerView recyclerView;
    private Context context;
    private UpiAdapter adapter;

    // Skips packages that are not known UPI apps, and system apps.
    private boolean shouldSkip(final PackageInfo p) {

        // Unlisted packages return true first, so the system-flag check runs only for listed ones;
        // a listed app installed as a system app is still skipped.
        boolean shouldAdd = false;
        boolean isSystem = false;
        for (String upiPackage : upiPackages) {
            if (upiPackage.equalsIgnoreCase(p.packageName)) {
                shouldAdd = true;
                break;
            }
        }
        if (!shouldAdd) {
            return true;
        }
        if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            isSystem = true;
        }
        return isSystem;
    }

    @NonNull
    public static Fragment newInstance() {
        final Bundle bundle = new Bundle();
        final Fragment fragment = new UpiFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns 0 before onViewCreated has built the adapter, while no row is selected, or when a
     * JSON put fails, and 1 otherwise.
     */
    @Override
    public int fillPaymentParams(final JSONObject payload) {
        if (adapter == null) {
            return 0;
        }
        final UpiApp app = adapter.selectedApp;
        if (app == null) {
            return 0;
        }
        try {
            payload.put("method", "upi");
            // Three outcomes: a row with a package name adds the package and an intent flow flag;
            // the address row with text adds "vpa" even if the text does not match vpaPattern; the
            // address row with empty text adds only "method". For example, a null package and vpa
            // "a@b" make both tests false, so the else branch runs.
            if (!TextUtils.isEmpty(app.packageName) || TextUtils.isEmpty(app.getVpa())) {
                if (!TextUtils.isEmpty(app.packageName)) {
                    payload.put("upi_app_package_name", app.packageName);
                    payload.put("_[flow]", "intent");
                }
            } else {
                payload.put("vpa", app.getVpa());
            }
        } catch (final JSONException e) {
            e.printStackTrace();
            return 0;
        }
        return 1;
    }

    public List<UpiApp> getInstalledUpiApps() {
        final List<UpiApp> apps = new ArrayList<>();
        // Flags 0 requests basic package info; the label and icon are then loaded for each kept
        // package from its applicationInfo.
        final List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            final PackageInfo p = packages.get(i);
            if (shouldSkip(p)) {
                continue;
            }
            final String appName = p.applicationInfo.loadLabel(context.getPackageManager()).toString();
            final Drawable icon = p.applicationInfo.loadIcon(context.getPackageManager());
            final String packages1 = p.packageName;
            apps.add(new UpiApp(appName, icon, packages1));
        }
        return apps;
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
        return inflater.inflate(R.layout.fragment_upi_payment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view,
                              @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The returned list is a new ArrayList, so the manual row can be appended to it.
        final List<UpiApp> upiPackages = getInstalledUpiApps();
        // The manual-address row has no package name; type 2 makes the adapter keep the address
        // field and subtitle for it.
        final UpiApp upiApp = new UpiApp(getString(R.string.upi_address),
                                   ContextCompat.getDrawable(context, android.R.drawable.ic_menu_report_image),
                                   null);
        upiApp.setType(2);
        upiPackages.add(upiApp);
        adapter = new UpiAdapter(context, upiPackages);
        recyclerView.setAdapter(adapter);
    }

    public static class UpiAdapter
            extends RecyclerView.Adapter<UpiAdapter.UpiViewHolder>
            implements TextWatcher {

        private final Pattern vpaPattern = Pattern.compile("^.+@.+$");
        private final List<UpiApp> apps;
        private       UpiApp       selectedApp;
        private       FieldCallback callback;

        UpiAdapter(final Context context, final List<UpiApp> apps) {
            // Copies the list, so later changes to the caller's list do not reach the adapter.
            this.apps = new ArrayList<>();
            if (apps != null) {
                this.apps.addAll(apps);
            }
            if (context instanceof FieldCallback) {
                this.callback = (FieldCallback) context;
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence charSequence,
                                      final int i,
                                      final int i1,
                                      final int i2) {

        }

        @Override
        public void onTextChanged(final CharSequence charSequence,
                                  final int i,
                                  final int i1,
                                  final int i2) {

        }

        @Override
        public void afterTextChanged(final Editable editable) {
            if (callback != null) {
                callback.setVisibility(vpaPattern.matcher(editable).matches() ? View.VISIBLE
                                                                              : View.GONE);
            }
            if (selectedApp != null) {
                selectedApp.setVpa(editable.toString());
            }
        }

        public void selectApp(final int pos) {
            // Ignores out-of-range positions, including the -1 getAdapterPosition can return, and
            // taps on the row already selected.
            if (pos < 0 || pos >= apps.size()) {
                return;
            }
            final UpiApp upiApp = apps.get(pos);
            if (upiApp.isSelected()) {
                return;
            }
            if (selectedApp != null) {
                selectedApp.setSelected(false);
            }
            upiApp.setSelected(true);
            selectedApp = upiApp;
            // A full rebind updates both radio buttons and shows or hides the address field on the
            // type-2 row.
            notifyDataSetChanged();
            if (callback != null) {
                // Hides the control only for a row without a package whose stored address is empty
                // or does not match; for example, choosing an installed app shows it, and choosing
                // the address row before typing hides it.
                callback.setVisibility(TextUtils.isEmpty(upiApp.packageName)
                                               && (TextUtils.isEmpty(upiApp.getVpa())
                                                           || !vpaPattern.matcher(upiApp.getVpa())
                                                                         .matches()) ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull final UpiViewHolder holder, final int position) {
            final UpiApp upiApp = apps.get(position);
            holder.icon.setImageDrawable(upiApp.getIcon());
            holder.name.setText(upiApp.getName());
            holder.radio.setChecked(upiApp.isSelected());
            // Only type-2 holders toggle the address field; other holders hid it in the
            // constructor and never show it.
            if (holder.getItemViewType() == 2) {
                holder.vpaInput.setVisibility(upiApp.isSelected() ? View.VISIBLE : View.GONE);
            }
        }

        @NonNull
        @Override
        public UpiViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                                final int viewType) {
            return new UpiViewHolder(
                    LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.layout_upi_item, parent, false),
                    viewType,
                    this);
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public int getItemViewType(final int position) {
            // Installed apps keep the default type 0, so the manual row is the only one given a
            // separate view type and holder setup.
            return apps.get(position).getType();
        }

        static class UpiViewHolder
                extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            final UpiAdapter adapter;
            final ImageView icon;
            final TextView  name;
            final TextView  subtitle;
            final RadioButton radio;
            final EditText    vpaInput;

            UpiViewHolder(final View itemView, final int viewType, final UpiAdapter adapter) {
                super(itemView);
                this.adapter = adapter;
                this.icon = itemView.findViewById(R.id.image);
                this.name = itemView.findViewById(R.id.text1);
                this.subtitle = itemView.findViewById(R.id.text2);
                this.radio = itemView.findViewById(R.id.radio1);
                this.vpaInput = itemView.findViewById(R.id.edt_upi_address);
                // viewType is fixed per holder, so hiding the subtitle and address field once here
                // holds for every later bind.
                if (viewType != 2) {
                    this.subtitle.setVisibility(View.GONE);
                    this.vpaInput.setVisibility(View.GONE);
                }
                // Every holder registers the adapter as watcher, while the address field is shown
                // only on the selected type-2 row.
                this.vpaInput.addTextChangedListener(adapter);
                itemView.setOnClickListener(this);
                // Both the row and its radio button route to selectApp, so tapping either selects
                // the row.
                radio.setOnClickListener(this);
            }

            @Override
            public void onClick(final View v) {
                if (adapter != null) {
                    adapter.selectApp(this.getAdapterPosition());
                }
            }
        }
    }

    /**
     * Inner rather than static, so instances are created through a UpiFragment instance, as
     * getInstalledUpiApps and onViewCreated do.
     */
    public class UpiApp {
        private String name;
        private Drawable icon;
        /**
         * vpa holds the typed address, written by afterTextChanged on the selected row;
         * packageName is null for the manual row.
         */
        private String vpa;
        private String packageName;
        private boolean selected;
        private int type;

        public UpiApp(final String name, final Drawable icon, final String packageName) {
            this.name = name;
            this.icon = icon;
            this.packageName = packageName;
        }

        public Drawable getIcon() { return icon; }

        public String getName() { return name; }

        public String getVpa() { return vpa; }

        public int getType() { return type; }

        public boolean isSelected() { return selected; }

        public void setSelected(final boolean selected) { this.selected = selected; }

        public void setVpa(final String vpa) { this.vpa = vpa; }

        public void setType(final int type) { this.type = type; }

        @NonNull
        @Override
        public String toString() {
            // Formats with the default locale and shows only the name and package name.
            return String.format(Locale.getDefault(),
                                 "{name=%s, package=%s}",
                                 name,
                                 packageName);
        }
    }
}

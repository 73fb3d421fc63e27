/*
 * Shows a tree of help options from a JSON document and opens a prefilled WhatsApp chat when a
 * leaf option is chosen. At start the document is loaded from a cache file in external cache
 * storage, then downloaded with Retrofit and written back to that file; the download fills the
 * list only when no cached copy was parsed. Each option has an "op" label and either a "subOp"
 * array of children or a "msg" text. Choosing a parent pushes the current array onto optionHistory
 * and shows the children, and back pops it. Leaves without msg use a default string, and when no
 * activity handles the chat intent, a VoucherDialogFragment shows a fallback message.
 */
package com.garderia.invitekaro.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.FileStorage;
import com.garderia.invitekaro.service.MintApiService;

import okhttp3.ResponseBody;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;

public class WhatsappContactActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private OptionsAdapter adapter;
    /**
     * Stack of option arrays the user has descended from; the top is the level to return to on
     * back.
     */
    private ArrayDeque<JSONArray> optionHistory;
    /**
     * Root document once parsed from cache or download; a non-null value here makes the download
     * skip updating the list.
     */
    private JSONObject choicesJson;

    public WhatsappContactActivity() {
        this.optionHistory = new ArrayDeque<>();
    }

    /**
     * Reads the whole file in 16 KB chunks, decodes it as UTF-8 and shows its top-level subOp
     * array. A missing file does nothing, and read or parse errors are swallowed, leaving the list
     * as it was.
     */
    private void loadChoicesFile(File choicesFile) {
        InputStream is = null;
        ByteArrayOutputStream bos = null;

        try {
            if(choicesFile.exists()) {
                byte[] buf = new byte[16384];
                is = new BufferedInputStream(new FileInputStream(choicesFile));
                bos = new ByteArrayOutputStream(buf.length);

                int bytesRead;

                while((bytesRead = is.read(buf)) != -1) {
                    bos.write(buf, 0, bytesRead);
                    bos.flush();
                }

                String jsonString = new String(bos.toByteArray(), StandardCharsets.UTF_8);

                this.choicesJson = new JSONObject(jsonString);
                JSONArray opArray = this.choicesJson.getJSONArray("subOp");
                this.adapter.setOptions(opArray);
            }
        } catch (FileNotFoundException fnfe) {
            // ignored
        } catch (IOException ioe) {
            // ignored
        } catch (JSONException jex) {
            // ignored
        } finally {
            // Both streams are closed whether reading succeeded or not; a failed close is ignored.
            try {
                if (is != null) {
                    is.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException ioe) {
                // ignored
            }
        }
    }

    /**
     * Cached options show first, so the screen has content while the request is in flight.
     */
    private void fetchChoices() {
        FileStorage storage = new FileStorage(this);
        File documentsDirectory = storage.getExternalCacheDir();
        File choicesFile = new File(documentsDirectory, "choices.json");

        // Runs synchronously before the request is queued, so choicesJson already reflects the
        // cache when the response arrives.
        loadChoicesFile(choicesFile);

        // Create Retrofit
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://s3.ap-south-1.amazonaws.com/");
        final MintApiService service = builder.build().create(MintApiService.class);//builds retrofit

        Log.e("Cov", "going to query");
        retrofit2.Call<ResponseBody> call = service.getUrl("assets.example/choices.json");

        // enqueue runs the request asynchronously and reports back through onResponse or
        // onFailure.
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.e("Cov", "response Successful");

                    OutputStream os = null;
                    try {
                        ResponseBody body = response.body();
                        String jsonData = body == null ? null : body.string();
                        // A response with no body leaves the cache and the list as they are.
                        if (jsonData == null) {
                            return;
                        }
                        // The downloaded text overwrites the cache file, so the next launch shows
                        // it.
                        os = new BufferedOutputStream(new FileOutputStream(choicesFile));

                        os.write(jsonData.getBytes(StandardCharsets.UTF_8));
                        os.flush();

                        // When a cached copy is already shown, the new options are saved to the
                        // file but not shown until the next load.
                        if (choicesJson == null) {
                            choicesJson = new JSONObject(jsonData);
                            JSONArray opArray = choicesJson.getJSONArray("subOp");
                            adapter.setOptions(opArray);
                        }

                    } catch (IOException | JSONException exp) {
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException os_ex) {}
                        }
                    }
                } else {
                    try {
                        Log.e("Cov", "response not Successful");
                        // The errorBody text is logged for a non-success status.
                        Log.e("Cov", "" + response.errorBody().string());
                    } catch (IOException ex) {}
                }
            }


            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                // display reason for failing
                Log.e("Cov", "onFailure t : " + t.getMessage());
            }

        });
    }

    /**
     * Click handler for layout views; only the back id is handled, and it closes the screen.
     */
    public void buttonClick(View vv) {
        switch(vv.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back climbs the option tree one level per press and closes the activity only at the
        // root.
        if (this.optionHistory.size() > 0) {
            JSONArray opArray = this.optionHistory.pop();
            this.adapter.setOptions(opArray);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_whatsappchat);
        this.recyclerView = findViewById(R.id.grid);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        this.adapter = new OptionsAdapter(this);
        this.recyclerView.setAdapter(this.adapter);

        // Called after the adapter is created, because loadChoicesFile and the response callback
        // both write to it.
        fetchChoices();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Inner rather than static, so clicks can reach optionHistory, adapter and the activity's
     * startActivity and fragment manager.
     */
    class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        TextView textView;
        JSONObject option;

        public OptionViewHolder(View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.image);
            this.textView = itemView.findViewById(R.id.text);
            itemView.setOnClickListener(this);
        }

        public void bind(JSONObject option) throws JSONException {
            this.option = option;
            this.textView.setText(option.getString("op"));
            // The icon marks options that open a sub-list; INVISIBLE keeps its space, so labels
            // stay aligned.
            if (option.has("subOp")) {
                this.iconView.setVisibility(View.VISIBLE);
            } else {
                this.iconView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View vv) {
            try {
                String msg = null;
                if (this.option.has("subOp")) {
                    // The current level is saved before switching, so onBackPressed can restore
                    // it.
                    optionHistory.push(adapter.getOptions());
                    JSONArray opArray = this.option.getJSONArray("subOp");
                    adapter.setOptions(opArray);
                } else if(this.option.has("msg")) {
                    msg = this.option.getString("msg");
                } else {
                    msg = vv.getContext().getResources().getString(com.garderia.invitekaro.R.string.whatsapp_customer_cae_text);
                }

                // Only leaves set msg; a parent click stops after replacing the list.
                if (msg != null) {
                    // The message is URL-encoded as UTF-8 so that spaces and symbols survive in
                    // the text query parameter.
                    String url = "https://api.whatsapp.com/send?phone=910000000000&text=" +
                            URLEncoder.encode(msg, "UTF-8");
                    Intent waIntent = new Intent();
                    // Restricting the intent to one package makes resolveActivity return null when
                    // that app is missing, which selects the dialog below.
                    waIntent.setPackage("com.whatsapp");
                    waIntent.setData(Uri.parse(url));
                    if (waIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(waIntent);
                    } else {
                        VoucherDialogFragment dialog = new VoucherDialogFragment();
                        Bundle args = new Bundle();
                        args.putBoolean("oack", true);
                        args.putString("msg", getString(R.string.no_whatsapp_fallback_text_cc,
                                "+910000000000"));
                        dialog.setArguments(args);
                        // The dialog is tagged with its class name in the fragment manager.
                        dialog.show(getSupportFragmentManager(), VoucherDialogFragment.class.getName());
                    }
                }
            } catch (JSONException | UnsupportedEncodingException ex) {
                // ignored
            }
        }

    }

    class OptionsAdapter extends RecyclerView.Adapter<OptionViewHolder> {
        private LayoutInflater inflater;
        /**
         * Current level of the option tree; null until the cache or download supplies the root
         * array.
         */
        public JSONArray options;

        public OptionsAdapter(Context ctx) {
            this.inflater = LayoutInflater.from(ctx);
        }

        public JSONArray getOptions() {
            return this.options;
        }

        @Override
        public OptionViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
            View physicalCampaignItem = this.inflater.inflate(R.layout.options_list_item, parent, false);
            return new OptionViewHolder(physicalCampaignItem);
        }

        @Override
        public void onBindViewHolder (WhatsappContactActivity.OptionViewHolder holder, int position) {
            try {
                // A JSONException here leaves the holder showing whatever it was bound to before.
                JSONObject option = this.options.getJSONObject(position);

                holder.bind(option);
            } catch (JSONException ex) {
                // ignored
            }
        }

        @Override
        public int getItemCount() {
            return this.options == null ? 0 : this.options.length();
        }

        public void setOptions(JSONArray options) {
            this.options = options;
            // Replaces the whole level, so every row is rebound.
            notifyDataSetChanged();
        }
    }
}

/*
 * Bottom sheet that lists the terms for one brand as bullet points. The arguments give the brand
 * name, a category and a section key. The terms JSON comes from the activity through
 * TosDataProvider, fetched in onViewCreated. The text is built from the array at tos, then
 * category, then section. If the activity gives no JSON or a level is missing, the terms view
 * keeps its layout text, but the brand name is still shown.
 */
package com.garderia.invitekaro.view.sheets;

import android.app.Dialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.garderia.invitekaro.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TosBottomSheet extends BottomSheetDialogFragment {
    
    private String          category;
    private String          section;
    private String          brandName;
    /**
     * Fetched from the activity each time the view is created; it stays null if the activity is
     * not a TosDataProvider.
     */
    private JSONObject      tosJson;

    public interface TosDataProvider {
        public JSONObject getTosJson();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The "key" argument names the section, the innermost lookup below.
            section = args.getString("key", null);
            category = args.getString("category");
            brandName = args.getString("name");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tos_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof TosDataProvider) {
            tosJson = ((TosDataProvider) activity).getTosJson();
        }
        TextView tosView = view.findViewById(R.id.tos);
        TextView brandTV = view.findViewById(R.id.brand_name);
        brandTV.setText(brandName);
        // Lets the text view scroll its own content inside the sheet.
        tosView.setMovementMethod(new ScrollingMovementMethod());
        if (tosJson != null) {
            try {
                StringBuilder builder = new StringBuilder();
                // For example, {"tos":{"gift":{"terms":["A","B"]}}} with category "gift" and
                // section "terms" yields "• A\n\n• B\n\n".
                JSONArray arr = tosJson.getJSONObject("tos").getJSONObject(category).getJSONArray(section);
                int len = arr.length();
                for (int i = 0; i < len; i++) {
                    builder.append("\u2022 ");
                    builder.append(arr.getString(i));
                    builder.append("\n\n");
                }
                tosView.setText(builder.toString());
            } catch (JSONException e) {
                Log.e("TBSLog", "JSONException caught : " + e.getMessage());
            }
        }
    }

    /**
     * Adds nothing; it only calls the superclass.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
    }

}

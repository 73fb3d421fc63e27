/*
 * Bottom sheet that builds a tappable list from its arguments. It shows an optional tinted title,
 * one text row per entry in "choices" with a gray divider between rows, and an optional small
 * "caution" row at the end. The rows are created in code and chained down a ConstraintLayout, each
 * one anchored below the view added before it. A tap on a choice reports its index to the
 * OnChoiceListener set through setOnChoiceListener, and then the sheet closes.
 */
package com.garderia.invitekaro.view.sheets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;

import androidx.appcompat.view.ContextThemeWrapper;

import com.garderia.invitekaro.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class OptionDialogSheet extends BottomSheetDialogFragment {
    private ConstraintLayout mainLayout;
    private String[] choices;
    /**
     * View ids of the choice rows, in the same order as choices, so choiceIds[i] identifies
     * choices[i]. Dividers and the caution row are not in this array.
     */
    private int[] choiceIds;
    private String caution;
    private OnChoiceListener choiceListener = null;
    /**
     * Maps the tapped view's id back to its index. A tap on the caution row matches no entry, so
     * it only dismisses. Every tap dismisses, whether or not a listener is set.
     */
    private View.OnClickListener choiceClickListener = v -> {
        if(choiceIds != null){
            for(int i=0; i<choiceIds.length; ++i){
                if(choiceIds[i] == v.getId()){
                    if(choiceListener != null){
                        choiceListener.onChoiceSelected(i);
                    }
                    break;
                }
            }
        }
        dismiss();
    };

    public void setOnChoiceListener(OnChoiceListener listener){
        choiceListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL,R.style.Theme_MaterialComponents_BottomSheetDialog);
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.option_dialog_sheet,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        Context context = view.getContext();
        mainLayout = view.findViewById(R.id.main_layout);
        if(args != null) {
            String title = args.getString("title");
            // The title view is made visible and given the tinted background only when a "title"
            // argument exists.
            if(title != null) {
                TextView titleView = view.findViewById(R.id.title);
                titleView.setText(title);
                Resources res = getResources();
                new ContextThemeWrapper(getActivity(), R.style.light_blue_tint_theme);
                Drawable background = ResourcesCompat.getDrawable(res, R.drawable.semi_rounded_rect, null);

                // SRC_IN paints the drawable's shape in light_blue and keeps the shape's outline.
                background.setColorFilter(res.getColor(R.color.light_blue), PorterDuff.Mode.SRC_IN);
                titleView.setBackground(background);
                titleView.setVisibility(View.VISIBLE);
            }
            choices = args.getStringArray("choices");
            caution = args.getString("caution");

            // With no choices nothing is added, not even the caution row.
            if(choices != null && choices.length > 0) {
                choiceIds = new int[choices.length];
                // 0 marks "no previous row". generateViewId never returns 0, so addTextRow can use
                // it to place the first row under the title.
                int refViewId = 0;
                for(int i=0; i<choices.length; ++i) {
                    refViewId = addTextRow(context,refViewId,choices[i],22, false);
                    choiceIds[i] = refViewId;
                    // Dividers go only between rows, so three choices give row, divider, row,
                    // divider, row.
                    if(i < (choices.length - 1)){
                        refViewId = addDivider(context,refViewId);
                    }
                }
                // The caution row is anchored below the last choice row, at 12sp instead of 22sp.
                if(caution != null && !caution.isEmpty()) {
                    addTextRow(context,refViewId,caution,12, false);
                }
            }
        }
    }

    /**
     * Adds a centered black row 56dp tall and returns its generated id, so the next view can chain
     * below it. A width of 0 in a ConstraintLayout means match constraints, so the left and right
     * links make the row span the parent. With immediate set the row gets no click listener and a
     * 16dp gap; both calls in this class pass false.
     */
    private int addTextRow(Context context, int refViewId, String title, int textSizeSp, boolean immediate){
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int id = View.generateViewId();
        TextView rowTitle = new TextView(context);
        rowTitle.setId(id);
        int color = Color.BLACK;
        rowTitle.setTextColor(color);
        rowTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSizeSp);
        rowTitle.setGravity(Gravity.CENTER);
        rowTitle.setText(title);
        // Adding 0.5 before the cast rounds to the nearest pixel. At density 1.5, 56dp is 84.0
        // plus 0.5, which the cast turns into 84.
        float dim = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,56.0f,metrics);
        // Index 0 only sets the position in the child list; where the row appears on screen comes
        // from the constraints.
        mainLayout.addView(rowTitle,0,(int)(dim + 0.5f));
        ConstraintSet constraintSet = new ConstraintSet();
        // Cloned after addView, so the set holds the new row along with every existing child.
        // applyTo then writes the constraints back for all of them.
        constraintSet.clone(mainLayout);
        // A row with no previous view is the first choice, and it is linked below the title with
        // an 8dp gap.
        if(refViewId > 0){
            if(!immediate) {
                rowTitle.setOnClickListener(choiceClickListener);
                constraintSet.connect(id,ConstraintSet.TOP,refViewId,ConstraintSet.BOTTOM);
            } else {
                dim = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, metrics);
                constraintSet.connect(id, ConstraintSet.TOP, refViewId, ConstraintSet.BOTTOM, (int) (dim + 0.5f));
            }
        } else {
            rowTitle.setOnClickListener(choiceClickListener);
            dim = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8.0f,metrics);
            constraintSet.connect(id,ConstraintSet.TOP,R.id.title,ConstraintSet.BOTTOM, (int) (dim + 0.5f));
        }
        constraintSet.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        constraintSet.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        constraintSet.applyTo(mainLayout);
        return id;
    }

    private int addDivider(Context context, int refViewId) {
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int id = View.generateViewId();
        View divider = new View(context);
        divider.setId(id);
        divider.setBackgroundColor(res.getColor(R.color.gray));
        // At density 2.625, 1dp is 2.625; adding 0.5 and casting gives 3 pixels.
        float dim = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1.0f,metrics);
        mainLayout.addView(divider,ViewGroup.LayoutParams.MATCH_PARENT,(int)(dim + 0.5f));
        dim = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16.0f,metrics);
        int margin = (int)(dim + 0.5f);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mainLayout);
        // Only a top link is added; the divider is placed directly under the row that refViewId
        // names.
        constraintSet.connect(id,ConstraintSet.TOP,refViewId,ConstraintSet.BOTTOM);
        // side margins
        constraintSet.setMargin(id,ConstraintSet.RIGHT, margin);
        constraintSet.setMargin(id,ConstraintSet.LEFT, margin);
        constraintSet.applyTo(mainLayout);
        return id;
    }

    /**
     * which is the zero-based index into the "choices" argument array.
     */
    public interface OnChoiceListener {
        void onChoiceSelected(int which);
    }
}

/*
 * Sums the character lengths of several registered edit texts and writes that total into every
 * paired text view. While the total is between 1 and the limit, the text views use their normal
 * color; otherwise they use an error color. register adds an edit text and text view pair and
 * seeds its count. Once this watcher is attached to the fields, afterTextChanged refreshes only
 * the count of the field that changed, re-adds all counts and repaints the views. The counts array
 * is indexed in the same order as both weak-reference lists.
 */
package com.garderia.invitekaro.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.garderia.invitekaro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CharacterCounter implements TextWatcher {
    /**
     * Parallel to textViews and counts: entry i of each list belongs to the same registered pair.
     * Weak references do not keep the views alive, and a cleared reference reads as null and is
     * skipped.
     */
    private List<WeakReference<EditText>> editTexts;
    private List<WeakReference<TextView>> textViews;
    /**
     * Taken from the most recently registered text view and applied to every view.
     */
    private int color;
    private int errorColor;
    /**
     * Starts at 0, so isActive stays false until setLimit is called with a positive value.
     */
    private int limit;
    private int total;
    private int[] counts;
    // Allocates one character count per registered edit text, taken from the text it holds now.
    public void reset() {
        if (editTexts != null && !editTexts.isEmpty()) {
            counts = new int[editTexts.size()];
            total = 0;
            for (int i = 0; i < counts.length; i++) {
                WeakReference<EditText> e = editTexts.get(i);
                EditText ee = e != null ? e.get() : null;
                counts[i] = ee != null ? ee.length() : 0;
                total += counts[i];
            }
        }
    }
    /**
     * Every live text view shows the same group total, not the count of its own field.
     */
    void updateViews() {
        for (int i = 0; i < textViews.size(); i++) {
            WeakReference<TextView> t = textViews.get(i);
            TextView tv = t != null ? t.get() : null;
            if (tv != null) {
                tv.setText(total+"");
                tv.setTextColor(isActive() ? color : errorColor);
            }
        }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
    @Override
    public void afterTextChanged(Editable editable) {
        if (editTexts == null || textViews == null) {
            return;
        }
        int newSum = 0;
        for (int i = 0; i < editTexts.size(); i++) {
            WeakReference<EditText> e = editTexts.get(i);
            EditText ee = e != null ? e.get() : null;
            WeakReference<TextView> t = textViews.get(i);
            TextView tv = t != null ? t.get() : null;
            // If either reference of a pair has been cleared, that field's last stored count is
            // still added to the sum.
            if (ee != null && tv != null) {
                // Identity comparison finds the field whose text changed. For example, with stored
                // counts [3, 5] and typing in the second field up to 6 characters, counts becomes
                // [3, 6] and the total becomes 9.
                if (ee.getEditableText() == editable) {
                    counts[i] = editable.length();
                }
            }
            newSum += counts[i];
        }
        total = newSum;
        updateViews();
    }
    // Tracks the edit text and shows the running total in the text view.
    public void register(EditText editText, TextView textView) {
        if (editTexts == null) {
            editTexts = new ArrayList<>();
        }
        if (textViews == null) {
            textViews = new ArrayList<>();
        }
        editTexts.add(new WeakReference<>(editText));
        textViews.add(new WeakReference<>(textView));
        // One count per registered field, starting from the text it already holds.
        counts = Arrays.copyOf(counts == null ? new int[0] : counts, editTexts.size());
        // The new field's current text is counted at once. A field already holding 4 characters
        // adds 4 to the total before any typing.
        counts[counts.length - 1] = editText.length();
        total += editText.length();
        color = textView.getCurrentTextColor();
        // Each call overwrites both colors, so the last registration decides the colors for all
        // views.
        errorColor = textView.getContext().getResources().getColor(R.color.google_normal);
    }
    public void setLimit(int len) {
        limit = len;
    }
    // A group of fields needs some text, and no more than the limit.
    public boolean isActive() {
        // With a limit of 100, a total of 0 gives false, 100 gives true and 101 gives false.
        return total > 0 && total <= limit;
    }
}

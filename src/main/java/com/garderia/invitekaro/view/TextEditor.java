/*
 * Runs the text-editing panel of a design preview. It builds TextViews inside a FrameLayout from
 * per-element JSONObjects and lets the user tap one to select it. It then changes the text,
 * colour, transparency, size, font, bold/italic, underline, alignment, shadow, rotation and
 * position, writing each change back into the same JSONObject and setting a changed flag. The
 * selection is the pair selectedView/selectedObject, set by textClickListener and cleared by
 * hideEditor, and most edit methods return early when no view is selected. The panel's top edge is
 * a Guideline that the drag handles move, and it is pushed away whenever selected or dragged text
 * would sit under the panel. loadTexts supplies the id list that new texts are appended to, and
 * the done button hands edits to the activity only when something changed.
 */
package com.garderia.invitekaro.view;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.graphics.ColorUtils;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.colorpicker.ColorPanelView;
import com.garderia.invitekaro.colorpicker.ColorPickerView;
import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.view.sheets.EditTextSheet;
import com.garderia.invitekaro.view.widgets.EditorTextRotateLayout;
import com.garderia.invitekaro.view.widgets.EditorTextShadowLayout;
import com.garderia.invitekaro.AppResourceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the click listener of the bottom tool buttons, the TextWatcher of the input
 * field, and the callback target of the rotate widget, the shadow widget and the text sheet, so
 * all of those events meet in this object's shared selection state.
 */
public class TextEditor implements View.OnClickListener, TextWatcher, EditorTextRotateLayout.OnTextRotateListener, EditorTextShadowLayout.OnTextShadowChangeListener, EditTextSheet.EditSheetListener {

    /**
     * Base palette of nineteen packed ARGB colour ints, shown in the preset list and handed to the
     * shadow widget. refreshPalette copies it before rewriting alpha, so palette edits leave this
     * array untouched, and its length check against 19 relies on this count.
     */
    private static final int presetColors[] = {
            -769226, -1499549, -54125, -6543440,
            -10011977, -12627531, -14575885, -16537100,
            -16728876, -16738680, -11751600, -7617718,
            -3285959, -5317, -16121, -26624,
            -8825528, -10453621, -6381922
    };

    /**
     * Distance from the raw touch point to the dragged view's margins, captured on ACTION_DOWN.
     * Subtracting it on each move keeps the grabbed point under the finger instead of snapping the
     * view's corner to it.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    private FrameLayout container;
    /**
     * Last raw Y seen on the top and bottom handles. Each ACTION_MOVE moves the guideline by the
     * difference and then stores the new Y, so moves accumulate in small steps.
     */
    private int topDragY;
    private int bottomDragY;
    private Guideline guideline;
    private ImageButton resetButton;
    private ImageButton addButton;
    private ImageButton editModeButton;
    /**
     * Current guideline offset in pixels from the top of the root layout, which is where the panel
     * starts; moveGuideline clamps it to minGuideline..maxGuideline.
     */
    private int guidelinePos;
    private int minGuideline;
    private int maxGuideline;
    private ViewFlipper flipper;
    private TextView sizeValue;
    private TextView fontValue;
    private ColorPanelView colorPanel;
    /**
     * Id of the highlighted bottom tool. selectToolButton reads it to clear the previous
     * highlight, so callers update it only after calling selectToolButton; the delete and done
     * branches of onToolbarClick also choose their action from it.
     */
    private int currentToolId;
    private int selectableBackground;
    private int textIdCounter = 0;
    private int currentColor;
    /**
     * Colour the selected text had when it was tapped. refreshPalette puts it at the front of the
     * palette while it differs from currentColor, and the original swatch restores it.
     */
    private int originalColor;
    /**
     * Pixel gap kept between text and the panel in the guideline calculations; updateColorPalette
     * also uses it as the width and height of each shade swatch.
     */
    private int proximityThreshold;
    private EditText editText;
    private ColorAdapter colorAdapter;
    private int[] currentPalette;
    /**
     * When true, updateCustomMode shows the colour picker with the original and preview swatches
     * and hides the preset list, shade row and transparency slider. The custom button flips it.
     */
    private boolean presetsMode;
    private Button customButton;
    private LinearLayout shadesLayout;
    private View divider;
    private RecyclerView presetList;
    private RecyclerView.LayoutManager presetLayoutManager;
    private TextView transparencyTitle;
    private AppCompatSeekBar transparencySeekBar;
    private ImageView arrow;
    private ColorPanelView originalColorPanel;
    private ColorPanelView previewPanel;
    private ColorPickerView picker;
    /**
     * True when the selected element's id is one of the five fixed ids checked in
     * textClickListener; such elements open EditTextSheet instead of the panel.
     */
    private boolean fixedField;
    /**
     * Ratio of designHeight to 1920, used by sizeToProgress and progressToSize to map pixel text
     * sizes onto size-bar progress.
     */
    private double scale;
    private TextView sizeText;
    private ImageButton colorButton;
    private ImageButton sizeButton;
    private ImageButton fontButton;
    private ImageButton doneButton;
    private AppCompatSeekBar sizeBar;
    private RecyclerView fontList;
    private List<String> fontNames;
    private View rootView;
    private FontAdapter fontAdapter;
    private AppResourceManager fontProvider;
    /**
     * Selected element's data, set together with selectedView in textClickListener and cleared in
     * hideEditor and removeTextView. It is the same object stored as the view's tag, so edits
     * written here travel with the view.
     */
    private JSONObject selectedObject;
    private TextView selectedView;
    private ImageButton deleteButton;
    private ImageButton alignmentButton;
    private ImageButton shadowButton;
    private ViewFlipper textToolsFlipper;
    private EditorTextRotateLayout rotateLayout;
    private EditorTextShadowLayout shadowLayout;
    private DesignPreviewActivity2 activity;
    private ImageButton rotateButton;
    private ImageButton editTextButton;
    /**
     * Only when true do views built by addTextView get the click listener, so loaded texts cannot
     * be selected by tapping when it is false.
     */
    private boolean editable;
    private ImageButton boldButton;
    private ImageButton italicButton;
    private ImageButton underlineButton;
    /**
     * Typeface style constant of the selected text (NORMAL, BOLD, ITALIC or BOLD_ITALIC), loaded
     * from its "style" key and stepped by toggleBold and toggleItalic.
     */
    private int textStyle = Typeface.NORMAL;
    private boolean underlined;
    private boolean shadowed;
    private int screenWidth;
    private int screenHeight;
    private int editorHeight;
    /**
     * Colour string and font name of the first element addTextView loaded, reused for each text
     * added afterwards.
     */
    private String defaultColor;
    private String defaultFont;
    /**
     * The list object given to loadTexts, not a copy, so ids added or removed here are visible to
     * the caller. It stays null until loadTexts runs.
     */
    private ArrayList<String> textIds;
    /**
     * Handles the custom/presets toggle, the original swatch, the size step buttons and the delete
     * and done actions, branching on the clicked view's id.
     */
    private View.OnClickListener onToolbarClick = view -> {
        switch (view.getId()) {
            case R.id.custom:
                presetsMode = !presetsMode;
                // Returning to the preset side rebuilds the palette around the current colour,
                // because the picker may have produced a colour that is not yet in the list or the
                // shade row.
                if (presetsMode == false) {
                    refreshPalette();
                    updateColorPalette();
                    if (colorAdapter == null) {
                        colorAdapter = new ColorAdapter();
                        presetList.setAdapter(colorAdapter);
                    }
                    colorAdapter.setColors(currentPalette);
                    setupTransparencySlider();
                    // Re-applies the colour so picker, preview and text agree after the palette
                    // rebuild.
                    setCurrentColor(currentColor);
                }
                updateCustomMode();
                break;
            case R.id.original:
                // Restores the colour the text had when selected, pushing it into preview, picker
                // and the element.
                currentColor = originalColorPanel.getColor();
                previewPanel.setColor(currentColor);
                picker.setColor(currentColor);
                applyTextColor(currentColor);
                break;
            case R.id.fs_add: {
                // Steps the bar by one and clamps it to its range; setProgress then fires
                // sizeSeekListener, which applies the new size to the text.
                int max = sizeBar.getMax();
                int val = sizeBar.getProgress() + 1;
                sizeBar.setProgress(val > max ? max : val);
            }
            break;
            case R.id.fs_substract: {
                int val = sizeBar.getProgress() - 1;
                sizeBar.setProgress(val < 0 ? 0 : val);
            }
            break;
            case R.id.delete:
                // In add mode delete only clears the input field; in edit mode it removes or
                // blanks the selected element through deleteText.
                switch (currentToolId) {
                    case R.id.btn_add:
                        editText.setText("");
                        break;
                    case R.id.btn_edit:
                        deleteText();
                        break;
                    default:
                        break;
                }
                break;
            case R.id.done: {
                // Blank input, as judged by AppUtils.isBlank, is ignored. Otherwise add mode
                // creates a new element and edit mode writes the text into the selected one.
                switch (currentToolId) {
                    case R.id.btn_add: {
                        String text = editText.getText().toString();
                        if (!AppUtils.isBlank(text))
                            addNewText(activity, text);
                    }
                    break;
                    case R.id.btn_edit: {
                        String text = editText.getText().toString();
                        if (!AppUtils.isBlank(text)) {
                            applyText(text);
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            default:
                break;
        }
    };
    /**
     * Shared listener of the size bar. It also fires on programmatic setProgress calls, which is
     * why textClickListener detaches it while syncing the bar.
     */
    private SeekBar.OnSeekBarChangeListener sizeSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.e("CDELog", "progress : " + progress + " fromUser : " + fromUser);
            try {
                if (seekBar == transparencySeekBar) {
                    onTextSizeChanged(progress);
                } else {
                    // Progress is turned back into pixels; with scale 0.5, progress 4 gives (4 +
                    // 16) / 0.5 = 40 px.
                    applyTextSize(progressToSize(progress));
                }
            } catch (JSONException e) {
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Fades the panel to 30% opacity while the thumb is held so the text being resized
            // stays visible; onStopTrackingTouch restores it.
            rootView.setAlpha(.3f);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            rootView.setAlpha(1);
        }
    };
    /**
     * Set by every ACTION_MOVE so that ACTION_UP saves a new position only after a real drag, not
     * after a plain tap.
     */
    private boolean dragging;
    /**
     * View picked by loadTexts: the one matching selectedId when selection is requested, otherwise
     * the first view built. Once set, later non-matching ids leave it unchanged.
     */
    private TextView firstTextView = null;
    /**
     * Number of fonts moved to the front of fontNames. loadTexts collects used fonts only while
     * this is zero, so the reordering happens on the first load that finds a used font in the
     * list.
     */
    private int fontInsertCount = 0;
    /**
     * Attached only to the selected view. It moves the view by rewriting its FrameLayout margins
     * and, on release, stores the new relative position in the element.
     */
    private View.OnTouchListener moveListener = (view, event) -> {
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Offsets are taken against the margins, not the view's x, because margins are
                // what ACTION_MOVE rewrites.
                FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                touchOffsetX = X - lParams.leftMargin;
                touchOffsetY = Y - lParams.topMargin;
                break;
            case MotionEvent.ACTION_MOVE:
                rootView.setAlpha(.3f);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                layoutParams.topMargin = Y - touchOffsetY;
                // A right-gravity view is positioned by its right margin: leftMargin is zeroed and
                // rightMargin is the screen width minus the new right edge. With width 1080, left
                // 200 and a measured width of 300, rightMargin is 580.
                boolean hasRightGravity = layoutParams.gravity == Gravity.RIGHT;
                int leftMargin = X - touchOffsetX;
                layoutParams.leftMargin = hasRightGravity ? 0 : leftMargin;
                // measure(0, 0) passes UNSPECIFIED specs, giving the text's natural width for the
                // right-margin calculation.
                view.measure(0, 0);
                layoutParams.rightMargin = hasRightGravity ? screenWidth - (leftMargin + view.getMeasuredWidth()) : 0;
                layoutParams.bottomMargin = 0;
                view.setLayoutParams(layoutParams);
                // Pushes the panel away whenever the dragged text would slide under it.
                avoidGuidelineOverlap(layoutParams.topMargin, view.getHeight());
                dragging = true;
                Log.e("Move", String.format("X=%d, Y=%d", X - touchOffsetX, Y - touchOffsetY));
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (selectedObject != null) {
                        try {
                            // Saves the position as a fraction of the design rectangle, the unit
                            // createTextView multiplies back: x 300 with designLeft 100 and
                            // designWidth 800 gives relpx 0.25.
                            selectedObject.put("relpx", (view.getX() - activity.designLeft) / activity.designWidth);
                            selectedObject.put("relpy", (view.getY() - activity.designTop) / activity.designHeight);
                            changed = true;
                        } catch (JSONException e) {
                            Log.e("CDELog", "JSONException caught : " + e.getMessage());
                        }
                    }
                }
                rootView.setAlpha(1);
                break;
        }
        rootView.invalidate();
        return true;
    };
    /**
     * Selection entry point, called by taps and also directly after a new text is created. It
     * resets the previous selection, loads the tapped element's values into every control, and
     * opens either the panel or the sheet.
     */
    private View.OnClickListener textClickListener = view -> {
        Object tag = view.getTag();
        // hideEditor runs first so the previous selection loses its dotted background and move
        // listener before the new one is set up.
        hideEditor();
        if (tag instanceof JSONObject) {
            if (view instanceof TextView) {
                activity.clearEditorFrame();
                selectedObject = (JSONObject) tag;
                if (selectedView != null) {
                    selectedView.setBackgroundColor(ContextCompat.getColor(selectedView.getContext(), android.R.color.transparent));
                    selectedView.setOnTouchListener(null);
                }
                selectedView = (TextView) view;
                selectedView.setOnTouchListener(moveListener);
                view.setBackgroundResource(R.drawable.dotted);
                try {
                    String tagId = selectedObject.optString("id");
                    // Five element ids count as fixed fields; they are edited through a bottom
                    // sheet rather than the panel.
                    fixedField = "ename".equals(tagId) || "wevent".equals(tagId) || "einfo".equals(tagId) ||
                            "vname".equals(tagId) || "vadd".equals(tagId);
                    // getString throws when a key is missing, which skips the rest of the setup,
                    // and the catch at the end only logs; a tapped element therefore needs text,
                    // color, font and align.
                    String text = selectedObject.getString("text");
                    String color = selectedObject.getString("color");
                    String font = selectedObject.getString("font");
                    String align = selectedObject.getString("align");
                    textStyle = selectedObject.optInt("style", Typeface.NORMAL);
                    underlined = selectedObject.optBoolean("underline", false);
                    shadowed = selectedObject.optBoolean("shadow", false);
                    int angle = selectedObject.optInt("rotate", 0);
                    int shadow = selectedObject.optInt("shadow", 0);
                    String shadowColor = selectedObject.optString("shadow_color");
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) selectedView.getLayoutParams();
                    Log.i("CDELog", "json = " + selectedObject);
                    // On the first selection of an element its current values are copied under
                    // *_original keys and "edit" is set, so later selections keep that snapshot.
                    // Texts created in this class start with "edit" true and get no snapshot.
                    if (!selectedObject.optBoolean("edit", false)) {
                        selectedObject.put("edit", true);
                        selectedObject.put("relpx_original", selectedObject.getDouble("relpx"));
                        selectedObject.put("relpy_original", selectedObject.getDouble("relpy"));
                        selectedObject.put("relw_original", selectedObject.getDouble("relw"));
                        selectedObject.put("relts_original", selectedObject.getDouble("relts"));
                        selectedObject.put("text_original", text);
                        selectedObject.put("font_original", selectedObject.getString("font"));
                        selectedObject.put("color_original", color);
                        selectedObject.put("style_original", textStyle);
                        selectedObject.put("underline_original", underlined);
                        selectedObject.put("shadow_original", shadowed);
                        selectedObject.put("angle_original", align);
                        selectedObject.put("rotate_original", angle);
                        selectedObject.put("shadow_original", shadow);
                        selectedObject.put("shadow_color_original", shadowColor);
                    }
                    editText.setText(text);
                    currentColor = originalColor = Color.parseColor(color);
                    colorPanel.setColor(currentColor);
                    // Rounds the view's pixel text size to the nearest whole number, so 39.6
                    // becomes 40.
                    int size = (int) (selectedView.getTextSize() + 0.5f);
                    sizeValue.setText(size + "");
                    sizeText.setText(size + "");
                    // The listener is detached while the bar is synced; otherwise setProgress
                    // would write a rounded size back into the element and mark it changed just
                    // from selecting it.
                    sizeBar.setOnSeekBarChangeListener(null);
                    sizeBar.setProgress(sizeToProgress(size));
                    sizeBar.setOnSeekBarChangeListener(sizeSeekListener);
                    Typeface typeface = fontProvider.loadFontByName(font);
                    fontValue.setTypeface(typeface);
                    // Rebuilds the palette and shade row around the new text's colour and rebinds
                    // the preset list before syncing the picker and swatches.
                    refreshPalette();
                    updateColorPalette();
                    if (colorAdapter == null) {
                        colorAdapter = new ColorAdapter();
                    }
                    colorAdapter.setColors(currentPalette);
                    presetList.setAdapter(colorAdapter);
                    setupTransparencySlider();
                    picker.updateColor(currentColor, false);
                    originalColorPanel.setColor(originalColor);
                    previewPanel.setColor(currentColor);
                    // Moves the panel if it would cover the newly selected text.
                    adjustGuidelineForText(selectedView.getY(), selectedView.getHeight());
                    fontAdapter.notifyDataSetChanged();
                    shadowLayout.setRestShadow(true);
                    shadowLayout.setTextShadow(shadow);
                    shadowLayout.setShadowColor(shadowColor);
                    rotateLayout.setRotation(angle);
                    updateStyleButtons();
                    updateUnderlineButton();
                    applyAlignment(selectedView, align, true);
                    // Fixed fields open the sheet; other elements show the panel on its first page
                    // in edit mode.
                    if (fixedField) {
                        EditTextSheet.newInstance().show(activity.getSupportFragmentManager(),
                                "add_dialog_fragment");
                    } else {
                        flipper.setDisplayedChild(0);
                        if (R.id.btn_edit != currentToolId) {
                            selectToolButton(editModeButton);
                            currentToolId = R.id.btn_edit;
                        }
                        rootView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    Log.e("CDELog", "JSONException caught : " + e.getMessage());
                }
            }
        }
    };
    /**
     * Shared by the two drag handles and the flipper. Only the handle ids move the guideline.
     * Every view returns true so it keeps receiving the gesture, and ACTION_UP restores full
     * opacity.
     */
    private View.OnTouchListener dragListener = (view, event) -> {
        final int Y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                switch (view.getId()) {
                    case R.id.top_drag:
                        topDragY = Y;
                        break;
                    case R.id.bottom_drag:
                        bottomDragY = Y;
                        break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                switch (view.getId()) {
                    case R.id.top_drag:
                        rootView.setAlpha(.3f);
                        // Moves by the change since the last event; passing ignoreSwapping as true
                        // lets a clamped move still take effect at the bound.
                        moveGuideline(Y - topDragY, true);
                        topDragY = Y;
                        break;
                    case R.id.bottom_drag:
                        rootView.setAlpha(.3f);
                        moveGuideline(Y - bottomDragY, true);
                        bottomDragY = Y;
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
                rootView.setAlpha(1);
                break;
        }
        return true;
    };
    /**
     * Click handler of the text tool row. Style toggles first return the tool flipper to its first
     * page, while shadow, rotate and edit switch pages through showEditTool.
     */
    private View.OnClickListener editToolsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.et_underline:
                    textToolsFlipper.setDisplayedChild(0);
                    toggleUnderline();
                    break;
                case R.id.et_shadow:
                    showEditTool(1);
                    shadowLayout.setDefaultShadow(10);
                    break;
                case R.id.et_rotate:
                    showEditTool(2);
                    break;
                case R.id.et_edit:
                    showEditTool(0);
                    break;
                case R.id.et_delete:
                    deleteText();
                    break;
                case R.id.et_bold:
                    textToolsFlipper.setDisplayedChild(0);
                    toggleBold();
                    break;
                case R.id.et_italic:
                    textToolsFlipper.setDisplayedChild(0);
                    toggleItalic();
                    break;
                case R.id.et_alignment:
                    showAlignmentPopup(v);
                    break;
            }
        }
    };
    /**
     * Set by edits written into an element; btn_done calls activity.applyTextChanges only when it
     * is true.
     */
    private boolean changed;
    /**
     * List id copied onto new elements as "lid". loadTexts takes it from the last loaded element,
     * or uses 1 when that lookup returned null.
     */
    private int listId;

    /**
     * Looks up every control under rootView and wires its listener, sizes the panel from the
     * screen, and parks the guideline at its lowest position; the layout must contain all the ids
     * used here.
     */
    TextEditor(DesignPreviewActivity2 activity, View rootView, FrameLayout container, AppResourceManager fontProvider, boolean editable) {
        this.rootView = rootView;
        this.container = container;
        this.fontProvider = fontProvider;
        this.activity = activity;
        this.editable = editable;
        Resources resources = activity.getResources();
        guideline = rootView.findViewById(R.id.top_guide);
        // Uses system display metrics, so the sizes are those of the whole screen rather than the
        // activity window.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
        // The panel's height follows the screen width: a 1080 px wide screen gives (int)(771.43 +
        // 0.5) = 771.
        this.editorHeight = (int) (this.screenWidth / 1.4 + 0.5);
        this.minGuideline = 0;
        // Lowest allowed guideline is the screen height minus the panel height plus a bottom
        // margin. On a 1920 px screen with a 771 px panel that is 1149 plus the margin, and the
        // guideline starts there.
        this.guidelinePos = this.maxGuideline = screenHeight - this.editorHeight + resources.getDimensionPixelSize(R.dimen.editor_bottom_margin);
        this.guideline.setGuidelineBegin(maxGuideline);
        this.proximityThreshold = resources.getDimensionPixelSize(R.dimen.editor_layout_proximity_threshold);
        rootView.findViewById(R.id.top_drag).setOnTouchListener(dragListener);
        rootView.findViewById(R.id.bottom_drag).setOnTouchListener(dragListener);
        resetButton = rootView.findViewById(R.id.btn_reset);
        addButton = rootView.findViewById(R.id.btn_add);
        editModeButton = rootView.findViewById(R.id.btn_edit);
        colorButton = rootView.findViewById(R.id.btn_color);
        sizeButton = rootView.findViewById(R.id.btn_tsize);
        fontButton = rootView.findViewById(R.id.btn_font);
        doneButton = rootView.findViewById(R.id.btn_done);
        colorPanel = rootView.findViewById(R.id.cpanel);
        sizeValue = rootView.findViewById(R.id.size_val);
        fontValue = rootView.findViewById(R.id.font_val);
        resetButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        editModeButton.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        sizeButton.setOnClickListener(this);
        fontButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        flipper = rootView.findViewById(R.id.flipper);
        flipper.setAutoStart(false);
        flipper.setDisplayedChild(0);
        flipper.setOnTouchListener(dragListener);
        addButton.setBackgroundResource(R.drawable.hollow_circle_bg);
        currentToolId = R.id.btn_add;
        TypedValue outValue = new TypedValue();
        // Resolves the theme's borderless ripple, used as the background of unselected tool
        // buttons. If it cannot be resolved the value stays 0, and setBackgroundResource(0) clears
        // the background.
        if (activity.getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true)) {
            selectableBackground = outValue.resourceId;
        }
        editText = flipper.findViewById(R.id.edit);
        ConstraintLayout colorLayout = flipper.findViewById(R.id.clayout);
        customButton = colorLayout.findViewById(R.id.custom);
        customButton.setOnClickListener(onToolbarClick);
        shadesLayout = colorLayout.findViewById(R.id.shades);
        divider = colorLayout.findViewById(R.id.divider);
        presetList = colorLayout.findViewById(R.id.presets);
        // A one-row horizontal grid, so preset swatches scroll sideways.
        presetLayoutManager = new GridLayoutManager(activity, 1, RecyclerView.HORIZONTAL, false);
        presetList.setLayoutManager(presetLayoutManager);
        transparencyTitle = colorLayout.findViewById(R.id.transparency_title);
        transparencySeekBar = colorLayout.findViewById(R.id.transparency_seekbar);
        arrow = colorLayout.findViewById(R.id.arrow);
        originalColorPanel = colorLayout.findViewById(R.id.original);
        previewPanel = colorLayout.findViewById(R.id.cpreview);
        picker = colorLayout.findViewById(R.id.picker);
        picker.setAlphaSliderVisible(true);
        // Picker changes are applied to the text live, on each colour change.
        picker.setOnColorChangedListener(color -> {
            currentColor = color;
            previewPanel.setColor(currentColor);
            applyTextColor(currentColor);
        });
        originalColorPanel.setOnClickListener(onToolbarClick);
        scale = activity.designHeight / 1920.0f;
        ConstraintLayout sizeLayout = flipper.findViewById(R.id.fs_layout);
        sizeText = sizeLayout.findViewById(R.id.size);
        sizeBar = sizeLayout.findViewById(R.id.size_bar);
        sizeBar.setOnSeekBarChangeListener(sizeSeekListener);
        ImageButton sizeAddButton = sizeLayout.findViewById(R.id.fs_add);
        ImageButton sizeSubtractButton = sizeLayout.findViewById(R.id.fs_substract);
        sizeAddButton.setOnClickListener(onToolbarClick);
        sizeSubtractButton.setOnClickListener(onToolbarClick);
        try {
            fontNames = new ArrayList<>();
            // Font names are the asset file names under "fonts" cut at the first dot, so
            // "Title.otf" becomes "Title" and "a.b.ttf" becomes "a".
            String[] files = activity.getAssets().list("fonts");
            if (files != null) {
                for (String fileName : files) {
                    String[] segs = fileName.split("\\.");
                    fontNames.add(segs[0]);
                }
            }
            // The adapter keeps this same list, so loadTexts can reorder it and then just notify
            // the adapter.
            fontAdapter = new FontAdapter(fontNames, this);
            fontList = flipper.findViewById(R.id.font_list);
            RecyclerView.LayoutManager fontLayoutManager = new LinearLayoutManager(rootView.getContext(), RecyclerView.HORIZONTAL, false);
            fontList.setLayoutManager(fontLayoutManager);
            fontList.setAdapter(fontAdapter);
        } catch (IOException e) {
            Log.e("CDELog", "DesignPreviewEditor2 ==> IOException caught : " + e.getMessage());
        }
        editText.addTextChangedListener(this);
        deleteButton = rootView.findViewById(R.id.et_delete);
        alignmentButton = rootView.findViewById(R.id.et_alignment);
        shadowButton = rootView.findViewById(R.id.et_shadow);
        editTextButton = rootView.findViewById(R.id.et_edit);
        rotateButton = rootView.findViewById(R.id.et_rotate);
        boldButton = rootView.findViewById(R.id.et_bold);
        italicButton = rootView.findViewById(R.id.et_italic);
        underlineButton = rootView.findViewById(R.id.et_underline);
        textToolsFlipper = rootView.findViewById(R.id.et_view_flipper);
        textToolsFlipper.setAutoStart(false);
        textToolsFlipper.setDisplayedChild(0);
        rotateLayout = textToolsFlipper.findViewById(R.id.layout_rotate);
        shadowLayout = textToolsFlipper.findViewById(R.id.layout_shadow);
        rotateLayout.setOnTextRotateListener(this);
        shadowLayout.setOnTextShadowChangeListener(this);
        shadowLayout.setColorPanel(presetColors);
        deleteButton.setOnClickListener(editToolsListener);
        alignmentButton.setOnClickListener(editToolsListener);
        shadowButton.setOnClickListener(editToolsListener);
        editTextButton.setOnClickListener(editToolsListener);
        rotateButton.setOnClickListener(editToolsListener);
        boldButton.setOnClickListener(editToolsListener);
        italicButton.setOnClickListener(editToolsListener);
        underlineButton.setOnClickListener(editToolsListener);
    }

    /**
     * When the text's top lies inside the band from proximityThreshold above the panel to
     * proximityThreshold below it, the panel moves to start just below the text, or, if that
     * exceeds maxGuideline, to end just above it. With guidelinePos 1000, threshold 20 and panel
     * height 770, text at y 1100 of height 60 overlaps, so the panel moves to 1180.
     */
    private void adjustGuidelineForText(float y, float textHeight) {
        if (y > guidelinePos - proximityThreshold && y + textHeight <
                guidelinePos + editorHeight + proximityThreshold) {
            int lowerPos = (int) (y + textHeight + proximityThreshold);
            if (lowerPos > maxGuideline)
                lowerPos = (int) (y - proximityThreshold - editorHeight);
            guidelinePos = lowerPos;
            guideline.setGuidelineBegin(guidelinePos);
        }
    }

    @Override
    public void onShadowChanged(int progress, int color) {
        if (selectedView != null && selectedObject != null) {
            try {
                setTextShadow(selectedView, color, progress);
                // Stores the size as an int under "shadow", the key addTextView reads back.
                selectedObject.put("shadow", progress);
                // Stored with its alpha as eight-digit lowercase hex, as the text colour is.
                selectedObject.put("shadow_color", String.format(Locale.US, "#%08x", color));
                changed = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a fresh popup holding a radio group at the anchor's screen position. Picking an
     * option aligns the selected text, stores the value under "align" and closes the popup.
     */
    private void showAlignmentPopup(View anchor) {
        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        View popupView = inflater.inflate(R.layout.layout_alignment_item, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        RadioGroup radioGroup = popupView.findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (selectedObject == null)
                return;
            String align = null;
            switch (checkedId) {
                case R.id.rb_align_left:
                    align = "Left";
                    break;
                case R.id.rb_align_center:
                    align = "Center";
                    break;
                case R.id.rb_align_right:
                    align = "Right";
                    break;
            }
            applyAlignment(selectedView, align, false);
            try {
                selectedObject.put("align", align);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (popupWindow.isShowing())
                popupWindow.dismiss();
        });
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // setElevation exists only from Lollipop on, so older devices show the popup without
        // elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(6.0f);
        }
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, loc[0], loc[1]);
    }

    /**
     * The blur radius grows with size as 1.5 * size / 5, and both offsets equal size: size 10
     * gives radius 3 and offsets of 10 px. Size 0 gives radius 0, which removes the shadow layer.
     */
    private void setTextShadow(TextView textView, int color, int size) {
        if (textView == null)
            return;
        float relativeSize = size > 0 ? (1.5f * size / 5) : 0;
        textView.setShadowLayer(relativeSize, size, size, color);
    }

    // Inverse of progressToSize: the size bar starts at a scaled size of 16.
    private int sizeToProgress(int size) {
        // With scale 0.5, size 40 gives progress 20 - 16 = 4. Size 20 scales to 10, is raised to
        // 16 and gives 0, so small sizes map to the bar's start.
        int progress = (int) (size * scale + 0.5);
        return (progress < 16 ? 16 : progress) - 16;
    }

    /**
     * Adds the 16 offset back and divides by scale with rounding, so progress 4 at scale 0.5 gives
     * 40.
     */
    private int progressToSize(int progress) {
        int textSize = progress + 16;
        textSize = (int) ((double) textSize / scale + 0.5);
        return textSize;
    }

    /**
     * Ids with the "cid" prefix, the form this class gives new texts, are removed from the id
     * list, the store and the container. Any other element is kept with its text blanked.
     */
    private void deleteText() {
        if (selectedObject == null)
            return;
        try {
            String id = selectedObject.optString("id");
            if (id.startsWith("cid")) {
                if (textIds != null) {
                    // The view is removed only when textIds is set; removeTextView then clears the
                    // selection.
                    textIds.remove(id);
                    CardActivity.removeTextElement(id);
                    removeTextView(id);
                }
            } else
                applyText("");
            changed = true;
        } catch (JSONException e) {
            Log.e("CDELog", "deleteText ==> JSONException caught : " + e.getMessage());
        }
    }

    /**
     * Sheet callback that deletes like the tool button and then closes the panel.
     */
    @Override
    public void onDeleteClicked() {
        deleteText();
        hideEditor();
    }

    @Override
    public void onEditClicked() {
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancelled2() {
        hideEditor();
    }

    /**
     * Twelve shades of the colour: five toward white with factors from 0.9 down to 0.166, then
     * seven toward black from 0.125 to 0.775. updateColorPalette creates one swatch per entry and
     * later indexes this array by swatch position.
     */
    private int[] buildShades(int color) {
        return new int[]{
                shadeColor(color, 0.9),
                shadeColor(color, 0.7),
                shadeColor(color, 0.5),
                shadeColor(color, 0.333),
                shadeColor(color, 0.166),
                shadeColor(color, -0.125),
                shadeColor(color, -0.250),
                shadeColor(color, -0.375),
                shadeColor(color, -0.5),
                shadeColor(color, -0.675),
                shadeColor(color, -0.7),
                shadeColor(color, -0.775)
        };
    }

    /**
     * Sheet callback that opens the venue form for the selected element's id.
     */
    @Override
    public void onChangeClicked() {
        try {
            openVenueForm(selectedObject.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRotationChanged(int rotation) {
        try {
            setTextRotation(rotation);
        } catch (JSONException e) {
            Log.e("CDELog", "JSONException caught : " + e.getMessage());
        }
    }

    /**
     * Row of the preset list. It reaches into the outer editor for colorAdapter and
     * setCurrentColor, so it only works inside that adapter.
     */
    class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ColorPanelView swatch;
        ImageView image;
        int color;
        int borderColor;
        int alpha;
        boolean selected;

        /**
         * The check mark and border depend on the colour's alpha. At or below 0xA5 (165 of 255)
         * the swatch gets an opaque border of the same hue and a black check. Higher but not full
         * alpha keeps the border and gets a white check, and full alpha picks the check colour by
         * luminance.
         */
        public void bind(int color, boolean selected) {

            Log.e("CPVHLog", "onBind ==> selected : " + selected);
            this.alpha = Color.alpha(color);
            this.color = color;
            this.selected = selected;
            this.borderColor = swatch.getBorderColor();
            swatch.setColor(color);
            image.setImageResource(selected ? R.drawable.ic_check_24dp : 0);
            if (alpha != 0xff) {
                if (alpha <= 0xA5) {
                    swatch.setBorderColor(color | 0xff000000);
                    image.setColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
                } else {
                    swatch.setBorderColor(this.borderColor);
                    image.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
                }
            } else
                updateFilter();
        }

        /**
         * Selected light opaque colours (luminance at least 0.65) get a black check so it stays
         * visible; all others get white.
         */
        private void updateFilter() {
            if (selected && ColorUtils.calculateLuminance(this.color) >= 0.65)
                image.setColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
            else
                image.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
        }

        public ColorViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            swatch = itemView.findViewById(R.id.color);
            swatch.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Moves the preset check to this row, makes its colour current, and rebuilds the shade
            // row around it.
            int position = getAdapterPosition();
            Log.e("CPVHLog", "onClick : " + position);
            colorAdapter.select(position);
            setCurrentColor(colorAdapter.selectedColor());
            updateColorPalette();
        }
    }

    /**
     * The first call inflates one swatch per shade into shadesLayout. Later calls recolour the
     * existing swatches and clear their checks and selected tags, so the row is built once and
     * reused.
     */
    private void updateColorPalette() {
        int colors[] = buildShades(currentColor);
        if (shadesLayout.getChildCount() != 0) {
            for (int i = 0; i < shadesLayout.getChildCount(); i++) {
                ConstraintLayout layout = (ConstraintLayout) shadesLayout.getChildAt(i);
                ColorPanelView swatch = layout.findViewById(R.id.color);
                ImageView image = layout.findViewById(R.id.image);
                swatch.setColor(colors[i]);
                // The Boolean tag marks the selected shade; the click handlers and the
                // transparency slider read it.
                swatch.setTag(false);
                image.setImageDrawable(null);
            }
        } else {
            final Resources resources = activity.getResources();
            int verticalMargin = resources.getDimensionPixelSize(R.dimen.color_item_vertical_padding);
            for (int color : colors) {
                View colorView = View.inflate(activity, R.layout.color_item_circle, null);
                ColorPanelView swatch = colorView.findViewById(R.id.color);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) swatch.getLayoutParams();
                layoutParams.bottomMargin = verticalMargin;
                layoutParams.topMargin = verticalMargin;
                swatch.setLayoutParams(layoutParams);
                swatch.setColor(color);
                // proximityThreshold doubles as the swatch's width and height.
                shadesLayout.addView(colorView, proximityThreshold, proximityThreshold);
                // Sets the colour again on a later pass of the UI loop, after the swatch has been
                // added to the row.
                swatch.post(new Runnable() {
                    @Override
                    public void run() {
                        swatch.setColor(color);
                    }
                });
                // Clicking the shade that is already selected does nothing. Otherwise its colour
                // becomes current, the preset selection is cleared, and only the clicked swatch
                // gets the check and a true tag.
                swatch.setOnClickListener(v -> {
                    if (v.getTag() instanceof Boolean && (boolean) v.getTag())
                        return;
                    setCurrentColor(swatch.getColor());
                    colorAdapter.clearSelection();
                    for (int j = 0; j < shadesLayout.getChildCount(); j++) {
                        ConstraintLayout layout = (ConstraintLayout) shadesLayout.getChildAt(j);
                        ColorPanelView swatch1 = layout.findViewById(R.id.color);
                        ImageView image = layout.findViewById(R.id.image);
                        image.setImageResource(swatch1 == v ? R.drawable.ic_checked : 0);
                        // By operator precedence this reads (clicked and light) or translucent, so
                        // any swatch with alpha at or below 0xA5 gets a black filter whether or
                        // not it was clicked.
                        if (swatch1 == v && ColorUtils.calculateLuminance(swatch1.getColor()) >= 0.65 || Color.alpha(swatch1.getColor()) <= 0xA5) {
                            image.setColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
                        } else
                            image.setColorFilter(null);
                        swatch1.setTag(swatch1 == v);
                    }
                });
                swatch.setOnLongClickListener(v -> {
                    swatch.handleLongClick();
                    return true;
                });
            }
        }
    }

    /**
     * Preset list adapter. selectedIndex -1 means no preset is checked, and selectedColor then
     * falls back to currentColor.
     */
    class ColorAdapter extends RecyclerView.Adapter<ColorViewHolder> {

        private int[] colors;
        private int selectedIndex = -1;

        public int selectedColor() {
            return selectedIndex > -1 ? colors[selectedIndex] : currentColor;
        }

        @Override
        public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
            holder.bind(colors[position], selectedIndex == position);
        }

        @Override
        public int getItemCount() {
            return colors == null ? 0 : colors.length;
        }

        @NonNull
        @Override
        public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ColorViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.color_item_circle, parent, false));
        }

        public void clearSelection() {
            selectedIndex = -1;
            notifyDataSetChanged();
        }

        public void setColors(int[] colors) {
            // Keeps the given array itself, and the transparency slider rewrites its alpha in
            // place through this field.
            this.colors = colors;
            notifyDataSetChanged();
        }

        /**
         * Rebinds both the new and the previous row so the check mark moves from the old row to
         * the new one.
         */
        public void select(int position) {
            int oldIndex = selectedIndex;
            selectedIndex = position;
            notifyItemChanged(position);
            notifyItemChanged(oldIndex);
        }
    }

    /**
     * Moves each RGB channel toward white (positive percent) or black (negative) by that fraction
     * and keeps the alpha. With 0xFF336699 and 0.5, red 51 becomes 51 + round(204 * 0.5) = 153,
     * green 102 becomes 179 and blue 153 becomes 204.
     */
    private int shadeColor(int color, double percent) {
        // Masking to 24 bits drops the alpha before the hex round trip; the alpha is added back
        // from Color.alpha at the end.
        String hex = String.format("#%06X", (0xFFFFFF & color));
        long f = Long.parseLong(hex.substring(1), 16);
        double t = percent < 0 ? 0 : 255.0;
        percent = percent < 0 ? percent * -1 : percent;
        long R = f >> 16;
        long G = f >> 8 & 0x00FF;
        long B = f & 0x0000FF;
        int alpha = Color.alpha(color);
        R = (int) (Math.round((t - R) * percent) + R);
        G = (int) (Math.round((t - G) * percent) + G);
        B = (int) (Math.round((t - B) * percent) + B);
        return Color.argb(alpha, (int) R, (int) G, (int) B);
    }

    /**
     * The slider runs from 0 to 255 as transparency, that is 255 minus alpha, so 0 is opaque:
     * alpha 128 shows as progress 127 and a title of 49%. A new listener replaces the old one on
     * each call.
     */
    private void setupTransparencySlider() {
        Resources resources = activity.getResources();
        int value = 0xff - Color.alpha(currentColor);
        transparencySeekBar.setMax(0xff);
        transparencySeekBar.setProgress(value);
        double perc = value * 100.0 / 0xff;
        transparencyTitle.setText(resources.getString(R.string.transparency, (int) perc));
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                transparencyTitle.setText(resources.getString(R.string.transparency, (int) (progress * 100.0 / 0xff)));
                int alpha = 0xff - progress;
                for (int i = 0; i < colorAdapter.colors.length; i++) {
                    int color = colorAdapter.colors[i];
                    int red = Color.red(color);
                    int green = Color.green(color);
                    int blue = Color.blue(color);
                    colorAdapter.colors[i] = Color.argb(alpha, red, green, blue);
                }
                colorAdapter.notifyDataSetChanged();
                for (int i = 0; i < shadesLayout.getChildCount(); i++) {
                    ConstraintLayout layout = (ConstraintLayout) shadesLayout.getChildAt(i);
                    ColorPanelView swatch = layout.findViewById(R.id.color);
                    ImageView image = layout.findViewById(R.id.image);
                    // The layout's tag caches the swatch's border colour the first time, so it can
                    // be restored once alpha rises above 0xA5.
                    if (layout.getTag() == null)
                        layout.setTag(swatch.getBorderColor());
                    int color = swatch.getColor();
                    int red = Color.red(color);
                    int green = Color.green(color);
                    int blue = Color.blue(color);
                    color = Color.argb(alpha, red, green, blue);
                    if (alpha <= 0xA5)
                        swatch.setBorderColor(0xff000000 | color);
                    else
                        swatch.setBorderColor((int) layout.getTag());
                    if (swatch.getTag() != null && (boolean) swatch.getTag()) {
                        if (alpha <= 0xA5)
                            image.setColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
                        else if (ColorUtils.calculateLuminance(color) >= 0.65)
                            image.setColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
                        else
                            image.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
                    }
                    swatch.setColor(color);
                }
                int red = Color.red(currentColor);
                int green = Color.green(currentColor);
                int blue = Color.blue(currentColor);
                currentColor = Color.argb(alpha, red, green, blue);
                picker.setColor(currentColor);
                previewPanel.setColor(currentColor);
                applyTextColor(currentColor);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                rootView.setAlpha(.3f);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                rootView.setAlpha(1);
            }
        });
    }

    /**
     * Makes a colour current in the picker, the preview and the selected text at once; the preset
     * and shade clicks use it.
     */
    private void setCurrentColor(int color) {
        currentColor = color;
        picker.updateColor(currentColor, false);
        previewPanel.setColor(currentColor);
        applyTextColor(currentColor);
    }

    /**
     * Returns the same array when the colour is already present. Otherwise it returns a copy one
     * longer with the colour first, so [a, b] with c gives [c, a, b].
     */
    private int[] addColorToFront(int[] colors, int color) {
        boolean result = false;
        for (int c : colors) {
            if (c == color) {
                result = true;
                break;
            }
        }
        if (result == false) {
            int[] cp = new int[colors.length + 1];
            cp[0] = color;
            System.arraycopy(colors, 0, cp, 1, cp.length - 1);
            return cp;
        }
        return colors;
    }

    /**
     * Works like addColorToFront but puts a missing colour last, so [a, b] with c gives [a, b, c].
     */
    private int[] appendColorIfMissing(int[] colors, int color) {
        boolean result = false;
        for (int c : colors) {
            if (c == color) {
                result = true;
                break;
            }
        }
        if (result == false) {
            int[] cp = new int[colors.length + 1];
            cp[cp.length - 1] = color;
            System.arraycopy(colors, 0, cp, 0, cp.length - 1);
            return cp;
        }
        return colors;
    }

    /**
     * Bottom tool bar. Each tool shows its flipper page (0 text, 1 colour, 2 size, 3 font) and
     * highlights its button; edit, colour, size and font first select a text if none is selected.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_reset:
                hideEditor();
                break;
            case R.id.btn_add:
                flipper.setDisplayedChild(0);
                // Each tap on add creates and selects a new empty element.
                addEmptyText();
                if (id != currentToolId) {
                    selectToolButton(view);
                    currentToolId = id;
                }
                break;
            case R.id.btn_edit:
                ensureSelection();
                try {
                    if (selectedObject != null)
                        editText.setText(selectedObject.getString("text"));
                } catch (JSONException e) {
                    Log.e("CDELog", "JSONException caught : " + e.getMessage());
                }
                flipper.setDisplayedChild(0);
                if (id != currentToolId) {
                    selectToolButton(view);
                    currentToolId = id;
                }
                break;
            case R.id.btn_color:
                ensureSelection();
                flipper.setDisplayedChild(1);
                if (id != currentToolId) {
                    selectToolButton(view);
                    currentToolId = id;
                }
                updateCustomMode();
                break;
            case R.id.btn_tsize:
                ensureSelection();
                flipper.setDisplayedChild(2);
                if (id != currentToolId) {
                    selectToolButton(view);
                    currentToolId = id;
                }
                break;
            case R.id.btn_font:
                ensureSelection();
                flipper.setDisplayedChild(3);
                if (id != currentToolId) {
                    selectToolButton(view);
                    currentToolId = id;
                }
                break;
            case R.id.btn_done:
                // Changes are handed to the activity only when an edit happened.
                if (changed)
                    activity.applyTextChanges();
                hideEditor();
                break;
        }
    }

    /**
     * Swaps between the picker view and the preset view and sets the button label to match.
     */
    private void updateCustomMode() {
        if (presetsMode) {
            customButton.setText(R.string.presets);
            transparencySeekBar.setVisibility(View.GONE);
            transparencyTitle.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            presetList.setVisibility(View.GONE);
            shadesLayout.setVisibility(View.GONE);
            arrow.setVisibility(View.VISIBLE);
            previewPanel.setVisibility(View.VISIBLE);
            originalColorPanel.setVisibility(View.VISIBLE);
            picker.setVisibility(View.VISIBLE);
        } else {
            customButton.setText(R.string.custom);
            transparencySeekBar.setVisibility(View.VISIBLE);
            transparencyTitle.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            presetList.setVisibility(View.VISIBLE);
            shadesLayout.setVisibility(View.VISIBLE);
            arrow.setVisibility(View.GONE);
            previewPanel.setVisibility(View.GONE);
            originalColorPanel.setVisibility(View.GONE);
            picker.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the preset list for the current colour from a copy of presetColors with every entry
     * given the current alpha. The current colour goes in front, and the original colour, when it
     * differs, goes in front of that. Black at the current alpha is appended only when both
     * colours were already in the list (length still 19) and black is missing.
     */
    private void refreshPalette() {
        final int alpha = Color.alpha(currentColor);
        currentPalette = presetColors;
        boolean presets = currentPalette == presetColors;
        currentPalette = Arrays.copyOf(currentPalette, currentPalette.length);
        if (alpha != 0xff) {
            for (int i = 0; i < currentPalette.length; i++) {
                int color = currentPalette[i];
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                currentPalette[i] = Color.argb(alpha, r, g, b);
            }
        }
        currentPalette = addColorToFront(currentPalette, currentColor);
        if (originalColor != currentColor) {
            currentPalette = addColorToFront(currentPalette, originalColor);
        }
        if (presets && currentPalette.length == 19) {
            currentPalette = appendColorIfMissing(currentPalette, Color.argb(alpha, 0, 0, 0));
        }
    }

    /**
     * Creates a text element with the given text and the default colour and font, registers it
     * with the store, the id list and the activity's view map, and selects it. Its text size is 70
     * px, since th is 70 / designHeight and createTextView multiplies back by designHeight.
     */
    public void addNewText(DesignPreviewActivity2 activity, String text) {
        float tw = (float) activity.defaultTextWidth / (float) activity.designWidth;
        float th = 70.0f / (float) activity.designHeight;
        float x = (activity.defaultTextWidth - tw) / (activity.designWidth * 4.0f);
        float y;
        // Tries to place the text 80 px plus the threshold above the panel, so guidelinePos 1000
        // with threshold 20 gives y 900. If that falls below minGuideline (0), the text goes below
        // the panel instead.
        int y0 = guidelinePos - proximityThreshold - 80;
        if (y0 >= minGuideline)
            y = y0;
        else
            y = guidelinePos + editorHeight + proximityThreshold;
        float relY = y / activity.designHeight;
        Log.e("CDELog", "addNewText ==> y : " + y + " relY : " + relY);
        int idX = View.generateViewId();
        TextView view = createTextView(idX, x, relY, tw, th, Gravity.CENTER, true);
        view.setText(text);
        JSONObject viewJson = new JSONObject();
        // The counter gives unique "cid" ids. addTextView also advances it for each loaded "cid"
        // element, so after two of them are loaded the next id is "cid2".
        String cid = "cid" + textIdCounter++;
        try {
            viewJson.put("relpx", x);
            viewJson.put("relpy", relY);
            viewJson.put("relw", tw);
            viewJson.put("relts", th);
            viewJson.put("text", text);
            viewJson.put("color", defaultColor);
            viewJson.put("font", defaultFont);
            viewJson.put("align", "center");
            viewJson.put("id", cid);
            viewJson.put("lid", listId);
            viewJson.put("edit", true);
            CardActivity.addTextElement(cid, viewJson);
        } catch (JSONException e) {
            Log.e("CDELog", "addNewText ==> JSONException caught : " + e.getMessage());
        }
        editText.setText(text);
        textIds.add(cid);
        activity.textViewIds.put(cid, idX);
        Typeface typeface = fontProvider.loadFontByName(defaultFont);
        view.setTypeface(typeface);
        view.setTextColor(Color.parseColor(defaultColor));
        view.setGravity(Gravity.CENTER);
        view.setTag(viewJson);
        view.setOnClickListener(textClickListener);
        // Selecting right away loads the new element into the panel.
        textClickListener.onClick(view);
    }

    /**
     * Page 0 holds the text tools, page 1 the shadow control and page 2 the rotate control. The
     * button of the shown page is hidden, and the edit button appears whenever the page is not 0.
     */
    private void showEditTool(int id) {
        textToolsFlipper.setDisplayedChild(id);
        editTextButton.setVisibility(id != 0 ? View.VISIBLE : View.GONE);
        shadowButton.setVisibility(id == 1 ? View.GONE : View.VISIBLE);
        rotateButton.setVisibility(id == 2 ? View.GONE : View.VISIBLE);
    }

    /**
     * When nothing is selected, selects the first listed text as if it had been tapped; does
     * nothing if no texts are loaded.
     */
    public void ensureSelection() {
        if (selectedObject != null)
            return;
        List<String> ids = textIds;
        if (ids != null && ids.size() > 0) {
            String id = ids.get(0);
            if (activity != null && id != null) {
                int viewId = activity.textViewIds.get(id);
                View view = activity.findViewById(viewId);
                textClickListener.onClick(view);
            }
        }
    }

    // Returns true when the requested position had to be clamped to a bound.
    private boolean moveGuideline(int delta, boolean ignoreSwapping) {
        // With ignoreSwapping true a clamped move still lands on the bound; with false it is
        // dropped. From 1150 with max 1200, delta 100 clamps to 1200 and returns true, and the
        // guideline moves only when ignoreSwapping is true.
        int nextPosition = guidelinePos + delta;
        boolean abort = false;
        if (nextPosition > maxGuideline) {
            nextPosition = maxGuideline;
            abort = true;
        } else if (nextPosition < minGuideline) {
            nextPosition = minGuideline;
            abort = true;
        }
        if (ignoreSwapping || !abort) {
            guidelinePos = nextPosition;
            guideline.setGuidelineBegin(guidelinePos);
        }
        return abort;
    }

    /**
     * The result comes back to the activity under VENUE_REQUEST.
     */
    public void openVenueForm(String id) {
        Intent intent = new Intent(activity, FormActivity.class);
        intent.putExtra("edit_venue", true);
        intent.putExtra("id", id);
        activity.startActivityForResult(intent, DesignPreviewActivity2.VENUE_REQUEST);
    }

    /**
     * Handles two cases. Text whose bottom crosses into the gap above the panel pushes the panel
     * down by the overlap, and text whose bottom passes the gap below the panel pulls it up. If
     * that move hits a bound, the panel jumps to the other side of the text. With guidelinePos
     * 1000 and threshold 20, text at y 900 of height 100 overlaps by 20, so the panel moves to
     * 1020.
     */
    private void avoidGuidelineOverlap(float y, float textHeight) {
        int lowerBound = guidelinePos + editorHeight + proximityThreshold;
        if ((y + textHeight) > (guidelinePos - proximityThreshold) &&
                y < (guidelinePos - proximityThreshold)) {
            int delta = (int) ((y + textHeight) - (guidelinePos - proximityThreshold));
            if (moveGuideline(delta, false))
                moveGuideline((int) (-textHeight - proximityThreshold - editorHeight), true);
        } else if (y < lowerBound && (y + textHeight) > lowerBound) {
            int delta = (int) (y - lowerBound);
            if (moveGuideline(delta, false))
                moveGuideline((int) (editorHeight + proximityThreshold + textHeight), true);
        }
    }

    public boolean isEditorShowing() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Closes the panel and resets the selection: the selected view loses its dotted background and
     * move listener, and both flippers return to their first page.
     */
    public void hideEditor() {
        rootView.setVisibility(View.GONE);
        shadowButton.setVisibility(View.GONE);
        editTextButton.setVisibility(View.VISIBLE);
        rotateButton.setVisibility(View.VISIBLE);
        if (selectedView != null) {
            selectedView.setBackgroundColor(ContextCompat.getColor(selectedView.getContext(), android.R.color.transparent));
            selectedView.setOnTouchListener(null);
            selectedView = null;
        }
        flipper.setDisplayedChild(0);
        textToolsFlipper.setDisplayedChild(0);
        selectedObject = null;
    }

    /**
     * Removes the currently selected view from the container and clears the selection.
     */
    private void removeTextView(String tag) {
        if (container != null && selectedView != null) {
            container.removeView(selectedView);
            selectedView = null;
            selectedObject = null;
        }
    }

    /**
     * Stored under "angle", the key addTextView reads when it rebuilds the view.
     */
    private void setTextRotation(int rotation) throws JSONException {
        if (selectedView != null) {
            selectedView.setRotation(rotation);
            if (selectedObject != null) {
                selectedObject.put("angle", rotation);
                changed = true;
            }
        }
    }

    public int getListId() {
        return listId;
    }

    /**
     * Stores the colour with its alpha, then applies it to the text and to the tool bar's colour
     * swatch.
     */
    private void applyTextColor(int color) {
        if (selectedView != null && selectedObject != null) {
            try {
                // Colour is stored with its alpha as eight-digit lowercase hex.
                selectedObject.put("color", String.format(Locale.US, "#%08x", color));
                selectedView.setTextColor(color);
                colorPanel.setColor(color);
                changed = true;
            } catch (JSONException e) {
                Log.e("CDELog", "setColor JSONException caught : " + e.getMessage());
            }
        }
    }

    /**
     * Stores the size as a fraction of the design height, so 40 px on a 960 px design gives about
     * 0.0417; createTextView multiplies it back.
     */
    private void applyTextSize(double textSize) throws JSONException {
        if (selectedView != null) {
            if (selectedObject != null) {
                selectedObject.put("relts", textSize / activity.designHeight);
                changed = true;
            }
            String strSize = String.format(Locale.getDefault(), "%d",
                    (int) textSize);
            sizeText.setText(strSize);
            sizeValue.setText(strSize);
            selectedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
        }
    }

    /**
     * Writing into editText also triggers afterTextChanged, which copies the same text to the view
     * and the element again.
     */
    private void applyText(String text) {
        try {
            if (selectedObject != null) {
                selectedObject.put("text", text);
                changed = true;
            }
            if (selectedView != null)
                selectedView.setText(text);
            editText.setText(text);
        } catch (JSONException e) {
            Log.e("CDELog", "JSONException caught : " + e.getMessage());
        }
    }

    /**
     * Shows the panel on its text page in add mode.
     */
    public void showTextEditor() {
        rootView.setVisibility(View.VISIBLE);
        flipper.setDisplayedChild(0);
        if (R.id.btn_add != currentToolId) {
            selectToolButton(addButton);
            currentToolId = R.id.btn_add;
        }
    }

    /**
     * Builds a view for each id from CardActivity.getTextItem, records the list for later
     * additions, and moves the fonts in use to the front of the font list.
     */
    public void loadTexts(ArrayList<String> ids, boolean select, String selectedId) {
        if (ids == null)
            return;
        this.textIds = ids;
        Set<String> fontSet = null;
        if (fontInsertCount == 0)
            fontSet = new HashSet<>();
        JSONObject object = null;
        for (String id : ids) {
            object = CardActivity.getTextItem(id);
            // A matching selectedId always replaces firstTextView; otherwise only the first view
            // built is kept.
            if (select && selectedId != null && id != null && selectedId.equals(id))
                firstTextView = addTextView(object, id, fontSet);
            else if (firstTextView == null) {
                firstTextView = addTextView(object, id, fontSet);
            } else
                addTextView(object, id, fontSet);
        }
        listId = object != null ? object.optInt("lid") : 1;
        if (fontSet != null) {
            Iterator<String> iterator = fontSet.iterator();
            while (iterator.hasNext()) {
                // Fonts used by the loaded texts move to the front in the set's iteration order,
                // so [A, B, C] with C in use becomes [C, A, B]. Names missing from the asset list
                // are skipped.
                String font = iterator.next();
                if (fontNames.remove(font)) {
                    fontNames.add(fontInsertCount++, font);
                }
            }
            fontAdapter.notifyDataSetChanged();
        }
        if (select && firstTextView != null && textClickListener != null) {
            firstTextView.post(() -> {
            });
        }
    }

    /**
     * Turns a stored element into a view in the container, applying font, alignment, colour, text,
     * rotation, style, underline and shadow. It returns null for a null element.
     */
    private TextView addTextView(JSONObject object, String cid,
                                 Set<String> fontSet) {
        TextView view = null;
        if (object != null) {
            try {
                float x = (float) object.getDouble("relpx");
                float y = (float) object.getDouble("relpy");
                float tw = (float) object.getDouble("relw");
                float th = (float) object.getDouble("relts");
                String color = object.getString("color").trim();
                String font = object.getString("font");
                if (fontSet != null)
                    fontSet.add(font);
                Typeface typeface = fontProvider.loadFontByName(font);
                int id = View.generateViewId();
                activity.textViewIds.put(cid, id);
                int gravity = AppUtils.parseGravity(object.getString("align"));
                // Ids with the "cid" prefix get a wrap-content view with a minimum width; others
                // get a fixed width from relw.
                boolean staticId = cid.startsWith("cid");
                if (staticId)
                    textIdCounter++;
                view = createTextView(id, x, y, tw, th, gravity, staticId);
                if (typeface != null)
                    view.setTypeface(typeface);
                view.setGravity(gravity);
                if (object.has("maxLines"))
                    view.setMaxLines(object.getInt("maxLines"));
                try {
                    // A colour string that Color.parseColor rejects falls back to white instead of
                    // aborting the setup.
                    view.setTextColor(Color.parseColor(color));
                } catch (IllegalArgumentException e) {
                    Log.e("CDELog", "IllegalArgumentException caught while parsing color : " + e.getMessage());
                    view.setTextColor(Color.WHITE);
                }
                String textVal = object.getString("text");
                view.setText(textVal);
                Log.e("CDELog", "addTextView ==> cid : " + cid + " textVal : " + textVal);
                int rotation = object.optInt("angle", 0);
                view.setRotation(rotation);
                view.setTag(object);
                if (editable)
                    view.setOnClickListener(textClickListener);
                // The first loaded element's colour and font become the defaults for new texts.
                if (defaultColor == null)
                    defaultColor = color;
                if (defaultFont == null)
                    defaultFont = font;
                int style = object.optInt("style", Typeface.NORMAL);
                if (style != Typeface.NORMAL)
                    setTextStyle(view, style);
                boolean underline = object.optBoolean("underline", false);
                if (underline)
                    applyUnderline(view, new SpannableStringBuilder(view.getText()));
                String shadowColor = object.optString("shadow_color", null);
                int shadow = object.optInt("shadow", 0);
                // A missing shadow colour gives 0, a fully transparent shadow.
                if (shadow > 0)
                    setTextShadow(view, shadowColor != null ? Color.parseColor(shadowColor) : 0, shadow);
            } catch (JSONException e) {
                Log.e("CDELog", "addTextView ==> JSONException caught : " + e.getMessage());
            }
        }
        return view;
    }

    /**
     * Gives the new tool the hollow ring background and restores the ripple on the tool named by
     * currentToolId.
     */
    private void selectToolButton(View view) {
        view.setBackgroundResource(R.drawable.hollow_circle_bg);
        switch (currentToolId) {
            case R.id.btn_add:
                addButton.setBackgroundResource(selectableBackground);
                break;
            case R.id.btn_edit:
                editModeButton.setBackgroundResource(selectableBackground);
                break;
            case R.id.btn_color:
                colorButton.setBackgroundResource(selectableBackground);
                break;
            case R.id.btn_tsize:
                sizeButton.setBackgroundResource(selectableBackground);
                break;
            case R.id.btn_font:
                fontButton.setBackgroundResource(selectableBackground);
                break;
            default:
                break;
        }
    }

    /**
     * Works like addNewText but with empty text placed near the vertical middle of the preview.
     */
    private void addEmptyText() {
        float tw = (float) activity.defaultTextWidth / (float) activity.designWidth;
        float x = (activity.defaultTextWidth - tw) / (activity.designWidth * 4.0f);
        float y = (activity.previewHeight / 2 - 50.0f - activity.designTop) / activity.designHeight;
        float th = 70.0f / activity.designHeight;
        int idX = View.generateViewId();
        TextView view = createTextView(idX, x, y, tw, th, Gravity.CENTER, true);
        view.setText("");
        JSONObject viewJson = new JSONObject();
        String cid = "cid" + textIdCounter++;
        try {
            viewJson.put("relpx", x);
            viewJson.put("relpy", y);
            viewJson.put("relw", tw);
            viewJson.put("relts", th);
            viewJson.put("text", "");
            viewJson.put("color", defaultColor);
            viewJson.put("font", defaultFont);
            viewJson.put("align", "center");
            viewJson.put("id", cid);
            viewJson.put("lid", listId);
            viewJson.put("edit", true);
            CardActivity.addTextElement(cid, viewJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        textIds.add(cid);
        activity.textViewIds.put(cid, idX);
        Typeface typeface = fontProvider.loadFontByName(defaultFont);
        view.setTypeface(typeface);
        view.setTextColor(Color.parseColor(defaultColor));
        view.setGravity(Gravity.CENTER);
        view.setTag(viewJson);
        view.setOnClickListener(textClickListener);
        textClickListener.onClick(view);
    }

    /**
     * Turns relative values into pixels, each rounded: left margin x * designWidth + designLeft,
     * top margin y * designHeight + designTop, and size th * designHeight. x 0.25 on an 800 px
     * design at left 100 gives a margin of 300.
     */
    private TextView createTextView(int idX, float x, float y, float tw, float th, int alignment, boolean manuallyCreated) {
        TextView view = new TextView(activity);
        view.setId(idX);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, th * activity.designHeight);
        int horizontalPadding = (int) (x * activity.designWidth + activity.designLeft + 0.5f);
        int widthInPx = (int) (tw * activity.designWidth + 0.5f);
        int margin = (int) (y * activity.designHeight + activity.designTop + 0.5f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                manuallyCreated ? FrameLayout.LayoutParams.WRAP_CONTENT : widthInPx,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.leftMargin = horizontalPadding;
        params.topMargin = margin;
        // Only left alignment sets the layout gravity; other values leave the default.
        if (alignment == Gravity.LEFT)
            params.gravity = Gravity.LEFT;
        // Texts created in this class wrap their content but keep at least the default width.
        if (manuallyCreated)
            view.setMinWidth(widthInPx);
        container.addView(view, params);
        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Mirrors the input field into the selected view and its "text" key on each edit, including
     * programmatic setText calls.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (selectedView != null && selectedObject != null) {
            selectedView.setText(s);
            try {
                selectedObject.put("text", s.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setDimmed(boolean flag) {
        rootView.setAlpha(flag ? .3f : 1);
    }

    private void onTextSizeChanged(int size) {

    }

    /**
     * Flips only the bold part of the style: NORMAL and BOLD swap, as do ITALIC and BOLD_ITALIC,
     * so italic is kept.
     */
    private void toggleBold() {
        if (selectedView == null || selectedObject == null)
            return;
        if (textStyle == Typeface.BOLD_ITALIC)
            textStyle = Typeface.ITALIC;
        else if (textStyle == Typeface.ITALIC)
            textStyle = Typeface.BOLD_ITALIC;
        else if (textStyle == Typeface.BOLD)
            textStyle = Typeface.NORMAL;
        else
            textStyle = Typeface.BOLD;
        if (setTextStyle(selectedView, textStyle)) {
            updateStyleButtons();
            try {
                selectedObject.put("style", textStyle);
                changed = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateUnderlineButton() {
        underlineButton.setBackgroundResource(underlined ?
                R.color.gray_70 : R.color.permission_fragment_bg);
    }

    private void applyFont(String font) {
        if (font == null || selectedView == null)
            return;
        Typeface typeface = fontProvider.loadFontByName(font);
        fontValue.setTypeface(typeface);
        selectedView.setTypeface(typeface);
        if (this.selectedObject != null)
            try {
                // Stores the name without its extension, matching the entries in fontNames.
                selectedObject.put("font", font.split("\\.")[0]);
                fontAdapter.notifyDataSetChanged();
                changed = true;
            } catch (JSONException e) {
                Log.e("CDELog", "JSONException caught : " + e.getMessage());
            }
    }

    /**
     * Flips only the italic part of the style: NORMAL and ITALIC swap, as do BOLD and BOLD_ITALIC.
     */
    private void toggleItalic() {
        if (selectedView == null)
            return;
        if (textStyle == Typeface.BOLD_ITALIC)
            textStyle = Typeface.BOLD;
        else if (textStyle == Typeface.BOLD)
            textStyle = Typeface.BOLD_ITALIC;
        else if (textStyle == Typeface.ITALIC)
            textStyle = Typeface.NORMAL;
        else
            textStyle = Typeface.ITALIC;
        if (setTextStyle(selectedView, textStyle)) {
            updateStyleButtons();
            try {
                selectedObject.put("style", textStyle);
                changed = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Derives a typeface from the view's current one with the given style. Any other value returns
     * false, so the callers skip saving.
     */
    private boolean setTextStyle(TextView selectedView, int textStyle) {
        switch (textStyle) {
            case Typeface.NORMAL:
            case Typeface.BOLD:
            case Typeface.ITALIC:
            case Typeface.BOLD_ITALIC:
                selectedView.setTypeface(Typeface.create(selectedView.getTypeface(), textStyle));
                return true;
        }
        return false;
    }

    /**
     * The bold and italic buttons are shaded when their part of textStyle is on.
     */
    private void updateStyleButtons() {
        boldButton.setBackgroundResource(textStyle == Typeface.BOLD_ITALIC || textStyle == Typeface.BOLD ?
                R.color.gray_70 : R.color.permission_fragment_bg);
        italicButton.setBackgroundResource(textStyle == Typeface.BOLD_ITALIC || textStyle == Typeface.ITALIC ?
                R.color.gray_70 : R.color.permission_fragment_bg);
    }

    /**
     * Strips every underline span. Empty text returns false, and the caller then saves nothing.
     */
    private boolean removeUnderline(TextView selectedView, Editable text) {
        if (text == null || text.length() == 0)
            return false;
        UnderlineSpan spans[] = text.getSpans(0, text.length(), UnderlineSpan.class);
        for (UnderlineSpan span : spans)
            text.removeSpan(span);
        selectedView.setText(text);
        return true;
    }

    /**
     * Spans the whole text with one underline; empty text returns false.
     */
    private boolean applyUnderline(TextView selectedView, Editable text) {
        if (text == null || text.length() == 0)
            return false;
        UnderlineSpan span = new UnderlineSpan();
        text.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        selectedView.setText(text);
        return true;
    }

    /**
     * Works on a spannable copy of the view's text so spans can be added or removed and the result
     * set back.
     */
    private void toggleUnderline() {
        if (selectedView == null)
            return;
        Editable editable = new SpannableStringBuilder(selectedView.getText());
        boolean result;
        if (underlined) {
            result = removeUnderline(selectedView, editable);
            underlined = false;
        } else {
            result = applyUnderline(selectedView, editable);
            underlined = true;
        }
        if (result) {
            updateUnderlineButton();
            try {
                selectedObject.put("underline", underlined);
                changed = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the alignment icon for "Left", "Center" or "Right". With shouldSkip false it also
     * sets the view's gravity from AppUtils.parseGravity; a null align does nothing.
     */
    private boolean applyAlignment(TextView selectedView, String align, boolean shouldSkip) {
        if (align == null)
            return false;
        int iconRes = 0;
        switch (align) {
            case "Left":
                iconRes = R.drawable.ic_format_align_left_black_24dp;
                break;
            case "Center":
                iconRes = R.drawable.ic_format_align_center_black_24dp;
                break;
            case "Right":
                iconRes = R.drawable.ic_format_align_right_black_24dp;
                break;
            default:
                break;
        }
        if (iconRes != 0)
            alignmentButton.setImageResource(iconRes);
        if (!shouldSkip && selectedView != null) {
            selectedView.setGravity(AppUtils.parseGravity(align));
            return true;
        }
        return false;
    }

    /**
     * Font list adapter. It reads the editor's fontProvider and selection directly and shades the
     * selected element's font, compared case-insensitively.
     */
    static class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {
        private final List<String> fonts;
        private final TextEditor editor;

        FontAdapter(List<String> fonts, TextEditor editor) {
            this.fonts = fonts;
            this.editor = editor;
        }

        @NonNull
        @Override
        public FontViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.layout_text_1, parent, false);
            return new FontViewHolder(view, this);
        }

        @Override
        public void onBindViewHolder(@NonNull FontViewHolder holder, int position) {
            String font = fonts.get(position);
            holder.text.setTypeface(editor.fontProvider.loadFontByName(font));
            holder.text.setText(font);
            try {
                // A missing "font" key throws here, so the row keeps its previous background.
                int color = ContextCompat.getColor(holder.text.getContext(), editor.selectedObject != null && font.equalsIgnoreCase(editor.selectedObject.getString("font")) ?
                        R.color.gray_70 : R.color.white);
                holder.text.setBackgroundColor(color);
            } catch (JSONException e) {
                Log.e("CDELog", "FontAdapter ==> onBindViewHolder ==> JSONException caught : " + e.getMessage());
            }
        }

        @Override
        public int getItemCount() {
            return fonts == null ? 0 : fonts.size();
        }

        static class FontViewHolder extends RecyclerView.ViewHolder {
            final TextView text;

            FontViewHolder(View view, FontAdapter adapter) {
                super(view);
                text = view.findViewById(android.R.id.text1);
                // Applies the tapped font to the selected text; the size check skips positions
                // past the end of the list.
                text.setOnClickListener(v -> {
                    if (adapter != null) {
                        int position = getAdapterPosition();
                        if (adapter.fonts != null && adapter.fonts.size() > position) {
                            String font = adapter.fonts.get(position);
                            adapter.editor.applyFont(font);
                        }
                    }
                });
            }
        }
    }

}

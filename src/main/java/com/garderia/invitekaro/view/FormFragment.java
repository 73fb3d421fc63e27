/*
 * Builds an invitation-card editing form from a JSON description. It writes the user's entries
 * back into card element JSON objects fetched through CardActivity, then either finishes the
 * activity or tells the hosting FormHost that the form is ready. The lowercased "type" picks a
 * fixed layout for the bride, groom, note, event and couple-media forms. Any other type gets a
 * layout whose fields are created in code from the "tid", "mid" and "map" arrays. Each text card
 * lists field ids ("fid") in a "combine.seq" order with a "conj" separator, and on proceed the
 * field values are joined in that order into the card's "text". Picker results come back through
 * onActivityResult, routed by request code, and the inner helper classes hold the per-field state
 * of generated forms.
 */
package com.garderia.invitekaro.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.ImageUtil;
import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.LoadingListener;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.model.ShapeType;
import com.garderia.invitekaro.permission.PermissionRequester;
import com.garderia.invitekaro.view.sheets.OptionDialogSheet;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import i.a.a.b_2;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

public class FormFragment extends Fragment implements View.OnClickListener, LoadingListener{

    /**
     * Request code for the fixed media slot of the bride, groom and couple-media forms. Generated
     * media slots pass their own view ids as request codes instead, so those ids must never equal
     * this value or the place code.
     */
    private static final int PICK_IMAGE_VIDEO_INTENT = 11;
    /**
     * Request code for GooglePlacesActivity. The fixed event form and every MapInfo recognise a
     * place result by this value alone.
     */
    private static final int PLACE_PICKER_REQUEST = 21;

    private Activity activity;
    /**
     * The form description. newInstance sets it; after recreation it is null until onCreateView
     * asks the FormHost for it by position. On proceed its "locUrl" is overwritten once a place
     * has been picked.
     */
    private JSONObject formJson;
    /**
     * The form's "type" string, read in onCreateView. Every switch lowercases it before matching,
     * so it must be non-null from onCreateView onward.
     */
    private String formType;
    private ImageView imageView;
    private GifVideoView videoView;
    /**
     * The "tid" array. Each entry has a "cid" looked up through CardActivity.getTextItem, a
     * "combine" object with "conj" and "seq", and a "type" object whose lists ("normal", "date",
     * "time", "choices") hold one JSON object per fid.
     */
    private JSONArray textCards;
    /**
     * The "mid" array. Fixed forms use only its first entry; generated forms build one MediaItem
     * per entry that has a card element.
     */
    private JSONArray mediaCards;
    private RadioGroup choiceGroup;
    private RadioButton choiceButton1;
    private RadioButton choiceButton2;
    private Drawable calendarIcon;
    private Drawable timeIcon;
    private AppResourceManager imageLoader;
    private ConstraintLayout parentLayout;
    private EditText nameInput;
    private EditText fatherNameInput;
    private EditText motherNameInput;
    private TextView fatherNameGuide;
    private TextView motherNameGuide;
    private TextView nameGuide;
    /**
     * One counter registered on both the father and mother inputs. On proceed its single isActive
     * result is applied to both sequence positions.
     */
    private CharacterCounter parentNameWatcher;
    private CharacterCounter nameWatcher;
    private EditText eventNameInput;
    private EditText welcomeNoteInput;
    private EditText inviteNoteInput;
    private TextView eventForTitle;
    private TextView eventDateView;
    private TextView eventTimeView;
    private TextView venueHeading;
    private TextView addressView;
    private EditText venueNameInput;
    private EditText addressLine1Input;
    private EditText addressLine2Input;
    private CharacterCounter eventNameWatcher;
    private CharacterCounter welcomeNoteWatcher;
    private CharacterCounter inviteNoteWatcher;
    private CharacterCounter venueNameWatcher;
    /**
     * One counter registered on both address-line inputs. It is created by whichever of fid 6 or 7
     * is parsed first.
     */
    private CharacterCounter addressWatcher;
    private TextView eventNameGuide;
    private TextView welcomeNoteGuide;
    private TextView inviteNoteGuide;
    private TextView venueNameGuide;
    private TextView addressLine1Guide;
    private TextView addressLine2Guide;
    private ImageButton venueMapButton;
    /**
     * Labels from the comma-separated "choices" value of the event form's fid 2. The event text
     * uses the label at selectedChoice, not the index.
     */
    private String[] choices;
    /**
     * Index into choices. It is seeded from the JSON "selection" and changes only when radio1 or
     * radio2 is clicked and ends up checked.
     */
    private int selectedChoice;
    /**
     * SimpleDateFormat patterns taken from the "format" of the event date (fid 3) and time (fid 4)
     * entries. The picker listeners format with them in the default locale.
     */
    private String dateFormat;
    private String timeFormat;
    /**
     * Holds at most one MapInfo, created when a generated form has a "map" array. It is cleared
     * and refilled each time the view is built.
     */
    private LinkedList<MapInfo> mapInfoList;
    private TextView detailHeadingView;
    private TextView detailHeading2View;
    /**
     * Map link for the picked place, set by onActivityResult or by MapInfo. Proceed copies it into
     * formJson "locUrl". It stays null until a place result arrives.
     */
    private String mapUrl;
    /**
     * Type the editing session started from. When it equals formType ignoring case, proceed saves
     * the card, sets RESULT_OK and finishes the activity. For example, "EventInfo" and "eventinfo"
     * count as equal.
     */
    private String initialType;
    private PermissionRequester permissionHelper;
    /**
     * Generated media slots in "mid" order. Proceed calls updateCardJson on each; onActivityResult
     * offers them results whose codes match their view ids.
     */
    private LinkedList<MediaItem> mediaList;
    /**
     * Generated text cards in "tid" order. Proceed rebuilds each card's text, stopping once one
     * reports a failed check.
     */
    private LinkedList<TextCard> textGroupList;
    /**
     * Path or URL of the fixed media slot. A pick sets one of imageUrl and videoUrl and nulls the
     * other. Proceed writes an empty string for whichever is empty, so only one survives in the
     * card element.
     */
    private String imageUrl;
    private String videoUrl;
    /**
     * Target media size: the card element's "relw" and "relh" times the values
     * CardActivity.getWidth2 and getHeight2 return. Example: relw 0.5 and a width of 1080 give
     * 540. It is sent to both pickers as "w" and "h".
     */
    private double mediaHeight;
    private double mediaWidth;
    /**
     * Card id returned as the "cid" result extra, only by the bride and groom edit path.
     */
    private String cardId;
    private Button proceedButton;
    private Drawable addIcon;
    /**
     * This form's index in the host's list, saved as "pos". A value of -1 means onCreateView will
     * not ask the host for the JSON.
     */
    private int position = -1;
    /**
     * Shape of the fixed media slot. It picks the oval mask or the rectangle placeholder and is
     * sent to the pickers as the boolean "o" extra, true only for OVAL.
     */
    private ShapeType mediaShape;

    /**
     * Prepared listener shared by the fixed video view. The clip loops with both volumes at 0, and
     * playback starts as soon as the player is ready, with no tap needed.
     */
    private MediaPlayer.OnPreparedListener preparedListener
            = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.setLooping(true);
            mp.setVolume(0f,0f);
            if (videoView != null){
                videoView.start();
            }
        }
    };

    /**
     * Touch handler on the fixed video view. Only ACTION_UP opens the picker, so one tap gives one
     * sheet. It returns true for every event, so the video view consumes the whole gesture. Form
     * types other than the three media-bearing ones ignore the tap.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (MotionEvent.ACTION_UP == event.getAction()){
                // formType is lowercased, so JSON types such as "BrideInfo" still match.
                switch(formType.toLowerCase()){
                    case "groominfo" :
                    case "brideinfo" :
                    case "cmedia":
                        launchMediaPicker(PICK_IMAGE_VIDEO_INTENT,mediaShape,mediaWidth,mediaHeight);
                        break;
                }
            }
            return true;
        }
    };

    /**
     * Click handler shared by the fixed layouts' radio buttons, date and time views, proceed
     * button, and image and video views, dispatching on view id. A new Calendar per click makes
     * the pickers open on the current date and time.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Calendar calendar = Calendar.getInstance();
            int hour;
            int minute;
            int year;
            int monthOfYear;
            int dayOfMonth;
            switch(v.getId()){
                case R.id.radio1:
                    // Buttons in one RadioGroup uncheck each other, so the index follows whichever
                    // button the user last checked.
                    if (((RadioButton) v).isChecked())
                        selectedChoice = 0;
                    break;
                case R.id.radio2:
                    if (((RadioButton) v).isChecked())
                        selectedChoice = 1;
                    break;
                // The date picker starts at today's date. Calendar.MONTH is zero-based like the
                // picker's monthOfYear, so the values pass through without adding or subtracting
                // one.
                case R.id.event_date:
                    // Get Current Date
                    year = calendar.get(Calendar.YEAR);
                    monthOfYear = calendar.get(Calendar.MONTH);
                    dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(v.getContext(),
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    // The listener updates the same Calendar the click created, so
                                    // the hour and minute still hold the click moment. They appear
                                    // only if the JSON pattern contains time fields.
                                    calendar.set(Calendar.YEAR,year);
                                    calendar.set(Calendar.MONTH,monthOfYear);
                                    calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
                                    Date date = calendar.getTime();
                                    final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                                    eventDateView.setText(sdf.format(date));
                                }
                            }, year, monthOfYear, dayOfMonth);
                    datePickerDialog.show();
                    break;
                // The last constructor argument, false, asks for a 12-hour picker. The chosen hour
                // still arrives as hourOfDay from 0 to 23.
                case R.id.event_time:
                    // Get Current Time
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);

                    // Launch Time Picker Dialog
                    TimePickerDialog timePickerDialog = new TimePickerDialog(v.getContext(),
                            new TimePickerDialog.OnTimeSetListener() {

                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    // Only the hour and minute change. A time pattern that also
                                    // shows date fields would print today's date.
                                    calendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
                                    calendar.set(Calendar.MINUTE,minute);
                                    Date date = calendar.getTime();
                                    SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
                                    eventTimeView.setText(sdf.format(date));
                                }
                            }, hour, minute, false);
                    timePickerDialog.show();
                    break;
                case R.id.proceed:
                    // ret is ANDed with the isActive result of every counter tied to a field in a
                    // card's sequence. Once it is false, the && short-circuits and later counters
                    // are not queried, and onFormReady is not called below.
                    boolean ret = true;
                    // True when an existing card of the same type is being edited. Each case then
                    // finishes the activity right after writing back, instead of handing control
                    // to the host.
                    final boolean edited =
                            initialType != null && initialType.equalsIgnoreCase(formType);
                    switch(formType.toLowerCase()){
                        case "groominfo":
                        case "brideinfo":
                            try{
                                // Rebuilds each text card's text from its "seq". fid 1 is the
                                // name, 2 the father's name and 3 the mother's name. Any other fid
                                // adds nothing, not even a separator.
                                if (textCards != null && textCards.length() > 0){
                                    JSONObject textCard;
                                    JSONObject cardElement;
                                    for(int i = 0; i<textCards.length(); i++){
                                        textCard = textCards.getJSONObject(i);
                                        // "cid" is required. A missing key throws, and the catch
                                        // below ends processing of the whole case.
                                        String T_ID = textCard.getString("cid");
                                        // A card with no card element is skipped entirely, so its
                                        // fields neither change ret nor get their "desc" updated.
                                        cardElement = CardActivity.getTextItem(T_ID);
                                        if (cardElement != null){
                                            JSONObject combine = textCard.getJSONObject("combine");
                                            // fid-to-JSON map of the "normal" list. Each typed
                                            // value is stored in its field's "desc" so the next
                                            // edit shows it again. Without a "normal" list the
                                            // values are still joined but not saved per field.
                                            SparseArray<JSONObject> normalMap = null;
                                            String conjunction = combine.getString("conj");
                                            JSONArray seq = combine.getJSONArray("seq");
                                            JSONObject type = textCard.getJSONObject("type");
                                            JSONObject t;

                                            int seqLen = seq.length();
                                            StringBuilder result = new StringBuilder();

                                            if (type.has("normal")){
                                                normalMap = indexByFid(type,"normal");
                                            }

                                            for(int j=0; j<seqLen;j++){
                                                int fid = seq.getInt(j);
                                                switch(fid){
                                                    case 1:
                                                        String text = nameInput.getText().toString();
                                                        t = normalMap != null ? normalMap.get(fid) : null;
                                                        if (t != null){
                                                            t.put("desc",text);
                                                        }
                                                        // A separator follows every sequence position except
                                                        // the last. Example: seq [1,2,3], conj " & " and
                                                        // values "A", "B", "C" give "A & B & C"; seq [1]
                                                        // gives just "A".
                                                        result.append(text+(j == seqLen -1 ? "" : conjunction));
                                                        ret = ret && nameWatcher.isActive();
                                                        break;
                                                    case 2:
                                                        text = fatherNameInput.getText().toString();
                                                        t = normalMap != null ? normalMap.get(fid) : null;
                                                        if (t != null){
                                                            t.put("desc",text);
                                                        }
                                                       result.append(fatherNameInput.getText()+(j == seqLen -1 ? "" : conjunction));
                                                        // Father and mother share parentNameWatcher, so both
                                                        // positions get the same answer.
                                                        ret = ret && parentNameWatcher.isActive();
                                                        break;
                                                    case 3:
                                                        text = motherNameInput.getText().toString();
                                                        t = normalMap != null ? normalMap.get(fid) : null;
                                                        if (t != null){
                                                            t.put("desc",text);
                                                        }
                                                        result.append(motherNameInput.getText()+(j == seqLen -1 ? "" : conjunction));
                                                        ret = ret && parentNameWatcher.isActive();
                                                        break;
                                                }
                                            }
                                            String newText = result.toString();
                                            Log.e("ProLog","setting on textView card element"+T_ID+" : "+newText);
                                            // Overwrites the card element's "text" with the joined
                                            // result.
                                            cardElement.put("text",newText);
                                        }
                                    }
                                }
                                // Only the first "mid" entry is written. Both URL keys are set on
                                // every proceed, with an empty string for the unused one, so
                                // replacing a video with an image clears "vurl".
                                if (mediaCards != null && mediaCards.length() > 0){
                                    JSONObject mediaCard = mediaCards.getJSONObject(0);
                                    String MED_ID = mediaCard.getString("cid");
                                    JSONObject cardElement = CardActivity.getMidItem(MED_ID);
                                    if (cardElement != null){

                                        if (videoUrl != null && !videoUrl.isEmpty()){
                                            cardElement.put("vurl",videoUrl);
                                        }else{
                                            cardElement.put("vurl","");
                                        }
                                        if (imageUrl != null && !imageUrl.isEmpty()){
                                            cardElement.put("imurl",imageUrl);
                                        }else{
                                            cardElement.put("imurl","");
                                        }
                                    }
                                }
                                // Bride and groom edits return cardId in the "cid" extra when one
                                // was supplied; otherwise the result carries no data.
                                if (edited){
                                    if (cardId != null){
                                        Intent intent = new Intent();
                                        intent.putExtra("cid",cardId);
                                        activity.setResult(Activity.RESULT_OK,intent);
                                    }else{
                                        activity.setResult(Activity.RESULT_OK);
                                    }
                                    activity.finish();
                                    return;
                                }
                                break;
                            }catch(JSONException e){
                                Log.e("FFLog","JSONException caught : "+e.getMessage());
                            }
                            // after a parse error the media card is still saved below
                        case "cmedia":
                            // Couple-media forms have no text fields, so ret stays true here and
                            // only the media URLs are written back.
                            try{
                                if (mediaCards != null && mediaCards.length() > 0){
                                    JSONObject cardElement = CardActivity.getMidItem(
                                            mediaCards.getJSONObject(0).getString("cid"));
                                    if (cardElement != null){
                                        if (videoUrl != null && !videoUrl.isEmpty()){
                                            cardElement.put("vurl",videoUrl);
                                        }else{
                                            cardElement.put("vurl","");
                                        }
                                        if (imageUrl != null && !imageUrl.isEmpty()){
                                            cardElement.put("imurl",imageUrl);
                                        }else{
                                            cardElement.put("imurl","");
                                        }
                                    }
                                }
                                // The edited exit sets RESULT_OK with no extras.
                                if (edited){
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                    return;
                                }
                            }catch(JSONException e){
                                Log.e("FFLog","JSONException caught : "+e.getMessage());
                            }
                            break;

                        case "eventinfo":
                            try{
                                Log.e("MapLog","FF onClick called FT_EVENT mapLink : "+mapUrl);
                                // The map link is written before the text cards are parsed, so it
                                // is kept even if a later key is missing.
                                if (mapUrl != null){
                                    formJson.put("locUrl",mapUrl);
                                }
                                // Event cards. fid 1 is the event name, 2 the chosen label, 3 the
                                // date text, 4 the time text, 5 the venue name, and 6 and 7 the
                                // address lines. Date, time and choice have no counters and do not
                                // affect ret.
                                if (textCards != null && textCards.length() > 0){
                                    JSONObject textCard;
                                    JSONObject cardElement;
                                    for(int i = 0; i<textCards.length(); i++){
                                        textCard = textCards.getJSONObject(i);
                                        String T_ID = textCard.getString("cid");
                                        cardElement = CardActivity.getTextItem(T_ID);
                                        if (cardElement != null){
                                            JSONObject combine = textCard.getJSONObject("combine");
                                            SparseArray<JSONObject> normalMap = null;
                                            SparseArray<JSONObject> choiceMap = null;
                                            SparseArray<JSONObject> timeMap = null;
                                            SparseArray<JSONObject> dateMap = null;
                                            String conjunction = combine.getString("conj");
                                            JSONArray seq = combine.getJSONArray("seq");
                                            JSONObject type = textCard.getJSONObject("type");
                                            JSONObject t;
                                            String text;
                                            int seqLen = seq.length();
                                            StringBuilder result = new StringBuilder();

                                            // Each of the four type lists is indexed only when
                                            // present. A missing list means that kind of value is
                                            // joined into the text but saved nowhere else.
                                            if (type.has("normal")){
                                                normalMap = indexByFid(type,"normal");
                                            }

                                            if (type.has("choices")){
                                                choiceMap = indexByFid(type,"choices");
                                            }

                                            if (type.has("time")){
                                                timeMap = indexByFid(type,"time");
                                            }

                                            if (type.has("date")){
                                                dateMap = indexByFid(type,"date");
                                            }

                                            for(int j=0; j<seqLen;j++){
                                                int fid = seq.getInt(j);
                                                switch(fid){
                                                    case 1:
                                                        text = eventNameInput.getText().toString();
                                                        t = normalMap != null ? normalMap.get(fid) : null;
                                                        if (t != null){
                                                            t.put("desc",text);
                                                        }
                                                        result.append(text+(j == seqLen -1 ? "" : conjunction));
                                                        ret = ret && eventNameWatcher.isActive();
                                                        break;
                                                    case 2:
                                                        t = choiceMap != null ? choiceMap.get(fid) : null;
                                                        if (t != null){
                                                            // The choice keeps its index under "selection",
                                                            // while date and time keep their displayed text
                                                            // under "hint". onViewCreated reads "hint" back as
                                                            // the shown text on the next edit.
                                                            t.put("selection",selectedChoice);
                                                        }
                                                        result.append(choices[selectedChoice]+(j == seqLen -1 ? "" : conjunction));
                                                        break;
                                                    case 3:
                                                        // Date and time text are uppercased, so the card
                                                        // text and the stored "hint" both hold the uppercase
                                                        // form of whatever the pattern printed.
                                                        text = eventDateView.getText().toString().toUpperCase();
                                                        t = dateMap != null ? dateMap.get(fid) : null;
                                                        if (t != null){
                                                            t.put("hint",text);
                                                        }
                                                        result.append(text+(j == seqLen -1 ? "" : conjunction));
                                                        break;
                                                    case 4:
                                                        text = eventTimeView.getText().toString().toUpperCase();
                                                        t = timeMap != null ? timeMap.get(fid) : null;
                                                        if (t != null){
                                                            t.put("hint",text);
                                                        }
                                                        result.append(text+(j == seqLen -1 ? "" : conjunction));
                                                        break;
                                                    case 5:
                                                        text = venueNameInput.getText().toString();
                                                        t = normalMap != null ? normalMap.get(fid) : null;
                                                        if (t != null){
                                                            t.put("desc",text);
                                                        }
                                                        result.append(text+(j == seqLen -1 ? "" : conjunction));
                                                        ret = ret && venueNameWatcher.isActive();
                                                        break;
                                                    case 6:
                                                        text = addressLine1Input.getText().toString();
                                                        t = normalMap != null ? normalMap.get(fid) : null;
                                                        if (t != null){
                                                            t.put("desc",text);
                                                        }
                                                        result.append(text+(j == seqLen -1 ? "" : conjunction));
                                                        ret = ret && addressWatcher.isActive();
                                                        break;
                                                    case 7:
                                                        text = addressLine2Input.getText().toString();
                                                        t = normalMap != null ? normalMap.get(fid) : null;
                                                        if (t != null){
                                                            t.put("desc",text);
                                                        }
                                                        result.append(text+(j == seqLen -1 ? "" : conjunction));
                                                        ret = ret && addressWatcher.isActive();
                                                        break;
                                                }
                                            }
                                            String newText = result.toString();
                                            Log.e("ProLog","setting on textView card element"+T_ID+" : "+newText);
                                            cardElement.put("text",newText);
                                        }
                                    }
                                    // The edited exit is inside the text-card check, so an event
                                    // form with a missing or empty "tid" goes on to the host
                                    // notification below.
                                    if (edited){
                                        activity.setResult(Activity.RESULT_OK);
                                        activity.finish();
                                        return;
                                    }
                                }
                            }catch(JSONException e){
                                Log.e("FFLog","JSONException caught : "+e.getMessage());
                            }
                            break;
                        // Note cards. fid 1 is the welcome note and fid 2 the invitation note,
                        // each checked by its own counter.
                        case "noteinfo":
                            try{
                                if (textCards != null && textCards.length() > 0){
                                    JSONObject textCard;
                                    JSONObject cardElement;
                                    for(int i = 0; i<textCards.length(); i++){
                                        textCard = textCards.getJSONObject(i);
                                        String T_ID = textCard.getString("cid");
                                        cardElement = CardActivity.getTextItem(T_ID);
                                        if (cardElement != null){
                                            JSONObject combine = textCard.getJSONObject("combine");
                                            SparseArray<JSONObject> normalMap = null;
                                            String conjunction = combine.getString("conj");
                                            JSONArray seq = combine.getJSONArray("seq");
                                            JSONObject type = textCard.getJSONObject("type");
                                            JSONObject t;
                                            String text;
                                            int seqLen = seq.length();
                                            StringBuilder result = new StringBuilder();

                                            if (type.has("normal")){
                                                normalMap = indexByFid(type,"normal");
                                            }

                                            for(int j=0; j<seqLen;j++){
                                                int fid = seq.getInt(j);
                                                switch(fid){
                                                    case 1:
                                                        text = welcomeNoteInput.getText().toString();
                                                        t = normalMap != null ? normalMap.get(fid) : null;
                                                        if (t != null){
                                                            t.put("desc",text);
                                                        }
                                                        result.append(text+(j == seqLen -1 ? "" : conjunction));
                                                        ret = ret && welcomeNoteWatcher.isActive();
                                                        break;
                                                    case 2:
                                                        text = inviteNoteInput.getText().toString();
                                                        t = normalMap != null ? normalMap.get(fid) : null;
                                                        if (t != null){
                                                            t.put("desc",text);
                                                        }
                                                        result.append(text+(j == seqLen -1 ? "" : conjunction));
                                                        ret = ret && inviteNoteWatcher.isActive();
                                                        break;
                                                }
                                            }
                                            String newText = result.toString();
                                            Log.e("ProLog","setting on textView card element"+T_ID+" : "+newText);
                                            cardElement.put("text",newText);
                                        }
                                    }
                                    if (edited){
                                        activity.setResult(Activity.RESULT_OK);
                                        activity.finish();
                                        return;
                                    }
                                }
                            }catch(JSONException e){
                                Log.e("FFLog","JSONException caught : "+e.getMessage());
                            }
                            break;
                        // Generated forms. Every MediaItem writes its URLs first, then each
                        // TextCard checks and rebuilds its text. Once one TextCard returns false,
                        // the later cards are not updated and keep their previous text.
                        default:
                            try{
                                if (mapUrl != null){
                                    formJson.put("locUrl",mapUrl);
                                }
                                if (mediaList != null){
                                    Log.e("FFLog","formMedList is not null size : "+mediaList.size());
                                    int counter = 0;
                                    // Null entries are skipped; counter is only used for logging.
                                    for (MediaItem formMedia : mediaList) {
                                        if (formMedia != null){
                                            formMedia.updateCardJson();
                                            counter++;
                                        }
                                    }
                                    Log.e("FFLog","Outside FormMedList counter : "+counter);
                                }
                                if (textGroupList != null){
                                    for (TextCard formText : textGroupList) {
                                        if (formText != null){
                                            // updateCardText both checks and writes, so the guard
                                            // keeps it from writing after an earlier failure.
                                            if (ret) ret = formText.updateCardText();
                                        }
                                    }
                                }
                                if (edited){
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                    return;
                                }
                            }catch(JSONException e){
                                Log.e("FFLog","JSONException caught : "+e.getMessage());
                            }
                            break;

                    }
                    // This local FragmentActivity shadows the activity field for the rest of the
                    // switch block. Nothing happens here unless the activity implements FormHost.
                    FragmentActivity activity = getActivity();
                    if (activity instanceof FormHost){
                        // On success the host decides what comes next. On failure onFormReady is
                        // not called, and the calls below use the resolve_error_before_proceeding
                        // string.
                        if (ret){
                            ((FormHost) activity).onFormReady();
                        }else{
                            b_2.b_3 newCookie = b_2.c(activity);
                            newCookie.j(getResources().getString(R.string.resolve_error_before_proceeding));
                            newCookie.f(Gravity.TOP);
                            newCookie.e(R.color.google_normal);
                            newCookie.g(R.layout.layout_custom_cookie);
                            newCookie.h(5000L);
                            newCookie.d(R.anim.slide_out_to_top,R.anim.slide_out_to_bottom);
                            newCookie.c(R.anim.slide_in_from_top,R.anim.slide_in_from_bottom);
                            newCookie.k();
                        }
                    }
                    break;
                // Taps on the fixed image or video view open the source sheet only when the host's
                // canPickMedia returns true. Otherwise the calls below use the
                // asset_download_in_progress string.
                case R.id.image:
                case R.id.video:
                    // Assigns the FragmentActivity local declared in the proceed case, which is in
                    // scope for the whole switch block, not the activity field.
                    activity = getActivity();
                    if (activity instanceof FormHost && ((FormHost) activity).canPickMedia()){
                        switch(formType.toLowerCase()){
                            case "groominfo" :
                            case "brideinfo" :
                            case "cmedia":
                                launchMediaPicker(PICK_IMAGE_VIDEO_INTENT,mediaShape,mediaWidth,mediaHeight);
                                break;
                        }
                    }else{
                        b_2.b_3 newCookie = b_2.c(activity);
                        newCookie.j(getResources().getString(R.string.asset_download_in_progress));
                        newCookie.g(R.layout.layout_custom_cookie);
                        newCookie.h(5000L);
                        newCookie.c(R.anim.slide_in_from_top,R.anim.slide_in_from_bottom);
                        newCookie.d(R.anim.slide_out_to_top,R.anim.slide_out_to_bottom);
                        newCookie.f(Gravity.TOP);
                        newCookie.e(R.color.google_normal);
                        newCookie.k();
                    }
                    break;
            }
        }
    };

    /**
     * Runs after a location permission request. It acts only when the activity is a FormActivity,
     * the device is Marshmallow or newer, and coarse location is now granted. The value from
     * getRequestCode is compared with venue_map and then with each MapInfo button id, the ids
     * passed to setPermissionRequest by the click handlers.
     */
    private PermissionRequester.PermissionCallback permissionCallback = new PermissionRequester.PermissionCallback() {
        @Override
        public void onPermissionResult(String[] permissions, String[] deniedPermissions, boolean[] granted) {
            if (activity instanceof FormActivity && AppUtils.isAtLeastMarshmallow()
                    && activity.checkSelfPermission(ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                int requestId = ((FormActivity) activity).getRequestCode();
                if (requestId == R.id.venue_map){
                    GoogleApiAvailability playSrvUtility = GoogleApiAvailability.getInstance();
                    int availability = playSrvUtility.isGooglePlayServicesAvailable(getContext());
                    // When Play services is not available, its error dialog is shown with request
                    // code 37 instead of starting the picker.
                    if (availability == ConnectionResult.SUCCESS){
                        Intent intent = new Intent(getContext(),GooglePlacesActivity.class);
                        startActivityForResult(intent, PLACE_PICKER_REQUEST);
                    }else{
                        playSrvUtility.getErrorDialog(getActivity(),availability, 37).show();
                    }
                }else if (mapInfoList != null){
                    // The first MapInfo whose button id matches handles the request; the rest are
                    // not asked.
                    for (MapInfo mapInfo : mapInfoList) {
                        if (mapInfo.onPermissionResult(requestId)) break;
                    }
                }
            }
        }
    };

    /**
     * Shows OptionDialogSheet with a title and choices under a tag in the child fragment manager.
     * A new sheet is made only when no sheet with that tag is visible, so quick repeated taps do
     * not stack sheets. The listener is attached right after show.
     */
    private void showChoiceDialog(String title,
                                  String[] choices,
                                  OptionDialogSheet.OnChoiceListener listener){
        FragmentManager fm = getChildFragmentManager();
        OptionDialogSheet dialog =
                (OptionDialogSheet) fm.findFragmentByTag(OptionDialogSheet.class.getName());

        if(dialog == null || !dialog.isVisible()) {
            Bundle b = new Bundle();
            b.putString("title", title);
            b.putStringArray("choices",choices);
            dialog = new OptionDialogSheet();
            dialog.setArguments(b);
            dialog.show(fm, OptionDialogSheet.class.getName());
            dialog.setOnChoiceListener(listener);
        }
    }

    /**
     * Sets the add icon on a placeholder. The vector is inflated once with the white_tint_theme
     * theme, and the same Drawable instance is reused for every later placeholder.
     */
    private void applyAddIcon(ImageView imageView){
        if (addIcon == null){
            ContextThemeWrapper wrapper = new ContextThemeWrapper(
                    activity,
                    R.style.white_tint_theme
            );
            addIcon = VectorDrawableCompat.create(
                    activity.getResources(),
                    R.drawable.ic_small_add_96dp,
                    wrapper.getTheme()
            );
        }
        imageView.setImageDrawable(addIcon);
    }

    /**
     * Adds an EditText to parentLayout and constrains it. Width 0 with both side connections makes
     * it stretch between the margins. A positive topRefViewId puts it below that view by
     * topMargin; otherwise it goes to the parent top by parentTopMargin. Sizes and margins are in
     * pixels.
     */
    private EditText addEditText(Context context, int editId, int textSize,
                               int leftMargin, int rightMargin, int topMargin,
                               int parentTopMargin, int topRefViewId, String hintText,
                               String text){
        EditText editText = new EditText(context);
        editText.setId(editId);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        editText.setBackgroundColor(Color.WHITE);
        editText.setHint(hintText);
        editText.setText(text);
        // Width 0 is ConstraintLayout's match-constraints size, filled by the left and right
        // connections below.
        parentLayout.addView(editText,0,ConstraintLayout.LayoutParams.WRAP_CONTENT);
        ConstraintSet foregroundSet = new ConstraintSet();
        // clone copies the constraints of every child already in parentLayout. applyTo then keeps
        // the earlier views in place while adding this one, so the helpers can be called in any
        // number, one after another.
        foregroundSet.clone(parentLayout);
        foregroundSet.connect(editId,
                ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT,
                leftMargin);
        foregroundSet.connect(editId,
                ConstraintSet.RIGHT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT,
                rightMargin);
        if (topRefViewId > 0){
            foregroundSet.connect(editId,
                    ConstraintSet.TOP,
                    topRefViewId,
                    ConstraintSet.BOTTOM,
                    topMargin);
        }else{
            foregroundSet.connect(editId,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP,
                    parentTopMargin);
        }
        foregroundSet.applyTo(parentLayout);

        return editText;
    }

    /**
     * Adds a hidden ImageView of the given pixel size at the left margin, below topRefViewId or at
     * the parent top. Callers make it visible once they know whether an image, a mask or a
     * placeholder shows.
     */
    private ImageView addImageView(Context context, int imageId, int viewWidth, int viewHeight,
                                    int leftMargin, int topMargin, int topRefViewId){
        ImageView imageView = new ImageView(context);
        imageView.setId(imageId);
        imageView.setVisibility(View.GONE);
        parentLayout.addView(imageView, viewWidth, viewHeight);
        ConstraintSet foregroundSet = new ConstraintSet();
        foregroundSet.clone(parentLayout);
        foregroundSet.connect(imageId,
                ConstraintSet.LEFT,ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT,leftMargin);
        if (topRefViewId > 0){
            foregroundSet.connect(imageId,
                    ConstraintSet.TOP,topRefViewId,
                    ConstraintSet.BOTTOM,topMargin);
        }else{
            foregroundSet.connect(imageId,
                    ConstraintSet.TOP,ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP,topMargin);
        }
        foregroundSet.applyTo(parentLayout);
        return imageView;
    }

    /**
     * Adds the map ImageButton to the right of leftRefViewId, offset by leftMargin. Connecting
     * both its top and bottom to the same view centres it vertically on that view.
     */
    private ImageButton addImageButton(Context context, int imageButtonId,
                                       int leftMargin, int rightMargin,
                                       int topMargin, int bottomMargin,
                                       int leftRefViewId){
        ImageButton imageButton = new ImageButton(context);
        imageButton.setId(imageButtonId);
        TypedValue outValue = new TypedValue();
        // Resolves the theme's borderless selectable background attribute so the button uses it as
        // its background.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true);
        imageButton.setBackgroundResource(outValue.resourceId);
        imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageButton.setImageResource(R.drawable.ic_map);
        parentLayout.addView(imageButton, ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT);
        ConstraintSet foregroundSet = new ConstraintSet();
        foregroundSet.clone(parentLayout);
        foregroundSet.connect(imageButtonId,
                ConstraintSet.TOP,
                leftRefViewId,
                ConstraintSet.TOP);
        foregroundSet.connect(imageButtonId,
                ConstraintSet.BOTTOM,
                leftRefViewId,
                ConstraintSet.BOTTOM);
        foregroundSet.connect(imageButtonId,
            ConstraintSet.LEFT,
            leftRefViewId,ConstraintSet.RIGHT,
            leftMargin);
        foregroundSet.applyTo(parentLayout);
        return imageButton;
    }

    /**
     * Fills choiceField.group with one RadioButton per label and registers each with the field.
     * Vertical groups get spacing and padding from dimensions. Horizontal groups give each button
     * weight 1, so two labels take half the row each.
     */
    private void addRadioButtons(Context context, ChoiceField choiceField){
        Resources resources = context.getResources();
        boolean isHorizontal = choiceField.group.getOrientation() == RadioGroup.HORIZONTAL;
        int marginBtwBtns = 0;
        int radioBtnPadding = 0;
        if (!isHorizontal){
            marginBtwBtns = resources.getDimensionPixelSize(R.dimen.vertical_radio_button_margin);
            radioBtnPadding = resources.getDimensionPixelSize(R.dimen.vertical_radio_button_padding);
        }
        int radioBtnTextSize = resources.getDimensionPixelSize(R.dimen.form_event_radio_text_size);
        for (int i = 0; i < choiceField.choices.length; i++) {
            // Fresh ids let ChoiceField.onClick tell the buttons apart.
            int radioBtnId = View.generateViewId();
            RadioButton newBtn = new RadioButton(context);
            newBtn.setId(radioBtnId);
            newBtn.setText(choiceField.choices[i]);
            // The saved selection starts out checked.
            newBtn.setChecked(choiceField.selectedIndex == i);
            newBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, radioBtnTextSize);
            newBtn.setPadding(radioBtnPadding,radioBtnPadding,radioBtnPadding,radioBtnPadding);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = marginBtwBtns;
            if (isHorizontal){
                layoutParams.weight = 1;
            }
            choiceField.group.addView(newBtn,layoutParams);
            choiceField.addButton(newBtn,i);
        }
    }

    /**
     * Adds a RadioGroup spanning the width between side margins, below topRefViewId or at the
     * parent top, and returns its id so the caller can anchor the next view. More than two labels
     * make it vertical; two or fewer make it horizontal. For example, three labels stack, while
     * two sit side by side.
     */
    private int addRadioGroup(Context context, ChoiceField choiceField, int topRefViewId){
        Resources resources = context.getResources();
        int radioGroupId = View.generateViewId();
        int margin = resources.getDimensionPixelSize(R.dimen.form_elem_horizontal_parent_margin);
        // The top margin applies only under another view; at the parent top it is zero.
        int vtMargin = topRefViewId > 0 ?
                resources.getDimensionPixelSize(R.dimen.form_wn_top_margin) : 0;
        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setId(radioGroupId);
        radioGroup.setOrientation(choiceField.choices.length > 2
                ? RadioGroup.VERTICAL
                : RadioGroup.HORIZONTAL);

        parentLayout.addView(
                radioGroup,0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        ConstraintSet foregroundSet = new ConstraintSet();
        foregroundSet.clone(parentLayout);
        if (topRefViewId > 0){
            foregroundSet.connect(radioGroupId,
                    ConstraintSet.TOP,
                    topRefViewId,
                    ConstraintSet.BOTTOM,
                    vtMargin);
        }else{
            foregroundSet.connect(radioGroupId,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP,
                    vtMargin);
        }
        foregroundSet.connect(radioGroupId,
                ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT,
                margin);
        foregroundSet.connect(radioGroupId,
                ConstraintSet.RIGHT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT,
                margin);
        foregroundSet.applyTo(parentLayout);
        // group must be set before addRadioButtons, which reads its orientation and adds the
        // buttons to it.
        choiceField.group = radioGroup;
        addRadioButtons(context,choiceField);
        return radioGroupId;
    }

    /**
     * Adds a TextView placed by relPos against parentView: 0 to its left, 1 to its right, 2 above,
     * 3 below. For 0 and 1, isAbove also centres it vertically on the reference. For 2 and 3, true
     * pins both side edges to the reference's sides, while false pins only the left edge to the
     * parent. With no reference it goes to the parent's top-left corner using the parent margins.
     * Width is 0, so the connections decide it.
     */
    private TextView addTextView(Context context, int viewId, int textSize,
                                 int leftMargin, int topMargin, int leftParentMargin,
                                 int topParentMargin, int typefaceStyle, int parentView,
                                 int textColor, String text, int relPos, boolean isAbove){
        Log.e("ATVLog","viewId : "+viewId+" textSize : "+textSize+" horizMargin : "+leftMargin+" vertMargin : "+topMargin);
        Log.e("ATVLog","horizParentMargin : "+leftParentMargin+" vertParentMargin : "+topParentMargin);
        Log.e("ATVLog","refViewId : "+parentView+" text : "+text+" refDirection : "+relPos+" alignWithRef : "+isAbove);
        TextView textView = new TextView(context);
        textView.setId(viewId);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        textView.setTypeface(textView.getTypeface(), typefaceStyle);
        textView.setText(text);
        parentLayout.addView(textView,0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        ConstraintSet foregroundSet = new ConstraintSet();
        foregroundSet.clone(parentLayout);
        if (parentView > 0){
            switch(relPos){
                case 0:
                    // to the left of the reference view
                    foregroundSet.connect(viewId,
                            ConstraintSet.LEFT,
                            ConstraintSet.PARENT_ID,
                            ConstraintSet.LEFT,
                            leftParentMargin);
                    foregroundSet.connect(viewId,
                            ConstraintSet.RIGHT,
                            parentView,
                            ConstraintSet.LEFT,
                            leftMargin);
                    if (isAbove){
                        foregroundSet.connect(viewId,
                                ConstraintSet.TOP,
                                parentView,
                                ConstraintSet.TOP,
                                topMargin);
                        foregroundSet.connect(viewId,
                                ConstraintSet.BOTTOM,
                                parentView,
                                ConstraintSet.BOTTOM,
                                topMargin);
                    }

                    break;
                // In this case leftParentMargin is the gap to the parent's right edge, and
                // leftMargin the gap from the reference's right edge.
                case 1:
                    // to the right of the reference view
                    foregroundSet.connect(viewId,
                            ConstraintSet.RIGHT,
                            ConstraintSet.PARENT_ID,
                            ConstraintSet.RIGHT,
                            leftParentMargin);
                    foregroundSet.connect(viewId,
                            ConstraintSet.LEFT,
                            parentView,
                            ConstraintSet.RIGHT,
                            leftMargin);
                    if (isAbove){
                        foregroundSet.connect(viewId,
                                ConstraintSet.TOP,
                                parentView,
                                ConstraintSet.TOP,
                                topMargin);
                        foregroundSet.connect(viewId,
                                ConstraintSet.BOTTOM,
                                parentView,
                                ConstraintSet.BOTTOM,
                                topMargin);
                    }
                    break;
                case 2:
                    // above the reference view
                    foregroundSet.connect(viewId,
                            ConstraintSet.BOTTOM,
                            parentView,
                            ConstraintSet.TOP,
                            topMargin);
                    if (isAbove){
                        foregroundSet.connect(viewId,
                                ConstraintSet.LEFT,
                                parentView,
                                ConstraintSet.LEFT,
                                leftMargin);
                        foregroundSet.connect(viewId,
                                ConstraintSet.RIGHT,
                                parentView,
                                ConstraintSet.RIGHT,
                                leftMargin);
                    }else{
                        foregroundSet.connect(viewId,
                                ConstraintSet.LEFT,
                                ConstraintSet.PARENT_ID,
                                ConstraintSet.LEFT,
                                leftParentMargin);
                    }
                    break;
                case 3:
                    // below the reference view
                    foregroundSet.connect(viewId,
                            ConstraintSet.TOP,
                            parentView,
                            ConstraintSet.BOTTOM,
                            topMargin);
                    if (isAbove){
                        foregroundSet.connect(viewId,
                                ConstraintSet.LEFT,
                                parentView,
                                ConstraintSet.LEFT,
                                leftMargin);
                        foregroundSet.connect(viewId,
                                ConstraintSet.RIGHT,
                                parentView,
                                ConstraintSet.RIGHT,
                                leftMargin);
                    }else{
                        foregroundSet.connect(viewId,
                                ConstraintSet.LEFT,
                                ConstraintSet.PARENT_ID,
                                ConstraintSet.LEFT,
                                leftParentMargin);
                    }
                    break;
            }
        }else{
            foregroundSet.connect(viewId,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP,
                    topParentMargin);

            foregroundSet.connect(viewId,
                    ConstraintSet.LEFT,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.LEFT,
                    leftParentMargin);
        }
        foregroundSet.applyTo(parentLayout);
        return textView;
    }

    /**
     * Same placement as addImageView but for a hidden GifVideoView. Generated forms give it the
     * same anchor and margins as the slot's ImageView, so the two overlap.
     */
    private GifVideoView addGifVideoView(Context context, int viewId,
                                         int viewWidth, int viewHeight,
                                         int leftMargin, int topMargin, int topRefViewId){
        GifVideoView videoView = new GifVideoView(context);
        videoView.setId(viewId);
        videoView.setVisibility(View.GONE);
        parentLayout.addView(videoView,viewWidth,viewHeight);
        ConstraintSet foregroundSet = new ConstraintSet();
        foregroundSet.clone(parentLayout);
        foregroundSet.connect(viewId,
                ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT,
                leftMargin);
        if (topRefViewId > 0){
            foregroundSet.connect(viewId,
                    ConstraintSet.TOP,
                    topRefViewId,
                    ConstraintSet.BOTTOM,
                    topMargin);
        }else{
            foregroundSet.connect(viewId,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP,
                    topMargin);
        }
        foregroundSet.applyTo(parentLayout);
        return videoView;
    }

    /**
     * Indexes the objects of object[typeKey] by their "fid". A repeated fid keeps the later
     * object. An entry without an integer "fid" throws JSONException, which the proceed code
     * catches.
     */
    private SparseArray<JSONObject> indexByFid(JSONObject object, String typeKey) throws JSONException {
        SparseArray<JSONObject> map = new SparseArray<>();
        JSONArray jsonArray = object.getJSONArray(typeKey);
        int jsonArrLen = jsonArray.length();
        for(int i =0; i<jsonArrLen; i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            map.put(jsonObject.getInt("fid"),jsonObject);
        }
        return map;
    }

    /**
     * Media view ids double as request codes, so they must differ from the fixed request codes.
     */
    private int generateMediaViewId(){
        int id;
        do {
            id = View.generateViewId();
        } while (id == PICK_IMAGE_VIDEO_INTENT || id == PLACE_PICKER_REQUEST);
        return id;
    }

    /**
     * Factory that keeps its arguments in fields, not in the arguments Bundle. After the system
     * recreates the fragment, formJson is null and only position comes back through saved state,
     * so onCreateView fetches the JSON from the FormHost. cardId and initialType are not restored.
     */
    public static FormFragment newInstance(JSONObject formJson,
                                           int position,
                                           String cardId,
                                           String initialType){
        Log.e("CrFFLog","newInstance ==> formJson is null? : "+(formJson == null)+" position : "+position);
        FormFragment formFragment = new FormFragment();
        formFragment.formJson = formJson;
        formFragment.position = position;
        formFragment.cardId = cardId;
        formFragment.initialType = initialType;
        return formFragment;
    }

    /**
     * Offers two sources through the choice sheet. Choice 0 opens UGCLibActivity with the form
     * type and CardActivity.getCategory as "group"; choice 1 opens CameraActivity. Both get "h",
     * "w" and the oval flag "o" and start with res as request code. The result comes back under
     * that code: PICK_IMAGE_VIDEO_INTENT for the fixed slot, or a MediaItem view id.
     */
    private void launchMediaPicker(int res, ShapeType medShape, double medWidth, double medHeight){
        Resources resources = activity.getResources();
        showChoiceDialog(
                resources.getString(R.string.select_media_source),
                new String[]{
                        resources.getString(R.string.invitekaro_library),
                        resources.getString(R.string.cam_gallery)
                },
                (chosenOpt) -> {
                    switch(chosenOpt){
                        case 0:
                            Intent intent = new Intent(activity, UGCLibActivity.class);
                            intent.putExtra("type",formType);
                            intent.putExtra("group",CardActivity.getCategory());
                            intent.putExtra("o",medShape == ShapeType.OVAL);
                            intent.putExtra("h", medHeight);
                            intent.putExtra("w", medWidth);
                            startActivityForResult(intent, res);
                            break;
                        case 1:
                            intent = new Intent(activity, CameraActivity.class);
                            Log.e("FFLog","getting media medWidth : "+mediaWidth+" medHeight : "+mediaHeight);
                            intent.putExtra("h", medHeight);
                            intent.putExtra("w", medWidth);
                            intent.putExtra("type", formType);
                            intent.putExtra("o", medShape == ShapeType.OVAL);
                            startActivityForResult(intent, res);
                            break;
                    }
                }
        );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e("CrFFLog","onActivityCreated ==> type : "+formType+" formJson is null? : "+(formJson == null));
    }

    /**
     * Routes results by request code. Place results fill the fixed event inputs and then go to the
     * MapInfo list. Fixed-slot media results update imageView and videoView. Any other code is
     * offered first to each MediaItem, whose view ids served as request codes, and then to each
     * MapInfo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Log.e("ARLog","type : "+formType+" onActivityResult called");
        switch(requestCode){
            case PLACE_PICKER_REQUEST:
                if (resultCode == Activity.RESULT_OK){
                    // The place picker returns the chosen Place in the "places" extra. If it is
                    // missing, the method returns early, and the MapInfo handling below is skipped
                    // too.
                    Place place = imageReturnedIntent.getParcelableExtra("places");
                    if(place == null) {
                        return;
                    }
                    LatLng latLng = place.getLatLng();
                    // A coordinates-only map link is set first, so mapUrl is usable even when
                    // geocoding throws or finds no complete address.
                    mapUrl = "https://maps.google.com/?q="
                            +latLng.latitude+","+latLng.longitude+
                            "&ll="+latLng.latitude+","+latLng.longitude+"&z=17";

                    final Geocoder geoCoder = new Geocoder(getContext(), Locale.getDefault());
                    try {
                        // Up to five reverse-geocoded addresses are scanned. Address line,
                        // locality and admin area are each taken from the first address that has
                        // one. The loop stops at the first address where all three are known, and
                        // only then is mapUrl replaced, by that address's URL or by one built from
                        // the URL-encoded address line.
                        List<Address> addresses = geoCoder.getFromLocation(
                                latLng.latitude,
                                latLng.longitude,
                                5);
                        if (addresses != null) {
                            String city, state, address, url;
                            city = state = address = null;
                            for (Address addr : addresses) {
                                if (TextUtils.isEmpty(address)){
                                    address = addr.getAddressLine(0);
                                }
                                if (TextUtils.isEmpty(city)){
                                    city = addr.getLocality();
                                }
                                if (TextUtils.isEmpty(state)){
                                    state = addr.getAdminArea();
                                }
                                if (TextUtils.isEmpty(address) || TextUtils.isEmpty(city) || TextUtils.isEmpty(state)) continue;
                                url = addr.getUrl();
                                if (url == null) {
                                    Log.e("Place", "Generating URL : ");
                                    url = "https://maps.google.com/?q="
                                            + URLEncoder.encode(address,"utf-8")+
                                            "&ll="+latLng.latitude+","+latLng.longitude+"&z=17";
                                }
                                mapUrl = url;
                                Log.e("Place", "URL : " + url);
                                break;
                            }

                            // These inputs exist only in the event layout; on other forms the
                            // fields are null and skipped.
                            if (venueNameInput != null){
                                // When a city is known, it is removed from the place name, treated
                                // as a regular expression by replaceAll. Every ",," left behind is
                                // then deleted.
                                String venueName = TextUtils.isEmpty(city)
                                        ? place.getName().toString()
                                        : place.getName().toString().replaceAll(city,"").replaceAll(",,","");
                                venueNameInput.setText(venueName);
                            }

                            if (addressLine1Input != null){
                                if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(address)){
                                    // Cuts the address line just before the city; the minus one
                                    // also drops the character before the city name. Example: a
                                    // city found at index 12 gives pos 11 and keeps characters 0
                                    // to 10. If the city is absent (index -1) or starts at index 0
                                    // or 1, pos is at most 0 and the line stays whole.
                                    int pos = address.indexOf(city) -1;
                                    if (pos > 0){
                                        CharSequence c = address.subSequence(0,pos);
                                        address = c.toString();
                                    }
                                }
                                addressLine1Input.setText(address);
                            }

                            if (addressLine2Input != null){
                                addressLine2Input.setText(city+", "+state);
                            }

                            Log.e("Place", addresses.toString());
                        }else {
                            Log.e("Place", "addresses is null");
                        }
                    } catch(IOException e) {
                        Log.e("Place","IOException caught : "+e.getMessage());
                    }
                }
                // The same place result then goes to the first MapInfo that claims it, which fills
                // a generated form's mapped inputs.
                if (mapInfoList != null){
                    Log.e("MapInLog","onActivityResult formMapList is not null");
                    for (MapInfo mapInfo : mapInfoList) {
                        if (mapInfo.handleActivityResult(requestCode,resultCode, imageReturnedIntent)){
                            Log.e("MapInLog","onActivityResult mapInfo returned true");
                            return;
                        }else{
                            Log.e("MapInLog","onActivityResult mapInfo returned false");
                        }
                    }
                }else{
                    Log.e("MapInLog","onActivityResult formMapList is null");
                }
                return;
            case PICK_IMAGE_VIDEO_INTENT:
                if(resultCode == Activity.RESULT_OK){
                    Log.e("FFLog","Result is ok image : "+imageReturnedIntent.getBooleanExtra("img",false)+
                            " path : "+imageReturnedIntent.getStringExtra("result")+
                            " requestCode : "+requestCode);
                    // The "img" extra marks "result" as an image path; otherwise "result" is a
                    // video path or URL. Picking one nulls the other, so proceed stores only the
                    // latest.
                    if (imageReturnedIntent.getBooleanExtra("img",false)){
                        imageUrl = imageReturnedIntent.getStringExtra("result");
                        imageView.setVisibility(View.VISIBLE);
                        // decodeSampledFile receives the view's current height and width, whatever
                        // the view measured at that moment.
                        imageView.setImageBitmap(ImageUtil.decodeSampledFile(
                            imageUrl,
                            imageView.getHeight(),
                            imageView.getWidth()));
                        videoUrl = null;
                        videoView.setVisibility(View.GONE);
                    }else{
                        imageUrl = null;
                        videoUrl = imageReturnedIntent.getStringExtra("result");
                        videoView.setVisibility(View.VISIBLE);
                        videoView.setOnPreparedListener(preparedListener);
                        videoView.setOnTouchListener(touchListener);
                        Log.e("VSTag","onActivityResult type : "+formType+" vurl : "+videoUrl);
                        // A local path replaces the playing source, stopping playback first. A
                        // value containing "http" only updates videoUrl here and is not loaded
                        // into the view.
                        if (!videoUrl.contains("http")){
                            if (videoView.isPlaying()){
                                videoView.stopPlayback();
                            }
                            videoView.setVideoPath(videoUrl);
                        }
                        imageView.setOnClickListener(clickListener);
                        // Oval slots lay the video mask over the video. Rectangular slots hide the
                        // image with INVISIBLE rather than GONE, so it keeps its layout space and
                        // constraints tied to it still hold.
                        if (mediaShape == ShapeType.OVAL){
                            imageView.setBackgroundResource(android.R.color.transparent);
                            imageView.setImageResource(R.drawable.form_vid_mask);
                            imageView.setVisibility(View.VISIBLE);
                        }else{
                            imageView.setImageDrawable(null);
                            imageView.setVisibility(View.INVISIBLE);
                        }
                    }

                }else{
                    Log.e("FFLog","Result is not OK");
                }
                return;
        }

        // The first MediaItem whose image or video id equals requestCode takes the result, and the
        // search stops there.
        if (mediaList != null){
            for (MediaItem mediaItem : mediaList) {
                if (mediaItem.handleActivityResult(requestCode,resultCode, imageReturnedIntent)) {
                    break;
                }
            }
        }
        if (mapInfoList != null){
            Log.e("MapInLog","onActivityResult formMapList is not null");
            for (MapInfo mapInfo : mapInfoList) {
                if (mapInfo.handleActivityResult(requestCode,resultCode, imageReturnedIntent)) {
                    Log.e("MapInLog","onActivityResult mapInfo returned true");
                    return;
                }else{
                    Log.e("MapInLog","onActivityResult mapInfo returned false");
                }
            }
        }else{
            Log.e("MapInLog","onActivityResult formMapList is null");
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e("CrFFLog","onAttach ==> type : "+formType+" formJson is null? : "+(formJson == null));

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch(viewId){
            case R.id.venue_map:
                // Permission flow for the fixed venue button. Without coarse location, the request
                // is registered with FormActivity under this view id so permissionCallback can
                // tell which button asked. With it, the place picker starts once Play services is
                // available.
                permissionHelper = new PermissionRequester(activity);
                permissionHelper.setCallback(permissionCallback);
                if (!permissionHelper.hasPermission(ACCESS_COARSE_LOCATION)){
                    if (activity instanceof FormActivity){
                        ((FormActivity) activity).setPermissionRequest(viewId,permissionHelper);
                    }
                    permissionHelper.requestPermissions(new String[]{ACCESS_COARSE_LOCATION});
                }else{
                    GoogleApiAvailability play = GoogleApiAvailability.getInstance();
                    int res = play.isGooglePlayServicesAvailable(getContext());
                    if (res != ConnectionResult.SUCCESS){
                        Dialog dia = play.getErrorDialog(getActivity(),res, 37);
                        dia.show();
                    }else{
                        Intent intent = new Intent(getContext(),GooglePlacesActivity.class);
                        startActivityForResult(intent, PLACE_PICKER_REQUEST);
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only position is restored. formJson, formType and every other field start empty on a
        // recreated instance.
        if (savedInstanceState != null){
            position = savedInstanceState.getInt("pos",-1);
        }
        Log.e("CrFFLog","onCreate ==> type : "+formType+" formJson is null? : "+(formJson == null)+" position : "+position);
    }

    /**
     * Resolves formJson, reads its "type" and inflates the matching layout; unknown types get
     * default_form, which onViewCreated fills in code. A JSONException returns null, and a
     * fragment with a null view gets no onViewCreated call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try{
            activity = getActivity();
            Log.e("CrFFLog","onCreateView ==> type : "+formType+"formJson is null? : "+(formJson == null)+" position : "+position);
            // Handles recreation, where formJson is null but position came back from saved state.
            if (formJson == null && position >= 0 && activity instanceof FormHost){
                formJson = ((FormHost)activity).getFormJson(position);
            }
            // "type" is required. Everything after depends on formType being set here.
            formType = formJson.getString("type");
            Log.i("DDDDD", "JSON | " + formJson);
            switch(formType.toLowerCase()){
                case "brideinfo":
                case "groominfo":
                    return inflater.inflate(R.layout.bride_groom_form, container, false);
                case "noteinfo":
                    return inflater.inflate(R.layout.welcome_note_form, container, false);
                case "eventinfo":
                    return inflater.inflate(R.layout.event_detail_form_1, container, false);
                case "cmedia":
                    return inflater.inflate(R.layout.couple_vid_form, container, false);
            }
            return inflater.inflate(R.layout.default_form, container, false);

        }catch(JSONException e){
            Log.e("FFLog","FormFragment ==> onCreateView :: JSONException caught : "+e.getMessage());
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("CrFFLog","onDestroy ==> type : "+formType+" formJson is null? : "+(formJson == null));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("CrFFLog","onDestroyView ==> type : "+formType+" formJson is null? : "+(formJson == null));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e("CrFFLog","onDetach ==> type : "+formType+" formJson is null? : "+(formJson == null));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // position is the only state saved.
        outState.putInt("pos",position);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("CrFFLog","onStart ==> type : "+formType+" formJson is null? : "+(formJson == null));
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("CrFFLog","onStop ==> type : "+formType+" formJson is null? : "+(formJson == null));
    }

    /**
     * Wires the inflated layout for the form type and fills it from formJson and the card
     * elements. Fixed layouts look up their views by id and show only the fields the JSON lists.
     * The default case builds every view into parentLayout in order, moving topRefViewId down
     * after each one so the next view goes below it, and finally pins the proceed button under the
     * last.
     */
    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = getActivity();
        Resources resources = activity.getResources();
        // The shared resource manager whose memory cache loads remote images and videos into the
        // views.
        imageLoader = AppResourceManager.getInstance(activity);
        JSONObject t;
        String text;
        proceedButton = (Button)view.findViewById(R.id.proceed);
        // Layouts without a proceed button never reach clickListener's proceed case.
        if (proceedButton != null){
            proceedButton.setOnClickListener(clickListener);
        }

        switch(formType.toLowerCase()){
            case "brideinfo":
            case "groominfo":
                imageView = (ImageView) view.findViewById(R.id.image);
                videoView = (GifVideoView) view.findViewById(R.id.video);
                nameInput = (EditText) view.findViewById(R.id.edit_name);
                nameGuide = (TextView) view.findViewById(R.id.edit_name_guide);
                fatherNameInput = (EditText) view.findViewById(R.id.edit_fathers_name);
                fatherNameGuide = (TextView) view.findViewById(R.id.edit_fname_guide);
                motherNameInput = (EditText) view.findViewById(R.id.edit_mothers_name);
                motherNameGuide = (TextView) view.findViewById(R.id.edit_mname_guide);

                try{
                    // Only the first "mid" entry feeds the fixed slot. Shape defaults to rectangle
                    // when "shape" is absent. An unknown shape name makes ShapeType.valueOf throw
                    // IllegalArgumentException, which the catch at the end of this case handles.
                    if (formJson.has("mid")){
                        mediaCards = formJson.getJSONArray("mid");
                        int medLen = mediaCards.length();
                        if (medLen > 0){
                            JSONObject mediaCard = mediaCards.getJSONObject(0);
                            String MED_ID = mediaCard.getString("cid");
                            JSONObject cardElement = CardActivity.getMidItem(MED_ID);
                            if (cardElement != null){
                                Log.e("FFLog","med card element is not null : cid : "+MED_ID+" type : "+formType);
                                if (cardElement.has("shape")){
                                    text = cardElement.getString("shape");
                                    mediaShape = ShapeType.valueOf(text.toUpperCase());
                                }else{
                                    mediaShape = ShapeType.RECTANGLE;
                                }
                                // "relw" and "relh" are required; a missing key throws and skips
                                // the rest of this case's parsing.
                                double relW = cardElement.getDouble("relw");
                                double width = CardActivity.getWidth2();
                                mediaWidth = relW * width;
                                double relH = cardElement.getDouble("relh");
                                double height = CardActivity.getHeight2();
                                mediaHeight = relH * height;
                                boolean media = false;
                                // A non-empty "vurl" takes precedence over "imurl". URLs
                                // containing "http" load through the memory cache's loadGifVideo,
                                // and local paths go straight to setVideoPath. Oval slots lay the
                                // mask image over the video and give it the click listener, so
                                // taps on the mask open the picker.
                                if (cardElement.has("vurl")){
                                    videoUrl = cardElement.getString("vurl");
                                    if (videoUrl != null && !videoUrl.isEmpty()){
                                        Log.e("FFLog","onViewCreated ==> videoview should be visible");
                                        videoView.setVisibility(View.VISIBLE);
                                        videoView.setOnTouchListener(touchListener);
                                        videoView.setOnPreparedListener(preparedListener);
                                        if (videoUrl.contains("http")){
                                            imageLoader.getMemoryCache().loadGifVideo(videoView,videoUrl);
                                            Log.e("VSTag","onViewCreated not setting vurl type : "+formType+" selected : ");
                                        }else{
                                            videoView.setVideoPath(videoUrl);
                                        }
                                        if (mediaShape == ShapeType.OVAL){
                                            imageView.setImageResource(R.drawable.form_vid_mask);
                                            imageView.setVisibility(View.VISIBLE);
                                            imageView.setOnClickListener(clickListener);
                                        }

                                        media = true;
                                    }
                                }
                                // With no video, the image view shows a placeholder background
                                // chosen by shape, then the stored image when "imurl" is
                                // non-empty.
                                if (!media){
                                    Log.e("FFLog","onViewCreated ==> imageview should be visible type : "+formType);
                                    imageView.setVisibility(View.VISIBLE);
                                    imageView.setOnClickListener(clickListener);
                                    int bgds = mediaShape == ShapeType.RECTANGLE
                                            ? R.drawable.rect_photo_place_holder
                                            : R.drawable.circle_photo_place_holder;
                                    imageView.setBackgroundResource(bgds);
                                    if (cardElement.has("imurl")){
                                        imageUrl = cardElement.getString("imurl");
                                        if (imageUrl != null && !imageUrl.isEmpty()){
                                            if (imageUrl.contains("http")){
                                                imageLoader.getMemoryCache().loadImage(imageView,
                                                        null,
                                                        imageUrl,imageView.getWidth(),
                                                        imageView.getHeight());
                                            }else{
                                                imageView.setImageBitmap(ImageUtil.decodeSampledFile(
                                                        imageUrl,
                                                        imageView.getHeight(),
                                                        imageView.getWidth()));
                                            }

                                            media = true;
                                        }
                                    }

                                }else{
                                    Log.e("FFLog","onViewCreated ==> imageview not visible type : "+formType);
                                }
                                // With nothing stored, the slot shows an add prompt: the oval mask
                                // variant, or the shared add icon.
                                if (!media){
                                    if (mediaShape == ShapeType.OVAL){
                                        imageView.setImageResource(R.drawable.form_vid_mask_add);
                                    }else{
                                        applyAddIcon(imageView);
                                    }
                                    imageView.setVisibility(View.VISIBLE);
                                    imageView.setOnClickListener(clickListener);
                                }
                            }else{
                                Log.e("FFLog","med card element is null : cid : "+MED_ID+" type : "+formType);
                            }
                        }
                    }
                    if (formJson.has("tid")){
                        textCards = formJson.getJSONArray("tid");
                        for (int i=0; i<textCards.length(); i++){
                            JSONObject textCard = textCards.getJSONObject(i);
                            String T_ID = textCard.getString("cid");
                            JSONObject cardElement = CardActivity.getTextItem(T_ID);
                            // Both stay 0 when the card element is missing, and the counters then
                            // get limit 0.
                            int maxChar = 0;
                            int maxLines = 0;
                            if (cardElement != null){
                                // The card element must have "text", "maxChar" and "maxLines". A
                                // missing key throws and stops this case's text parsing.
                                text = cardElement.getString("text");
                                maxChar = cardElement.getInt("maxChar");
                                maxLines = cardElement.getInt("maxLines");
                                if (text != null && !text.isEmpty()){
                                    JSONObject combine = textCard.getJSONObject("combine");
                                    JSONArray seq = combine.getJSONArray("seq");
                                    String conjunction = combine.getString("conj");
                                }
                            }

                            JSONObject type = textCard.getJSONObject("type");
                            if (type.has("normal")){
                                JSONArray normal = type.getJSONArray("normal");
                                for (int j=0; j<normal.length(); j++){
                                    t = normal.getJSONObject(j);
                                    int fid = t.getInt("fid");
                                    Log.e("FFLog","normal type : "+formType+" cid : "+T_ID+" fid : "+fid);
                                    switch(fid){
                                        case 1:
                                            // fid 1 is the name, 2 the father's name and 3 the
                                            // mother's name. Each watcher is attached before
                                            // setText, so loading the saved "desc" already passes
                                            // through it.
                                            nameWatcher = new CharacterCounter();
                                            nameWatcher.register(nameInput, nameGuide);
                                            nameWatcher.setLimit(maxChar);
                                            nameWatcher.updateViews();
                                            nameInput.addTextChangedListener(nameWatcher);

                                            // "hint" and "desc" are required keys. An empty hint
                                            // keeps the layout's own hint.
                                            String hint = t.getString("hint");
                                            text = t.getString("desc");
                                            nameInput.setText(text);

                                            nameInput.setMaxLines(maxLines);
                                            if (!hint.isEmpty()){
                                                nameInput.setHint(hint);
                                            }
                                            break;
                                        case 2:
                                            // Whichever of fid 2 or 3 comes first creates the
                                            // shared counter. The later setLimit call decides the
                                            // limit both fields share.
                                            if (parentNameWatcher == null){
                                                parentNameWatcher = new CharacterCounter();
                                            }
                                            parentNameWatcher.register(fatherNameInput, fatherNameGuide);
                                            parentNameWatcher.setLimit(maxChar);
                                            parentNameWatcher.updateViews();
                                            fatherNameInput.addTextChangedListener(parentNameWatcher);
                                            hint = t.getString("hint");
                                            fatherNameInput.setMaxLines(maxLines);
                                            text = t.getString("desc");
                                            fatherNameInput.setText(text);
                                            if (!hint.isEmpty()){
                                                fatherNameInput.setHint(hint);
                                            }

                                            fatherNameInput.setVisibility(View.VISIBLE);
                                            fatherNameGuide.setVisibility(View.VISIBLE);
                                            break;
                                        case 3:
                                            if (parentNameWatcher == null){
                                                parentNameWatcher = new CharacterCounter();
                                            }
                                            parentNameWatcher.register(motherNameInput, motherNameGuide);
                                            parentNameWatcher.setLimit(maxChar);
                                            parentNameWatcher.updateViews();
                                            motherNameInput.addTextChangedListener(parentNameWatcher);
                                            hint = t.getString("hint");
                                            motherNameInput.setMaxLines(maxLines);
                                            text = t.getString("desc");
                                            motherNameInput.setText(text);
                                            if (!hint.isEmpty()){
                                                motherNameInput.setHint(t.getString("hint"));
                                            }

                                            motherNameInput.setVisibility(View.VISIBLE);
                                            motherNameGuide.setVisibility(View.VISIBLE);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }catch(JSONException e){
                    Log.e("FFLog","onViewCreated called JSONException caught : "+e.getMessage());
                }catch(IllegalArgumentException e){
                    Log.e("FFLog","onViewCreated called IllegalArgumentException caught : "+e.getMessage());
                }

                TextView heading = (TextView) view.findViewById(R.id.detail_heading);
                // This comparison is exact while the switch above lowercased the type, so a type
                // spelled with capitals gets the "Groom's" heading.
                if (formType.equals("brideinfo")){
                    heading.setText(resources.getString(R.string.detail_heading,"Bride's"));
                }else{
                    heading.setText(resources.getString(R.string.detail_heading,"Groom's"));
                }
                break;
            case "eventinfo":
                eventNameInput = (EditText) view.findViewById(R.id.edit_event_name);
                eventNameGuide = (TextView) view.findViewById(R.id.edit_ename_guide);
                // Event form views. Each field is made visible only when its fid appears in the
                // JSON.
                choiceGroup = (RadioGroup) view.findViewById(R.id.edit_event_for);
                eventForTitle = (TextView) view.findViewById(R.id.event_for_title);
                choiceButton1 = (RadioButton) view.findViewById(R.id.radio1);
                choiceButton2 = (RadioButton) view.findViewById(R.id.radio2);
                eventDateView = (TextView) view.findViewById(R.id.event_date);
                eventTimeView = (TextView) view.findViewById(R.id.event_time);
                venueHeading = (TextView) view.findViewById(R.id.venue_heading);
                venueMapButton = (ImageButton) view.findViewById(R.id.venue_map);
                venueNameInput = (EditText) view.findViewById(R.id.edit_venue_name);
                venueNameGuide = (TextView) view.findViewById(R.id.edit_vname_guide);
                addressView = (TextView) view.findViewById(R.id.address);
                addressLine1Input = (EditText) view.findViewById(R.id.address_first_line);
                addressLine1Guide = (TextView) view.findViewById(R.id.address_fline_guide);
                addressLine2Input = (EditText) view.findViewById(R.id.address_second_line);
                // venue_map clicks go to this fragment's onClick, which handles the location
                // permission and the place picker.
                venueMapButton.setOnClickListener(this);
                addressLine2Guide = (TextView) view.findViewById(R.id.address_sline_guide);

                try{
                    if (formJson.has("tid")){
                        textCards = formJson.getJSONArray("tid");
                        for (int i=0; i<textCards.length(); i++){
                            JSONObject textCard = textCards.getJSONObject(i);
                            String T_ID = textCard.getString("cid");
                            JSONObject cardElement = CardActivity.getTextItem(T_ID);
                            if (cardElement != null){
                                text = cardElement.getString("text");
                                int maxChar = cardElement.getInt("maxChar");
                                int maxLines = cardElement.getInt("maxLines");
                                if (text != null && !text.isEmpty()){
                                    JSONObject combine = textCard.getJSONObject("combine");
                                    JSONArray seq = combine.getJSONArray("seq");
                                    String conjunction = combine.getString("conj");
                                    Log.e("FFConj","textView : "+text+" conj : "+conjunction+ "t");
                                }

                                JSONObject type = textCard.getJSONObject("type");
                                if (type.has("normal")){
                                    JSONArray normal = type.getJSONArray("normal");
                                    for (int j=0; j<normal.length(); j++){
                                        t = normal.getJSONObject(j);
                                        int fid = t.getInt("fid");
                                        Log.e("FFLog","normal type : "+formType+" cid : "+T_ID+" fid : "+fid);
                                        switch(fid){
                                            case 1:
                                                Log.e("ETBug","eventInfo : maxChar : "+maxChar+" maxLine : "+
                                                        maxLines+" cid : "+T_ID+" fid : "+fid);
                                                // fid 1 is the event name, 5 the venue name (with
                                                // its heading and map button), and 6 and 7 the
                                                // address lines.
                                                eventNameWatcher = new CharacterCounter();
                                                eventNameWatcher.register(eventNameInput, eventNameGuide);
                                                eventNameWatcher.setLimit(maxChar);
                                                eventNameWatcher.updateViews();
                                                eventNameInput.addTextChangedListener(eventNameWatcher);
                                                String hint = t.getString("hint");
                                                text = t.getString("desc");
                                                eventNameInput.setText(text);

                                                eventNameInput.setMaxLines(maxLines);
                                                if (!hint.isEmpty()){
                                                    eventNameInput.setHint(hint);
                                                }

                                                eventNameInput.setVisibility(View.VISIBLE);
                                                eventNameGuide.setVisibility(View.VISIBLE);
                                                break;
                                            case 5:
                                                Log.e("ETBug","eventInfo : maxChar : "+maxChar+" maxLine : "+
                                                        maxLines+" cid : "+T_ID+" fid : "+fid);
                                                venueNameWatcher = new CharacterCounter();
                                                venueNameWatcher.register(venueNameInput, venueNameGuide);
                                                venueNameWatcher.setLimit(maxChar);
                                                venueNameWatcher.updateViews();
                                                venueNameInput.addTextChangedListener(venueNameWatcher);
                                                hint = t.getString("hint");
                                                venueNameInput.setMaxLines(maxLines);
                                                text = t.getString("desc");
                                                venueNameInput.setText(text);
                                                if (!hint.isEmpty()){
                                                    venueNameInput.setHint(hint);
                                                }

                                                venueHeading.setVisibility(View.VISIBLE);
                                                venueNameInput.setVisibility(View.VISIBLE);
                                                venueMapButton.setVisibility(View.VISIBLE);
                                                venueNameGuide.setVisibility(View.VISIBLE);
                                                break;
                                            case 6:
                                                Log.e("ETBug","eventInfo : maxChar : "+maxChar+" maxLine : "+
                                                        maxLines+" cid : "+T_ID+" fid : "+fid);
                                                // Both address lines register on the same counter,
                                                // whose limit comes from the last card that sets it.
                                                if (addressWatcher == null){
                                                    addressWatcher = new CharacterCounter();
                                                }
                                                addressWatcher.register(addressLine1Input, addressLine1Guide);
                                                addressWatcher.setLimit(maxChar);
                                                addressWatcher.updateViews();
                                                addressLine1Input.addTextChangedListener(addressWatcher);
                                                hint = t.getString("hint");
                                                addressLine1Input.setMaxLines(maxLines);
                                                text = t.getString("desc");
                                                addressLine1Input.setText(text);
                                                if (!hint.isEmpty()){
                                                    addressLine1Input.setHint(hint);
                                                }

                                                addressView.setVisibility(View.VISIBLE);
                                                addressLine1Input.setVisibility(View.VISIBLE);
                                                addressLine1Guide.setVisibility(View.VISIBLE);
                                                break;
                                            case 7:
                                                Log.e("ETBug","eventInfo : maxChar : "+maxChar+" maxLine : "+
                                                        maxLines+" cid : "+T_ID+" fid : "+fid);
                                                if (addressWatcher == null){
                                                    addressWatcher = new CharacterCounter();
                                                }
                                                addressWatcher.register(addressLine2Input, addressLine2Guide);
                                                addressWatcher.setLimit(maxChar);
                                                addressWatcher.updateViews();
                                                addressLine2Input.addTextChangedListener(addressWatcher);
                                                hint = t.getString("hint");
                                                addressLine2Input.setMaxLines(maxLines);
                                                text = t.getString("desc");
                                                addressLine2Input.setText(text);
                                                if (!hint.isEmpty()){
                                                    addressLine2Input.setHint(hint);
                                                }

                                                addressView.setVisibility(View.VISIBLE);
                                                addressLine2Input.setVisibility(View.VISIBLE);
                                                addressLine2Guide.setVisibility(View.VISIBLE);
                                                break;
                                        }
                                    }
                                }

                                // fid 3 is the event date. Its "format" becomes dateFormat, and
                                // its "hint" is shown as the current text, so an uppercased date
                                // saved by proceed reappears. Tapping the view opens the date
                                // picker in clickListener.
                                if (type.has("date")){
                                    JSONArray noteDates = type.getJSONArray("date");
                                    for (int j=0; j<noteDates.length(); j++){
                                        t = noteDates.getJSONObject(j);
                                        int fid = t.getInt("fid");
                                        Log.e("FFLog","dateArray type : "+formType+" cid : "+T_ID+" fid : "+fid);
                                        switch(fid){
                                            case 3:
                                                if (calendarIcon == null){
                                                    calendarIcon = VectorDrawableCompat.create(
                                                            resources,
                                                            R.drawable.ic_calendar_24dp,
                                                            null);
                                                }
                                                dateFormat = t.getString("format");
                                                text = t.getString("hint");
                                                eventDateView.setText(text);
                                                eventDateView.setOnClickListener(clickListener);
                                                // The calendar icon is the top compound drawable, so
                                                // it sits above the date text.
                                                eventDateView.setCompoundDrawablesRelativeWithIntrinsicBounds(null,calendarIcon,null,null);
                                                eventDateView.setVisibility(View.VISIBLE);
                                                break;
                                        }
                                    }
                                }
                                if (type.has("time")){
                                    JSONArray noteTimes = type.getJSONArray("time");
                                    for (int k=0; k<noteTimes.length(); k++){
                                        t = noteTimes.getJSONObject(k);
                                        int fid = t.getInt("fid");
                                        Log.e("FFLog","timeArray type : "+formType+" cid : "+T_ID+" fid : "+fid);
                                        switch(fid){
                                            case 4:
                                                if (timeIcon == null){
                                                    // Converts 24dp to pixels, rounding to nearest by
                                                    // adding 0.5 before the int cast. Example: density
                                                    // 2.0 gives 48.5 and so 48; density 1.5 gives 36.5
                                                    // and so 36.
                                                    final int iconSize = (int) (TypedValue.applyDimension(
                                                            TypedValue.COMPLEX_UNIT_DIP,
                                                            24, resources.getDisplayMetrics())+0.5f);

                                                    // The time icon is rendered once as a bitmap of that
                                                    // size and reused.
                                                    timeIcon = new BitmapDrawable(resources,
                                                            ImageUtil.drawableToBitmap(R.drawable.ic_access_time_black_24dp,
                                                                resources,
                                                                iconSize,
                                                                iconSize,
                                                                null));
                                                }
                                                timeFormat = t.getString("format");
                                                String hint = t.getString("hint");
                                                eventTimeView.setText(hint);
                                                eventTimeView.setOnClickListener(clickListener);
                                                eventTimeView.setCompoundDrawablesWithIntrinsicBounds(null,timeIcon,null,null);
                                                eventTimeView.setVisibility(View.VISIBLE);
                                                break;
                                        }
                                    }
                                }
                                // fid 2 is the event choice. Only the first two labels get
                                // buttons; further labels stay in choices but have no button.
                                if (type.has("choices")){
                                    JSONArray noteChoices = type.getJSONArray("choices");
                                    for (int k=0; k<noteChoices.length(); k++){
                                        t = noteChoices.getJSONObject(k);
                                        int fid = t.getInt("fid");
                                        Log.e("FFLog","choiceArray type : "+formType+" cid : "+T_ID+" fid : "+fid);
                                        switch(fid){
                                            case 2:
                                                eventForTitle.setVisibility(View.VISIBLE);
                                                choiceGroup.setVisibility(View.VISIBLE);
                                                // Example: "A,B" splits to "A" and "B". split does
                                                // not trim, so "A, B" gives " B" with a leading
                                                // space.
                                                text = t.getString("choices");
                                                String[] splitChoices = text.split(",");
                                                choices = splitChoices;
                                                // "selection" must be an integer; it indexes choices
                                                // when proceed builds the text.
                                                selectedChoice = t.getInt("selection");
                                                for (int l=0; l<splitChoices.length; l++){
                                                    switch(l){
                                                        case 0:
                                                            choiceButton1.setVisibility(View.VISIBLE);
                                                            choiceButton1.setText(splitChoices[l]);
                                                            choiceButton1.setChecked(selectedChoice == 0);
                                                            choiceButton1.setOnClickListener(clickListener);
                                                            break;
                                                        case 1:
                                                            choiceButton2.setVisibility(View.VISIBLE);
                                                            choiceButton2.setText(splitChoices[l]);
                                                            // The saved selection starts out checked.
                                                            choiceButton2.setChecked(selectedChoice == 1);
                                                            choiceButton2.setOnClickListener(clickListener);
                                                            break;
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }catch(JSONException e){
                    Log.e("FFLog","onViewCreated called JSONException caught : "+e.getMessage());
                }
                // event forms also carry the media card handled below
            case "cmedia":
                // Here "shape" is required, unlike the bride and groom case. An empty "mid" array
                // throws at getJSONObject(0), and both JSONExceptions reach the catch below.
                videoView = (GifVideoView) view.findViewById(R.id.video);
                imageView = (ImageView) view.findViewById(R.id.image);
                try{
                    if (formJson.has("mid")){
                        mediaCards = formJson.getJSONArray("mid");
                        JSONObject mediaCard = mediaCards.getJSONObject(0);
                        String MED_ID = mediaCard.getString("cid");
                        JSONObject cardElement = CardActivity.getMidItem(MED_ID);
                        if (cardElement != null){
                            Log.e("FFLog","med card element is not null : cid : "+MED_ID+" type : "+formType);
                            text = cardElement.getString("shape");
                            mediaShape = ShapeType.valueOf(text.toUpperCase());
                            double relW = cardElement.getDouble("relw");
                            double width = CardActivity.getWidth2();
                            mediaWidth = relW * width;
                            double relH = cardElement.getDouble("relh");
                            double height = CardActivity.getHeight2();
                            mediaHeight = relH * height;
                            boolean media = false;
                            if (cardElement.has("vurl")){
                                videoUrl = cardElement.getString("vurl");
                                if (videoUrl != null && !videoUrl.isEmpty()){
                                    Log.e("FFLog","videoview should be visible");
                                    videoView.setVisibility(View.VISIBLE);
                                    videoView.setOnPreparedListener(preparedListener);
                                    videoView.setOnTouchListener(touchListener);
                                    if (videoUrl.contains("http")){
                                        imageLoader.getMemoryCache().loadGifVideo(videoView,videoUrl);
                                        Log.e("VSTag","onViewCreated not setting vurl type : "+formType+" selected : ");
                                    }else{
                                        videoView.setVideoPath(videoUrl);
                                    }
                                    if (mediaShape == ShapeType.OVAL){
                                        imageView.setImageResource(R.drawable.form_vid_mask);
                                        imageView.setVisibility(View.VISIBLE);
                                        imageView.setOnClickListener(clickListener);
                                    }

                                    media = true;
                                }
                            }
                            if (!media){
                                Log.e("FFLog","imageview should be visible");
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setOnClickListener(clickListener);
                                int bgds = mediaShape == ShapeType.RECTANGLE
                                    ? R.drawable.rect_photo_place_holder
                                    : R.drawable.circle_photo_place_holder;
                                imageView.setBackgroundResource(bgds);
                                if (cardElement.has("imurl")){
                                    imageUrl = cardElement.getString("imurl");
                                    if (imageUrl != null && !imageUrl.isEmpty()){
                                        if (imageUrl.contains("http")){
                                            imageLoader.getMemoryCache().loadImage(imageView,
                                                null,
                                                imageUrl,imageView.getWidth(),
                                                imageView.getHeight());
                                        }else{
                                            imageView.setImageBitmap(ImageUtil.decodeSampledFile(
                                                imageUrl,
                                                imageView.getHeight(),
                                                imageView.getWidth()));
                                        }

                                        media = true;
                                    }
                                }

                            }
                            if (!media){
                                if (mediaShape == ShapeType.OVAL){
                                    imageView.setImageResource(R.drawable.form_vid_mask_add);
                                }else{
                                    applyAddIcon(imageView);
                                }
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setOnClickListener(clickListener);
                            }
                        }
                    }
                }catch(JSONException e){
                    Log.e("FFLog","onViewCreated called JSONException caught : "+e.getMessage());
                }
                break;
            case "noteinfo":
                // Note form. fid 1 shows the welcome note with detail_heading, and fid 2 the
                // invitation note with detail_heading2. Each heading appears only when its field
                // is listed.
                detailHeadingView = (TextView) view.findViewById(R.id.detail_heading);
                detailHeading2View = (TextView) view.findViewById(R.id.detail_heading2);
                welcomeNoteInput = (EditText) view.findViewById(R.id.edit_wn);
                welcomeNoteGuide = (TextView) view.findViewById(R.id.edit_wn_guide);
                inviteNoteInput = (EditText) view.findViewById(R.id.edit_in);
                inviteNoteGuide = (TextView) view.findViewById(R.id.edit_in_guide);

                try{
                    if (formJson.has("tid")){
                        textCards = formJson.getJSONArray("tid");
                        for (int i=0; i<textCards.length(); i++){
                            JSONObject textCard = textCards.getJSONObject(i);
                            String T_ID = textCard.getString("cid");
                            JSONObject cardElement = CardActivity.getTextItem(T_ID);
                            if (cardElement != null){
                                String wnText = cardElement.getString("text");
                                int maxChar = cardElement.getInt("maxChar");
                                int maxLines = cardElement.getInt("maxLines");
                                if (wnText != null && !wnText.isEmpty()){
                                    JSONObject combine = textCard.getJSONObject("combine");
                                    JSONArray seq = combine.getJSONArray("seq");
                                    String conjunction = combine.getString("conj");
                                }

                                JSONObject type = textCard.getJSONObject("type");
                                if (type.has("normal")){
                                    JSONArray normal = type.getJSONArray("normal");
                                    for (int j=0; j<normal.length(); j++){
                                        t = normal.getJSONObject(j);
                                        int fid = t.getInt("fid");
                                        Log.e("FFLog","type : "+formType+" cid : "+T_ID+" fid : "+fid);
                                        switch(fid){
                                            case 1:
                                                    // A new counter per note, limited by its own card's
                                                    // maxChar. Both are attached before the saved "desc"
                                                    // is set.
                                                    welcomeNoteWatcher = new CharacterCounter();
                                                    welcomeNoteWatcher.register(welcomeNoteInput, welcomeNoteGuide);
                                                    welcomeNoteWatcher.setLimit(maxChar);
                                                    welcomeNoteWatcher.updateViews();
                                                    welcomeNoteInput.addTextChangedListener(welcomeNoteWatcher);
                                                    text = t.getString("desc");
                                                    String hint = t.getString("hint");
                                                    welcomeNoteInput.setText(text);
                                                    welcomeNoteInput.setMaxLines(maxLines);
                                                    if (!hint.isEmpty()){
                                                        welcomeNoteInput.setHint(hint);
                                                    }
                                                    detailHeadingView.setVisibility(View.VISIBLE);
                                                    welcomeNoteInput.setVisibility(View.VISIBLE);
                                                    welcomeNoteGuide.setVisibility(View.VISIBLE);
                                                break;
                                            case 2:
                                                inviteNoteWatcher = new CharacterCounter();
                                                inviteNoteWatcher.register(inviteNoteInput, inviteNoteGuide);
                                                inviteNoteWatcher.setLimit(maxChar);
                                                inviteNoteWatcher.updateViews();
                                                inviteNoteInput.addTextChangedListener(inviteNoteWatcher);
                                                hint = t.getString("hint");
                                                text = t.getString("desc");
                                                inviteNoteInput.setText(text);
                                                inviteNoteInput.setMaxLines(maxLines);
                                                if (!hint.isEmpty()){
                                                    inviteNoteInput.setHint(hint);
                                                }
                                                inviteNoteInput.setVisibility(View.VISIBLE);
                                                inviteNoteGuide.setVisibility(View.VISIBLE);
                                                detailHeading2View.setVisibility(View.VISIBLE);
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }catch(JSONException e){
                    Log.e("FFLog","JSONException caught : "+e.getMessage());
                }


                break;
            default:
                // any other form type is built from its JSON description
                parentLayout = (ConstraintLayout) view.findViewById(R.id.parent);
                try{
                    formJson.has("tid");
                    formJson.has("mid");
                    // Id of the lowest view added so far; 0 means the parent top. Each helper call
                    // below anchors to it and then usually moves it.
                    int topRefViewId;
                    // "title" is required. An empty title leaves the first element at the parent
                    // top.
                    String title = formJson.getString("title");
                    if (title != null && !title.isEmpty()){
                        topRefViewId = View.generateViewId();
                        int titleTextSize = resources.getDimensionPixelSize(R.dimen.form_head_text_size);
                        int leftMargin = resources.getDimensionPixelSize(R.dimen.form_elem_horizontal_parent_margin);
                        int topMargin = resources.getDimensionPixelSize(R.dimen.form_elem_top_margin_large);
                        // Reference 0 makes addTextView place the title at the parent's top-left
                        // using the parent margins.
                        addTextView(activity, topRefViewId, titleTextSize, 0, 0, leftMargin, topMargin,
                                Typeface.BOLD, 0, Color.BLACK, title, 3, false);
                        Log.e("FFLog","FormTitle : "+title+" leftMargin : "+leftMargin+" topMargin : "+topMargin);
                        Log.e("FFLog","adding titleView : "+title+" topRefViewId : "+topRefViewId);
                    }else{
                        topRefViewId = 0;
                    }

                    if (formJson.has("mid")){
                        mediaCards = formJson.getJSONArray("mid");
                        int medLen = mediaCards.length();
                        if (medLen > 0){
                            // Reused lists are cleared so a rebuilt view does not keep items bound
                            // to the views of an earlier build.
                            if (mediaList == null){
                                mediaList = new LinkedList<>();
                            }else{
                                mediaList.clear();
                            }
                            // Entries without a card element are skipped. The rest get a video
                            // view and an image view at the same anchor, with ids from
                            // generateMediaViewId because a tap launches the picker with those ids
                            // as request codes.
                            for (int i=0; i<medLen; i++){
                                JSONObject mediaCard = mediaCards.getJSONObject(i);
                                String MED_ID = mediaCard.getString("cid");
                                JSONObject cardElement = CardActivity.getMidItem(MED_ID);
                                if (cardElement == null){
                                    continue;
                                }
                                MediaItem mediaItem = new MediaItem(MED_ID);
                                if (cardElement.has("shape")){
                                    mediaItem.shape = ShapeType.valueOf(cardElement.getString("shape").toUpperCase());
                                }else{
                                    mediaItem.shape = ShapeType.RECTANGLE;
                                }
                                // Target size sent to the picker: relative width and height times
                                // CardActivity.getWidth2 and getHeight2.
                                mediaItem.width = cardElement.getDouble("relw") * CardActivity.getWidth2();
                                mediaItem.height = cardElement.getDouble("relh") * CardActivity.getHeight2();
                                int mediaSize = resources.getDimensionPixelSize(R.dimen.form_bg_media_dimen);
                                int topMargin = resources.getDimensionPixelSize(R.dimen.form_elem_top_margin_large);
                                int leftMargin = resources.getDimensionPixelSize(R.dimen.form_elem_horizontal_parent_margin);
                                int videoId = generateMediaViewId();
                                int imageId = generateMediaViewId();
                                GifVideoView mediaVideoView = addGifVideoView(activity, videoId,
                                        mediaSize, mediaSize, leftMargin, topMargin, topRefViewId);
                                mediaItem.bindImageView(addImageView(activity, imageId,
                                        mediaSize, mediaSize, leftMargin, topMargin, topRefViewId));
                                mediaItem.bindVideoView(mediaVideoView);
                                Log.e("FFLog","adding vidView : "+videoId+" imgView : "+imageId);
                                String fieldTitle = mediaCard.has("fTitle") ? mediaCard.getString("fTitle") : null;
                                // Later views anchor to the image, which shares its top with the
                                // video.
                                topRefViewId = imageId;
                                if (fieldTitle != null && !fieldTitle.isEmpty()){
                                    int titleId = View.generateViewId();
                                    int titleTextSize = resources.getDimensionPixelSize(R.dimen.form_guide_text_size);
                                    int horizMargin = resources.getDimensionPixelSize(R.dimen.general_view_desc_text_margin);
                                    int horizParentMargin = resources.getDimensionPixelSize(R.dimen.form_elem_horizontal_parent_margin);
                                    // The optional field title sits right of the image and is
                                    // vertically centred on it (relPos 1, aligned).
                                    addTextView(activity, titleId, titleTextSize, horizMargin, 0, horizParentMargin, 0,
                                            0, imageId, Color.BLACK, fieldTitle, 1, true);
                                    Log.e("FFLog","adding fTitle : "+titleId);
                                    Log.e("FFLog","FTitle : "+fieldTitle+" horizParentMargin : "+horizParentMargin+" horizMargin : "+horizMargin);
                                }

                                boolean media = false;
                                // Same precedence as the fixed slots: a non-empty "vurl" shows
                                // video, otherwise the stored image or a placeholder.
                                if (cardElement.has("vurl")){
                                    mediaItem.videoUrl = cardElement.getString("vurl");
                                    if (mediaItem.videoUrl != null && !mediaItem.videoUrl.isEmpty()){
                                        mediaItem.videoView.setVisibility(View.VISIBLE);
                                        if (mediaItem.videoUrl.contains("http")){
                                            imageLoader.getMemoryCache().loadGifVideo(mediaItem.videoView,mediaItem.videoUrl);
                                            Log.e("VSTag","onViewCreated genericForm not setting vurl type : "+formType+" selected : ");
                                        }else{
                                            mediaItem.videoView.setVideoPath(mediaItem.videoUrl);
                                        }
                                        if (mediaItem.shape == ShapeType.OVAL){
                                            mediaItem.imageView.setImageResource(R.drawable.form_vid_mask);
                                            mediaItem.imageView.setVisibility(View.VISIBLE);
                                        }
                                        media = true;
                                    }
                                }
                                if (!media){
                                    mediaItem.imageView.setVisibility(View.VISIBLE);
                                    int bgds = mediaItem.shape == ShapeType.RECTANGLE
                                            ? R.drawable.rect_photo_place_holder
                                            : R.drawable.circle_photo_place_holder;
                                    mediaItem.imageView.setBackgroundResource(bgds);
                                    if (cardElement.has("imurl")){
                                        mediaItem.imageUrl = cardElement.getString("imurl");
                                        if (mediaItem.imageUrl != null && !mediaItem.imageUrl.isEmpty()){
                                            if (mediaItem.imageUrl.contains("http")){
                                                imageLoader.getMemoryCache().loadImage(mediaItem.imageView,
                                                        null,
                                                        mediaItem.imageUrl,mediaItem.imageView.getWidth(),
                                                        mediaItem.imageView.getHeight());
                                            }else{
                                                mediaItem.imageView.setImageBitmap(ImageUtil.decodeSampledFile(
                                                        mediaItem.imageUrl,
                                                        mediaItem.imageView.getHeight(),
                                                        mediaItem.imageView.getWidth()));
                                            }
                                            media = true;
                                        }
                                    }
                                }
                                if (!media){
                                    if (mediaItem.shape == ShapeType.OVAL){
                                        mediaItem.imageView.setImageResource(R.drawable.form_vid_mask_add);
                                    }else{
                                        applyAddIcon(mediaItem.imageView);
                                    }
                                    mediaItem.imageView.setVisibility(View.VISIBLE);
                                }
                                Log.e("FFLog","adding formMedia!!!");
                                mediaList.add(mediaItem);
                            }
                        }
                    }

                    int[] mapFieldIds;
                    MapInfo mapInfo;
                    // The "map" array lists the fids a picked place fills. Position 0 takes the
                    // place name, 1 the trimmed address line and 2 "city, state".
                    if (formJson.has("map")){
                        JSONArray map = formJson.getJSONArray("map");
                        int mapLen = map.length();
                        mapFieldIds = new int[mapLen];
                        for (int i=0; i<mapLen; i++){
                            mapFieldIds[i] = map.getInt(i);
                        }
                        if (mapInfoList == null){
                            mapInfoList = new LinkedList<>();
                        }else{
                            mapInfoList.clear();
                        }
                        mapInfo = new MapInfo(mapFieldIds);
                        mapInfoList.add(mapInfo);
                    }else{
                        mapInfo = null;
                        mapFieldIds = null;
                    }

                    // Each text card becomes a TextCard. Its normal fields share one
                    // CharacterCounter limited by the card's maxChar. Each field is an optional
                    // title, an EditText and a guide TextView stacked under topRefViewId.
                    if (formJson.has("tid")){
                        textCards = formJson.getJSONArray("tid");
                        int textLen = textCards.length();
                        if (textLen > 0){
                            if (textGroupList == null){
                                textGroupList = new LinkedList<>();
                            }else{
                                textGroupList.clear();
                            }
                            for (int i=0; i<textLen; i++){
                                JSONObject textCard = textCards.getJSONObject(i);
                                String T_ID = textCard.getString("cid");
                                JSONObject cardElement = CardActivity.getTextItem(T_ID);
                                if (cardElement == null){
                                    continue;
                                }
                                TextCard textGroup = new TextCard(T_ID);
                                cardElement.getString("text");
                                int maxChar = cardElement.getInt("maxChar");
                                int maxLines = cardElement.getInt("maxLines");
                                JSONObject combine = textCard.getJSONObject("combine");
                                // The sequence is fixed here. updateCardText reads each fid in it
                                // from the card's value sources, so every fid in "seq" needs a
                                // matching entry in one of the "type" lists.
                                textGroup.setSequence(combine.getString("conj"), combine.getJSONArray("seq"));
                                JSONObject type = textCard.getJSONObject("type");

                                if (type.has("normal")){
                                    JSONArray normal = type.getJSONArray("normal");
                                    if (normal.length() > 0){
                                        // One counter per card, limited by the card element's
                                        // maxChar and shared by all its normal fields.
                                        CharacterCounter counter = new CharacterCounter();
                                        counter.setLimit(maxChar);
                                        for (int j=0; j<normal.length(); j++){
                                            TextInput input = new TextInput();
                                            t = normal.getJSONObject(j);
                                            int fid = t.getInt("fid");
                                            String fieldTitle = t.has("fTitle") ? t.getString("fTitle") : null;
                                            input.value = t.getString("desc");
                                            String hint = t.has("hint") ? t.getString("hint") : null;
                                            boolean hasTitle = false;
                                            // Where the EditText and map button attach: the
                                            // field's own title when it has one, otherwise the
                                            // previous view.
                                            int fieldTopRef = topRefViewId;
                                            if (fieldTitle != null && !fieldTitle.isEmpty()){
                                                int titleId = View.generateViewId();
                                                int titleTextSize = resources.getDimensionPixelSize(R.dimen.form_event_subhead_text_size);
                                                int leftMargin = resources.getDimensionPixelSize(R.dimen.form_elem_horizontal_parent_margin);
                                                int topMargin = resources.getDimensionPixelSize(R.dimen.form_event_elem_top_margin_small);
                                                int parentTopMargin = resources.getDimensionPixelSize(R.dimen.form_wn_top_margin);
                                                addTextView(activity, titleId, titleTextSize, 0, topMargin, leftMargin,
                                                        parentTopMargin, Typeface.BOLD, topRefViewId, Color.BLACK,
                                                        fieldTitle, 3, false);
                                                Log.e("FFLog","FTitle : "+fieldTitle+" leftMargin : "+leftMargin+" horizMargin : 0");
                                                Log.e("FFLog","adding normal Text title : "+fieldTitle+" topRefViewId : "+titleId);
                                                hasTitle = true;
                                                fieldTopRef = titleId;
                                            }
                                            boolean hasMapButton = false;
                                            // A field listed in "map" is registered with mapInfo
                                            // so a picked place can set its text.
                                            if (mapInfo != null && mapInfo.containsField(fid)){
                                                mapInfo.addInput(fid, input);
                                                // the map button sits beside the first field of the address group
                                                if (fid == mapFieldIds[0]){
                                                    int mapButtonId = View.generateViewId();
                                                    int mapLeftMargin = resources.getDimensionPixelSize(R.dimen.map_left_margin);
                                                    mapInfo.bindButton(addImageButton(activity, mapButtonId,
                                                            mapLeftMargin, 0, 0, 0, fieldTopRef));
                                                    hasMapButton = true;
                                                }
                                            }
                                            int editId = View.generateViewId();
                                            int fieldTextSize = resources.getDimensionPixelSize(R.dimen.form_field_text_size_normal);
                                            int margin = resources.getDimensionPixelSize(R.dimen.form_elem_horizontal_parent_margin);
                                            // With a title and no map button the gap is 0, so the
                                            // field sits right under its title. With a map button,
                                            // or with no title, the small event margin applies.
                                            int topMargin = hasTitle && !hasMapButton ? 0
                                                    : resources.getDimensionPixelSize(R.dimen.form_event_elem_top_margin_small);
                                            int parentTopMargin = resources.getDimensionPixelSize(R.dimen.form_wn_top_margin);
                                            EditText editText = addEditText(activity, editId, fieldTextSize,
                                                    margin, margin, topMargin, parentTopMargin, fieldTopRef, null, null);
                                            editText.setMaxLines(maxLines);
                                            editText.setText(input.value);
                                            if (hint != null && !hint.isEmpty()){
                                                editText.setHint(hint);
                                            }
                                            Log.e("FFLog","adding normal Text field hint : "+hint+" topRefViewId : "+editId+" desc : "+input.value);
                                            int guideId = View.generateViewId();
                                            int guideTextSize = resources.getDimensionPixelSize(R.dimen.form_guide_text_size);
                                            // getColor with a Theme argument exists from
                                            // Marshmallow on; older releases use the one-argument
                                            // form.
                                            int guideColor = AppUtils.isAtLeastMarshmallow()
                                                    ? resources.getColor(R.color.gray_70, null)
                                                    : resources.getColor(R.color.gray_70);
                                            // The guide, not the EditText, becomes the anchor, so
                                            // the next field goes under the guide.
                                            topRefViewId = guideId;
                                            // The guide starts with no text and is placed under
                                            // the EditText at the left margin.
                                            TextView guide = addTextView(activity, guideId, guideTextSize, 0, 0,
                                                    margin, 0, 0, editId, guideColor, null, 3, false);
                                            counter.register(editText, guide);
                                            editText.addTextChangedListener(counter);
                                            Log.e("FFLog","adding normal Text field guide : topRefViewId : "+topRefViewId);
                                            input.bind(editText, guide);
                                            textGroup.addNormalText(fid, input, t);
                                        }
                                        // Called once after all of the card's fields are
                                        // registered, so the shared counter's views reflect every
                                        // loaded value.
                                        counter.updateViews();
                                        textGroup.addWatcher(counter);
                                    }
                                }

                                // dateIds keeps the date view ids so each time can sit beside the
                                // date with the same index. dateLen stays 0 when the card has no
                                // dates.
                                int[] dateIds = null;
                                int dateLen = 0;
                                if (type.has("date")){
                                    JSONArray dates = type.getJSONArray("date");
                                    dateLen = dates.length();
                                    if (dateLen > 0){
                                        dateIds = new int[dateLen];
                                        if (calendarIcon == null){
                                            calendarIcon = VectorDrawableCompat.create(resources,
                                                    R.drawable.ic_calendar_24dp, null);
                                        }
                                        for (int j=0; j<dateLen; j++){
                                            DateTimeField dateField = new DateTimeField();
                                            t = dates.getJSONObject(j);
                                            int fid = t.getInt("fid");
                                            // "hint" is optional and becomes the shown text, while
                                            // "format" is required.
                                            dateField.hint = t.has("hint") ? t.getString("hint") : null;
                                            dateField.format = t.getString("format");
                                            dateField.isDate = true;
                                            String fieldTitle = t.has("fTitle") ? t.getString("fTitle") : null;
                                            if (fieldTitle != null && !fieldTitle.isEmpty()){
                                                int titleId = View.generateViewId();
                                                int titleTextSize = resources.getDimensionPixelSize(R.dimen.form_event_subhead_text_size);
                                                int leftMargin = resources.getDimensionPixelSize(R.dimen.form_elem_horizontal_parent_margin);
                                                int topMargin = resources.getDimensionPixelSize(R.dimen.form_event_elem_top_margin);
                                                int parentTopMargin = resources.getDimensionPixelSize(R.dimen.form_wn_top_margin);
                                                addTextView(activity, titleId, titleTextSize, 0, topMargin, leftMargin,
                                                        parentTopMargin, Typeface.BOLD, topRefViewId, Color.BLACK,
                                                        fieldTitle, 3, false);
                                                Log.e("FFLog","FTitle : "+fieldTitle+" leftMargin : "+leftMargin+" horizMargin : 0");
                                                Log.e("FFLog","adding date title : "+fieldTitle+" topRefViewId : "+titleId);
                                                topRefViewId = titleId;
                                            }
                                            // The first date goes under topRefViewId and each
                                            // later date under the previous date view.
                                            // topRefViewId moves only to date titles, never to
                                            // date views, so a later date's title is placed under
                                            // that earlier anchor.
                                            int prev = j - 1;
                                            dateIds[j] = View.generateViewId();
                                            int dateTextSize = resources.getDimensionPixelSize(R.dimen.form_event_date_time_text_size);
                                            int leftMargin = resources.getDimensionPixelSize(R.dimen.form_elem_horizontal_parent_margin);
                                            int topMargin = resources.getDimensionPixelSize(R.dimen.form_event_elem_top_margin);
                                            int parentTopMargin = resources.getDimensionPixelSize(R.dimen.form_wn_top_margin);
                                            TextView dateView = addTextView(activity, dateIds[j], dateTextSize, 0,
                                                    topMargin, leftMargin, parentTopMargin, 0,
                                                    prev < 0 ? topRefViewId : dateIds[prev], Color.BLACK,
                                                    dateField.hint, 3, false);
                                            dateView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, calendarIcon, null, null);
                                            textGroup.addDateTime(fid, dateField, t);
                                            dateField.bind(dateView);
                                            Log.e("FFLog","adding date text hint : "+dateField.hint);
                                        }
                                    }
                                }

                                int[] timeIds = null;
                                if (type.has("time")){
                                    JSONArray times = type.getJSONArray("time");
                                    int timeLen = times.length();
                                    if (timeLen > 0){
                                        timeIds = new int[timeLen];
                                        // The time icon is built once as a bitmap, 24dp rounded to
                                        // whole pixels, and shared by every time view.
                                        if (timeIcon == null){
                                            final int iconSize = (int) (TypedValue.applyDimension(
                                                    TypedValue.COMPLEX_UNIT_DIP,
                                                    24, resources.getDisplayMetrics())+0.5f);
                                            timeIcon = new BitmapDrawable(resources,
                                                    ImageUtil.drawableToBitmap(R.drawable.ic_access_time_black_24dp,
                                                            resources,
                                                            iconSize,
                                                            iconSize,
                                                            null));
                                        }
                                        for (int j=0; j<timeLen; j++){
                                            DateTimeField timeField = new DateTimeField();
                                            t = times.getJSONObject(j);
                                            int fid = t.getInt("fid");
                                            timeField.hint = t.has("hint") ? t.getString("hint") : null;
                                            timeField.format = t.getString("format");
                                            timeField.isDate = false;
                                            timeIds[j] = View.generateViewId();
                                            int timeTextSize = resources.getDimensionPixelSize(R.dimen.form_event_date_time_text_size);
                                            int leftMargin = resources.getDimensionPixelSize(R.dimen.form_elem_horizontal_parent_margin);
                                            int topMargin = resources.getDimensionPixelSize(R.dimen.form_event_elem_top_margin);
                                            int parentTopMargin = resources.getDimensionPixelSize(R.dimen.form_wn_top_margin);
                                            // Example: dates d0 and d1 with times t0 and t1. Both
                                            // times find a date with the same index, so t0 sits
                                            // right of d0 and t1 right of d1, each vertically
                                            // centred. A third time t2 would have no partner date
                                            // and go below topRefViewId.
                                            TextView timeView;
                                            // a time with a matching date sits to the right of that date
                                            if (j < dateLen){
                                                timeView = addTextView(activity, timeIds[j], timeTextSize, 0, 0,
                                                        leftMargin, parentTopMargin, 0, dateIds[j], Color.BLACK,
                                                        timeField.hint, 1, true);
                                            }else{
                                                timeView = addTextView(activity, timeIds[j], timeTextSize, 0,
                                                        topMargin, leftMargin, parentTopMargin, 0, topRefViewId,
                                                        Color.BLACK, timeField.hint, 3, false);
                                            }
                                            Log.e("FFLog","adding time text hint : "+timeField.hint);
                                            timeView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, timeIcon, null, null);
                                            textGroup.addDateTime(fid, timeField, t);
                                            timeField.bind(timeView);
                                        }
                                    }
                                }

                                // The next anchor is the last view of the longer column. Example:
                                // 2 dates and 1 time anchor on dateIds[1]; 1 date and 2 times
                                // anchor on timeIds[1]. With equal counts the last time is used,
                                // which sits beside the last date.
                                int dateCount = dateIds != null ? dateIds.length : 0;
                                int timeCount = timeIds != null ? timeIds.length : 0;
                                // Following views are anchored to the last date or time view.
                                if (dateCount > timeCount){
                                    topRefViewId = dateIds[dateCount - 1];
                                }else if (timeCount > 0){
                                    topRefViewId = timeIds[timeCount - 1];
                                }

                                if (type.has("choices")){
                                    JSONArray noteChoices = type.getJSONArray("choices");
                                    for (int j=0; j<noteChoices.length(); j++){
                                        t = noteChoices.getJSONObject(j);
                                        ChoiceField choiceField = new ChoiceField();
                                        int fid = t.getInt("fid");
                                        String fieldTitle = t.has("fTitle") ? t.getString("fTitle") : null;
                                        // Labels split on commas. "selection" is the initially
                                        // checked index and the value getValue starts from.
                                        choiceField.choices = t.getString("choices").split(",");
                                        choiceField.selectedIndex = t.getInt("selection");
                                        if (choiceField.choices.length > 0){
                                            int groupTopRef = topRefViewId;
                                            if (fieldTitle != null && !fieldTitle.isEmpty()){
                                                int titleId = View.generateViewId();
                                                int titleTextSize = resources.getDimensionPixelSize(R.dimen.form_event_subhead_text_size);
                                                int leftMargin = resources.getDimensionPixelSize(R.dimen.form_elem_horizontal_parent_margin);
                                                int topMargin = resources.getDimensionPixelSize(R.dimen.form_event_elem_top_margin);
                                                int parentTopMargin = resources.getDimensionPixelSize(R.dimen.form_wn_top_margin);
                                                addTextView(activity, titleId, titleTextSize, 0, topMargin, leftMargin,
                                                        parentTopMargin, Typeface.BOLD, topRefViewId, Color.BLACK,
                                                        fieldTitle, 3, false);
                                                Log.e("FFLog","FTitle : "+fieldTitle+" leftMargin : "+leftMargin+" horizMargin : 0");
                                                Log.e("FFLog","adding choiceText title : "+fieldTitle+" topRefViewId : "+titleId);
                                                groupTopRef = titleId;
                                            }
                                            // Each choice group becomes the new anchor, so several
                                            // choice fields stack downward.
                                            topRefViewId = addRadioGroup(activity, choiceField, groupTopRef);
                                            textGroup.addChoice(fid, choiceField, t);
                                            Log.e("FFLog","adding choiceText topRefViewId : "+topRefViewId);
                                        }
                                    }
                                }
                                // Cards with no card element were skipped above, so this list can
                                // be shorter than "tid".
                                textGroupList.add(textGroup);
                            }
                        }
                    }

                    // When the form added any views, the proceed button is pinned below the lowest
                    // one; otherwise it keeps its layout position.
                    if (topRefViewId > 0){
                        int proceedTopMargin = resources.getDimensionPixelSize(R.dimen.form_proceed_btn_top_margin);
                        ConstraintSet proceedSet = new ConstraintSet();
                        proceedSet.clone(parentLayout);
                        proceedSet.connect(R.id.proceed, ConstraintSet.TOP, topRefViewId,
                                ConstraintSet.BOTTOM, proceedTopMargin);
                        proceedSet.applyTo(parentLayout);
                        parentLayout.invalidate();
                    }
                }catch(JSONException e){
                    Log.e("FFLog","JSONException caught while parsing form : "+e.getMessage());
                }
        }
    }

    /**
     * Contract for the hosting activity. It supplies a form's JSON by position after recreation,
     * reports through canPickMedia whether media pickers may open, and receives onFormReady when
     * proceed's checks pass and no edit exit has already finished the activity.
     */
    public interface FormHost{

        JSONObject getFormJson(int position);

        boolean canPickMedia();

        void onFormReady();

    }

    /**
     * Loading state does not change this form, so the LoadingListener hook does nothing.
     */
    @Override
    public void setLoading(boolean loading) {

    }

    /**
     * Ties a generated form's map button to the text inputs named in "map". A click asks for
     * coarse location and then opens GooglePlacesActivity. The place result becomes a name, an
     * address line and "city, state", written into the inputs by their position in fieldIds, and
     * the fragment's mapUrl is updated the same way as for the fixed event form.
     */
    class MapInfo implements View.OnClickListener{

        /**
         * fids in "map" order; the position decides which value each input receives.
         */
        private int[] fieldIds;
        /**
         * fid-to-input map, filled by addInput as the fields are built.
         */
        private SparseArray<TextInput> inputs;
        /**
         * The bound map button. Its id is matched against the permission request code in
         * onPermissionResult.
         */
        private View view;

        public MapInfo(int[] fieldIds){
            this.fieldIds = fieldIds;
        }

        void addInput(int fid, TextInput input){
            if (inputs == null) inputs = new SparseArray<>();
            inputs.put(fid,input);
        }

        boolean containsField(int fid){
            for(int i=0; i<fieldIds.length;i++){
                if (fid == fieldIds[i]) return true;
            }
            return false;
        }

        /**
         * Claims every PLACE_PICKER_REQUEST result, cancelled or not, and no other code. The
         * caller stops offering the result once one MapInfo returns true.
         */
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
            boolean ret = requestCode == PLACE_PICKER_REQUEST;
            Log.e("MapInLog","onActivityResult called ret : "+ret);
            if (ret && resultCode == Activity.RESULT_OK){
                Place place = data.getParcelableExtra("places");
                if(place == null) {
                    return ret;
                }
                LatLng latLng = place.getLatLng();
                mapUrl = "https://maps.google.com/?q="
                        +latLng.latitude+","+latLng.longitude+
                        "&ll="+latLng.latitude+","+latLng.longitude+"&z=17";

                final Geocoder geoCoder = new Geocoder(getContext(), Locale.getDefault());
                try {
                    List<Address> addresses = geoCoder.getFromLocation(
                            latLng.latitude,
                            latLng.longitude,
                            5);
                    if (addresses != null) {
                        String city, state, address, url;
                        city = state = address = null;
                        // Same scan as the fixed event form: each part comes from the first
                        // address that has it, and the loop stops at the first address where all
                        // three are known.
                        for (Address addr : addresses) {
                            if (TextUtils.isEmpty(address)){
                                address = addr.getAddressLine(0);
                            }
                            if (TextUtils.isEmpty(city)){
                                city = addr.getLocality();
                            }
                            if (TextUtils.isEmpty(state)){
                                state = addr.getAdminArea();
                            }
                            if (TextUtils.isEmpty(address) || TextUtils.isEmpty(city) || TextUtils.isEmpty(state)) continue;
                            url = addr.getUrl();
                            if (url == null){
                                Log.e("Place","Generating URL : ");
                                url = "https://maps.google.com/?q="
                                        + URLEncoder.encode(address,"utf-8")+
                                        "&ll="+latLng.latitude+","+latLng.longitude+"&z=17";
                            }
                            mapUrl = url;
                            Log.e("Place", "URL : "+url);
                            break;
                        }

                        // Values go by position in fieldIds. Index 0 gets the place name minus the
                        // city. Index 1 gets the address line cut before the city, set only when
                        // the city starts past index 1. Index 2 gets "city, state". Positions
                        // beyond 2 are left alone.
                        for(int i=0; i<fieldIds.length; i++){
                            switch(i){
                                case 0:
                                    String placeName = TextUtils.isEmpty(city)
                                            ? place.getName().toString()
                                            : place.getName().toString().replaceAll(city,"").replaceAll(",,","");
                                    inputs.get(fieldIds[i]).setValue(placeName);
                                    break;
                                case 1:
                                    if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(address)){
                                        int pos = address.indexOf(city) -1;
                                        if (pos > 0){
                                            CharSequence c = address.subSequence(0,pos);
                                            address = c.toString();
                                            inputs.get(fieldIds[i]).setValue(address);
                                        }
                                    }
                                    break;
                                case 2:
                                    inputs.get(fieldIds[i]).setValue(city+", "+state);
                                    break;
                            }
                        }

                        Log.e("Place",addresses.toString());
                    }else {
                        Log.e("Place","addresses is null");
                    }
                } catch(IOException e) {
                    Log.e("Place","IOException caught : "+e.getMessage());
                }
            }
            return ret;
        }

        /**
         * Handles a map button click. Without coarse location it records the request under this
         * button's id with FormActivity and asks. With it, it checks Play services and starts the
         * place picker from the fragment, so the result arrives in onActivityResult.
         */
        @Override
        public void onClick(View v) {
            permissionHelper = new PermissionRequester(activity);
            permissionHelper.setCallback(permissionCallback);
            if (!permissionHelper.hasPermission(ACCESS_COARSE_LOCATION)){
                if (activity instanceof FormActivity){
                    ((FormActivity) activity).setPermissionRequest(
                        v.getId(),
                        permissionHelper);
                }
                permissionHelper.requestPermissions(new String[]{ACCESS_COARSE_LOCATION});
            }else{
                GoogleApiAvailability playSrvUtility = GoogleApiAvailability.getInstance();
                int availability = playSrvUtility.isGooglePlayServicesAvailable(getContext());
                if (availability != ConnectionResult.SUCCESS){
                    Dialog dia = playSrvUtility.getErrorDialog(getActivity(),availability, 37);
                    dia.show();
                }else{
                    Intent intent = new Intent(getContext(),GooglePlacesActivity.class);
                    startActivityForResult(intent, PLACE_PICKER_REQUEST);
                }
            }
        }

        /**
         * Called by permissionCallback with the stored request code. Returns true, after opening
         * the picker or the Play services error dialog, only when the code equals this MapInfo's
         * button id.
         */
        public boolean onPermissionResult(int reqCode) {
            Log.e("MapInLog","onPermissionResult called reqCode : "+reqCode+" viewId"+view.getId());
            if (reqCode == this.view.getId()){
                GoogleApiAvailability playSrvUtility = GoogleApiAvailability.getInstance();
                int availability = playSrvUtility.isGooglePlayServicesAvailable(getContext());
                if (availability != ConnectionResult.SUCCESS){
                    Dialog dia = playSrvUtility.getErrorDialog(getActivity(),availability, 37);
                    dia.show();
                }else{
                    Intent intent = new Intent(getContext(),GooglePlacesActivity.class);
                    startActivityForResult(intent, PLACE_PICKER_REQUEST);
                }
                return true;
            }
            return false;
        }

        /**
         * Keeps the button so its id can be matched on permission results, and routes its clicks
         * to this MapInfo.
         */
        public void bindButton(View imageButton) {
            this.view = imageButton;
            imageButton.setOnClickListener(this);
        }

    }

    /**
     * Source of a generated field's current text: an EditText, a date or time view, or a radio
     * choice.
     */
    interface ValueSource{
        String getValue();
    }

    /**
     * One generated text card: the fid sequence and separator from "combine", plus per-fid value
     * sources and the JSON objects that receive their values. addNormalText, addDateTime and
     * addChoice fill both maps as views are built; updateCardText joins the values into the card
     * element's "text".
     */
    class TextCard{

        private int[] fieldIds;
        private String cardId;
        private String conjunction;
        private SparseArray<ValueSource> valueSources;
        /**
         * Same fid keys as valueSources. Each entry is the "type" list object that stores the
         * field's value for the next edit.
         */
        private SparseArray<JSONObject> jsonObjects;
        /**
         * Counters of the card's normal fields; onViewCreated adds one per card.
         */
        private LinkedList<CharacterCounter> watchers;


        public TextCard(String cardId){
            this.cardId = cardId;
        }

        void addChoice(int fid, ChoiceField cField, JSONObject json){
            if (valueSources == null) valueSources = new SparseArray<>();
            if (jsonObjects == null) jsonObjects = new SparseArray<>();
            valueSources.put(fid, cField);
            jsonObjects.put(fid, json);
        }

        void addWatcher(CharacterCounter watcher){
            if (watchers == null){
                watchers = new LinkedList<>();
            }
            watchers.add(watcher);
        }

        void addDateTime(int fid, DateTimeField c, JSONObject json){
            if (valueSources == null) valueSources = new SparseArray<>();
            if (jsonObjects == null) jsonObjects = new SparseArray<>();
            valueSources.put(fid, c);
            jsonObjects.put(fid, json);
        }

        void addNormalText(int fid, TextInput t, JSONObject json){
            if (valueSources == null) valueSources = new SparseArray<>();
            if (jsonObjects == null) jsonObjects = new SparseArray<>();
            Log.e("FTBug","addNormalText cid : "+cardId+" ");
            valueSources.put(fid, t);
            jsonObjects.put(fid,json);
        }

        /**
         * Copies "seq" into fieldIds. A non-integer entry throws JSONException.
         */
        public void setSequence(String conjunction, JSONArray seq) throws JSONException{
            this.conjunction = conjunction;
            int len = seq.length();
            this.fieldIds = new int[len];
            for (int i=0; i<len; i++){
                fieldIds[i] = seq.getInt(i);
            }
        }

        /**
         * Returns false and writes nothing when any counter's isActive is false. Otherwise it
         * joins each fid's value in sequence order, with the conjunction after every position but
         * the last. It stores each value back (text as "desc", choice index as "selection", date
         * or time text as "hint") and writes the result as the card's "text". A missing card
         * element gives true with no change. Example: seq [2,1], conj " at ", "X" for fid 2 and
         * "Y" for fid 1 give "X at Y".
         */
        public boolean updateCardText() throws JSONException {
            boolean ret = true;
            JSONObject obj = CardActivity.getTextItem(this.cardId);
            if (obj != null) {
                if (watchers != null){
                    for (CharacterCounter watcher : watchers) {
                        // Stops at the first counter that returns false; ret then stays false.
                        ret = watcher.isActive();
                        if (!ret) {
                            break;
                        }
                    }
                }
                if (ret){
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < fieldIds.length; i++) {
                        ValueSource vs = valueSources.get(fieldIds[i]);
                        JSONObject jb = jsonObjects.get(fieldIds[i]);
                        String valueFromVs = vs.getValue();
                        stringBuilder.append(valueFromVs);
                        stringBuilder.append(i == fieldIds.length - 1 ? "" : conjunction);

                        // The kind of source decides the JSON key, matching what onViewCreated
                        // reads back: "desc" for text, "selection" for choices, "hint" for date
                        // and time.
                        if (vs instanceof TextInput) {
                            if (jb != null)
                                jb.put("desc", valueFromVs);
                        } else if (vs instanceof ChoiceField) {
                            if (jb != null)
                                jb.put("selection", ((ChoiceField) vs).selectedIndex);
                        } else if (vs instanceof DateTimeField) {
                            if (jb != null)
                                jb.put("hint", valueFromVs);
                        }
                    }
                    String value = stringBuilder.toString();
                    obj.put("text", value);
                }
            }
            return ret;
        }
    }

    /**
     * A generated EditText field. value holds the "desc" loaded from JSON, while getValue reads
     * the live EditText. setValue writes into the EditText, so its registered text watchers run as
     * for typed text.
     */
    class TextInput implements ValueSource{

        private EditText input;
        String value;

        public TextInput(){
        }

        @Override
        public String getValue() {
            return input.getText().toString();
        }

        /**
         * The caller registers the guide with the counter; only the EditText is kept here.
         */
        public void bind(EditText inputView, TextView guide) {
            input = inputView;
        }

        public void setValue(String value) {
            input.setText(value);
        }
    }

    /**
     * A generated date or time view. A click opens the matching picker, and the choice is shown
     * formatted with the field's JSON "format". Its current text is what updateCardText saves
     * under "hint".
     */
    class DateTimeField implements ValueSource, View.OnClickListener {

        TextView textView;
        boolean isDate;
        String hint;
        String format;

        public DateTimeField() {
        }

        @Override
        public String getValue() {
            return textView.getText().toString();
        }

        public void bind(TextView textView) {
            this.textView = textView;
            textView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Calendar calendar = Calendar.getInstance();
            int hour;
            int minute;
            int year;
            int monthOfYear;
            int dayOfMonth;
            // Same picker behaviour as the fixed event form. Dates start at today, and times at
            // the current hour and minute in a 12-hour dialog. Only the picked fields of the
            // Calendar change before formatting.
            if (this.isDate) {
                year = calendar.get(Calendar.YEAR);
                monthOfYear = calendar.get(Calendar.MONTH);
                dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(v.getContext(),
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                Date date = calendar.getTime();
                                final SimpleDateFormat sdf = new SimpleDateFormat(format);
                                textView.setText(sdf.format(date));
                            }
                        }, year, monthOfYear, dayOfMonth);
                datePickerDialog.show();
            } else {
                // Get Current Time
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);

                // Launch Time Picker Dialog
                TimePickerDialog timePickerDialog = new TimePickerDialog(v.getContext(),
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minute);
                                Date date = calendar.getTime();
                                SimpleDateFormat sdf = new SimpleDateFormat(format);
                                textView.setText(sdf.format(date));
                            }
                        }, hour, minute, false);
                timePickerDialog.show();
            }

        }
    }

    /**
     * A generated radio group field: the labels from JSON, the buttons in label order and the
     * selected index. getValue returns the label at selectedIndex, which goes into the card text
     * while the index itself is stored under "selection".
     */
    class ChoiceField implements View.OnClickListener, ValueSource{

        private RadioGroup group;
        private String[] choices;
        private RadioButton[] buttons;
        private int selectedIndex;

        public ChoiceField(){}

        @Override
        public String getValue() {
            return choices[selectedIndex];
        }

        /**
         * The array is sized from choices on the first call, so choices must be set before any
         * button is added. index is the label's position.
         */
        void addButton(RadioButton rb, int index){
            if (buttons == null){
                buttons = new RadioButton[choices.length];
            }
            buttons[index] = rb;
            rb.setOnClickListener(this);
        }

        /**
         * Finds the clicked button by id and takes its index as the selection only if that button
         * ended up checked.
         */
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            RadioButton b;
            for (int i=0; i<buttons.length; i++){
                b = buttons[i];
                if (viewId == b.getId()){
                    if (b.isChecked()){
                        selectedIndex = i;
                    }
                }
            }

        }

    }

    /**
     * One generated media slot: an ImageView and a GifVideoView at the same spot, each opening the
     * picker with its own id as request code. The picked path is kept as imageUrl or videoUrl and
     * shown in the views, and updateCardJson writes it to the card's media element. Its video
     * loops muted once prepared.
     */
    class MediaItem implements View.OnClickListener, MediaPlayer.OnPreparedListener,View.OnTouchListener{

        private ImageView imageView;
        private GifVideoView videoView;
        double width;
        double height;
        String cardId;
        String imageUrl;
        String videoUrl;
        ShapeType shape;

        MediaItem(String cardId){
            this.cardId = cardId;
        }

        public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
            // A result belongs to this item when its code is one of the item's two view ids. The
            // claim is returned even for a cancelled pick, so the caller stops searching.
            boolean ret = requestCode == imageView.getId() || requestCode == videoView.getId();
            if (ret && resultCode == Activity.RESULT_OK) {
                Log.e("FFLog", "Result is ok image : " + data.getBooleanExtra("img", false) +
                        " path : " + data.getStringExtra("result") +
                        " requestCode : " + requestCode);
                if (data.getBooleanExtra("img", false)) {
                    imageUrl = data.getStringExtra("result");
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(ImageUtil.decodeSampledFile(
                            imageUrl,
                            imageView.getHeight(),
                            imageView.getWidth()));
                    videoUrl = null;
                    // Switching to an image stops a running video before hiding it.
                    if (videoView.isPlaying()) {
                        videoView.stopPlayback();
                    }
                    videoView.setVisibility(View.GONE);
                } else {
                    imageUrl = null;
                    videoUrl = data.getStringExtra("result");
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setOnPreparedListener(this);
                    videoView.setOnTouchListener(this);
                    Log.e("VSTag", "onActivityResult type : " + formType + " vurl : " + videoUrl);
                    // A local path replaces the video source after stopping playback. A value
                    // containing "http" is only recorded.
                    if (!videoUrl.contains("http")) {
                        if (videoView.isPlaying()) {
                            videoView.stopPlayback();
                        }
                        videoView.setVideoPath(videoUrl);
                    }
                    Log.e("FFLog", "");
                    imageView.setOnClickListener(this);
                    // Oval slots show the mask over the video. Rectangular slots hide the image
                    // with INVISIBLE, keeping its space for views anchored to it.
                    if (shape == ShapeType.OVAL) {
                        imageView.setBackgroundResource(android.R.color.transparent);
                        imageView.setImageResource(R.drawable.form_vid_mask);
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setImageDrawable(null);
                        imageView.setVisibility(View.INVISIBLE);
                    }
                }

            }
            return ret;
        }

        void bindImageView(ImageView iv){
            imageView = iv;
            iv.setOnClickListener(this);
        }

        void bindVideoView(GifVideoView vv){
            videoView = vv;
            vv.setOnTouchListener(this);
            vv.setOnPreparedListener(this);
        }

        /**
         * Writes both "vurl" and "imurl" on every call, with an empty string for the unused one,
         * so the element does not keep a URL from an earlier pick. Nothing is written when
         * CardActivity has no element for cardId.
         */
        void updateCardJson() throws JSONException {
            JSONObject medCardElem = CardActivity.getMidItem(cardId);
            Log.e("FFLog","FormMedia ==> updateCardJson ==> imgUrl : "+imageUrl+" vidUrl : "+videoUrl);
            if (medCardElem != null){
                Log.e("FFLog","medCardElem : "+medCardElem.toString());
                if (videoUrl != null && !videoUrl.isEmpty()){
                    medCardElem.put("vurl",videoUrl);
                }else{
                    medCardElem.put("vurl","");
                }
                if (imageUrl != null && !imageUrl.isEmpty()){
                    medCardElem.put("imurl",imageUrl);
                }else{
                    medCardElem.put("imurl","");
                }

            }
        }

        /**
         * Opens the picker with the tapped view's id as request code, so onActivityResult can
         * route the result back to this item. The host's canPickMedia must allow it; otherwise the
         * calls below use the asset_download_in_progress string.
         */
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == videoView.getId() || viewId == imageView.getId()){
                FragmentActivity activity = getActivity();
                if (activity instanceof FormHost && ((FormHost) activity).canPickMedia()){
                    launchMediaPicker(viewId,shape,width,height);
                }else{
                    b_2.b_3 newCookie = b_2.c(activity);
                    newCookie.j(getResources().getString(R.string.asset_download_in_progress));
                    newCookie.g(R.layout.layout_custom_cookie);
                    newCookie.h(5000L);
                    newCookie.c(R.anim.slide_in_from_top,R.anim.slide_in_from_bottom);
                    newCookie.d(R.anim.slide_out_to_top,R.anim.slide_out_to_bottom);
                    newCookie.f(Gravity.TOP);
                    newCookie.e(R.color.google_normal);
                    newCookie.k();
                }
            }
        }

        /**
         * Once the player is prepared, the clip loops with both volumes at 0 and starts without a
         * tap.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.e("FMLog","FormMedia ==> onPrepared called vidUrl : "+videoUrl);
            mp.setLooping(true);
            mp.setVolume(0f,0f);
            if (videoView != null){
                videoView.start();
            }
        }

        /**
         * On ACTION_UP over the video view it opens the picker with the video's id as request
         * code. It returns true, so the video view consumes every touch.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (MotionEvent.ACTION_UP == event.getAction()){
                int viewId = v.getId();
                if (viewId == videoView.getId()) launchMediaPicker(
                        viewId,
                        shape,
                        width,
                        height);
            }
            return true;
        }
    }

}

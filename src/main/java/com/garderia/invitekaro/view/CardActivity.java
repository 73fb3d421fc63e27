/*
 * Holds the currently open card in static fields shared by every caller in the process. loadCard
 * copies the card JSON and builds lookups from it: frame animations, text items and "mid" items by
 * id and grouped by "lid", parallel lists of frame names, zip URLs and sizes, the forms ordered by
 * "sid", and an optional effect with lists of its own. The getters read these fields. The add,
 * remove and effect methods change the card JSON and the lookups together. The activity saves the
 * card JSON string in its instance state and rebuilds everything through loadCard in onCreate, and
 * it shows or hides a waiting dialog that cannot be cancelled.
 */
package com.garderia.invitekaro.view;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;

import androidx.collection.ArrayMap;

import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.model.InviteEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardActivity extends AppCompatActivity
{
    /**
     * Returns the working copy made in loadCard, not the caller's original; setReminderUrl and
     * every edit to cardData show up in this object.
     */
    public static JSONObject getCardJson() {
        return cardJson;
    }

    /**
     * optString returns "" when the card has no "id"; null is returned only while no card is
     * loaded.
     */
    public static String getCardId() {
        if(cardJson != null)
            return cardJson.optString("id");
        else
            return null;
    }

    public static int getPrice() {
        return price;
    }

    public static JSONObject getCardData() {
        return cardData;
    }

    /**
     * getString throws when "category" is missing; the exception is logged and null is returned,
     * the same result as when no card is loaded.
     */
    public static String getCategory()
    {
        String category = null;

        try {
            if(cardJson != null) {
                category = cardJson.getString("category");
            }
        }
        catch(JSONException jsonExcp) {
            Log.e("CJALog", "getCategory ==> JSONException caught : " + jsonExcp.getMessage());
        }
        return category;
    }

    public static InviteEvent getCurrentTemplate()
    {
        return currentTemplate;
    }

    /**
     * Joins the loaded effect's mintUid, the asset id and the platform, e.g. "m7", "a1", "android"
     * give "m7_a1_android"; with no effect loaded the first part is the string "null".
     */
    public static String buildEffectKey(String assetId, String platform) {
        return effectMintUid + "_" + assetId + "_" + platform;
    }

    public static ArrayList<JSONObject> getEffectAnims() {
        return effectAnims;
    }

    /**
     * Returns null both when no effect is loaded and when the effect has no "eseq" array, in which
     * case the exception is logged.
     */
    public static JSONArray getEffectSequence() {
        try {
            if(effectData != null)
                return effectData.getJSONArray("eseq");
        }
        catch(JSONException jsonExcp) {
            Log.e("CJALog", "getEffectSequence ==> JSONException caught : " + jsonExcp.getMessage());
        }
        return null;
    }

    /**
     * For each form that has a "tid" array, collects the format and hint of the first date entry
     * and the first time entry of every item whose cid is "einfo" or "time", and joins them with
     * spaces. If a date has format F1 and hint H1 and a time has F2 and H2, the format becomes "F1
     * F2" and the value "H1 H2". The pair is passed to AppUtils.reformatDate with the target
     * pattern. The list follows the order of the forms array; a missing cid, type, format or hint
     * throws JSONException to the caller.
     */
    public static List<String> getFormattedDates() throws JSONException
    {
        List<String> formattedDates = new LinkedList<>();

        if(forms != null) {
            JSONObject formObj;
            JSONArray resArray;
            JSONObject resObj;
            String cid;
            JSONObject typeObj;
            JSONObject dateObj;
            JSONArray dateArray;
            JSONObject timeObj;
            JSONArray timeArray;
            // These two accumulators are declared outside the form loop and are reset for each
            // form that has a "tid" array.
            String dateTimeFormat = null;
            String outputDate;
            String dateTime = null;
            for(int i = 0, len = forms.length; i < len; i++) {
                formObj = forms[i];
                if(formObj.has("tid")) {
                    dateTimeFormat = null;
                    dateTime = null;
                    resArray = formObj.getJSONArray("tid");
                    for(int j = 0, cnt = resArray.length(); j < cnt; j++) {
                        resObj = resArray.getJSONObject(j);
                        cid = resObj.getString("cid");
                        if("einfo".equalsIgnoreCase(cid) || "time".equalsIgnoreCase(cid)) {
                            typeObj = resObj.getJSONObject("type");
                            // The date part is appended before the time part, and format and hint
                            // are appended in the same step, so the two strings keep matching
                            // space-separated pieces.
                            if(typeObj.has("date")) {
                                dateArray = typeObj.getJSONArray("date");
                                if(dateArray.length() > 0) {
                                    dateObj = dateArray.getJSONObject(0);
                                    // The first piece gets no leading space, which is why null
                                    // marks "nothing collected yet".
                                    if(dateTimeFormat == null) {
                                        dateTimeFormat = dateObj.getString("format");
                                    }
                                    else {
                                        dateTimeFormat += " " + dateObj.getString("format");
                                    }
                                    if(dateTime == null) {
                                        dateTime = dateObj.getString("hint");
                                    }
                                    else {
                                        dateTime += " " + dateObj.getString("hint");
                                    }
                                }
                            }
                            if(typeObj.has("time")) {
                                timeArray = typeObj.getJSONArray("time");
                                if(timeArray.length() > 0) {
                                    timeObj = timeArray.getJSONObject(0);
                                    if(dateTimeFormat == null) {
                                        dateTimeFormat = timeObj.getString("format");
                                    }
                                    else {
                                        dateTimeFormat += " " + timeObj.getString("format");
                                    }
                                    if(dateTime == null) {
                                        dateTime = timeObj.getString("hint");
                                    }
                                    else {
                                        dateTime += " " + timeObj.getString("hint");
                                    }
                                }
                            }
                        }
                    }
                    // Forms with no date or time items, or with only blank hints, add nothing to
                    // the result.
                    if(dateTime != null && !dateTime.trim().isEmpty()) {
                        outputDate = AppUtils.reformatDate(dateTime, dateTimeFormat, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        // A null result from reformatDate is left out, so the list can be shorter
                        // than the number of forms.
                        if(outputDate != null) {
                            formattedDates.add(outputDate);
                        }
                        Log.e("dateLog", "dateTime : " + dateTime + " dateTimeFormat : " + dateTimeFormat + " outputDate : " + outputDate);
                    }
                }
            }
        }
        return formattedDates;
    }

    /**
     * Frame names come first, then effect names, in the same order used by getAllSizes and
     * getAllZipUrls. loadCard, loadEffect and addFrame each add one name, one URL and one size per
     * animation, so index i of the three lists refers to the same animation. A new list is
     * returned, so changing it does not touch the stored state.
     */
    public static ArrayList<String> getAllFrameNames() {
        ArrayList<String> allNames = new ArrayList<>();
        if(frameNames != null) {
            allNames.addAll(frameNames);
        }
        if(effectNames != null) {
            allNames.addAll(effectNames);
        }
        return allNames;
    }

    /**
     * Sizes are in the same order as getAllFrameNames; -1 marks a size that could not be parsed.
     */
    public static ArrayList<Integer> getAllSizes() {
        ArrayList<Integer> allSizes = new ArrayList<>();
        if(frameSizes != null) {
            allSizes.addAll(frameSizes);
        }
        if(effectSizes != null) {
            allSizes.addAll(effectSizes);
        }
        return allSizes;
    }

    /**
     * URLs are in the same order as getAllFrameNames and getAllSizes.
     */
    public static ArrayList<String> getAllZipUrls() {
        ArrayList<String> allUrls = new ArrayList<>();
        if(frameZipUrls != null) {
            allUrls.addAll(frameZipUrls);
        }
        if(effectZipUrls != null) {
            allUrls.addAll(effectZipUrls);
        }
        return allUrls;
    }

    /**
     * Position i holds the form whose "sid" is i + 1, as arranged by loadCard.
     */
    public static JSONObject[] getForms()
    {
        return forms;
    }

    /**
     * Uses the same mintUid prefix as the frame names built in loadCard, e.g. mintUid "m1", asset
     * "f2", platform "android" give "m1_f2_android".
     */
    public static String buildKey(String assetId, String platform) {
        return mintUid + "_" + assetId + "_" + platform;
    }

    /**
     * Frames without a "lid" fall under 0 because loadCard uses optInt. The result is null before
     * any card is loaded and for a lid that has no frames.
     */
    public static ArrayList<String> getFrameIdsByLid(int lid) {
        return frameIdsByLid != null ? frameIdsByLid.get(lid) : null;
    }

    /**
     * The returned object is the same instance stored inside cardData, so changing it changes the
     * saved card JSON.
     */
    public static JSONObject getFrameItem(String fid) {
        return frameItems != null ? frameItems.get(fid) : null;
    }

    /**
     * Width comes from the card's required "w" value.
     */
    public static int getHeight2() {
        return height;
    }

    /**
     * Returns the "mid" entry with this id, shared with the card JSON, or null when it is unknown
     * or no card is loaded.
     */
    public static JSONObject getMidItem(String mid) {
        return midItems != null ? midItems.get(mid) : null;
    }

    /**
     * Groups follow loadCard's order of sections and entries; a missing "lid" counts as 0.
     */
    public static ArrayList<String> getMidIdsByLid(int lid) {
        return midIdsByLid != null ? midIdsByLid.get(lid) : null;
    }

    public static String getCardImagePath() {
        return cardImagePath;
    }

    /**
     * This is the "pvwlseq" array under the card's "layout", read in loadCard.
     */
    public static JSONArray getPreviewSequence() {
        return previewSequence;
    }

    public static String getCardVideoPath() {
        return cardVideoPath;
    }

    public static List<InviteEvent> getTemplates() {
        return templates;
    }

    /**
     * Text ids for a "lid", in document order; null when the lid has none.
     */
    public static ArrayList<String> getTidIdsByLid(int lid) {
        return tidIdsByLid != null ? tidIdsByLid.get(lid) : null;
    }

    /**
     * Text entries are stored by id and share their instance with the card JSON, and with later
     * addTextElement calls.
     */
    public static JSONObject getTextItem(String tid) {
        return textItems != null ? textItems.get(tid) : null;
    }

    /**
     * Height comes from the card's required "h" value.
     */
    public static int getWidth2() {
        return width;
    }

    /**
     * "dotd" is read with optBoolean, so a card without it is not a deal of the day.
     */
    public static boolean isDealOfTheDay() {
        return dealOfTheDay;
    }

    /**
     * A card without an "edit" key counts as editable; a value that is not a boolean throws, is
     * logged, and gives false. A card must be loaded first, because cardData is used without a
     * null check.
     */
    public static boolean isEditable() {
        boolean result = false;

        try {
            result = cardData.has("edit") ? cardData.getBoolean("edit") : true;
        }
        catch(JSONException jsonExcp) {
            Log.e("CJALog", "JSONException while truing to determine if card is editable : " + jsonExcp.getMessage());
        }

        return result;
    }

    /**
     * Writes into cardData, which sits inside cardJson, so the flag is saved with the instance
     * state. Returns false only when put throws.
     */
    public static boolean setEditable(boolean editable) {
        boolean result = true;

        try {
            cardData.put("edit", editable);
        }
        catch(JSONException jsonExcp) {
            Log.e("CJALog", "JSONException caught while trying to mark editable");
            result = false;
        }
        return result;
    }

    /**
     * Sets every effect field to null, so the getAll lists then hold frame entries only. It also
     * removes "effect" from the card, so a later save and restore does not bring the effect back.
     * A card must be loaded first.
     */
    public static void clearEffect() {
        effectRoot = null;
        effectMintUid = null;
        effectData = null;
        effectAnims = null;

        effectZipUrls = null;
        effectSizes = null;
        effectNames = null;

        cardData.remove("effect");
    }

    /**
     * Removes the first frame animation with this id found in any section, together with its name,
     * URL, lid entry and one matching size. The lookup in frameItems is cleared even when the JSON
     * did not contain the frame. With no frame matching, the lists are left unchanged.
     */
    public static void removeFrame(String fid) throws JSONException {

        if(cardData != null) {
            JSONObject sectionObj;
            JSONArray faArry;
            JSONObject faObj;
            String faId;
            int lid;
            String name;
            ArrayList<String> fids;
            int size = -1;

            final JSONArray cardSections = cardData.getJSONArray("csec");
            sections:
            for(int i = 0, len1 = cardSections.length(); i < len1; i++) {
                sectionObj = cardSections.getJSONObject(i);
                if(sectionObj.has("frameAnims")) {
                    faArry = sectionObj.getJSONArray("frameAnims");
                    for(int j = 0, cnt1 = faArry.length(); j < cnt1; j++) {
                        faObj = faArry.getJSONObject(j);
                        faId = faObj.getString("id");
                        if(fid.equals(faId)) {
                            faArry.remove(j);

                            name = faObj.getString("name");
                            lid = faObj.optInt("lid");
                            // loadCard stores names with the mintUid prefix and addFrame stores
                            // them without it, so both forms are tried.
                            if(!frameNames.remove(mintUid + "_" + fid + "_" + name)) {
                                frameNames.remove("_" + fid + "_" + name);
                            }
                            frameZipUrls.remove(faObj.getString("zipUrl"));
                            fids = frameIdsByLid.get(lid);
                            if(fids != null) {
                                fids.remove(fid);
                            }
                            try {
                                // The size is parsed the same way as when it was added, e.g. "
                                // 1,024 " becomes 1024, so the stored value can be found; a size
                                // that cannot be parsed is matched as -1.
                                size = Integer.parseInt(faObj.getString("size").trim().replaceAll(",", ""));
                            }
                            catch (Exception exception) {
                                Log.e("CSLog", "Exception caught : " + exception.getMessage());
                                size = -1;
                            }
                            // Removes the first entry equal to the parsed size. Because k is an
                            // int, remove(k) removes by position, not by value.
                            for(int k = 0, cnt2 = frameSizes.size(); k < cnt2; k++) {
                                if(frameSizes.get(k).equals(size)) {
                                    frameSizes.remove(k);
                                    break;
                                }
                            }
                            // The labelled break leaves both loops, so only the first frame with
                            // this id is removed.
                            break sections;
                        }
                    }
                }
            }
        }
        if(frameItems != null) {
            frameItems.remove(fid);
        }
    }

    /**
     * Removes the first text entry with this id from the sections and drops it from textItems;
     * with no card loaded only the textItems lookup is touched.
     */
    public static void removeTextElement(String tid) throws JSONException {
        Log.e("TJBLog", "removeTextElement called !!!");

        if(cardData != null) {
            JSONObject sectionObj;
            JSONArray taArry;
            String taId;

            final JSONArray cardSections = cardData.getJSONArray("csec");
            sections:
            for(int i = 0, len1 = cardSections.length(); i < len1; i++) {
                sectionObj = cardSections.getJSONObject(i);
                if(sectionObj.has("tid")) {
                    taArry = sectionObj.getJSONArray("tid");
                    for(int j = 0, cnt1 = taArry.length(); j < cnt1; j++) {
                        taId = taArry.getJSONObject(j).getString("id");
                        if(tid.equals(taId)) {
                            taArry.remove(j);
                            break sections;
                        }
                    }
                }
            }
        }
        if(textItems != null) {
            textItems.remove(tid);
        }
    }

    /**
     * Replaces the current card. The card is copied by turning it into a string and parsing it
     * again, so later edits do not reach the caller's object. Missing required keys throw
     * JSONException partway through, and fields already assigned keep their new values. A "sid"
     * outside 1 to the number of forms throws ArrayIndexOutOfBoundsException.
     */
    public static void loadCard(JSONObject aCardJson) throws JSONException, ArrayIndexOutOfBoundsException
    {
        cardJson = new JSONObject(aCardJson.toString());
        mintUid = cardJson.getString("mintUid");
        cardData = cardJson.getJSONObject("card");
        // mintFid and mintPid are changed only when present, so a card without them keeps the
        // values of the previous card.
        if(cardJson.has("mintFid")) {
            mintFid = cardJson.getString("mintFid");
            Log.e("CJALog", "mintFid : " + mintFid);
        }
        if(cardJson.has("mintPid")) {
            mintPid = cardJson.getString("mintPid");
            Log.e("CJALog", "mintPid : " + mintPid);
        }
        // price, w, h, cip and cvp are required (get*), while discount and dotd default to 0 and
        // false.
        price = cardData.getInt("price");
        discount = cardData.optInt("discount");
        dealOfTheDay = cardData.optBoolean("dotd");
        width = cardData.getInt("w");
        height = cardData.getInt("h");
        cardImagePath = cardData.getString("cip");
        cardVideoPath = cardData.getString("cvp");
        JSONObject sectionObj;
        JSONArray sectionArry;
        JSONArray faArry;
        JSONObject faObj;
        String faId;
        int lid;
        String name;
        ArrayList<String> fids;
        int size = -1;
        final JSONArray cardSections = cardData.getJSONArray("csec");
        // Each load creates new containers, so entries from an earlier card are not mixed in.
        frameItems = new ArrayMap<>();
        frameIdsByLid = new SparseArray<>();
        frameSizes = new ArrayList<>();
        frameZipUrls = new ArrayList<>();
        frameNames = new ArrayList<>();
        textItems = new ArrayMap<>();
        tidIdsByLid = new SparseArray<>();
        midItems = new ArrayMap<>();
        midIdsByLid = new SparseArray<>();
        for(int i = 0, len1 = cardSections.length(); i < len1; i++)
        {
            sectionObj = cardSections.getJSONObject(i);
            if(sectionObj.has("frameAnims")) {
                faArry = sectionObj.getJSONArray("frameAnims");
                for (int j = 0, cnt1 = faArry.length(); j < cnt1; j++) {
                    faObj = faArry.getJSONObject(j);
                    faId = faObj.getString("id");
                    lid = faObj.optInt("lid");
                    name = faObj.getString("name");
                    // The name is mintUid, id and name joined by "_", e.g. "m1", "f2", "fire" give
                    // "m1_f2_fire".
                    frameNames.add(mintUid + "_" + faId + "_" + name);
                    frameZipUrls.add(faObj.getString("zipUrl"));

                    frameItems.put(faId, faObj);
                    // Ids are appended in section and entry order, so each lid's list keeps
                    // document order.
                    fids = frameIdsByLid.get(lid);
                    if(fids == null) {
                        fids = new ArrayList<>();
                    }
                    fids.add(faId);
                    frameIdsByLid.put(lid, fids);
                    // Commas and surrounding spaces are removed before parsing. When parsing
                    // fails, -1 is added, so sizes stay at the same positions as the names and
                    // URLs added above.
                    try {
                        size = Integer.parseInt(faObj.getString("size").trim().replaceAll(",", ""));
                        frameSizes.add(size);
                    }
                    catch(Exception exception) {
                        Log.e("CSLog", "Exception caught : " + exception.getMessage());
                        frameSizes.add(-1);
                    }
                }
            }
            if(sectionObj.has("tid")) {
                sectionArry = sectionObj.getJSONArray("tid");
                if(textItems == null)
                    textItems = new ArrayMap<>();
                if(tidIdsByLid == null) {
                    tidIdsByLid = new SparseArray<>();
                }
                JSONObject tidObjTmp;
                String textIdTmp;
                int textLidTmp;
                ArrayList<String> textIdListTmp;
                for(int j = 0, cnt1 = sectionArry.length(); j < cnt1; j++) {
                    tidObjTmp = sectionArry.getJSONObject(j);
                    textIdTmp = tidObjTmp.getString("id");
                    textLidTmp = tidObjTmp.optInt("lid");
                    textItems.put(textIdTmp, tidObjTmp);
                    textIdListTmp = tidIdsByLid.get(textLidTmp);
                    if(textIdListTmp == null) {
                        textIdListTmp = new ArrayList<>();
                    }
                    textIdListTmp.add(textIdTmp);
                    tidIdsByLid.put(textLidTmp, textIdListTmp);
                }
            }
            // "mid" entries are grouped like text entries; they add no names, URLs or sizes.
            if(sectionObj.has("mid")) {
                sectionArry = sectionObj.getJSONArray("mid");
                JSONObject midObjTmp;
                String midIdTmp;
                int mipLidTmp;
                ArrayList<String> midIdListTmp;
                for(int j = 0, cnt1 = sectionArry.length(); j < cnt1; j++) {
                    midObjTmp = sectionArry.getJSONObject(j);
                    midIdTmp = midObjTmp.getString("id");
                    mipLidTmp = midObjTmp.optInt("lid");
                    midItems.put(midIdTmp, midObjTmp);
                    midIdListTmp = midIdsByLid.get(mipLidTmp);
                    if(midIdListTmp == null) {
                        midIdListTmp = new ArrayList<>();
                    }
                    midIdListTmp.add(midIdTmp);
                    midIdsByLid.put(mipLidTmp, midIdListTmp);
                }
            }
        }
        previewSequence = cardData.getJSONObject("layout").getJSONArray("pvwlseq");

        // forms are stored at the position given by their 1-based "sid"
        JSONObject formObj;
        // The array is sized by the number of forms. If two forms share a "sid", the later one
        // replaces the earlier and another position stays null. Example: sids 2, 1, 3 end up
        // stored as [sid 1, sid 2, sid 3].
        JSONArray formsJsonArray = cardJson.getJSONObject("forms").getJSONArray("data");
        forms = new JSONObject[formsJsonArray.length()];
        for(int i = 0, len1 = forms.length; i < len1; i++) {
            formObj = formsJsonArray.getJSONObject(i);
            int sid = formObj.getInt("sid");
            forms[sid - 1] = formObj;
        }

        // When the card has no effect, clearEffect also removes effect state left from a card
        // loaded earlier.
        JSONObject effect = cardData.optJSONObject("effect");
        if(effect != null) {
            loadEffect(effect);
        }
        else {
            clearEffect();
        }
    }

    /**
     * Loads the effect's lists first and then stores the effect in the card JSON, so it is saved
     * and restored with the card. If loadEffect throws, the card JSON is not changed. With no card
     * loaded, nothing happens.
     */
    public static void setEffect(JSONObject effect) throws JSONException {
        if(cardData != null) {
            loadEffect(effect);
            cardData.put("effect", effect);
        }
    }

    /**
     * The effect has its own "mintUid" and its animations under card.effect.anims. Each animation
     * adds one name, one URL, itself and one size, which keeps the effect lists in step with each
     * other.
     */
    private static void loadEffect(JSONObject effect) throws JSONException
    {
        effectRoot = effect;
        effectMintUid = effectRoot.getString("mintUid");
        effectData = effectRoot.getJSONObject("card").getJSONObject("effect");

        effectNames = new ArrayList<>();
        effectZipUrls = new ArrayList<>();
        effectAnims = new ArrayList<>();
        effectSizes = new ArrayList<>();

        JSONObject anim;
        String id, name;
        int size = -1;

        JSONArray anims = effectData.getJSONArray("anims");
        for(int i = 0, len1 = anims.length(); i < len1; i++) {
            anim = anims.getJSONObject(i);
            id = anim.getString("id");
            name = anim.getString("name");
            // Names use the effect's own mintUid, the same prefix as buildEffectKey.
            effectNames.add(effectMintUid + "_" + id + "_" + name);
            effectZipUrls.add(anim.getString("zipUrl"));
            effectAnims.add(anim);
            try {
                size = Integer.parseInt(anim.getString("size").trim().replaceAll(",", ""));
                effectSizes.add(size);
            }
            catch(Exception exception) {
                Log.e("CSLog", "Exception caught : " + exception.getMessage());
                effectSizes.add(-1);
            }
        }
    }

    public static void setTemplates(InviteEvent aCurrentTemplate, List<InviteEvent> aTemplates)
    {
        currentTemplate = aCurrentTemplate;
        templates = aTemplates;
    }

    /**
     * The URL is stored at the top level of cardJson, so onSaveInstanceState keeps it; with no
     * card loaded, nothing happens.
     */
    public static void setReminderUrl(String reminderUrl) throws JSONException {
        if(cardJson != null) {
            cardJson.put("reminderUrl", reminderUrl);
        }
    }

    /**
     * Appends the frame to the first section that has "frameAnims" and updates the lookups the
     * same way loadCard does. If no section has that key, neither the JSON nor the lookups change.
     * The name is stored without the mintUid prefix, which is the second form removeFrame checks.
     */
    public static void addFrame(JSONObject faObj) throws JSONException {

        if(cardData != null) {
            JSONObject sectionObj;
            JSONArray faArry;
            String faId;
            int lid;
            String name;
            ArrayList<String> fids;

            faId = faObj.getString("id");
            final JSONArray cardSections = cardData.getJSONArray("csec");
            for(int i = 0, len1 = cardSections.length(); i < len1; i++) {
                sectionObj = cardSections.getJSONObject(i);
                if(sectionObj.has("frameAnims")) {
                    faArry = sectionObj.getJSONArray("frameAnims");
                    faArry.put(faObj);
                    name = faObj.getString("name");
                    lid = faObj.optInt("lid");
                    frameNames.add("_" + faId + "_" + name);
                    frameZipUrls.add(faObj.getString("zipUrl"));
                    frameItems.put(faId, faObj);
                    fids = frameIdsByLid.get(lid);
                    if (fids == null) {
                        fids = new ArrayList<>();
                    }
                    fids.add(faId);
                    frameIdsByLid.put(lid, fids);
                    try {
                        int size = Integer.parseInt(faObj.getString("size").trim().replaceAll(",", ""));
                        frameSizes.add(size);
                    }
                    catch(Exception exception) {
                        Log.e("CSLog", "Exception caught : " + exception.getMessage());
                        frameSizes.add(-1);
                    }
                    // Only the first section with frame animations receives the new frame.
                    break;
                }
            }
        }
    }

    /**
     * Appends to the first section that has a "tid" array. textItems is updated even when no
     * section matched. The tid argument is used as the key, whatever the object's own "id" is.
     */
    public static void addTextElement(String tid, JSONObject taObj) throws JSONException {
        Log.e("TJBLog", "addTextElement called !!!");
        if(cardData != null) {
            JSONObject sectionObj;
            JSONArray sectionArry;
            final JSONArray cardSections = cardData.getJSONArray("csec");
            for(int i = 0, len1 = cardSections.length(); i < len1; i++) {
                sectionObj = cardSections.getJSONObject(i);
                if(sectionObj.has("tid")) {
                    sectionArry = sectionObj.getJSONArray("tid");
                    sectionArry.put(taObj);
                    break;
                }
            }
        }
        if(textItems != null) {
            textItems.put(tid, taObj);
        }
    }

    /**
     * Discount is read with optInt, so it is 0 when the card has none.
     */
    public static int getDiscount() {
        return discount;
    }

    /**
     * cardJson is the parsed copy of the whole card. cardData is its "card" object, the same
     * instance, so changes to cardData appear in the string saved by onSaveInstanceState.
     */
    private static JSONObject cardJson;
    private static JSONObject cardData;
    private static int price;

    private static int discount;
    private static int width;
    private static int height;
    /**
     * Forms ordered by "sid", with position i holding sid i + 1.
     */
    private static JSONObject[] forms;

    /**
     * Each id-to-object lookup has a matching SparseArray that lists ids by "lid".
     */
    private static ArrayMap<String, JSONObject> frameItems;
    private static SparseArray<ArrayList<String>> frameIdsByLid;

    private static ArrayMap<String, JSONObject> textItems;
    private static SparseArray<ArrayList<String>> tidIdsByLid;

    private static ArrayMap<String, JSONObject> midItems;
    private static SparseArray<ArrayList<String>> midIdsByLid;

    private static String cardImagePath;
    private static String cardVideoPath;
    private static JSONArray previewSequence;
    private static boolean dealOfTheDay;
    private static InviteEvent currentTemplate;
    private static List<InviteEvent> templates;

    /**
     * Set by loadCard and used as the prefix of frame names and buildKey.
     */
    public static String mintUid;
    public static String mintFid;
    public static String mintPid;
    /**
     * Parallel lists in document order, one entry per frame animation, read through the getAll
     * methods.
     */
    private static ArrayList<String> frameZipUrls;
    private static ArrayList<Integer> frameSizes;
    private static ArrayList<String> frameNames;

    /**
     * All effect fields are null when the card has no effect.
     */
    private static String effectMintUid;
    private static ArrayList<String> effectZipUrls;
    private static ArrayList<Integer> effectSizes;
    private static ArrayList<JSONObject> effectAnims;
    private static ArrayList<String> effectNames;
    private static JSONObject effectRoot;
    private static JSONObject effectData;

    /**
     * After the activity is recreated, the card is rebuilt from the saved "cj" string. Because the
     * edits above change cardJson in place, the restored card includes them. A JSONException is
     * logged and leaves the static state as it was.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null)
        {
            try {
                String cardJsonStr = savedInstanceState.getString("cj");
                if(cardJsonStr != null) {
                    loadCard(new JSONObject(cardJsonStr));
                }
            }
            catch(JSONException jsonExcp) {
                Log.e("CJALog", "JSONException caught while restoring card json : " + jsonExcp.getMessage());
            }
        }
    }

    /**
     * Saves the whole card, including reminderUrl, the edit flag and any effect, as one string
     * under "cj".
     */
    @Override
    protected void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);
        if(cardJson != null) {
            out.putString("cj", cardJson.toString());
        }
    }

    /**
     * Looks up the dialog by its class-name tag so that a second copy is not stacked, and shows a
     * new one when none is found or the found one is not visible. setCancelable(false) stops Back
     * or an outside tap from closing it.
     */
    public void showReminderDialog()
    {
        TransparentWaitingDialog twDialog = (TransparentWaitingDialog) getSupportFragmentManager().findFragmentByTag(TransparentWaitingDialog.class.getName());
        if(twDialog == null || !twDialog.isVisible()) {
            twDialog = new TransparentWaitingDialog();
            twDialog.setCancelable(false);
            twDialog.show(getSupportFragmentManager(), TransparentWaitingDialog.class.getName());
        }
    }

    /**
     * Dismisses the dialog found by the same tag; does nothing when none is attached.
     */
    public void dismissReminderDialog() {
        TransparentWaitingDialog twDialog = (TransparentWaitingDialog) getSupportFragmentManager().findFragmentByTag(TransparentWaitingDialog.class.getName());
        if(twDialog != null) {
            twDialog.dismiss();
        }
    }
}

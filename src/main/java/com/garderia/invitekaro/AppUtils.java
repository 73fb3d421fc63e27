/*
 * Static helpers with no shared state. They cover path and URL splitting, file and stream copying,
 * dp-to-pixel conversion, price and discount text built from spans, date formatting, MIME type
 * lookup and platform version checks. Most methods stand alone. getMimeType and resolveMimeType
 * both rely on getFileExtension, and the discount and price helpers depend on CurrencyConverter
 * for the country code and formatted amounts.
 */
package com.garderia.invitekaro;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.webkit.MimeTypeMap;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import androidx.appcompat.view.ContextThemeWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Returns {full media URL, bare file name}. The name is whatever follows the last slash, so
     * with no slash the whole input is used, and a trailing slash gives an empty name and a URL
     * ending in a slash. For example, category "cards" and "a/b/x.png" give x.png and a URL ending
     * in cards/x.png.
     */
    public static String[] buildMediaUrl(String category, String filename) {
        String fileName;
        String[] reqdUrl = new String[2];
        int index = filename.lastIndexOf("/") + 1;
        if (index < filename.length()) {
            fileName = filename.substring(index);
        } else {
            fileName = "";
        }
        reqdUrl[1] = fileName;
        reqdUrl[0] = "https://api.sample.example/mint/v1/media/" + category + "/" + fileName;

        return reqdUrl;
    }

    /**
     * Creates the destination when it is absent, then copies through FileChannels. Any existing
     * content is replaced, because FileOutputStream opens the file truncated.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            long size = source.size();
            long position = 0;
            // transferFrom may move fewer bytes than asked, so the loop keeps going from the new
            // position until the source size is reached. An empty source runs once with a zero
            // count and stops.
            do {
                position += destination.transferFrom(source, position, size - position);
            } while (position < size);
        } finally {
            // Closing each channel also closes the stream it came from. If the source cannot be
            // opened, destination stays null, and these checks allow for that.
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Copies until end of stream and flushes after each chunk. Neither stream is closed, so the
     * caller owns both.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
            output.flush();
        }
    }

    public static int dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        // Rounds half up: 1.5 dp at density 3 gives 4.5 px, which becomes 5. Any positive size
        // that would round to 0 is raised to 1.
        int retVal = (int) (px + 0.5);

        if (retVal == 0 && px > 0) {
            retVal = 1;
        }
        return retVal;
    }

    /**
     * Returns {cashback, discount} in that order, and both are 0 when discJson is null or lacks
     * discKey. Cashback is read only when the country code is IN. With type percentage both values
     * are percents of price, so disc 10 on price 250 gives 25; any other type uses them as flat
     * amounts. optDouble yields NaN for a missing key, and a missing type throws JSONException.
     */
    public static double[] getDiscountValues(Context context, @Nullable JSONObject discJson, @NonNull String discKey, double price) throws JSONException {

        double discountedValue = 0;
        double cashBackValue = 0;

        if (discJson != null && discJson.has(discKey)) {
            boolean isIndia = CurrencyConverter.getCountryCode(context).equalsIgnoreCase("IN");
            JSONObject result = discJson.getJSONObject(discKey);
            double discVal = result.optDouble("disc");
            double cbVal = 0;
            if (isIndia)
                cbVal = result.optDouble("cb");

            String type = result.getString("type");
            Log.e("CBDLog", "discVal : " + discVal + " cbVal : " + cbVal + " type :" + type);

            if (type.equalsIgnoreCase("percentage")) {
                discountedValue = discVal * price * 0.01;
                cashBackValue = cbVal * price * 0.01;
            } else {
                discountedValue = discVal;
                cashBackValue = cbVal;
            }
        } else {
            Log.e("CBDLog", "cbJson is null!!!");
        }

        return new double[]{cashBackValue, discountedValue};
    }

    /**
     * Formats the current moment with the given pattern in the default locale and time zone.
     */
    public static String formatCurrentDate(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Parses inputDate with inputFormat in the default time zone and formats it
     * with formatTo in UTC.
     *
     * @return the reformatted date, or null if inputDate cannot be parsed
     */
    public static String reformatDate(String inputDate, String inputFormat, String formatTo){

        // New SimpleDateFormat instances are made on each call, so that non-thread-safe class is
        // never shared between callers.
        SimpleDateFormat formatFrom = new SimpleDateFormat(inputFormat, Locale.getDefault());
        SimpleDateFormat format = new SimpleDateFormat(formatTo, Locale.getDefault());

        formatFrom.setTimeZone(TimeZone.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date  = formatFrom.parse(inputDate);
            formatFrom.applyPattern(formatTo);

            return format.format(date);

        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Builds the discounted price, a newline, then the original price. Strikethrough and a smaller
     * text size are applied from the end of the first part to the end of the text. A negative
     * discount yields an empty builder.
     */
    public static SpannableStringBuilder buildStrikeThroughPrice(@NonNull Context context, int price,  String discountType, int discount) {
        SpannableStringBuilder str = new SpannableStringBuilder();

        if(discount < 0)
            return str;

        double fPrice = 0;
        String strPrice;

        switch(discountType){
            case "percentage":
                // Percentage discount
                fPrice = (float) price * (100 - discount);
                strPrice = CurrencyConverter.formatPrice(context, Math.round((float)fPrice / 100), true);
                break;
            case "value":
            default:
                // flat value discount
                strPrice = CurrencyConverter.formatPrice(context,Math.round(discount), true );
                break;
        }

        str.append(strPrice)
                .append("\n ").
                append(CurrencyConverter.formatPrice(context, price, true)).append(" ");
        // len marks where the first part ends, so both spans cover the newline, the original price
        // and the trailing space.
        int len = strPrice.length();
        str.setSpan(new StrikethroughSpan(), len, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(R.dimen.strike_through_text_size)), len, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return str;
    }

    /**
     * Scans backward for the last dot and returns the text after it. Index 0 is never checked, so
     * a name like ".json" has no extension. "a.b.zip" gives "zip", "file." gives an empty string,
     * and a name with no dot gives defaultExt, or "" when that is null.
     */
    public static String getFileExtension(String fileName, String defaultExt) {
        char[] chars = fileName.toCharArray();
        for (int i = chars.length - 1; i > 0; i--) {
            if (chars[i] == '.') {
                return fileName.substring(i + 1, fileName.length());
            }
        }
        return (defaultExt == null) ? "" : defaultExt;
    }

    /**
     * Matching ignores surrounding spaces and case, and both left and any unknown value map to
     * Gravity.LEFT. A null alignment throws NullPointerException.
     */
    public static int parseGravity(String alignment) {
        switch(alignment.trim().toLowerCase()) {
            case "center":
                return Gravity.CENTER;
            case "right":
                return Gravity.RIGHT;
            case "left":
            default:
                return Gravity.LEFT;
        }
    }

    /**
     * Replaces the first occurrence of strToReplace in textStr with an image of the drawable.
     * strToReplace must occur in textStr, because a missing match makes the span start at -1 and
     * setSpan then throws.
     */
    public static CharSequence insertImageSpan(@NonNull final Context context, @NonNull String textStr, @NonNull String strToReplace, @DrawableRes int drawable, @StyleRes int style, int width, int height){

        Resources.Theme theme = null;
        // A style of 0 means no theme is passed on to ImageUtil.
        if(style != 0) {
            // Apply text styles
            theme = new ContextThemeWrapper(context, style).getTheme();
        }

        int index = textStr.indexOf(strToReplace);
        final int lastIndex = index + strToReplace.length();
        final SpannableString spannable = new SpannableString(textStr);

        Bitmap bitmap = ImageUtil.drawableToBitmap(drawable, context.getResources(), width, height, theme);

        // If no bitmap could be made, the span falls back to the drawable resource id.
        if(bitmap != null)
            spannable.setSpan(new ImageSpan(context, bitmap), index, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        else
            spannable.setSpan(new ImageSpan(context,  drawable), index, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    /**
     * Looks up the MIME type from the extension of the lowercased file name. json is mapped by
     * hand when the platform table lacks it, and any other unknown extension gives an empty
     * string. An mp3 file reported as audio/mpeg is returned as audio/mp3 instead.
     */
    public static String getMimeType(File file){
        String mimeType = "";
        String extension;
        String ipKey = file.getName().toLowerCase();

        extension = AppUtils.getFileExtension(ipKey, "");

        if (MimeTypeMap.getSingleton().hasExtension(extension)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        } else if(extension.equalsIgnoreCase("json")){
            mimeType = "application/json";
        }

        if(mimeType != null && mimeType.equalsIgnoreCase("audio/mpeg") && extension.equalsIgnoreCase("mp3")){
            mimeType = "audio/mp3";
        }

        return mimeType;
    }

    /**
     * Content URIs ask the ContentResolver. Other schemes use the URL's extension, falling back to
     * getFileExtension when MimeTypeMap cannot extract one. Returns null when nothing matches. The
     * uri must have a scheme, since getScheme returns null otherwise and the equals call would
     * throw.
     */
    @Nullable
    public static String resolveMimeType(@NonNull Context context, @NonNull Uri uri){
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if(fileExtension.isEmpty()) {
                fileExtension = AppUtils.getFileExtension(uri.toString(), null);
            }

            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Every char with code 32 or less counts as blank, which covers spaces, tabs and other control
     * characters. Null and empty strings are blank too.
     */
    public static boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = strLen - 1; i >= 0; i--) {
            if (str.charAt(i) > 32)
                return false;
        }
        return true;
    }

    /**
     * Returns {id, file name}. The name follows the last slash, and the id is the text from a
     * fixed offset up to that slash. The last slash must sit at or past the offset, otherwise
     * substring throws.
     */
    public static String[] parseMintUrl(String url){
        int index;
        String fileName,mintId;

        int len = url.length();
        String[] result = new String[2];

        index = url.lastIndexOf("/") + 1;

        if (index < len) {
            fileName = url.substring(index);
        } else {
            fileName = "";
        }
        result[1] = fileName;

        index = 41; // length of the media base URL prefix

        if(index < len){
            mintId = url.substring(index, (url.lastIndexOf("/") + 1) - 1);
        } else {
            mintId = "";
        }

        result[0] = mintId;

        Log.e("Utilog", "getMintUidAndExtFromUrl url : "+url);
        Log.e("Utilog", "getMintUidAndExtFromUrl  result[0]: "+result[0]);
        Log.e("Utilog", "getMintUidAndExtFromUrl  result[1]: "+result[1]);

        return result;
    }

    /**
     * Wraps the whole string in a white background span; a null input gives null.
     */
    @Nullable
    public static Spannable createHighlightedText(String str) {
        if(str == null)
            return null;
        Spannable spannable = new SpannableString(str);
        spannable.setSpan(new BackgroundColorSpan(Color.WHITE), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Each version check compares the running SDK level with a fixed platform level.
     */
    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}

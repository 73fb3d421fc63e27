/*
 * Converts whole-rupee prices into the currency of the SIM country and formats them with a symbol,
 * using a static rate table that loadRates fills. Every lookup falls back to rupees when the local
 * code or INR lacks a nonzero rate, so until loadRates has run, conversions return the input value
 * and the rupee symbol.
 */
package com.garderia.invitekaro;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CurrencyConverter
{
    /**
     * Keyed by currency code; a conversion divides by the INR entry, so every rate must share one
     * base.
     */
    private static final Map<String, Double> rates = new HashMap<>();

    /**
     * A code missing from the table passes null, which makes convertWithRates return val
     * unchanged.
     */
    public static int convertInrTo(String to, int val)
    {
        return convertWithRates(to, rates.get(to), rates.get("INR"), val);
    }

    public static int convertWithRates(String to, Double toRate, Double inrRate, int val)
    {
        if ("INR".equalsIgnoreCase(to) || toRate == null || toRate == 0 || inrRate == null || inrRate == 0)
        {
            return val;
        }
        else
        {
            // Example: val 500, toRate 1.2 and inrRate 80 give 500*1.2/80 = 7.5, which rounds to
            // 8.
            return (int) Math.round(((double)val * toRate)/inrRate);
        }
    }

    public static String getCountryCode(Context context)
    {
        // Kept when there is no context or no telephony service, and restored below when the SIM
        // country is empty.
        String code = "US";

        if (context == null) return code;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
        {
            code = tm.getSimCountryIso().toUpperCase();

            Log.e(CurrencyConverter.class.getSimpleName(), "::" + code);
        }

        if (code.equals("")) code = "US";

        return code;
    }

    public static Currency getLocalCurrency(Context context)
    {
        // A locale with an empty language and only a country lets Currency resolve that country's
        // currency.
        Currency localCurr = Currency.getInstance(new Locale("", getCountryCode(context)));

        Double rate = rates.get(localCurr.getCurrencyCode());

        Double inr = rates.get("INR");

        if (rate == null || rate == 0 || inr == null || inr == 0)
        {
            localCurr = Currency.getInstance(new Locale("", "IN"));
        }

        return localCurr;
    }

    public static String getLocalCurrencyCode(Context context)
    {
        // Same rule as getLocalCurrency, but returns the code string.
        String code = Currency.getInstance(new Locale("", getCountryCode(context))).getCurrencyCode();

        String localCurr = code;

        Double rate = rates.get(localCurr);

        Double inr = rates.get("INR");

        if (rate == null || rate == 0 || inr == null || inr == 0)
        {
            localCurr = "INR";
        }

        return localCurr;
    }

    public static String formatPrice(Context context, int price, boolean addSpace)
    {
        Currency localCurr = Currency.getInstance(new Locale("", getCountryCode(context)));

        String to = localCurr.getCurrencyCode();

        Double rate = rates.get(to);

        Double inr = rates.get("INR");

        String symbol = "\u20B9";

        // The local symbol is used only when convertWithRates below really converts, so the symbol
        // and the amount always match.
        if (!("INR".equalsIgnoreCase(to) || rate == null || rate == 0 || inr == null || inr == 0))
        {
            symbol = localCurr.getSymbol(Locale.getDefault());
        }
        String sp = addSpace ? " " : "";

        //Round off price here so that we have a round value.
        return symbol + sp + convertWithRates(to, rate, inr, price);
    }

    public static void loadRates(JSONObject data)
    {
        if (data == null) return;

        Iterator<String> keys = data.keys();

        while (keys.hasNext())
        {
            String key = keys.next();

            // Missing or non-numeric values become 0, which every lookup treats as having no rate.
            rates.put(key, data.optDouble(key, 0));
        }
    }
}

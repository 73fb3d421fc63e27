// Stand-in for the Razorpay custom-UI SDK's BaseRazorpay (not served): the payment methods come
// from the small table below, and validateFields checks that the fields the chosen method needs
// are present and well-formed. It calls no outside service.
package com.razorpay;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRazorpay {

    public interface PaymentMethodsCallback {
        void onPaymentMethodsReceived(String result);

        void onError(String error);
    }

    public interface ValidationListener {
        void onValidationError(Map<String, String> error);

        void onValidationSuccess();
    }

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern CONTACT = Pattern.compile("^\\+?[0-9]{8,15}$");
    private static final Pattern VPA = Pattern.compile("^[A-Za-z0-9._-]{2,}@[A-Za-z]{2,}$");

    protected final String apiKey;

    protected BaseRazorpay(String apiKey) {
        this.apiKey = apiKey;
    }

    /** The methods this key may use: card and UPI on/off, banks and wallets as code to name. */
    protected static JSONObject methodTable() {
        try {
            JSONObject banks = new JSONObject()
                    .put("SBIN", "State Bank of India").put("HDFC", "HDFC Bank")
                    .put("ICIC", "ICICI Bank").put("UTIB", "Axis Bank")
                    .put("KKBK", "Kotak Mahindra Bank").put("YESB_C", "Yes Bank")
                    .put("PUNB_R", "Punjab National Bank").put("BARB_R", "Bank of Baroda");
            JSONObject wallets = new JSONObject()
                    .put("paytm", "Paytm").put("phonepe", "PhonePe")
                    .put("mobikwik", "MobiKwik").put("freecharge", "Freecharge");
            return new JSONObject().put("card", true).put("upi", true)
                    .put("netbanking", banks).put("wallet", wallets);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Razorpay's SDK asks its servers for the payment methods enabled on the key, but this stub
     * makes no network call. It always returns the fixed methodTable as the result. The only error
     * it reports is a null or blank key.
     */
    public void getPaymentMethods(JSONObject options, PaymentMethodsCallback callback) {
        if (apiKey == null || apiKey.trim().isEmpty()) {
            callback.onError("No API key");
        } else {
            callback.onPaymentMethodsReceived(methodTable().toString());
        }
    }

    public void validateFields(JSONObject payload, ValidationListener listener) {
        String[] error = check(payload);
        if (error == null) {
            listener.onValidationSuccess();
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("field", error[0]);
            map.put("description", error[1]);
            listener.onValidationError(map);
        }
    }

    /** Null when the payload is complete, else the field in error and why. */
    protected static String[] check(JSONObject p) {
        String amount = p.optString("amount");
        if (!amount.matches("[0-9]+") || Long.parseLong(amount) <= 0) {
            return new String[]{"amount", "must be a whole number of the smallest unit, above 0"};
        }
        if (!p.optString("currency").matches("[A-Z]{3}")) {
            return new String[]{"currency", "must be a three-letter code"};
        }
        String contact = p.optString("contact");
        if (!contact.isEmpty() && !CONTACT.matcher(contact).matches()) {
            return new String[]{"contact", "is not a phone number"};
        }
        String email = p.optString("email");
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) {
            return new String[]{"email", "is not an email address"};
        }
        JSONObject table = methodTable();
        String method = p.optString("method");
        switch (method) {
            case "card":
                return checkCard(p);
            case "netbanking":
                return has(table.optJSONObject("netbanking"), p.optString("bank"))
                        ? null : new String[]{"bank", "is not a bank this account offers"};
            case "wallet":
                return has(table.optJSONObject("wallet"), p.optString("wallet"))
                        ? null : new String[]{"wallet", "is not a wallet this account offers"};
            case "upi":
                if ("intent".equals(p.optString("_[flow]"))
                        && !p.optString("upi_app_package_name").isEmpty()) {
                    return null;
                }
                return VPA.matcher(p.optString("vpa")).matches()
                        ? null : new String[]{"vpa", "is not a UPI address"};
            default:
                return new String[]{"method", "is not offered: " + method};
        }
    }

    private static String[] checkCard(JSONObject p) {
        String number = p.optString("card[number]");
        if (!number.matches("[0-9]{12,19}") || !luhn(number)) {
            return new String[]{"card[number]", "is not a valid card number"};
        }
        if (p.optString("card[name]").trim().isEmpty()) {
            return new String[]{"card[name]", "is required"};
        }
        String month = p.optString("card[expiry_month]");
        String year = p.optString("card[expiry_year]");
        if (!month.matches("[0-9]{1,2}") || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12) {
            return new String[]{"card[expiry_month]", "must be 1 to 12"};
        }
        if (!year.matches("[0-9]{2}|[0-9]{4}")) {
            return new String[]{"card[expiry_year]", "must be YY or YYYY"};
        }
        java.util.Calendar now = java.util.Calendar.getInstance();
        int y = Integer.parseInt(year) + (year.length() == 2 ? 2000 : 0);
        int m = Integer.parseInt(month);
        if (y * 12 + m < now.get(java.util.Calendar.YEAR) * 12 + now.get(java.util.Calendar.MONTH) + 1) {
            return new String[]{"card[expiry_year]", "the card has expired"};
        }
        if (!p.optString("card[cvv]").matches("[0-9]{3,4}")) {
            return new String[]{"card[cvv]", "must be 3 or 4 digits"};
        }
        return null;
    }

    private static boolean has(JSONObject list, String code) {
        return list != null && !code.isEmpty() && list.has(code);
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}

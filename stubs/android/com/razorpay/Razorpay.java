// Stand-in for the Razorpay custom-UI SDK's Razorpay (not served). It charges nothing and calls no
// outside service: submit shows a local page in the given WebView and answers every payment as
// not paid (onPaymentError), unless a test has called setNextAnswerPaid(true) first; then that
// one payment succeeds with a new payment id.
package com.razorpay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.UUID;

import org.json.JSONObject;

public class Razorpay extends BaseRazorpay {

    /** The error code of a payment that was not paid. */
    public static final int PAYMENT_NOT_PAID = 0;
    static final int UPI_REQUEST_CODE = 7001;

    private static boolean nextAnswerPaid;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private PaymentResultListener pending;

    public Razorpay(Activity activity, String apiKey) {
        super(apiKey);
        this.activity = activity;
    }

    /** For tests: the next submitted payment is answered as paid (once). */
    public static synchronized void setNextAnswerPaid(boolean paid) {
        nextAnswerPaid = paid;
    }

    private static synchronized boolean takePaidAnswer() {
        boolean paid = nextAnswerPaid;
        nextAnswerPaid = false;
        return paid;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void submit(JSONObject payload, PaymentResultListener listener) {
        if (webView == null) {
            throw new IllegalStateException("setWebView must be called before submit");
        }
        String[] error = check(payload);
        webView.loadData("<html><body><p>Payment of " + payload.optString("amount") + " "
                + payload.optString("currency") + " by " + payload.optString("method")
                + "</p></body></html>", "text/html", "UTF-8");
        pending = listener;
        handler.post(() -> answer(error));
    }

    /** Hands the payment to a UPI app; its result comes back through onActivityResult. */
    public void openUpiApp(String packageName, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url == null || url.isEmpty() ? "upi://pay" : url));
        intent.setPackage(packageName);
        try {
            activity.startActivityForResult(intent, UPI_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            if (pending != null) answer(new String[]{"upi_app_package_name", "no such UPI app: " + packageName});
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UPI_REQUEST_CODE && pending != null) {
            answer(resultCode == Activity.RESULT_OK ? null : new String[]{"upi", "cancelled in the UPI app"});
        }
    }

    private void answer(String[] error) {
        PaymentResultListener listener = pending;
        pending = null;
        if (listener == null) return;
        // Razorpay settles a payment with its servers. Here success needs check to give no error
        // and an earlier setNextAnswerPaid(true); when check gives an error, that flag stays set
        // for a later payment.
        if (error == null && takePaidAnswer()) {
            listener.onPaymentSuccess("pay_" + UUID.randomUUID().toString().replace("-", "").substring(0, 14));
        } else {
            listener.onPaymentError(PAYMENT_NOT_PAID, error == null
                    ? "Payment not completed (nothing is charged here)"
                    : error[0] + " " + error[1]);
        }
    }
}

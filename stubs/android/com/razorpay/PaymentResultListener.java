// Stand-in for the Razorpay SDK's PaymentResultListener (not served): the answer to one payment.
package com.razorpay;

public interface PaymentResultListener {
    void onPaymentSuccess(String paymentId);

    void onPaymentError(int code, String description);
}

// Stand-in for the SMS-OTP SDK's verification (shrunk in the code to d_2).
// a() = initiate: makes and keeps a code for the number (nothing is sent), b(otp) = verify it.
// The listener is called on the main thread after the call returns, as the SDK answers later.
package com.msg91.sendotpandroid.library;

import android.os.Handler;
import android.os.Looper;

public class d_2 {
    private final b_2 config;
    private final e_2 listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    d_2(b_2 config, e_2 listener) {
        this.config = config;
        this.listener = listener;
    }

    public void a() {
        String number = config.phoneNumber;
        if (number == null || !number.matches("\\+[1-9]\\d{6,14}") || config.context == null) {
            handler.post(() -> listener.b(new IllegalArgumentException("cannot send a code to " + number)));
            return;
        }
        c_2.newCode(number);
        handler.post(() -> listener.d("code sent to " + number));
    }

    public void b(String otp) {
        String code = c_2.sentCode(config.phoneNumber);
        if (code != null && code.equals(otp)) {
            handler.post(() -> listener.c("number " + config.phoneNumber + " verified"));
        } else {
            handler.post(() -> listener.a(new Exception("code does not match")));
        }
    }
}

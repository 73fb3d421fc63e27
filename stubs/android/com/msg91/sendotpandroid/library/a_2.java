// Stand-in for the SMS-OTP SDK's configuration builder (shrunk in the code to a_2).
// c(Context) = context, b(Boolean) = autoVerification, a() = build.
package com.msg91.sendotpandroid.library;

import android.content.Context;

public class a_2 {
    private final String phoneNumber;
    private Context context;
    private boolean autoVerification;

    a_2(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public a_2 c(Context context) {
        this.context = context;
        return this;
    }

    public a_2 b(Boolean autoVerification) {
        this.autoVerification = autoVerification != null && autoVerification;
        return this;
    }

    public b_2 a() {
        return new b_2(phoneNumber, context, autoVerification);
    }
}

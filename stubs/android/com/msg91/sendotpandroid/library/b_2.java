// Stand-in for the SMS-OTP SDK's built configuration (the number, context and auto-verify flag).
package com.msg91.sendotpandroid.library;

import android.content.Context;

public class b_2 {
    final String phoneNumber;
    final Context context;
    final boolean autoVerification;

    b_2(String phoneNumber, Context context, boolean autoVerification) {
        this.phoneNumber = phoneNumber;
        this.context = context;
        this.autoVerification = autoVerification;
    }
}

// Stand-in for the SMS-OTP SDK's entry point (SendOtpVerification; shrunk in the code to c_2).
// a(phone) = config (a builder), b(config, listener) = createSmsVerification.
// Nothing is sent: initiating makes a code for the number and keeps it here, where a test reads it
// through sentCode(number); what is typed is verified against it.
package com.msg91.sendotpandroid.library;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class c_2 {

    private static final Map<String, String> codes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static a_2 a(String phoneNumber) {
        return new a_2(phoneNumber);
    }

    public static d_2 b(b_2 config, e_2 listener) {
        return new d_2(config, listener);
    }

    /** The code last "sent" to the number (E.164), or null when none was. */
    public static synchronized String sentCode(String phoneNumber) {
        return codes.get(phoneNumber);
    }

    static synchronized String newCode(String phoneNumber) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phoneNumber, code);
        return code;
    }
}

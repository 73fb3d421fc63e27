// Stand-in for the SMS-OTP SDK's VerificationListener (shrunk in the code to e_2).
// d = onInitiated, b = onInitiationFailed, c = onVerified, a = onVerificationFailed.
package com.msg91.sendotpandroid.library;

public interface e_2 {
    void d(String response);

    void b(Exception exception);

    void c(String response);

    void a(Exception exception);
}

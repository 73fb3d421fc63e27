// Stand-in for FirebaseUI auth's IdpResponse (shrunk in the code to com.firebase.ui.auth.e_2):
// g(Intent) = fromResultIntent, K0() = isNewUser, l() = getIdpToken. LocalSignInActivity puts it
// in its result Intent.
package com.firebase.ui.auth;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class e_2 implements Parcelable {

    static final String EXTRA = "extra_idp_response";

    private final String idpToken;
    private final boolean newUser;

    e_2(String idpToken, boolean newUser) {
        this.idpToken = idpToken;
        this.newUser = newUser;
    }

    /** The response in a sign-in result, or null (e.g. when the user backed out). */
    public static e_2 g(Intent resultIntent) {
        return resultIntent == null ? null : resultIntent.getParcelableExtra(EXTRA);
    }

    public boolean K0() {
        return newUser;
    }

    public String l() {
        return idpToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idpToken);
        dest.writeInt(newUser ? 1 : 0);
    }

    public static final Creator<e_2> CREATOR = new Creator<e_2>() {
        @Override
        public e_2 createFromParcel(Parcel in) {
            return new e_2(in.readString(), in.readInt() == 1);
        }

        @Override
        public e_2[] newArray(int size) {
            return new e_2[size];
        }
    };
}

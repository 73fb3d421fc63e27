/*
 * Signs the user in and keeps a server-side user record in step. checkAndSignIn either launches
 * the sign-in screen with request code 12, which onActivityResult handles, or requests an ID token
 * for an already signed-in user. Both paths then run UserSyncTask, which upserts the user locally,
 * creates it on the server when needed and can fetch the subscription list. Results come back on
 * the main thread through deliverResult to the AuthCallback, and the user and subscriptions are
 * kept in static fields shared by all instances.
 */
package com.garderia.invitekaro.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.database.DatabaseHelper;
import com.garderia.invitekaro.service.MintApiService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class SignInActivity extends CardActivity {

    /**
     * Receiver for the outcome; each checkAndSignIn call or setCallback replaces it.
     */
    private AuthCallback callback;

    static int navBarHeight = 0, statusBarHeight = 0;

    static FirebaseUser currentUser = null;
    /**
     * Subscriptions from the last successful fetch; while this is null, an existing user's check
     * also fetches them.
     */
    static List<JSONObject> cachedSubscriptions = null;

    /**
     * Background step run after a token is obtained: it updates the local store, may call the
     * server, and hands the outcome to the activity.
     */
    static class UserSyncTask extends AsyncTask<Void, Void, List<JSONObject>> {

        private boolean success = false;
        private FirebaseUser user;
        private DatabaseHelper userStore;
        private boolean newUser;
        private boolean fetchSubscriptions;
        private String idToken;

        /**
         * A weak reference, so a pending task does not keep a destroyed activity alive.
         */
        private WeakReference<SignInActivity> activityRef;

        UserSyncTask(SignInActivity activity, FirebaseUser user, String token, boolean newUser, boolean fetch)
        {
            activityRef = new WeakReference<>(activity);
            this.user = user;

            this.newUser = newUser;
            fetchSubscriptions = fetch;
            idToken = token;
            userStore = DatabaseHelper.getInstance(activity);
            Log.e("AALog", "CreateUserTask ==> userID : " + user.u1());
        }

        /**
         * Posts a JSON body with the keys userId, firstName and email to createUser along with the
         * ID token. It returns true only for a successful response, and false for an error
         * response or an I/O or JSON exception.
         */
        private boolean createUserOnServer(FirebaseUser user, String idToken)
        {
            try {
                JSONObject object = new JSONObject();
                object.put("userId",    user.u1());
                object.put("firstName", user.m1());
                object.put("email",     user.n1());

                RequestBody newUserInfo = RequestBody.create(MediaType.parse("application/json"),
                        object.toString());

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://api.service.example/mint/v1/")
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .build();

                Response response = retrofit.create(MintApiService.class)
                        .createUser(idToken, newUserInfo).execute();
                if (!response.isSuccessful()) {
                    Log.e("CSLog", "invoice upload failed : " + response.errorBody().string());
                } else {
                    ResponseBody body = (ResponseBody) response.body();
                    Log.e("CSLog", "Invoice Response : " + (body == null ? null : body.string()));
                    return true;
                }
            } catch (IOException plainEx) {
                Log.e("CSLog", "createNewUserRetro ==> IOException caught msg : " + plainEx.getMessage());
            } catch (JSONException jsonEx) {
                Log.e("CSLog", "createNewUserRetro ==> JSONException caught msg : " + jsonEx.getMessage());
            }
            return false;
        }

        /**
         * Calls getSubscriptions and converts the returned JSON array into a list of its objects,
         * in order; an empty array gives an empty list.
         */
        private List<JSONObject> fetchSubscriptionList(FirebaseUser user, String idToken)
        {
            ArrayList<JSONObject> subscriptionList = null;
            try {
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://api.service.example/mint/v1/")
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .build();

                Response<ResponseBody> response = retrofit.create(MintApiService.class)
                        .getSubscriptions(idToken, user.u1()).execute();
                // A non-success response or one without a body gives null, and a parse or network
                // error also leaves null because the list is only assigned after the body is read.
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                } else {
                    JSONArray subscriptions = new JSONArray(response.body().string());

                    int L = subscriptions.length();
                    subscriptionList = new ArrayList<>(L);
                    for (int i = 0; i < L; i++) {
                        subscriptionList.add(subscriptions.getJSONObject(i));
                    }

                    return subscriptionList;
                }
            } catch (IOException | JSONException ex) {
                Log.e("CSLog", "getUserSubscriptions Exception Caught : " + ex.getMessage());
            }

            return subscriptionList;
        }

        @Override
        protected List<JSONObject> doInBackground(Void... params)
        {
            // upsertUser returns two flags: nothing else happens unless the first is true, and a
            // false second flag means the server record must still be created.
            boolean result[] = userStore.upsertUser(user, newUser);

            if(result[0]) {
                if (!result[1]) {
                    if(createUserOnServer(user, idToken)) {
                        success = true;
                        // The local mark is set only after the server call succeeds.
                        userStore.markUserCreated(user, 1);
                        Log.e("AccLog", "user info updated");
                    } else {
                        Log.e("AccLog", "user creation failed on server!!!");
                    }
                } else {
                    success = true;
                }
                // Subscriptions are fetched only when the sync succeeded and the caller asked for
                // them; every other path returns null.
                if (success && fetchSubscriptions) return fetchSubscriptionList(user, idToken);
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<JSONObject> result)
        {
            super.onPostExecute(result);

            SignInActivity activity = activityRef.get();
            // Delivery is skipped when the activity has been collected or is finishing.
            if(activity == null || activity.isFinishing()) return;

            activity.deliverResult(success, newUser, idToken, result);
        }
    }

    /**
     * With no signed-in user, it launches the sign-in screen only when signInIfRequired is set and
     * otherwise reports an error. With a signed-in user, it requests an ID token and then syncs.
     */
    public void checkAndSignIn(AuthCallback callback, boolean signInIfRequired)
    {
        this.callback = callback;

        currentUser = FirebaseAuth.getInstance().g();

        if((currentUser == null) && signInIfRequired) {
            Log.e("AccLog", "checkAndSignedIn ==> user is null !!");
            com.firebase.ui.auth.a_2.b_2 builder = new com.firebase.ui.auth.a_2.b_2(R.layout.custom_firebase_login);
            builder.c(R.id.in_google);
            builder.b(R.id.in_facebook);

            com.firebase.ui.auth.a_2 customLayout = builder.a();
            com.google.firebase.c_2.j();
            // Request code 12 must match the check in onActivityResult.
            startActivityForResult(
                    com.firebase.ui.auth.c_2.e()
                            .b()
                            .c(customLayout)
                            .f(R.style.LoginTheme)
                            .e(false, true)
                            .d(Arrays.asList(
                                    new com.firebase.ui.auth.c_2.b_2.e_2().b(),
                                    new com.firebase.ui.auth.c_2.b_2.d_2().b()))
                            .a(),
                    12);
        } else if(currentUser != null) {
            Log.e("AccLog", "checkAndSignedIn ==> user not null !!");
            currentUser.o1(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>(){

                @Override
                public void onComplete(Task<GetTokenResult> task)
                {
                    if(task.isSuccessful()) {
                        Log.e("AccLog", "checkAndSignedIn ==> token task successful!!");
                        UserSyncTask updateTask = new UserSyncTask(SignInActivity.this,
                                currentUser, task.getResult().c(), false, cachedSubscriptions == null);
                        updateTask.execute();
                    } else {
                        Log.e("AccLog", "checkAndSignedIn ==> token task failed!! : " + task.toString());
                        if (callback != null) {
                            callback.onError(getResources().getString(R.string.generic_client_error));
                        }
                    }
                }
            });
        } else if (callback != null) {
            callback.onError(getResources().getString(R.string.user_not_signed_in));
        }
    }

    /**
     * Runs on the main thread after UserSyncTask. A null list leaves the cached subscriptions
     * unchanged, so a failed fetch keeps the earlier ones; the callback gets either the auth
     * result or a generic error.
     */
    private void deliverResult(boolean success, boolean newUser, String idToken, List<JSONObject> subscriptionList)
    {
        if(subscriptionList != null) {
            cachedSubscriptions = subscriptionList;
        }

        if(callback != null) {
            if(success) callback.onAuthResult(newUser, currentUser, idToken, true);
            else callback.onError(getResources().getString(R.string.generic_client_error));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 12) {
            com.firebase.ui.auth.e_2 response = com.firebase.ui.auth.e_2.g(data);
            if (resultCode == RESULT_OK && response != null) {

                // The signed-in user is read again now that sign-in returned successfully, then
                // synced with a fresh token without fetching subscriptions.
                currentUser = FirebaseAuth.getInstance().g();
                currentUser.o1(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>(){

                    @Override
                    public void onComplete(Task<GetTokenResult> task)
                    {
                        if(task.isSuccessful()) {
                            UserSyncTask createTask = new UserSyncTask(SignInActivity.this,
                                    currentUser, task.getResult().c(), response.K0(), false);
                            createTask.execute();
                        } else if (callback != null) {
                            callback.onError(getResources().getString(R.string.generic_client_error));
                        }
                    }
                });

                Log.e("AALog", "response.getIdpToken() : " + (response.l() != null ? "[redacted]" : null));
            } else if(callback != null) {
                // Reached when the result code is not RESULT_OK or no response could be read from
                // the returned data.
                callback.onError("Sign In Failed!!");
            }
        }
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    /**
     * Implemented by callers to receive either an error message or the signed-in user and token;
     * the one call to onAuthResult here passes true for success.
     */
    public interface AuthCallback {
        void onError(String message);
        void onAuthResult(boolean newUser, FirebaseUser user, String idToken, boolean success);
    }
}

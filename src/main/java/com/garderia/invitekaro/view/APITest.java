/*
 * Runs manual checks of the MintApiService endpoints from a screen with two buttons. Each click on
 * the subscription or reminder button runs the next step of that button's own fixed cycle, built
 * from hard-coded ids and sample JSON, and enqueues one call. When the response arrives, one
 * TextView shows the request's headers, URL and body summary and the other shows the response or
 * error body. Steps that need credentials read the user and authToken fields, which the login
 * callback fills. If those fields are missing, the click starts sign-in and returns without
 * advancing the step.
 */
package com.garderia.invitekaro.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.service.MintApiService;
import com.google.firebase.auth.FirebaseUser;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Inherits checkAndSignIn and the AuthCallback type from SignInActivity; buttonClick switches on
 * the clicked view's id, R.id.subscription or R.id.reminder_api.
 */
public class APITest extends SignInActivity {
    /**
     * Step counters for the two cycles: subscriptions run 0 to 4 and back to 0, reminders 0 to 5
     * and back to 0.
     */
    private int subscriptionStep = 0, reminderStep = 0;
    private TextView requestView, responseView;
    private FirebaseUser user;
    /**
     * Fixed values used in requests: planId for plan details and subscribe, subUid for
     * subscription details, mintUid2 and mintPid2 in the create-reminder body, and reminderUid for
     * the single-reminder steps; authToken starts null and is set only by loginListener.
     */
    private String planId = "ALL_M",
                    subUid = "subUid",
                    mintUid2 = "5e43e4517f3e4811264c99d3",
                    mintPid2 = "5e8703a5312ee4788af56b61",
                    reminderUid = "5ed369934925697685657161", authToken;
    private MintApiService apiService;
    /**
     * Stores the user and token only when restore is true; any other result leaves both fields as
     * they were, so if they were null the next credentialed step asks for sign-in again.
     */
    private SignInActivity.AuthCallback loginListener = new SignInActivity.AuthCallback() {
        @Override
        public void onAuthResult(boolean success, FirebaseUser firebaseUser,
                                 String authToken, boolean restore) {
            if (restore) {
                APITest.this.user = firebaseUser;
                APITest.this.authToken = authToken;
            }
        }

        @Override
        public void onError(String message) {
            Log.e("APITest", "LoginResponseListener ==> onError called msg : " + message);
        }
    };

    /**
     * Returns a new one-element JSON array holding a single sample contact with firstName, phoneNo
     * and countryCode.
     */
    private JSONArray buildContacts() throws JSONException {
        JSONArray contacts = new JSONArray();
        JSONObject contact = new JSONObject();
        contact.put("firstName", "Alex");
        contact.put("phoneNo", "9000000001");
        contact.put("countryCode", "91");
        contacts.put(contact);

        return contacts;
    }

    /**
     * Formats the request for display: headers, then the final URL with path and query filled in,
     * then the body's toString only when a body exists, so GET requests skip that line.
     */
    private String describeRequest(Call<ResponseBody> call) {
        StringBuilder builder = new StringBuilder();
        Request request = call.request();
        builder.append("Headers : ").append(request.headers().toString()).append("\n\n");
        builder.append("Request URL : ").append(request.url().toString()).append("\n\n");
        RequestBody body = request.body();
        if (body != null) {
            builder.append("RequestBody : ").append(body.toString()).append("\n\n");
        }
        return builder.toString();
    }

    /**
     * Each step counter moves on before its call is built, so a click that later fails, for
     * example on a JSONException, still advances the cycle; only the missing-credential branches
     * return before advancing.
     */
    public void buttonClick(View v) {
        // Stays null when no step applies, for example on a click from any other view, and then
        // nothing is enqueued.
        Call<ResponseBody> call = null;
        int vid = v.getId();
        // Subscription cycle: getPlans, getSubscriptions, getPlanDetails, createSubscription, then
        // getSubscription.
        if (vid == R.id.subscription) {
            if (subscriptionStep == 0) {
                subscriptionStep = 1;
                Log.e("APITest", ">>>>>>>>>>>> Testing getAllPlans <<<<<<<<<<<<<<");
                call = apiService.getPlans();
            } else if (subscriptionStep == 1) {
                if (authToken != null) {
                    if (user != null) {
                        subscriptionStep = 2;
                        Log.e("APITest", ">>>>>>>>>>>>>> Testing getMySubscriptions <<<<<<<<<<<<<<<<<<<<");
                        call = apiService.getSubscriptions(authToken, user.u1());
                    } else {
                        Log.e("APITest", "user is null returning!!!");
                        checkAndSignIn(loginListener, true);
                        return;
                    }
                } else {
                    Log.e("APITest", "authToken is null returning!!!");
                    checkAndSignIn(loginListener, true);
                    return;
                }
            } else if (subscriptionStep == 2) {
                subscriptionStep = 3;
                Log.e("APITest", ">>>>>>>>>>>>>> Testing getPlanDetails planId : " + planId + " <<<<<<<<<<<<<<<<<<<<");
                call = apiService.getPlanDetails(planId);
            } else if (subscriptionStep == 3) {
                Log.e("APITest", ">>>>>>>>>>>>>> Testing subscribe <<<<<<<<<<<<<<<<<<<<");
                if (authToken != null) {
                    if (user != null) {
                        subscriptionStep = 4;
                        try {
                            // setting json object
                            JSONObject bodyJson = new JSONObject();
                            bodyJson.put("userId", user.u1());
                            bodyJson.put("planId", planId);

                            // toString(2) pretty-prints with a two-space indent for the log only;
                            // the compact toString() is what goes into the request.
                            Log.e("APITest", "RequestBody : " + bodyJson.toString(2));
                            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), bodyJson.toString());
                            call = apiService.createSubscription(authToken, requestBody);
                        } catch (JSONException e) {
                            Log.e("APITest", "JSONException caught : " + e.getMessage());
                            return;
                        }
                    } else {
                        Log.e("APITest", "user is null returning!!!");
                        checkAndSignIn(loginListener, true);
                        return;
                    }
                } else {
                    Log.e("APITest", "authToken is null returning!!!");
                    checkAndSignIn(loginListener, true);
                    return;
                }
            } else if (subscriptionStep == 4) {
                Log.e("APITest", ">>>>>>>>>> Testing getSubscriptionDetails <<<<<<<<<<<<<<<<<");
                if (authToken != null) {
                    if (user != null) {
                        // Resetting to 0 makes the next subscription click start over with
                        // getPlans.
                        subscriptionStep = 0;
                        call = apiService.getSubscription(authToken, subUid, user.u1());
                    } else {
                        Log.e("APITest", "user is null returning!!!");
                        checkAndSignIn(loginListener, true);
                        return;
                    }
                } else {
                    Log.e("APITest", "authToken is null returning!!!");
                    checkAndSignIn(loginListener, true);
                    return;
                }
            }
        } else if (vid == R.id.reminder_api) {
            // Reminder cycle: createReminder, getReminders, getReminder, updateReminderContacts,
            // updateUserContacts, then updateReminderPreference.
            if (reminderStep == 0) {
                Log.e("APITest", ">>>>>>>>>>>>>> Testing create Reminder <<<<<<<<<<<<<<<<<<<<");
                if (authToken != null) {
                    reminderStep = 1;
                    try {
                        // setting json object
                        JSONObject bodyJson = new JSONObject();
                        bodyJson.put("userId", user.u1());
                        bodyJson.put("mintUid", mintUid2);
                        bodyJson.put("mintPid", mintPid2);
                        String eventDate = "2020-08-16T09:41:45.198Z";
                        bodyJson.put("eventDate", eventDate);
                        JSONArray contacts = buildContacts();
                        if (contacts != null) {
                            bodyJson.put("contacts", contacts);
                            JSONObject preferenceBodyJson = new JSONObject();
                            preferenceBodyJson.put("message", "Preference Message");
                            // The preference is nested as an object with message and schedule
                            // keys, the same shape step 5 sends on its own to
                            // updateReminderPreference.
                            preferenceBodyJson.put("schedule", 2);
                            bodyJson.put("preference", preferenceBodyJson);
                            String bodyString = bodyJson.toString();
                            Log.e("APITest", "Req Body : " + bodyString);
                            RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyString);
                            call = apiService.createReminder(authToken, body);
                        } else {
                            return;
                        }
                    } catch (JSONException e) {
                        Log.e("APITest", "JSONException caught : " + e.getMessage());
                        return;
                    }
                } else {
                    Log.e("APITest", "authToken is null returning!!!");
                    checkAndSignIn(loginListener, true);
                    return;
                }
            } else if (reminderStep == 1) {
                Log.e("APITest", ">>>>>>>>>>>>>> Testing getAllReminders <<<<<<<<<<<<<<<<<<<<");
                if (authToken != null) {
                    if (user != null) {
                        reminderStep = 2;
                        call = apiService.getReminders(authToken, user.u1());
                    } else {
                        Log.e("APITest", "user is null returning!!!");
                        checkAndSignIn(loginListener, true);
                        return;
                    }
                } else {
                    Log.e("APITest", "authToken is null returning!!!");
                    checkAndSignIn(loginListener, true);
                    return;
                }
            } else if (reminderStep == 2) {
                Log.e("APITest", ">>>>>>>>>>>>>> Testing getReminderInfo <<<<<<<<<<<<<<<<<<<<");
                if (authToken != null) {
                    if (user != null) {
                        reminderStep = 3;
                        call = apiService.getReminder(authToken, user.u1(), reminderUid);
                    } else {
                        Log.e("APITest", "user is null returning!!!");
                        checkAndSignIn(loginListener, true);
                        return;
                    }
                } else {
                    Log.e("APITest", "authToken is null returning!!!");
                    checkAndSignIn(loginListener, true);
                    return;
                }
            } else if (reminderStep == 3) {
                try {
                    Log.e("APITest", ">>>>>>>>>>>>>> Testing updateReminderContacts <<<<<<<<<<<<<<<<<<<<");
                    if (authToken != null) {
                        if (user != null) {
                            reminderStep = 4;
                            // setting json array
                            JSONArray contacts = buildContacts();
                            if (contacts != null) {
                                String bodyString = contacts.toString();
                                Log.e("APITest", "bodyString : " + bodyString);
                                RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyString);
                                call = apiService.updateReminderContacts(authToken, user.u1(),
                                        reminderUid, body);
                            } else {
                                return;
                            }
                        } else {
                            Log.e("APITest", "user is null returning!!!");
                            checkAndSignIn(loginListener, true);
                            return;
                        }
                    } else {
                        Log.e("APITest", "authToken is null returning!!!");
                        checkAndSignIn(loginListener, true);
                        return;
                    }
                } catch (JSONException e) {
                    Log.e("APITest", "JSONException caught : " + e.getMessage());
                    return;
                }
            } else if (reminderStep == 4) {
                try {
                    Log.e("APITest", ">>>>>>>>>>>>>> Testing updateReminderPreference <<<<<<<<<<<<<<<<<<<<");
                    if (authToken != null) {
                        if (user != null) {
                            // This step sends the same contacts array to the user-level
                            // updateUserContacts endpoint rather than to a reminder.
                            reminderStep = 5;
                            // setting json array
                            JSONArray contacts = buildContacts();
                            if (contacts != null) {
                                String bodyString = contacts.toString();
                                Log.e("APITest", "bodyString : " + bodyString);
                                RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyString);
                                call = apiService.updateUserContacts(authToken, user.u1(), body);
                            } else {
                                return;
                            }
                        } else {
                            Log.e("APITest", "user is null returning!!!");
                            checkAndSignIn(loginListener, true);
                            return;
                        }
                    } else {
                        Log.e("APITest", "authToken is null returning!!!");
                        checkAndSignIn(loginListener, true);
                        return;
                    }
                } catch (JSONException e) {
                    Log.e("APITest", "JSONException caught : " + e.getMessage());
                    return;
                }
            } else if (reminderStep == 5) {
                try {
                    Log.e("APITest", ">>>>>>>>>>>>>> Testing updateReminderPreference <<<<<<<<<<<<<<<<<<<<");
                    if (authToken != null) {
                        if (user != null) {
                            // Resetting to 0 sends the next reminder click back to createReminder.
                            reminderStep = 0;
                            // setting json object
                            JSONObject bodyJson = new JSONObject();
                            bodyJson.put("message", "Preference Message");
                            bodyJson.put("schedule", 2);
                            String bodyString = bodyJson.toString();
                            RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyString);
                            Log.e("APITest", "bodyString : " + bodyString);
                            call = apiService.updateReminderPreference(authToken, user.u1(), reminderUid, body);
                        } else {
                            Log.e("APITest", "user is null returning!!!");
                            checkAndSignIn(loginListener, true);
                            return;
                        }
                    } else {
                        Log.e("APITest", "authToken is null returning!!!");
                        checkAndSignIn(loginListener, true);
                        return;
                    }
                } catch (JSONException e) {
                    Log.e("APITest", "JSONException caught : " + e.getMessage());
                    return;
                }
            }
        }

        if (call != null) {
            // Retrofit on Android delivers these callbacks on the main thread, so the TextViews
            // can be updated directly.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The call passed in is the one that ran, so its request shows the headers and
                    // URL actually sent, including mint_token when the step set it.
                    requestView.setText(describeRequest(call));
                    boolean success = response.isSuccessful();
                    Log.e("APITest", "onResponse called ==> Response successful : " + success);
                    try {
                        String responseBody;
                        if (success) {
                            ResponseBody responseBodyObj = response.body();
                            // string() reads the whole body into memory and closes it, so it can
                            // be read only once; both branches show their text in responseView, so
                            // an error body is displayed just like a success body.
                            responseBody = responseBodyObj.string();
                            Log.e("APITest", responseBody);
                        } else {
                            ResponseBody errorBody = response.errorBody();
                            responseBody = errorBody.string();
                            Log.e("APITest", responseBody);
                        }
                        responseView.setText(responseBody);
                    } catch (IOException e) {
                        // A read error is only logged; responseView keeps its old text while
                        // requestView already shows the new request.
                        Log.e("APITest", "IOException caught : " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A network failure is only logged and neither TextView changes.
                    Log.e("APITest", "onFailure called ==> " + t.getMessage());
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views and the API client are created here, so buttonClick depends on onCreate having
        // run first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_test);
        requestView = findViewById(R.id.request);
        responseView = findViewById(R.id.response);

        // mint api service code
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        // The base URL ends in a slash, which Retrofit requires, and the relative endpoint paths
        // are appended to its path.
        retrofitBuilder.baseUrl("https://api.reminders.example/mint/v1/");
        // No OkHttp client or converter factory is set, so defaults apply and every response stays
        // a raw ResponseBody.
        apiService = retrofitBuilder.build().create(MintApiService.class);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}

/*
 * Continues a reminder sync after an earlier request that carries this callback has finished. On
 * success it picks a second request from the reminder. An existing id with getMaxContacts() equal
 * to 2 sends its preference JSON, and any other existing id sends the stored contacts body. A
 * blank id creates the reminder with contacts and preference together. Outcomes go to the owning
 * ReminderService's listener along with its batchSize. Every response or failure callback checks
 * the service queue and calls stopSelf(startId) once it is empty, reading the service's api,
 * userToken, user, listener, batchSize, queue and startId fields directly.
 */
package com.garderia.invitekaro.service;

import android.util.Log;

import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.model.InviteEvent;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance serves one reminder; its final fields are captured by the nested callbacks, which
 * run later when each follow-up request completes.
 */
class ReminderSyncCallback implements Callback<ResponseBody> {
    /**
     * Chooses and fills the follow-up request through its id, its maximum contacts count and its
     * preference JSON.
     */
    final InviteEvent reminder;
    /**
     * Sent unchanged as the body of updateReminderContacts; the preference and create branches do
     * not use it.
     */
    final RequestBody requestBody;
    /**
     * Supplies the API client, auth token, user, listener and stop bookkeeping shared with the
     * service's other requests.
     */
    final ReminderService service;
    /**
     * Placed under the contacts key only when a new reminder is created.
     */
    final JSONArray contacts;

    ReminderSyncCallback(ReminderService service, InviteEvent reminder, RequestBody requestBody,
                         JSONArray contacts) {
        this.service = service;
        this.reminder = reminder;
        this.requestBody = requestBody;
        this.contacts = contacts;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // A failed earlier request skips the whole follow-up; the final else branch reports it
        // instead.
        if (response.isSuccessful()) {
            String reminderId = reminder.getId();
            // A blank id means the reminder does not exist on the server yet, so it is created
            // rather than updated.
            if (!AppUtils.isBlank(reminderId)) {
                Call<ResponseBody> apiCall;
                // Exactly 2 selects the preference update; any other count, including 0, sends the
                // stored contacts body.
                if (reminder.getMaxContacts() == 2) {
                    try {
                        JSONObject preferenceBodyJson = reminder.toPreferenceJson();
                        RequestBody body = RequestBody.create(MediaType.parse("application/json"), preferenceBodyJson.toString());
                        // The value from service.user.u1() fills the {userId} path segment, with
                        // reminderId filling {reminderId}.
                        apiCall = service.api.updateReminderPreference(service.userToken, service.user.u1(),
                                reminderId, body);
                        if (apiCall != null) {
                            apiCall.enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    try {
                                        if (response.isSuccessful()) {
                                            if (service.listener != null) {
                                                service.listener.onReminderSent(reminder, service.batchSize);
                                            }
                                        } else {
                                            ResponseBody err = response.errorBody();
                                            if (service.listener != null) {
                                                // The listener is told before err.string() runs, so
                                                // an IOException while reading the error body cannot
                                                // lose the failure report.
                                                service.listener.onReminderFailed(reminder, null, service.batchSize);
                                            }
                                            Log.e("RSLog", "updateReminderContact response not success!!! err : " + (err != null ? err.string() : null));
                                        }
                                    } catch (IOException e) {
                                        // error body could not be read; the service is still stopped below
                                    } finally {
                                        // Sits in finally so the stop check runs even when reading
                                        // the error body throws; stopSelf with this startId stops
                                        // the service only if no newer start request has arrived
                                        // meanwhile.
                                        if (service.queue.size() == 0) {
                                            service.stopSelf(service.startId);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    if (service.listener != null) {
                                        service.listener.onReminderFailed(reminder, null, service.batchSize);
                                    }
                                    Log.e("RSLog", "updateReminderContact onFailure ==> " + t.getMessage());
                                    if (service.queue.size() == 0) {
                                        service.stopSelf(service.startId);
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        Log.e("RSLog", "onStartCommand (update reminder preference)==> JSONException caught : " + e.getMessage());
                    }
                } else {
                    // Sends the body exactly as the creator of this callback passed it in.
                    apiCall = service.api.updateReminderContacts(service.userToken, service.user.u1(),
                            reminderId, requestBody);
                    if (apiCall != null) {
                        apiCall.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    if (response.isSuccessful()) {
                                        if (service.listener != null) {
                                            service.listener.onReminderSent(reminder, service.batchSize);
                                        }
                                    } else {
                                        ResponseBody err = response.errorBody();
                                        if (service.listener != null) {
                                            service.listener.onReminderFailed(reminder, null, service.batchSize);
                                        }
                                        Log.e("RSLog", "updateReminderContact response not success!!! err : " + (err != null ? err.string() : null));
                                    }
                                } catch (IOException e) {
                                    // error body could not be read; the service is still stopped below
                                } finally {
                                    if (service.queue.size() == 0) {
                                        service.stopSelf(service.startId);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                if (service.listener != null) {
                                    service.listener.onReminderFailed(reminder, null, service.batchSize);
                                }
                                Log.e("RSLog", "updateReminderContact onFailure ==> " + t.getMessage());
                                if (service.queue.size() == 0) {
                                    service.stopSelf(service.startId);
                                }
                            }
                        });
                    }
                }
            } else {
                try {
                    // Create payload: userId from the user, mintUid from the owner uid, mintPid
                    // from the host name, the event date, the contacts array and the nested
                    // preference object.
                    JSONObject bodyJson = new JSONObject();
                    bodyJson.put("userId", service.user.u1());
                    bodyJson.put("mintUid", reminder.getOwnerUid());
                    bodyJson.put("mintPid", reminder.getHostName());
                    bodyJson.put("eventDate", reminder.getEventDate());
                    bodyJson.put("contacts", contacts);
                    bodyJson.put("preference", reminder.toPreferenceJson());

                    // No charset is given, so OkHttp encodes the string as UTF-8 and adds a utf-8
                    // charset to the content type.
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyJson.toString());
                    Call<ResponseBody> createReminderCall = service.api.createReminder(service.userToken, body);
                    createReminderCall.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                if (response.isSuccessful()) {
                                    ResponseBody body = response.body();
                                    if (service.listener != null) {
                                        // The listener hears of success before body.string() runs,
                                        // so a read failure in the log line below does not undo
                                        // the report.
                                        service.listener.onReminderSent(reminder, service.batchSize);
                                    }
                                    // string() reads the whole body and closes it; a null body
                                    // logs an empty string.
                                    Log.e("RSLog", "createReminder success response : " + (body != null ? body.string() : ""));
                                } else {
                                    ResponseBody err = response.errorBody();
                                    if (service.listener != null) {
                                        service.listener.onReminderFailed(reminder, null, service.batchSize);
                                    }
                                    Log.e("RSLog", "createReminder response not success!! err : " + (err != null ? err.string() : ""));
                                }
                            } catch (IOException e) {
                                // response body could not be read; the service is still stopped below
                            } finally {
                                if (service.queue.size() == 0) {
                                    service.stopSelf(service.startId);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (service.listener != null) {
                                service.listener.onReminderFailed(reminder, null, service.batchSize);
                            }
                            Log.e("RSLog", "createReminder onFailure ==> " + t.getMessage());
                            if (service.queue.size() == 0) {
                                service.stopSelf(service.startId);
                            }
                        }
                    });
                } catch (JSONException e) {
                    // A JSON error while building the payload counts as a failed reminder and gets
                    // the same stop check as a network failure.
                    if (service.listener != null) {
                        service.listener.onReminderFailed(reminder, null, service.batchSize);
                    }
                    Log.e("RSLog", "createReminder ==> JSONException caught : " + e.getMessage());
                    if (service.queue.size() == 0) {
                        service.stopSelf(service.startId);
                    }
                }
            }
        } else {
            // Failure of the earlier request is reported with a null second argument, like every
            // other onReminderFailed call in this class.
            if (service.listener != null) {
                service.listener.onReminderFailed(reminder, null, service.batchSize);
            }
            Log.e("RSLog", "updateUserContact response not success!!!");
            if (service.queue.size() == 0) {
                service.stopSelf(service.startId);
            }
        }
    }

    /**
     * As on the other failure paths, the listener is notified here before the service stop
     * check runs.
     */
    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        if (service.listener != null) {
            service.listener.onReminderFailed(reminder, null, service.batchSize);
        }
        Log.e("RSLog", "updateUserContact onFailure ==> " + t.getMessage());
        // While the queue still holds entries the service keeps running; the check repeats in each
        // callback because any of them may be the last to finish.
        if (service.queue.size() == 0) {
            service.stopSelf(service.startId);
        }
    }
}

/*
 * Registers the device with a remote notification service and manages what it receives: segments
 * (sent to the server as channels), in-app campaigns and delivery time slots. Hello is a
 * process-wide singleton on top of HCNXBase, and configure sets up the Firebase app whose device
 * token identifies the device on each request. Most request methods check hasManifestMetadata,
 * read the token, and start an AsyncTask. The task builds an HNHttpRequest, passes the same
 * key/value pairs to addHeader, parses the JSON reply with Gson and stores the returned subscriber
 * id with storeHnId. onPostExecute then hands the task's fields to the caller's callback: 200
 * means parsed, another number is the HTTP status of a rejected request, and -1 means an exception
 * or a missing token.
 */
package com.dalsanex.hello.configuration;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.dalsanex.hcnxbase.HCNXBase;
import com.dalsanex.hcnxbase.HNHttpRequest;
import com.dalsanex.hello.callbacks.GetCampaignsCallback;
import com.dalsanex.hello.callbacks.GetSegmentsCallback;
import com.dalsanex.hello.callbacks.HelloCallback;
import com.dalsanex.hello.callbacks.TimeSlotsCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Final singleton; the constructor is private, so getInstance is the only way to obtain it.
 */
public final class Hello extends HCNXBase {
    private Hello(Context context) {
        super(context);
    }

    /**
     * Created by the first getInstance call and reused afterwards, so only the Context passed on
     * that first call is kept by the base class.
     */
    private static Hello instance;

    /**
     * Returns the shared instance, creating it on first use; later calls ignore their context
     * argument.
     */
    public static Hello getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new Hello(context);
        }
        return instance;
    }

    /**
     * Passes the API and HMAC keys to the base class, then initializes a Firebase app from the
     * sender id. Run it before any request method, because those methods read the Firebase device
     * token.
     */
    public void configure(String apiKey, String hmacKey, String googleSenderId) {
        super.configure(apiKey, hmacKey);
        // The Firebase application id is the host app's package name, so each app that embeds this
        // code registers under its own id.
        FirebaseOptions.Builder builder = new FirebaseOptions.Builder().setGcmSenderId(googleSenderId).setApplicationId(mContext.getPackageName());
        FirebaseOptions firebaseOptions = builder.build();
        FirebaseApp.initializeApp(mContext, firebaseOptions);
    }

    /**
     * Initializes only Firebase; unlike the three-argument overload it does not call
     * super.configure, so the API keys stay as the base class already holds them.
     */
    public void configure(String googleSenderId) {
        FirebaseOptions.Builder builder = new FirebaseOptions.Builder().setGcmSenderId(googleSenderId).setApplicationId(mContext.getPackageName());
        FirebaseOptions firebaseOptions = builder.build();
        FirebaseApp.initializeApp(mContext, firebaseOptions);
    }

    /***
     * Method to register device
     * @param callback optional callback
     */
    public void register(final HelloCallback callback) {
        // Registration is a segment fetch. Without manifest metadata nothing is sent and the
        // callback is never called.
        if (hasManifestMetadata()) {
            getSegments(new GetSegmentsCallback() {
                @Override
                public void onSegmentsReceived(ArrayList<HNSegment> segments, String subId, Integer requestCode) {
                    if (callback != null) {
                        // Only a parsed reply counts as success. An HTTP error status such as 404
                        // or the -1 failure code gives false, and either way the code is passed
                        // through.
                        boolean success = requestCode == 200;
                        callback.onRequestFinished(success, subId, requestCode);
                    }
                }
            });
        }
    }

    /***
     * Get segment list
     * @param callback optional callback
     */
    public void getSegments(final GetSegmentsCallback callback) {
        if (hasManifestMetadata()) {
            // Read on the calling thread before the task starts. It can be null if Firebase has
            // not issued a token yet, in which case the request goes out without a device_token.
            final String token = FirebaseInstanceId.getInstance().getToken();
            new AsyncTask<Void, Void, Void>() {
                ArrayList<HNSegment> segments = null;
                String subId = null;
                int errorCode = -1;

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        HNHttpRequest request;
                        if (token != null) {
                            // With a known token, device_token is added to the query of the GET
                            // request. The same pair is added to the parameters map below, so
                            // addHeader sees exactly what was sent.
                            request = HNHttpRequest.get("https://api.notifications.example/api/1.3/get_channels", true, "device_token", token);
                        } else {
                            request = HNHttpRequest.get("https://api.notifications.example/api/1.3/get_channels");
                        }
                        String url = request.url().toString();
                        Log.d("Hello", "url " + url);
                        // Both timeouts are 15000 ms (15 s). This is the only request in the class
                        // that sets them; the others use HNHttpRequest's defaults.
                        request.readTimeout(15000);
                        request.connectTimeout(15000);
                        // Holds the same values sent in the query string and is passed to
                        // addHeader together with the key fields held by the base class; it stays
                        // empty when there is no token.
                        HashMap<String, String> parameters = new HashMap<>(1);
                        if (token != null)
                            parameters.put("device_token", token);
                        addHeader(mContext, "Hello", mApiKey, mConsumerId, mHmac, request, parameters);
                        // ok() checks the response status. Any non-success status is reported in
                        // the else branch as its HTTP code rather than -1.
                        if (request.ok()) {
                            InputStream stream = request.stream();
                            try {
                                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                                // Gson maps the JSON "channels" array into SegmentsResponse's
                                // segment list and "subId" into the inherited subId field.
                                SegmentsResponse response = new Gson().fromJson(reader, SegmentsResponse.class);
                                Log.d("Hello", "segments " + new Gson().toJson(response));
                                reader.close();
                                stream.close();
                                segments = response.getSegments();
                                subId = response.subId;
                                // Set only after parsing succeeds, so any earlier failure leaves
                                // the -1 code.
                                errorCode = 200;
                                // Persists the subscriber id. getCampaignsInApp later reports it
                                // through getHnId instead of reading it from its own reply.
                                storeHnId(mContext, subId);
                            } catch (UnsupportedEncodingException e) {
                                // If decoding or reading fails, the reply is dropped and the
                                // callback gets null segments, a null subId and -1.
                                e.printStackTrace();
                                segments = null;
                                subId = null;
                                errorCode = -1;
                            } catch (IOException e) {
                                e.printStackTrace();
                                segments = null;
                                subId = null;
                                errorCode = -1;
                            } finally {
                                stream.close();
                            }
                        } else {
                            Log.d("Hello", "requestCode " + request.code());
                            // A rejected request reports its status code, for example 401, with
                            // null segments and subId.
                            errorCode = request.code();
                            segments = null;
                            subId = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        errorCode = -1;
                        segments = null;
                        subId = null;

                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (callback != null) {
                        callback.onSegmentsReceived(segments, subId, errorCode);
                    }
                }
            }.execute();

        }
    }

    /***
     * Method to get campaigns
     * @param callback callback object
     */
    public void getCampaignsInApp(final GetCampaignsCallback callback) {
        // Fetches the campaigns to show inside the app. Without manifest metadata no request is
        // made and the callback is not called.
        if (hasManifestMetadata()) {
            new AsyncTask<Void, Void, Void>() {

                ArrayList<HNCampaign> campaigns;
                int errorCode = -1;

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        HNHttpRequest request;
                        // Unlike getSegments, the token is read inside the background task. A null
                        // token sends the request without device_token.
                        String deviceToken = FirebaseInstanceId.getInstance().getToken();
                        if (deviceToken != null) {
                            request = HNHttpRequest.get("https://api.notifications.example/api/1.3/get_campaigns", true, "device_token", deviceToken);
                        } else {
                            request = HNHttpRequest.get("https://api.notifications.example/api/1.3/get_campaigns");
                        }
                        if (mShowLog) {
                            Log.d("Hello", "getCampaignsinApp : " + "https://api.notifications.example/api/1.3/get_campaigns");
                        }
                        // Carries only device_token, mirroring the query string, for addHeader.
                        HashMap<String, String> parameters = new HashMap<>(3);
                        if (deviceToken != null)
                            parameters.put("device_token", deviceToken);

                        addHeader(mContext, "Hello", mApiKey, mConsumerId, mHmac, request, parameters);
                        if (request.ok()) {
                            InputStream stream = request.stream();
                            try {

                                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                                GsonBuilder gsonBuilder = new GsonBuilder();
                                // Campaign dates in the JSON must use this pattern, for example
                                // "2020-01-31 18:05:00". Any other format makes parsing throw, and
                                // the catch below turns that into -1.
                                gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
                                Gson gson = gsonBuilder.create();
                                CampaignsResponse response = gson.fromJson(reader, CampaignsResponse.class);
                                reader.close();
                                stream.close();
                                campaigns = response.getCampaigns();
                                errorCode = 200;

                            } catch (Exception e) {
                                campaigns = null;
                                errorCode = -1;
                            } finally {
                                stream.close();
                            }
                        } else {
                            campaigns = null;
                            errorCode = request.code();
                        }
                    } catch (Exception e) {
                        campaigns = null;
                        errorCode = -1;

                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (callback != null) {
                        // The subscriber id comes from what storeHnId last saved during an earlier
                        // segment, slot or subscription call, not from this reply. It can be null
                        // if none of those calls has succeeded yet.
                        callback.onCampagnsReceived(campaigns, HCNXBase.getHnId(mContext), errorCode);
                    }
                }
            }.execute();

        }
    }

    /***
     *Method to add a time slot
     * @param hnTimeSlot slot to add
     * @param callback callback object
     */
    public void addTimeSlot(HNTimeSlot hnTimeSlot, TimeSlotsCallback callback) {
        // Wraps the slot in a one-element subscribe list; removals are passed as null.
        ArrayList<HNTimeSlot> toAdd = new ArrayList<>(1);
        toAdd.add(hnTimeSlot);
        manageTimeSlots(toAdd, null, callback);
    }

    /**
     * Method to update a time slot
     *
     * @param hnTimeSlot slot to update
     * @param callback callback object
     */
    public void updateTimeSlot(HNTimeSlot hnTimeSlot, TimeSlotsCallback callback) {
        // Builds the same call as addTimeSlot. The slot is treated as a replacement when its id is
        // set, because manageTimeSlots then also lists it in unsub_hours.
        ArrayList<HNTimeSlot> toAdd = new ArrayList<>(1);
        toAdd.add(hnTimeSlot);
        manageTimeSlots(toAdd, null, callback);
    }

    /**
     * Method to remove a time slot
     *
     * @param hnTimeSlot slot to remove
     * @param callback callback object
     */
    public void removeTimeSlot(HNTimeSlot hnTimeSlot, TimeSlotsCallback callback) {
        // Wraps the slot in a one-element unsubscribe list with no subscriptions.
        ArrayList<HNTimeSlot> toRemove = new ArrayList<>(1);
        toRemove.add(hnTimeSlot);
        manageTimeSlots(null, toRemove, callback);
    }

    /**
     * Sends time-slot subscriptions and removals in one POST. If there is no token, nothing is
     * sent and the callback is not called. Without manifest metadata, the callback gets (null,
     * null, -1) at once, before this method returns.
     */
    private void manageTimeSlots(final ArrayList<HNTimeSlot> subSlots, final ArrayList<HNTimeSlot> unsubSlots, final TimeSlotsCallback callback) {
        if (hasManifestMetadata()) {
            final String token = FirebaseInstanceId.getInstance().getToken();
            if (token != null) {
                new AsyncTask<Void, Void, Void>() {
                    ArrayList<HNTimeSlot> timeslots = null;
                    String subId = null;
                    Integer errorCode = -1;

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            HNHttpRequest request;
                            request = HNHttpRequest.post("https://api.notifications.example/api/1.3/manage_hours");
                            // addHeader receives only device_token here. The sub_hours and
                            // unsub_hours form fields added later are not in this map.
                            HashMap<String, String> parameters = new HashMap<>(1);
                            if (token != null)
                                parameters.put("device_token", token);
                            addHeader(mContext, "Hello", mApiKey, mConsumerId, mHmac, request, parameters);
                            // Collects every slot to remove. Explicit removals are copied in
                            // first, then subscribed slots that already carry an id are appended.
                            ArrayList<HNTimeSlot> unsubscribes = new ArrayList<>();
                            if (unsubSlots != null) {
                                unsubscribes.addAll(unsubSlots);
                            }
                            request.form("device_token", token);
                            if (subSlots != null && subSlots.size() > 0) {
                                // slots that already carry an id are also sent in the unsubscribe list
                                for (HNTimeSlot timeSlot : subSlots) {
                                    if (timeSlot.id != null) {
                                        unsubscribes.add(timeSlot);
                                    }
                                }
                                // Only fields marked @Expose go into the JSON array. For example,
                                // one new slot becomes sub_hours = "[{...}]" containing only its
                                // exposed fields.
                                GsonBuilder builder = new GsonBuilder()
                                        .excludeFieldsWithoutExposeAnnotation();
                                Gson gson = builder.create();
                                JsonElement e = gson.toJsonTree(subSlots, new TypeToken<List<HNTimeSlot>>() {
                                }.getType());
                                request.form("sub_hours", e.getAsJsonArray().toString());
                            }
                            if (unsubscribes != null && unsubscribes.size() > 0) {
                                // The slots' toString values are joined with semicolons, so two
                                // slots A and B become "A;B".
                                String value = TextUtils.join(";", unsubscribes);
                                request.form("unsub_hours", value);
                            }
                            // The form fields must all be set before ok() is called, because it
                            // returns the response status.
                            if (request.ok()) {
                                InputStream stream = request.stream();
                                try {
                                    InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                                    // The reply lists the device's current slots and its
                                    // subscriber id; both go to the callback.
                                    GetTimeSlotsResponse response = new Gson().fromJson(reader, GetTimeSlotsResponse.class);
                                    reader.close();
                                    stream.close();
                                    timeslots = response.getTimeslots();
                                    subId = response.subId;
                                    storeHnId(mContext, subId);
                                    // Assigned last, so a read failure in the catches below leaves
                                    // errorCode at -1 and timeslots at null.
                                    errorCode = 200;

                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    stream.close();
                                }
                            } else {
                                timeslots = null;
                                subId = null;
                                errorCode = request.code();
                            }
                        } catch (Exception e) {
                            timeslots = null;
                            subId = null;
                            errorCode = -1;
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (callback != null) {
                            callback.onTimeSlotsReceived(timeslots, subId, errorCode);
                        }
                    }
                }.execute();

            }
        } else {
            // Reported synchronously on the caller's thread; no request was made.
            if (callback != null) {
                callback.onTimeSlotsReceived(null, null, -1);
            }
        }
    }

    /***
     *Method to get time slots
     * @param callback callback object
     */
    public void getTimeSlots(final TimeSlotsCallback callback) {
        // Reads the device's current time slots. The reply is handled like the one from
        // manageTimeSlots, and without manifest metadata the callback gets (null, null, -1) at
        // once.
        if (hasManifestMetadata()) {
            final String token = FirebaseInstanceId.getInstance().getToken();
            new AsyncTask<Void, Void, Void>() {
                ArrayList<HNTimeSlot> timeslots = null;
                String subId = null;
                Integer errorCode = -1;

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        HNHttpRequest request;
                        if (token != null) {
                            // Passes false where the segment and campaign GETs pass true. The same
                            // device_token pair also goes into the map for addHeader.
                            request = HNHttpRequest.get("https://api.notifications.example/api/1.3/get_hours", false, "device_token", token);
                        } else {
                            request = HNHttpRequest.get("https://api.notifications.example/api/1.3/get_hours");
                        }
                        HashMap<String, String> parameters = new HashMap<>(1);
                        if (token != null)
                            parameters.put("device_token", token);
                        addHeader(mContext, "Hello", mApiKey, mConsumerId, mHmac, request, parameters);
                        if (request.ok()) {
                            InputStream stream = request.stream();
                            try {
                                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                                GetTimeSlotsResponse response = new Gson().fromJson(reader, GetTimeSlotsResponse.class);
                                timeslots = response.getTimeslots();
                                subId = response.subId;
                                storeHnId(mContext, subId);
                                // Set only after the reply is parsed and the subscriber id stored;
                                // read errors leave -1.
                                errorCode = 200;
                                reader.close();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                stream.close();
                            }
                        } else {
                            timeslots = null;
                            subId = null;
                            errorCode = request.code();
                        }
                    } catch (Exception e) {
                        timeslots = null;
                        subId = null;
                        errorCode = -1;

                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (callback != null) {
                        callback.onTimeSlotsReceived(timeslots, subId, errorCode);
                    }
                }
            }.execute();

        } else {
            // Reported synchronously, on the caller's thread, before any network work.
            if (callback != null) {
                callback.onTimeSlotsReceived(null, null, -1);
            }
        }
    }

    /**
     * Joins each segment's toString with semicolons into the code strings the overload below
     * sends. Both lists must be non-null; an empty list sends an empty string.
     */
    public void manageSegments(HelloCallback listener, ArrayList<HNSegment> subCodes, ArrayList<HNSegment> unsubCodes) {

        manageSegments(listener, TextUtils.join(";", subCodes), TextUtils.join(";", unsubCodes));
    }

    /**
     * Subscribes to and unsubscribes from segments in one POST. Unlike most request methods it
     * does not check hasManifestMetadata. With no token the listener gets (false, null, -1) at
     * once.
     */
    public void manageSegments(final HelloCallback listener, final String subcodesStr, final String unsubCodesStr) {
        final String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            new AsyncTask<Void, Void, Void>() {
                String subId;
                int errorCode = -1;
                boolean success = false;

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        HNHttpRequest request = HNHttpRequest.post("https://api.notifications.example/api/1.3/manage_channels");
                        // The map repeats the three form fields set just below, so addHeader sees
                        // the same values the server receives.
                        HashMap<String, String> parameters = new HashMap<>(3);
                        if (token != null) {
                            parameters.put("device_token", token);
                        }
                        parameters.put("sub_codes", subcodesStr);
                        parameters.put("unsub_codes", unsubCodesStr);
                        addHeader(mContext, "Hello", mApiKey, mConsumerId, mHmac, request, parameters);
                        request.form("device_token", token);
                        request.form("sub_codes", subcodesStr);
                        request.form("unsub_codes", unsubCodesStr);
                        if (request.ok()) {
                            InputStream stream = request.stream();
                            try {

                                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                                BaseResponse response = new Gson().fromJson(reader, BaseResponse.class);
                                this.subId = response.subId;
                                HCNXBase.storeHnId(mContext, subId);
                                reader.close();
                                // Success and 200 are set only after the reply parses and its
                                // subscriber id is stored.
                                success = true;
                                errorCode = 200;

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                stream.close();
                            }
                        } else {
                            // A rejected request keeps success false and subId null, and reports
                            // the HTTP status.
                            errorCode = request.code();
                        }
                    } catch (Exception e) {
                        success = false;
                        subId = null;
                        errorCode = -1;

                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (listener != null) {
                        listener.onRequestFinished(success, subId, errorCode);
                    }
                }
            }.execute();
        } else {
            if (listener != null) {
                // Called synchronously when there is no token, without starting a task.
                listener.onRequestFinished(false, null, -1);
            }
        }
    }

    /***
     * Method to manage subscriptions to segments using segments codes
     *
     * @param listener   callback object
     * @param subCodes   subscribed codes
     * @param unsubCodes unsubscribed codes
     */
    public void manageSegmentCodes(final HelloCallback listener, ArrayList<String> subCodes, ArrayList<String> unsubCodes) {
        // String-code variant of manageSegments: for example ["a","b"] and ["c"] become "a;b" and
        // "c". Neither list may be null.
        String subcodesStr = TextUtils.join(";", subCodes);
        String unsubCodesStr = TextUtils.join(";", unsubCodes);
        manageSegments(listener, subcodesStr, unsubCodesStr);
    }


    /***
     * Method to subscribe to segments
     * @param listener callback object
     * @param codes segments codes
     */
    private void subscribeChannels(final HelloCallback listener, final String codes) {
        // Sends a semicolon-separated code list to the subscribe endpoint. Without manifest
        // metadata nothing is sent and the listener is not called; with no token the listener gets
        // (false, null, -1).
        if (hasManifestMetadata()) {
            final String token = FirebaseInstanceId.getInstance().getToken();
            if (token != null) {
                new AsyncTask<Void, Void, Void>() {
                    Boolean success = false;
                    String subId = null;
                    int errorCode = -1;

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            HNHttpRequest request;
                            request = HNHttpRequest.post("https://api.notifications.example/api/1.3/subscribe_to_channels");

                            HashMap<String, String> parameters = new HashMap<>(3);
                            if (token != null)
                                parameters.put("device_token", token);
                            // The addHeader map repeats the two form fields set below. Keep them
                            // identical.
                            parameters.put("channels_codes", codes);
                            addHeader(mContext, "Hello", mApiKey, mConsumerId, mHmac, request, parameters);
                            request.form("device_token", token);
                            request.form("channels_codes", codes);
                            if (request.ok()) {
                                InputStream stream = request.stream();
                                try {
                                    InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                                    BaseResponse response = new Gson().fromJson(reader, BaseResponse.class);
                                    reader.close();
                                    // Set before subId and storeHnId, so a failure after this line
                                    // would still report success; as written, nothing between here
                                    // and the 200 code can throw.
                                    success = true;
                                    subId = response.subId;
                                    storeHnId(mContext, subId);
                                    errorCode = 200;

                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    stream.close();
                                }
                            } else {
                                // subId stays at its initial null, so the listener gets (false,
                                // null, status).
                                success = false;
                                errorCode = request.code();
                            }
                        } catch (Exception e) {
                            success = false;
                            subId = null;
                            errorCode = -1;

                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (listener != null) {
                            listener.onRequestFinished(success, subId, errorCode);
                        }
                    }
                }.execute();

            } else {
                if (listener != null) {
                    listener.onRequestFinished(false, null, -1);
                }
            }
        }
    }

    /***
     * Method to subscribe using channels array
     * @param listener callback object
     * @param segments array of channels
     */
    @Deprecated
    public void subscribe(HelloCallback listener, HNSegment... segments) {
        // Joins each segment's toString with semicolons, the same format manageSegments uses.
        String codes = TextUtils.join(";", segments);
        subscribeChannels(listener, codes);
    }

    @Deprecated
    public void subscribe(HNSegment... segments) {
        // Convenience form with no listener, so the result is not reported anywhere.
        subscribe(null, segments);
    }

    /***
     * Method to subscribe using a list of codes
     * @param listener callback object
     * @param codes array of codes
     */
    @Deprecated
    public void subscribe(HelloCallback listener, String... codes) {
        // Joins the raw codes, so ("a", "b") is sent as "a;b".
        subscribeChannels(listener, TextUtils.join(";", codes));
    }

    @Deprecated
    public void subscribe(String... codes) {
        subscribe(null, codes);
    }

    @Deprecated
    public void unsubscribe(String... codes) {
        // Same as the listener form, but the outcome is discarded.
        unsubscribe(null, codes);
    }

    @Deprecated
    public void unsubscribe(HelloCallback listener, String... codes) {
        unsubscribeChannels(listener, TextUtils.join(";", codes));
    }

    @Deprecated
    public void unsubscribe(HNSegment... channels) {
        // Forwards with a null listener; the channels are joined by their toString values.
        unsubscribe(null, channels);
    }

    /***
     * Method to unsubscribe using array of channels
     * @param listener callback object
     * @param channels array of channels
     */
    @Deprecated
    public void unsubscribe(HelloCallback listener, HNSegment... channels) {
        // Joins the channels' toString values with semicolons before sending.
        String codes = TextUtils.join(";", channels);
        unsubscribeChannels(listener, codes);
    }

    /***
     * Method to unsubscribe
     * @param listener callback object
     * @param codes semicolon separated list of channel codes
     */
    private void unsubscribeChannels(final HelloCallback listener, final String codes) {
        // Mirrors subscribeChannels against the unsubscribe endpoint, with the same early exits
        // for missing metadata and a missing token.
        if (hasManifestMetadata()) {
            final String token = FirebaseInstanceId.getInstance().getToken();
            if (token != null) {
                new AsyncTask<Void, Void, Void>() {
                    Boolean success = false;
                    String subId = null;
                    int errorCode = -1;

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            HNHttpRequest request;
                            request = HNHttpRequest.post("https://api.notifications.example/api/1.3/unsubscribe_to_channels");
                            // Holds both form fields, device_token and channels_codes, for
                            // addHeader.
                            HashMap<String, String> parameters = new HashMap<>(2);
                            if (token != null)
                                parameters.put("device_token", token);
                            parameters.put("channels_codes", codes);
                            addHeader(mContext, "Hello", mApiKey, mConsumerId, mHmac, request, parameters);
                            request.form("device_token", token);
                            request.form("channels_codes", codes);
                            if (request.ok()) {
                                InputStream stream = request.stream();
                                try {

                                    InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                                    BaseResponse response = new Gson().fromJson(reader, BaseResponse.class);
                                    // Stores the subscriber id before flagging success, so a later
                                    // failure still keeps the stored id.
                                    HCNXBase.storeHnId(mContext, response.subId);
                                    success = true;
                                    errorCode = 200;
                                    subId = response.subId;

                                } catch (UnsupportedEncodingException e) {
                                    // Only encoding errors are caught here. An IOException while
                                    // parsing goes to the outer catch, which reports -1 and a null
                                    // subId.
                                    e.printStackTrace();
                                } finally {
                                    stream.close();
                                }
                            } else {
                                success = false;
                                errorCode = request.code();
                                subId = null;
                            }
                        } catch (Exception e) {
                            success = false;
                            subId = null;
                            errorCode = -1;

                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (listener != null) {
                            listener.onRequestFinished(success, subId, errorCode);
                        }
                    }
                }.execute();
            } else {
                if (listener != null) {
                    listener.onRequestFinished(false, null, -1);
                }
            }
        }
    }

    /***
     * Method to get firebase token
     * @param context calling context
     * @return firebase token value
     */
    @Nullable
    public static String getToken(@NonNull Context context) {
        // Returns the current token from the default Firebase instance; it is null until Firebase
        // has issued one.
        return FirebaseInstanceId.getInstance().getToken();
    }

    /***
     * Method to refresh firebase token and update segments
     */
    public void refreshToken() {
        // Runs the segment fetch again with no callback, so the server sees the current token and
        // the returned subscriber id is stored.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        getSegments(null);
    }
}

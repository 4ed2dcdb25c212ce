/*
 * Reads the host app's manifest meta-data once, in the constructor, into fields that subclasses
 * use; configure can replace the two keys afterwards. addHeader signs each outgoing request with
 * an HMAC-SHA256 over its parameters sorted by name. The subscriber id is kept apart, in the app's
 * private shared preferences, through two static methods that need only a Context, so it outlives
 * any instance. Log writes debug lines only when the show_log meta-data is true.
 */
package com.dalsanex.hcnxbase;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the library's entry points: the app context and the settings that the host app puts in
 * its manifest meta-data (consumer id, API key, HMAC key, logging), and what every request needs
 * from them.
 */
public class HCNXBase {
    /**
     * Every meta-data name the constructor reads is this prefix plus a suffix, e.g. consumer_id
     * gives com.dalsanex.highnotif.consumer_id.
     */
    public static final String META_PREFIX = "com.dalsanex.highnotif.";
    public static final String HEADER_API_KEY = "X-HN-Api-Key";
    public static final String HEADER_CONSUMER_ID = "X-HN-Consumer-Id";
    public static final String HEADER_SIGNATURE = "X-HN-Signature";
    private static final String PREFERENCES = "com.dalsanex.hcnxbase";
    private static final String HN_ID = "hn_id";

    protected Context mContext;
    protected String mConsumerId;
    protected String mApiKey;
    protected String mHmac;
    protected boolean mShowLog;

    protected HCNXBase(Context context) {
        // Keeps the application context rather than the one passed in, so an instance built from
        // an activity does not hold on to that activity.
        mContext = context.getApplicationContext();
        Bundle metaData = null;
        try {
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            metaData = ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the meta-data can't be read, the keys and consumer id stay null and logging stays
        // off, so hasManifestMetadata reports false.
        if (metaData != null) {
            // Bundle.getString gives null for a name that is absent or that holds something other
            // than a String.
            mConsumerId = metaData.getString(META_PREFIX + "consumer_id");
            mApiKey = metaData.getString(META_PREFIX + "api_key");
            mHmac = metaData.getString(META_PREFIX + "hmac_key");
            // getBoolean gives false when the name is absent.
            mShowLog = metaData.getBoolean(META_PREFIX + "show_log");
        }
    }

    /**
     * Keys given in code take the place of those from the meta-data.
     */
    public void configure(String apiKey, String hmacKey) {
        // Both keys are replaced, even by null; the consumer id still comes only from the
        // meta-data.
        mApiKey = apiKey;
        mHmac = hmacKey;
    }

    /**
     * True when the app's manifest meta-data names its consumer id; no request is made without it.
     */
    public boolean hasManifestMetadata() {
        return mConsumerId != null;
    }

    /**
     * Puts the API key, the consumer id and the signature of the parameters on the request. The
     * signature is the hex HMAC-SHA256, keyed with the HMAC key, of the parameters sorted by name
     * and written as name=value joined by '&amp;'.
     */
    public void addHeader(Context context, String tag, String apiKey, String consumerId, String hmac, HNHttpRequest request, Map<String, String> parameters) throws Exception {
        // Example: {device_token=t, channels_codes=news} sorts into
        // channels_codes=news&device_token=t. Values go in as given, not URL-encoded, and a null
        // value is written as null; a null name makes the TreeMap throw.
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> parameter : new TreeMap<>(parameters).entrySet()) {
            if (signed.length() > 0) {
                signed.append('&');
            }
            signed.append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        // The key is the UTF-8 bytes of the hmac argument, which must not be null.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hmac.getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder signature = new StringBuilder();
        for (byte b : mac.doFinal(signed.toString().getBytes("UTF-8"))) {
            // %02x turns each byte, negative ones included, into two lowercase hex digits (-1
            // gives ff), so the 32-byte digest becomes 64 characters.
            signature.append(String.format("%02x", b));
        }
        // The headers and the signing key come from the arguments, not from this object's fields.
        request.header(HEADER_API_KEY, apiKey);
        request.header(HEADER_CONSUMER_ID, consumerId);
        request.header(HEADER_SIGNATURE, signature.toString());
        Log(tag, "signed " + signed);
    }

    public static void storeHnId(Context context, String hnId) {
        // apply updates the in-memory value at once and writes to disk later, so getHnId sees the
        // new id straight away in this process.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(HN_ID, hnId).apply();
    }

    public static String getHnId(Context context) {
        // Gives null until storeHnId has been called for this app.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(HN_ID, null);
    }

    public boolean isLogging() {
        return mShowLog;
    }

    public void Log(String tag, String message) {
        if (mShowLog) {
            android.util.Log.d(tag, message);
        }
    }
}

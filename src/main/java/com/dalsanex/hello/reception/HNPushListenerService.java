/*
 * Receives Firebase data messages, copies their string fields into an HNPush, and posts a
 * notification whose tap opens RedirectionActivity with the whole push serialized as JSON. The
 * nested sms and email payload fields are JSON strings parsed with org.json. The redirect field is
 * a numeric ordinal mapped through PushRedirectType. handlePush posts nothing when cpg_id is
 * absent. buildNotification reads manifest meta-data for a default small icon and a default title
 * before filling the builder.
 */
package com.dalsanex.hello.reception;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalsanex.hello.configuration.Hello;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HNPushListenerService extends FirebaseMessagingService {

    /**
     * Intent extra key used twice: the notification intent carries the whole push as JSON under
     * it, and RedirectionActivity reuses it to pass only the push's data string to the launched
     * app.
     */
    public static final String EXTRA_DATA = "com.dalsanex.hello.extra_data";


    /**
     *
     * These values can be returned in data payload field named 'redirect' of push in json format
     * example: {"redirect":3}
     *          -> use the ordinal of the value in the enum below
     *
     * {"redirect":3,"sms":{"shortcode":"35618","keyword":"STOCK","link_hn_id":1}}
     * -> this json use 'sms' field and its sub fields
     *
     * Unknown ordinals fall back to LAUNCH_APP.
     */
    public  enum PushRedirectType {
        LAUNCH_APP, // the ordinal is 0
        REDIRECT, // the ordinal is 1
        REDIRECT_URL_SCHEME, // the ordinal is 2
        REDIRECT_SMS,// the ordinal is 3 the json requires the field "sms" with "shortcode" and "keyword"
        REDIRECT_EMAIL, // the ordinal is 4 the json requires the field "email" with "to"
        REDIRECT_WEB; // the ordinal is 5 the json require the field "web" with url

        /**
         * Maps an ordinal to its constant by indexing values(); any ordinal at or past the
         * constant count falls back, so 3 gives REDIRECT_SMS and 9 gives LAUNCH_APP.
         */
        public static PushRedirectType fromOrdinal(int ordinal)
        {
            PushRedirectType[] types = PushRedirectType.values();
            if(types.length > ordinal)
                return types[ordinal];
            else
                return LAUNCH_APP;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Every payload value is a string; a key absent from the payload leaves the matching
        // HNPush field null.
        Map<String, String> data = remoteMessage.getData();

        // Only when logging is on.
        if(Hello.getInstance(getApplicationContext()).isLogging())
        {
            // Dumps each payload key and value, one Log call per key, after a header line.
            Hello.getInstance(getApplicationContext()).Log("HNPushIntentService", "Push received :");
            for (String key : data.keySet()) {
                Hello.getInstance(getApplicationContext()).Log("HNPushIntentService", key + " : " + data.get(key));
            }
        }

        HNPush pushObj = new HNPush();

        pushObj.type = data.get("type");
        pushObj.cpgId = data.get("cpg_id");
        pushObj.message = data.get("message");
        pushObj.data = data.get("data");
        pushObj.title = data.get("title");
        pushObj.urlScheme = data.get("urlsch");
        pushObj.webUrl = data.get("web");
        pushObj.sound = data.get("sound");

        // SMS
        String sms = data.get("sms");
        // A payload without sms leaves the SMS fields at null, null and false; malformed JSON is
        // printed and likewise leaves them unset.
        if(sms != null)
        {
            try {
                JSONObject jobj = new JSONObject(sms);
                pushObj.smsShortCode = jobj.optString("shortcode");
                pushObj.smsKeyWord = jobj.optString("keyword");
                // Accepts either a JSON boolean or the number 1: {"link_hn_id":1} makes optBoolean
                // false but optInt 1, so the flag becomes true.
                pushObj.smsLinkHnId = jobj.optBoolean("link_hn_id") || jobj.optInt("link_hn_id") == 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // email

        String email = data.get("email");
        if(email != null)
        {
            try {
                JSONObject email_obj = new JSONObject(email);
                // optString gives an empty string rather than null for a missing key, so any
                // parsed email object yields non-null recipient, object and message.
                pushObj.emailRecipient = email_obj.optString("to");
                pushObj.emailObject = email_obj.optString("object");
                pushObj.emailMessage = email_obj.optString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // A missing redirect key defaults to LAUNCH_APP; a present value is parsed as a decimal
        // ordinal.
        String redirectType = data.get("redirect");
        if(redirectType != null)
            pushObj.redirect =  PushRedirectType.fromOrdinal(Integer.parseInt(redirectType));
        else
            pushObj.redirect = PushRedirectType.LAUNCH_APP;

        // Delegates to the instance handlePush, which passes this service as the Context to the
        // static variant.
        handlePush(pushObj);
    }



    private static NotificationCompat.Builder buildNotification(HNPush push, Intent intent, Context context)
    {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the pending tap carries the latest push.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        int ic_notif = 0;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            if (bundle != null) {
                // A meta-data value written as a resource reference is stored as an int and is
                // rejected here; a plain drawable name such as "ic_notif" is read as a string and
                // resolved to its id with getIdentifier.
                if(bundle.getInt("com.dalsanex.highnotif.default_ic_notif") != 0)
                {
                    Log.e("HNPushIntentService", "value for key \"com.dalsanex.highnotif.default_ic_notif\" must be the name of the drawable without extension, like 'ic_notif'");
                }
                else
                {
                    String ic_notif_id_name = bundle.getString("com.dalsanex.highnotif.default_ic_notif");

                    if(ic_notif_id_name != null)
                    {
                        ic_notif = context.getResources().getIdentifier(ic_notif_id_name,"drawable", context.getPackageName());
                        if(ic_notif == 0)
                        {
                            Log.e("HNPushIntentService", "value for key \"com.dalsanex.highnotif.default_ic_notif\" must be the name of the drawable without extension, like 'ic_notif'");

                        } // else OK
                    }
                }
            }


            // Only a push without its own title takes the manifest default, and the push object is
            // changed in place.
            if(push.title == null && bundle != null) {
                push.title = bundle.getString("com.dalsanex.highnotif.default_title_notif");
            }


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        long when = System.currentTimeMillis();

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);

        // A notification without a small icon can't be posted: fall back to the app's icon, then
        // the system's default.
        if(ic_notif == 0)
            ic_notif = context.getApplicationInfo().icon;
        if(ic_notif == 0)
            ic_notif = android.R.drawable.sym_def_app_icon;
        notifBuilder.setSmallIcon(ic_notif);

        // The message fills the ticker, the collapsed text and the expanded big-text style; a push
        // without a message gets none of them.
        if(push.message != null)
        {
            notifBuilder.setTicker(push.message);
            notifBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(push.message));
            notifBuilder.setContentText(push.message);

        }
        if(push.title != null)
        {
            notifBuilder.setContentTitle(push.title);
        }
        if(push.sound != null)
        {
            String packageName = context.getPackageName();
            // sound names a raw resource without extension; an unknown name gives id 0, so no
            // sound is set and only the default vibration applies.
            int id = context.getResources().getIdentifier(push.sound, "raw", packageName);
            if(id != 0)
            {
                Uri notifSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
                notifBuilder.setSound(notifSound);
            }
        }

        // Auto-cancel removes the notification once tapped; the lights use an ARGB colour blinking
        // 100 ms on and 100 ms off.
        notifBuilder
                .setWhen(when)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setLights(0xff0c9cd5, 100, 100)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);


        return notifBuilder;
    }


    public void handlePush(HNPush push)
    {
        handlePush(this,push);
    }

    public static void handlePush(Context context, HNPush push)
    {
        // Pushes without cpg_id are dropped without any notification.
        if(push.cpgId != null)
        {
            Intent intent = new Intent(context, RedirectionActivity.class);
            intent.putExtra(HNPushListenerService.EXTRA_DATA,push.toString());

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each new push replace the previous notification if it is still
            // shown.
            mNotificationManager.notify(1, buildNotification(push, intent, context).build());
        }
    }
}

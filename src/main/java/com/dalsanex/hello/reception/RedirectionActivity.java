/*
 * Opened by a notification tap, rebuilds the HNPush from the JSON extra, turns its redirect type
 * into an Intent, and starts that Intent when some activity resolves it. When no Intent is built,
 * none resolves it, or any exception is thrown, it starts the app's launch activity followed by
 * ErrorActivity instead. Pushes without cpgId do nothing but finish.
 */
package com.dalsanex.hello.reception;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalsanex.hello.configuration.Hello;

import java.util.List;

public class RedirectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String json_data = intent.getStringExtra(HNPushListenerService.EXTRA_DATA);
        // Gson reverses HNPush.toString(), so redirect comes back as its enum constant and the
        // other fields as the service set them.
        HNPush push = HNPush.fromString(json_data);
        handlePush(push);
    }

    public void handlePush(HNPush push)
    {
        try {

            if (push.cpgId != null) {

                // Stays null when the chosen case lacks its required fields, which sends control
                // to the fallback below.
                Intent intent = null;

                switch (push.redirect) {
                    case LAUNCH_APP:
                        // LAUNCH_APP and REDIRECT build the same intent: the app's launch intent
                        // carrying only the push's data string under EXTRA_DATA.
                        intent = getPackageManager()
                                .getLaunchIntentForPackage(getApplicationContext().getPackageName());
                        intent.putExtra(HNPushListenerService.EXTRA_DATA, push.data);
                        break;
                    case REDIRECT:
                        //start our main activity, forwarding the "data" of the push
                        intent = getPackageManager()
                                .getLaunchIntentForPackage(getApplicationContext().getPackageName());
                        intent.putExtra(HNPushListenerService.EXTRA_DATA, push.data);
                        break;
                    case REDIRECT_URL_SCHEME:
                        //start the url scheme
                        if(push.urlScheme != null) {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(push.urlScheme));
                        }
                        break;
                    case REDIRECT_SMS:
                        if(push.smsShortCode != null && push.smsKeyWord != null)
                        {
                            intent = new Intent(Intent.ACTION_VIEW);
                            Uri smsUri = Uri.parse("sms:" + push.smsShortCode);
                            intent.setData(smsUri);
                            if(push.smsLinkHnId) {
                                // With link_hn_id set, the body is the keyword, a space, then the
                                // value returned by Hello.getHnId.
                                intent.putExtra("sms_body", push.smsKeyWord + " " + Hello.getHnId(getApplicationContext()));
                            }
                            else
                                intent.putExtra("sms_body", push.smsKeyWord);
                        }
                        break;
                    case REDIRECT_EMAIL:
                        if(push.emailRecipient != null)
                        {
                            intent = new Intent(Intent.ACTION_SENDTO);
                            String uriStr = ("mailto:"+push.emailRecipient);
                            // beginToken switches from ? to & once a parameter is added, e.g.
                            // subject "Hi there" and body "ok" give
                            // mailto:<to>?subject=Hi%20there&body=ok.
                            String beginToken = "?";
                            if(push.emailObject != null)
                            {
                                uriStr += beginToken + "subject=" + Uri.encode(push.emailObject);
                                beginToken = "&";
                            }
                            if(push.emailMessage != null)
                            {
                                uriStr += beginToken + "body=" + Uri.encode(push.emailMessage);
                            }

                            Uri uri = Uri.parse(uriStr);
                            intent.setData(uri);
                        }
                        break;
                    case REDIRECT_WEB:
                        if(push.webUrl != null)
                        {
                            Uri web = Uri.parse(push.webUrl);
                            intent = new Intent(Intent.ACTION_VIEW, web);
                        }
                        break;

                }

                // queryIntentActivities with MATCH_DEFAULT_ONLY checks that startActivity will
                // find a target; an empty list counts as unresolvable.
                boolean isIntentSafe = false;
                if(intent != null) {
                    PackageManager packageManager = getPackageManager();
                    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    isIntentSafe = activities.size() > 0;
                }

                if (intent != null && isIntentSafe) {


                    startActivity(intent); // Do that only if an activity can handle the intent
                } else {

                    // The fallback opens the app first, then starts ErrorActivity on top of it.
                    startActivity(getPackageManager()
                            .getLaunchIntentForPackage(getApplicationContext().getPackageName())); // ensure we launch the app
                    Intent toastActivity = new Intent(this,ErrorActivity.class);
                    startActivity(toastActivity);
                }
            }
        } catch (Exception e) {
            // Any exception thrown above ends in the same fallback as an unresolved intent.
            e.printStackTrace();
            startActivity(getPackageManager()
                    .getLaunchIntentForPackage(getApplicationContext().getPackageName())); // ensure we launch the app
            Intent toastActivity = new Intent(this,ErrorActivity.class);
            startActivity(toastActivity);
        }

        // Runs on every path, so this activity finishes right after dispatching and never sets a
        // layout of its own.
        this.finish();


    }
}

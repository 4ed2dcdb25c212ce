/*
 * Hands pushes to HNPushListenerService.onMessageReceived, reads the posted notification back from
 * Robolectric's notification manager, then opens its saved intent in RedirectionActivity and
 * checks which activity that starts. setUp gives the app a title, an icon name and logging in its
 * meta-data. It also registers a launcher activity and handler activities for the sms, mailto,
 * https and myapp schemes, so implicit intents with those schemes resolve and any other scheme has
 * no handler.
 */
package com.dalsanex.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.dalsanex.hello.configuration.Hello;
import com.dalsanex.hello.reception.ErrorActivity;
import com.dalsanex.hello.reception.HNPush;
import com.dalsanex.hello.reception.HNPushListenerService;
import com.dalsanex.hello.reception.HNPushReceivedService;
import com.dalsanex.hello.reception.RedirectionActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receiving, showing and opening pushes: the test plays Firebase, the device's other apps and the host app.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String ICON = "notify_panel_notification_icon_bg";
    private Application app;
    private ComponentName launcher;

    @Before
    public void setUp() throws Exception {
        // show_log true lets the listener's debug lines reach ShadowLog, which the first test
        // reads.
        app = Host.start("consumer_id", Host.CONSUMER_ID, "default_title_notif", "Host news",
                "default_ic_notif", ICON, "show_log", true);
        ShadowPackageManager device = shadowOf(app.getPackageManager());
        launcher = new ComponentName(app, "com.host.MainActivity");
        // The launcher entry lets the app's launch intent resolve; the data redirects and the
        // error path start it.
        device.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        device.addIntentFilterForActivity(launcher, main);
        String[][] handlers = {{Intent.ACTION_VIEW, "sms"}, {Intent.ACTION_SENDTO, "mailto"}, {Intent.ACTION_VIEW, "https"}, {Intent.ACTION_VIEW, "myapp"}};
        for (String[] handler : handlers) {
            ComponentName component = new ComponentName("com.device." + handler[1], "Handler");
            device.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(handler[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(handler[1]);
            // Each handler answers only its own scheme and carries the DEFAULT category, which an
            // implicit startActivity needs in order to match.
            device.addIntentFilterForActivity(component, filter);
        }
    }

    private static Map<String, String> payload(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    /**
     * Firebase hands the push over; the notification posted, or null.
     */
    private Notification receive(Map<String, String> data) {
        HNPushListenerService service = Robolectric.buildService(HNPushListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    /**
     * The user opens the notification; the activity it opened.
     */
    private Activity open(Notification notification) {
        // The PendingIntent keeps the intent it was built with; Robolectric hands it back so the
        // test can open it as a tap would.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(RedirectionActivity.class, intent).create().get();
    }

    @Test
    public void receivedPushIsPostedAsNotification() throws Exception {
        Notification notification = receive(payload("cpg_id", "12", "message", "Sale today", "redirect", "5", "web", "https://shop.example/sale"));
        // The payload has no title, so the default_title_notif meta-data becomes the title.
        assertEquals("Host news", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sale today", notification.extras.getString(Notification.EXTRA_TEXT));
        // The icon named in the meta-data is looked up by name among the app's drawables.
        assertEquals(app.getResources().getIdentifier(ICON, "drawable", app.getPackageName()), notification.getSmallIcon().getResId());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RedirectionActivity.class.getName(), intent.getComponent().getClassName());
        // The push reaches RedirectionActivity as one string extra that HNPush.fromString parses;
        // redirect 5 reads as REDIRECT_WEB.
        HNPush push = HNPush.fromString(intent.getStringExtra(HNPushListenerService.EXTRA_DATA));
        assertEquals("12", push.cpgId);
        assertEquals(HNPushListenerService.PushRedirectType.REDIRECT_WEB, push.redirect);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HNPushIntentService")) {
            logged |= item.msg.equals("cpg_id : 12");
        }
        assertTrue(logged);

        // without icon meta-data, and an app with no icon of its own: the system's default icon
        Host.start("consumer_id", Host.CONSUMER_ID);
        assertEquals(android.R.drawable.sym_def_app_icon, receive(payload("cpg_id", "13", "message", "Sale")).getSmallIcon().getResId());
    }

    @Test
    public void pushWithoutCampaignIdPostsNothing() {
        // Without cpg_id the push is dropped and nothing is posted.
        assertNull(receive(payload("message", "Sale today", "redirect", "0")));
    }

    @Test
    public void openedPushReachesItsTarget() {
        // Stored so that the sms row with link_hn_id 1 can append it: STOCK becomes STOCK 77.
        Hello.storeHnId(app, "77");
        String launch = launcher.flattenToString();
        // payload's redirect and its fields; the intent started: component or action, data, extra
        String[][] rows = {
                {"0", "data", "promo=1", launch, null, HNPushListenerService.EXTRA_DATA, "promo=1"},
                {"1", "data", "promo=2", launch, null, HNPushListenerService.EXTRA_DATA, "promo=2"},
                {"2", "urlsch", "myapp://offer/5", Intent.ACTION_VIEW, "myapp://offer/5", null, null},
                {"3", "sms", "{\"shortcode\":\"35618\",\"keyword\":\"STOCK\",\"link_hn_id\":1}", Intent.ACTION_VIEW, "sms:35618", "sms_body", "STOCK 77"},
                {"3", "sms", "{\"shortcode\":\"35618\",\"keyword\":\"STOCK\"}", Intent.ACTION_VIEW, "sms:35618", "sms_body", "STOCK"},
                {"4", "email", "{\"to\":\"me@mail.example\",\"object\":\"Hi there\",\"message\":\"Body\"}", Intent.ACTION_SENDTO, "mailto:me@mail.example?subject=Hi%20there&body=Body", null, null},
                {"5", "web", "https://shop.example/sale", Intent.ACTION_VIEW, "https://shop.example/sale", null, null},
                {"42", "data", "promo=3", launch, null, HNPushListenerService.EXTRA_DATA, "promo=3"},
        };
        // Redirect 0, 1 and the unknown 42 launch the app with the data in EXTRA_DATA. 2 views the
        // URL, 3 texts the shortcode with the keyword, 4 composes a mail with spaces in the
        // subject written as %20, and 5 views the web page.
        for (String[] row : rows) {
            Activity redirection = open(receive(payload("cpg_id", "12", "redirect", row[0], row[1], row[2])));
            Intent started = shadowOf(redirection).getNextStartedActivity();
            // An explicit launch names a component and an implicit one only an action, so either
            // form can be compared with row[3].
            String target = started.getComponent() != null ? started.getComponent().flattenToString() : started.getAction();
            assertEquals(row[0], row[3], target);
            assertEquals(row[0], row[4], started.getDataString());
            if (row[5] != null) {
                assertEquals(row[0], row[6], started.getStringExtra(row[5]));
            }
            // Exactly one activity is started per push, and RedirectionActivity finishes after
            // starting it.
            assertNull(row[0], shadowOf(redirection).getNextStartedActivity());
            assertTrue(row[0], redirection.isFinishing());
        }
    }

    @Test
    public void targetNothingOpensGivesAppAndError() {
        // No activity handles the nobody scheme, so the view intent can't resolve.
        Activity redirection = open(receive(payload("cpg_id", "12", "redirect", "2", "urlsch", "nobody://offer/5")));
        // the latest first: ErrorActivity over the app
        Intent error = shadowOf(redirection).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        // The app's launcher is started as well, before ErrorActivity.
        assertEquals(launcher, shadowOf(redirection).getNextStartedActivity().getComponent());
        assertTrue(redirection.isFinishing());

        // Opened with the very intent that RedirectionActivity sent.
        Activity shown = Robolectric.buildActivity(ErrorActivity.class, error).create().get();
        assertEquals(app.getString(R.string.hn_redirection_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shown.isFinishing());
    }

    @Test
    public void boundClientGetsLocalBinder() {
        // onBind is called directly, without a real bind, and must return a LocalBinder.
        IBinder binder = Robolectric.buildService(HNPushReceivedService.class).create().get().onBind(new Intent(app, HNPushReceivedService.class));
        assertTrue(binder instanceof HNPushReceivedService.LocalBinder);
    }
}

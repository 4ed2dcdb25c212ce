/*
 * Drives each public Hello request against a local NotificationService HTTP server, fed with four
 * channels and two campaigns, then checks what reaches the callbacks and what Hello stores.
 * Background work goes to a paused executor, so nothing runs until finish() drains it and idles
 * the main looper, where the callbacks are delivered. Every callback writes into the one result
 * field, so finish() yields the last callback's arguments and clears the field. Host.start
 * rebuilds the app's meta-data and singletons, so each Hello.getInstance starts fresh.
 */
package com.dalsanex.hello;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.dalsanex.hello.callbacks.GetCampaignsCallback;
import com.dalsanex.hello.callbacks.GetSegmentsCallback;
import com.dalsanex.hello.callbacks.HelloCallback;
import com.dalsanex.hello.callbacks.TimeSlotsCallback;
import com.dalsanex.hello.configuration.HNCampaign;
import com.dalsanex.hello.configuration.HNSegment;
import com.dalsanex.hello.configuration.HNTimeSlot;
import com.dalsanex.hello.configuration.Hello;
import com.dalsanex.stubs.NotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Hello as an app calls it, against the stand-in notification service.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({"deprecation", "unchecked"})
public class HelloTest {
    // Null means no callback has run since the last finish(); tests rely on this to prove that
    // none ran.
    private Object[] result;
    private final HelloCallback changed = (success, subId, code) -> result = new Object[]{success, subId, code};
    private final GetSegmentsCallback segments = (list, subId, code) -> result = new Object[]{list, subId, code};
    private final GetCampaignsCallback campaigns = (list, subId, code) -> result = new Object[]{list, subId, code};
    private final TimeSlotsCallback slots = (list, subId, code) -> result = new Object[]{list, subId, code};

    // Holds the background work of every AsyncTask until runAll, so a test can queue several
    // requests and choose when they go out.
    private final PausedExecutorService executor = new PausedExecutorService();
    // Knows only Host's consumer id and keys, so a request signed with any other HMAC key gets
    // 401.
    private final NotificationService service = new NotificationService(Host.CONSUMER_ID, Host.API_KEY, Host.HMAC_KEY);
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Routes every AsyncTask's background work to executor, which finish() drains.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        for (String code : new String[]{"news", "sport", "weather", "music"}) {
            // Channel names are the upper-cased codes, e.g. sport is named SPORT, which
            // getSegmentsListsTheServiceChannels checks.
            service.addChannel(code, code.toUpperCase());
        }
        // Only campaigns of channels the device subscribes to come back, so a device subscribed to
        // news alone gets Breaking but not Match.
        service.addCampaign("news", "Breaking", "Read it", "2026-12-01 08:00:00", "2026-12-31 20:30:00");
        service.addCampaign("sport", "Match", "Watch it", "2026-12-02 08:00:00", "2026-12-03 08:00:00");
        service.start();
    }

    @After
    public void tearDown() {
        service.stop();
        executor.shutdown();
    }

    /**
     * The app as it starts: its consumer id in the meta-data, the keys and sender id given in code.
     */
    private Hello configured() throws Exception {
        // The meta-data holds only the consumer id, so both keys must come from configure.
        app = Host.start("consumer_id", Host.CONSUMER_ID);
        Hello hello = Hello.getInstance(app);
        hello.configure(Host.API_KEY, Host.HMAC_KEY, "sender-1");
        return hello;
    }

    /**
     * Runs the requests started so far, then their callbacks; the last callback's arguments.
     */
    private Object[] finish() {
        // The background requests run first and leave their results queued on the main looper;
        // idling the looper then delivers them to the callbacks in order.
        executor.runAll();
        Host.idleMainLooper();
        Object[] last = result;
        result = null;
        return last;
    }

    private Set<String> subscribed(Hello hello) {
        hello.getSegments(segments);
        Set<String> codes = new TreeSet<>();
        for (HNSegment segment : (List<HNSegment>) finish()[0]) {
            if (segment.subscribed) {
                codes.add(segment.code);
            }
        }
        return codes;
    }

    private static HNSegment segment(String code) {
        HNSegment segment = new HNSegment();
        segment.code = code;
        return segment;
    }

    private static HNTimeSlot slot(String start, String end) {
        HNTimeSlot slot = new HNTimeSlot();
        slot.start = start;
        slot.end = end;
        return slot;
    }

    private static Set<String> set(String... codes) {
        return new TreeSet<>(Arrays.asList(codes));
    }

    @Test
    public void configureSetsKeysAndIssuesToken() throws Exception {
        // Covers both sources of keys: stale meta-data overridden by keys given in code, and
        // correct meta-data with only the sender id given.
        for (boolean keysInCode : new boolean[]{true, false}) {
            String metaKey = keysInCode ? "stale" : Host.API_KEY;
            String metaHmac = keysInCode ? "stale" : Host.HMAC_KEY;
            // Host.start also clears the Hello singleton, so the second round reads the new
            // meta-data instead of reusing the first instance.
            app = Host.start("consumer_id", Host.CONSUMER_ID, "api_key", metaKey, "hmac_key", metaHmac);
            Hello hello = Hello.getInstance(app);
            assertNull(Hello.getToken(app));
            if (keysInCode) {
                hello.configure(Host.API_KEY, Host.HMAC_KEY, "sender-1");
            } else {
                hello.configure("sender-1");
            }
            // The token appears only after configure, not after getInstance.
            assertNotNull(Hello.getToken(app));
            hello.register(changed);
            // A 200 shows the service accepted the signature, so the keys in use were the right
            // ones; the stale ones would give 401.
            assertEquals(200, finish()[2]);
        }
    }

    @Test
    public void registerStoresSubscriberId() throws Exception {
        Hello hello = configured();
        hello.register(changed);
        Object[] r = finish();
        assertEquals(true, r[0]);
        assertNotNull(r[1]);
        assertEquals(200, r[2]);
        // The id in the reply is the one Hello saved, so it can be read later without a request.
        assertEquals(r[1], Hello.getHnId(app));
    }

    @Test
    public void getSegmentsListsTheServiceChannels() throws Exception {
        Hello hello = configured();
        hello.getSegments(segments);
        Object[] r = finish();
        List<HNSegment> list = (List<HNSegment>) r[0];
        // The list prints as codes because HNSegment.toString returns the code; the order is the
        // order the channels were added.
        assertEquals("[news, sport, weather, music]", list.toString());
        assertEquals("SPORT", list.get(1).name);
        assertEquals(false, list.get(1).subscribed);
        assertEquals(Hello.getHnId(app), r[1]);
        assertEquals(200, r[2]);
    }

    @Test
    public void manageSegmentsChangesSubscriptions() throws Exception {
        Hello hello = configured();
        // Codes as lists of strings: three added, none removed.
        hello.manageSegmentCodes(changed, new ArrayList<>(Arrays.asList("news", "sport", "weather")), new ArrayList<String>());
        Object[] r = finish();
        assertArrayEquals(new Object[]{true, Hello.getHnId(app), 200}, r);
        assertEquals(set("news", "sport", "weather"), subscribed(hello));

        // Segments as objects: music is added and news dropped, giving {music, sport, weather}.
        hello.manageSegments(changed, new ArrayList<>(Arrays.asList(segment("music"))), new ArrayList<>(Arrays.asList(segment("news"))));
        assertEquals(200, finish()[2]);
        assertEquals(set("music", "sport", "weather"), subscribed(hello));

        // Codes joined by ';' with an empty add list: dropping sport and weather leaves {music}.
        hello.manageSegments(changed, "", "sport;weather");
        assertEquals(200, finish()[2]);
        assertEquals(set("music"), subscribed(hello));
    }

    @Test
    public void subscribeOverloadsAddEachCode() throws Exception {
        Hello hello = configured();
        // Only this first call is run on its own; the next three, two of them without a callback,
        // run together in one finish().
        hello.subscribe(changed, segment("news"));
        Object[] r = finish();
        assertArrayEquals(new Object[]{true, Hello.getHnId(app), 200}, r);
        hello.subscribe(segment("sport"));
        hello.subscribe(changed, "weather");
        hello.subscribe("music");
        finish();
        assertEquals(set("music", "news", "sport", "weather"), subscribed(hello));
    }

    @Test
    public void unsubscribeOverloadsRemoveEachCode() throws Exception {
        Hello hello = configured();
        // The varargs form subscribes to all four channels, so the test starts from every channel.
        hello.subscribe("news", "sport", "weather", "music");
        finish();
        // News, sport and weather are removed one by one through the overloads, leaving music;
        // then music goes too, leaving none.
        hello.unsubscribe(changed, segment("news"));
        Object[] r = finish();
        assertArrayEquals(new Object[]{true, Hello.getHnId(app), 200}, r);
        hello.unsubscribe(segment("sport"));
        hello.unsubscribe(changed, "weather");
        finish();
        assertEquals(set("music"), subscribed(hello));
        hello.unsubscribe("music");
        finish();
        assertEquals(set(), subscribed(hello));
    }

    @Test
    public void campaignsOfTheDeviceChannelsWithTheirDates() throws Exception {
        Hello hello = configured();
        hello.subscribe("news");
        finish();
        hello.getCampaignsInApp(campaigns);
        Object[] r = finish();
        List<HNCampaign> list = (List<HNCampaign>) r[0];
        assertEquals(1, list.size());
        assertEquals("Breaking", list.get(0).title);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The Dates are equal only if the reply's dates are read in the JVM's default time zone,
        // as SimpleDateFormat reads the expected ones here.
        assertEquals(format.parse("2026-12-01 08:00:00"), list.get(0).startDate);
        assertEquals(format.parse("2026-12-31 20:30:00"), list.get(0).endDate);
        assertEquals(Hello.getHnId(app), r[1]);
        assertEquals(200, r[2]);
    }

    @Test
    public void getTimeSlotsListsTheDeviceSlots() throws Exception {
        Hello hello = configured();
        hello.getTimeSlots(slots);
        Object[] r = finish();
        // The list is an empty ArrayList, not null, when the device has no slots yet; ArrayList
        // equality compares contents.
        assertArrayEquals(new Object[]{new ArrayList<>(), Hello.getHnId(app), 200}, r);
        // A null callback is accepted; finish() then only runs the request.
        hello.addTimeSlot(slot("08:00", "12:00"), null);
        finish();
        hello.getTimeSlots(slots);
        List<HNTimeSlot> list = (List<HNTimeSlot>) finish()[0];
        assertEquals(1, list.size());
        assertEquals("08:00", list.get(0).start);
        assertNotNull(list.get(0).id);
    }

    @Test
    public void addUpdateAndRemoveTimeSlots() throws Exception {
        Hello hello = configured();
        // Both adds run in one finish(). The last reply lists both slots, because each reply
        // returns every slot that now stands.
        hello.addTimeSlot(slot("08:00", "12:00"), slots);
        hello.addTimeSlot(slot("18:00", "20:00"), slots);
        Object[] r = finish();
        assertEquals(200, r[2]);
        List<HNTimeSlot> list = (List<HNTimeSlot>) r[0];
        assertEquals(2, list.size());

        HNTimeSlot morning = list.get(0);
        String oldId = morning.id;
        morning.end = "13:00";
        // An update comes back as a new slot: the morning slot gets a new id and moves after the
        // evening one, so index 0 is now 18:00 to 20:00.
        hello.updateTimeSlot(morning, slots);
        list = (List<HNTimeSlot>) finish()[0];
        assertEquals(2, list.size());
        assertEquals("20:00", list.get(0).end);
        assertEquals("13:00", list.get(1).end);
        assertNotEquals(oldId, list.get(1).id);

        // Removing index 0, the evening slot, leaves only the updated morning slot.
        hello.removeTimeSlot(list.get(0), slots);
        list = (List<HNTimeSlot>) finish()[0];
        assertEquals(1, list.size());
        assertEquals("13:00", list.get(0).end);
    }

    @Test
    public void refreshTokenResendsItAndStoresSubscriberId() throws Exception {
        Hello hello = configured();
        // configure alone stores no subscriber id; the first reply that carries one does.
        assertNull(Hello.getHnId(app));
        hello.refreshToken();
        finish();
        String hnId = Hello.getHnId(app);
        assertNotNull(hnId);
        hello.register(changed);
        // Same token, same subscriber: register answers with the id that refreshToken stored.
        assertEquals(hnId, finish()[1]);
    }

    @Test
    public void withoutMetaDataNothingIsSent() throws Exception {
        // With no consumer id in the meta-data, hasManifestMetadata is false.
        app = Host.start();
        Hello hello = Hello.getInstance(app);
        hello.configure(Host.API_KEY, Host.HMAC_KEY, "sender-1");
        hello.register(changed);
        hello.subscribe(changed, "news");
        // Neither request reaches a callback, so result is still null after finish().
        assertNull(finish());
        hello.getTimeSlots(slots);
        // getTimeSlots still answers, with no list, no id and -1.
        assertArrayEquals(new Object[]{null, null, -1}, finish());
    }

    @Test
    public void withoutTokenChangesFailAtOnce() throws Exception {
        app = Host.start("consumer_id", Host.CONSUMER_ID);
        Hello hello = Hello.getInstance(app);
        hello.manageSegmentCodes(changed, new ArrayList<>(Arrays.asList("news")), new ArrayList<String>());
        // Checked before finish(): without a token the callback runs at once, inside the call,
        // with false and -1.
        assertArrayEquals(new Object[]{false, null, -1}, result);
        hello.unsubscribe(changed, "news");
        assertArrayEquals(new Object[]{false, null, -1}, result);
        // Cleared so that the next assertion proves addTimeSlot called no callback at all.
        result = null;
        hello.addTimeSlot(slot("08:00", "12:00"), slots);
        assertNull(finish());
    }

    @Test
    public void refusedRequestGivesItsCode() throws Exception {
        app = Host.start("consumer_id", Host.CONSUMER_ID);
        Hello hello = Hello.getInstance(app);
        hello.configure(Host.API_KEY, "wrong-hmac", "sender-1");
        hello.register(changed);
        // The HTTP status 401 reaches the callback as the code, with success false and no
        // subscriber id.
        assertArrayEquals(new Object[]{false, null, 401}, finish());
    }

    @Test
    public void replyThatWontParseGivesMinusOne() throws Exception {
        // Added after setUp but before the request, with a start date in a form other than
        // yyyy-MM-dd HH:mm:ss.
        service.addCampaign("news", "Odd", "Dated otherwise", "2026/12/01 08:00", "2026-12-31 20:30:00");
        Hello hello = configured();
        hello.subscribe("news");
        finish();
        hello.getCampaignsInApp(campaigns);
        Object[] r = finish();
        // One date that won't parse loses the whole reply: no list, and -1 rather than the 200 the
        // server sent.
        assertNull(r[0]);
        assertEquals(-1, r[2]);
    }
}

/*
 * Checks how system notifications are posted, routed to channels, deduplicated, and synced from
 * the hub's unread list. posted() looks a notification up by the absolute value of its event id's
 * hashCode, the notification id the helper is expected to use. extra() reads a text extra as a
 * String. Each posting test first grants POST_NOTIFICATIONS. The sync test runs
 * syncAndNotifyUnread against a MockWebServer and idles the main looper until the expected number
 * of notifications is posted.
 */
package com.selmera.ai;

import static com.selmera.ai.MonarchNotificationHelper.CHANNEL_ALERTS;
import static com.selmera.ai.MonarchNotificationHelper.CHANNEL_AUDITS;
import static com.selmera.ai.MonarchNotificationHelper.CHANNEL_JOBS_TRADING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MonarchNotificationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private Notification posted(String id) {
        // String.hashCode depends only on the text, so the same event id always maps to the same
        // notification id. The lookup finds nothing unless the helper uses this exact mapping.
        return shadowOf(nm).getNotification(Math.abs(id.hashCode()));
    }

    private static String extra(Notification n, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing, so absent text
        // fails the comparison cleanly.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void categoryAndSeverityPickTheChannel() {
        MonarchNotificationHelper.postSystemNotification(app, "n0", "T", "B", "job", "info");
        // Without the permission nothing is posted and the id is not marked as notified, so a
        // later attempt can still post it.
        assertEquals("no permission, no post", 0, shadowOf(nm).size());
        assertFalse(MonarchNotificationHelper.isAlreadyNotified(app, "n0"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        MonarchNotificationHelper.initChannels(app);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(CHANNEL_ALERTS).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(CHANNEL_JOBS_TRADING).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(CHANNEL_AUDITS).getImportance());

        // Category case is ignored ("JOB"), and a critical severity does not move a job out of the
        // jobs/trading channel. An audit marked critical goes to alerts. Null category and
        // severity fall back to the audits channel with the "System" label.
        String[][] cases = { // category, severity, channel, label
                {"JOB", "critical", CHANNEL_JOBS_TRADING, "Job Agent"},
                {"trading", "info", CHANNEL_JOBS_TRADING, "Trader"},
                {"security", "info", CHANNEL_ALERTS, "Sentinel"},
                {"audit", "critical", CHANNEL_ALERTS, "Sentinel"},
                {"research", "warning", CHANNEL_ALERTS, "Research"},
                {"performance", "info", CHANNEL_AUDITS, "System"},
                {null, null, CHANNEL_AUDITS, "System"}};
        for (int i = 0; i < cases.length; i++) {
            String id = "evt-" + i;
            MonarchNotificationHelper.postSystemNotification(app, id, "Title " + i, "Body", cases[i][0], cases[i][1]);
            Notification n = posted(id);
            assertEquals(cases[i][0] + "/" + cases[i][1], cases[i][2], n.getChannelId());
            assertEquals("Monarch AI // " + cases[i][3], extra(n, Notification.EXTRA_SUB_TEXT));
            assertTrue(MonarchNotificationHelper.isAlreadyNotified(app, id));
        }
        // Tapping opens MainActivity with flags to show notifications, the category as passed
        // ("trading") and the event id.
        Intent tap = shadowOf(posted("evt-1").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("OPEN_NOTIFICATIONS", false));
        assertEquals("trading", tap.getStringExtra("NOTIFICATION_CATEGORY"));
        assertEquals("evt-1", tap.getStringExtra("NOTIFICATION_ID"));
    }

    @Test
    public void longBodiesAreShortenedInTheCollapsedText() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A newline followed by 200 characters pushes every body with this suffix past 120
        // characters.
        String rest = "\n" + "r".repeat(200);
        // Collapsed text is cut to 120 characters plus "..." when longer; exactly 120 is kept
        // whole. "Deploy finished on all nodes" is expected as a trimmed first line. The short
        // first line "Too short" is not used, and that body is cut at 120 instead.
        String[][] cases = { // body, collapsed text
                {"y".repeat(120), "y".repeat(120)},
                {"x".repeat(300), "x".repeat(120) + "..."},
                {"Deploy finished on all nodes  " + rest, "Deploy finished on all nodes"},
                {"Too short" + rest, ("Too short" + rest).substring(0, 120) + "..."}};
        for (int i = 0; i < cases.length; i++) {
            MonarchNotificationHelper.postSystemNotification(app, "b" + i, "T", cases[i][0], "audit", "info");
            assertEquals(cases[i][1], extra(posted("b" + i), Notification.EXTRA_TEXT));
            assertEquals("expanded text is the full body", cases[i][0], extra(posted("b" + i), Notification.EXTRA_BIG_TEXT));
        }
    }

    @Test
    public void dedupPoolResetsPastTwoHundred() {
        // markNotified("") is expected to record nothing, so an empty id is never reported as
        // notified.
        assertFalse(MonarchNotificationHelper.isAlreadyNotified(app, "a"));
        MonarchNotificationHelper.markNotified(app, "");
        assertFalse(MonarchNotificationHelper.isAlreadyNotified(app, ""));
        // This stores id0 to id200, 201 entries, and all are still kept. Adding "fresh" as the
        // 202nd clears the pool before storing it, so only "fresh" remains.
        for (int i = 0; i <= 200; i++) MonarchNotificationHelper.markNotified(app, "id" + i);
        assertTrue("201 ids are kept", MonarchNotificationHelper.isAlreadyNotified(app, "id0"));
        MonarchNotificationHelper.markNotified(app, "fresh");
        assertFalse("pool cleared", MonarchNotificationHelper.isAlreadyNotified(app, "id0"));
        assertFalse(MonarchNotificationHelper.isAlreadyNotified(app, "id200"));
        assertTrue(MonarchNotificationHelper.isAlreadyNotified(app, "fresh"));
    }

    /**
     * putOpt with a null category leaves the key out, which exercises the missing-category path.
     */
    private static JSONObject item(String id, boolean read, String message, String category) throws Exception {
        return new JSONObject().put("id", id).put("read", read).put("title", "Title " + id).put("message", message)
                .putOpt("category", category).put("severity", "info").put("subsystem", "hub")
                .put("timestamp", "2025-05-01T10:00:00");
    }

    /**
     * Waits up to 100 rounds of 20 ms for the expected count. It then sleeps and idles once more
     * so that any extra post beyond that count shows up and fails the assertion.
     */
    private void sync(MonarchHubClient client, int expected) throws Exception {
        MonarchNotificationHelper.syncAndNotifyUnread(app, client);
        for (int i = 0; i < 100 && shadowOf(nm).size() < expected; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(expected, shadowOf(nm).size());
    }

    @Test
    public void syncPostsAtMostThreeUnreadUnknownItems() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MonarchNotificationHelper.markNotified(app, "known");
        // "old" is read, "known" was marked earlier and "" has no id, so all three are skipped. Of
        // the unread unknown items n1 to n4, only three are posted per sync, in list order. n4
        // waits for the second sync, which finds n1 to n3 already marked.
        JSONArray items = new JSONArray()
                .put(item("old", true, "already read", "job"))
                .put(item("known", false, "posted before", "job"))
                .put(item("n1", false, "Applied to 3 roles", "job")
                        .put("metadata", new JSONObject().put("notes", "Applied to 3 roles: A, B and C, details follow")))
                .put(item("", false, "no id", "job"))
                .put(item("n2", false, "Disk at 91%", null).put("notes", "tiny"))
                .put(item("n3", false, "Bought 2 shares", "trading"))
                .put(item("n4", false, "New paper", "research"));
        String body = new JSONObject().put("unread_total", 6).put("notifications", items).toString();
        try (MockWebServer hub = new MockWebServer()) {
            // Two identical responses, one for each sync.
            hub.enqueue(new MockResponse().setBody(body));
            hub.enqueue(new MockResponse().setBody(body));
            MonarchHubClient client = new MonarchHubClient(app, "127.0.0.1:" + hub.getPort());

            sync(client, 3);
            // Sync is expected to request notifications of all categories.
            assertEquals("/api/notifications?category=all", hub.takeRequest().getPath());
            for (String skipped : new String[] {"old", "known", "", "n4"}) assertNull(skipped, posted(skipped));
            // n1's metadata notes are longer than its message and become the expanded text. n2 has
            // a top-level notes field shorter than its message, and its message is expected
            // instead.
            assertEquals("longer notes win", "Applied to 3 roles: A, B and C, details follow",
                    extra(posted("n1"), Notification.EXTRA_BIG_TEXT));
            assertEquals("Disk at 91%", extra(posted("n2"), Notification.EXTRA_BIG_TEXT));
            // An item with no category lands in the audits channel.
            assertEquals(CHANNEL_AUDITS, posted("n2").getChannelId());
            assertEquals("Title n3", extra(posted("n3"), Notification.EXTRA_TITLE));

            sync(client, 4);
            // The research item goes to alerts, the same as when posted directly.
            assertEquals(CHANNEL_ALERTS, posted("n4").getChannelId());
        }
    }
}

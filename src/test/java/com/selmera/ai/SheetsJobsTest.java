/*
 * Tests the main activity's sheets, status-bar notifications, attachment staging and input helpers
 * end to end under Robolectric, with a MockWebServer standing in for the hub. setUp installs a
 * dispatcher that records every request and answers from the routes map, stores the server's
 * address as the app's host and grants the notification and camera permissions. Each test adds its
 * own routes, builds the activity with start, then clicks views and checks text, toasts, the
 * clipboard, started intents and posted notifications. Network calls finish on other threads, so
 * until alternates idling the main looper with short sleeps, and sent waits until a given number
 * of matching requests has arrived.
 */
package com.selmera.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Settings, usage and notifications sheets, status-bar notifications and attachments, against a MockWebServer hub. */
@RunWith(RobolectricTestRunner.class)
public class SheetsJobsTest {
    /**
     * Fresh per test instance; it starts in setUp and is shut down in tearDown.
     */
    private final MockWebServer hub = new MockWebServer();
    /** Path (with query, else without) to body; "!400 ..." answers that code. Uploads echo the filename. */
    private final Map<String, String> routes = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, because the server thread appends while the test thread iterates in sent.
     */
    private final List<RecordedRequest> got = new CopyOnWriteArrayList<>();
    /**
     * Kept so tests can drive lifecycle steps and deliver new intents to the same activity.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        hub.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                got.add(r);
                // The full path with its query wins, then the bare path:
                // "/api/notifications?category=job" falls back to the "/api/notifications" route.
                String p = r.getPath(), body = routes.getOrDefault(p, routes.get(p.split("\\?")[0]));
                if (body == null && p.equals("/api/upload")) {
                    // Reads a clone of the body, so the recorded request stays readable for sent
                    // later.
                    Matcher m = Pattern.compile("filename=\"([^\"]+)\"").matcher(r.getBody().clone().readUtf8());
                    String name = m.find() ? m.group(1) : "unread";
                    // A part sent as filename="notes.txt" is answered with filename notes.txt and
                    // path /vault/notes.txt.
                    body = "{\"filename\":\"" + name + "\",\"path\":\"/vault/" + name + "\"}";
                }
                if (body == null) return new MockResponse().setResponseCode(404);
                // "!422 {...}" gives code 422 from characters 1 to 3, and the body starts at index
                // 5, past the space.
                int code = body.startsWith("!") ? Integer.parseInt(body.substring(1, 4)) : 200;
                return new MockResponse().setResponseCode(code).setBody(code == 200 ? body : body.substring(5))
                        .setHeader("Content-Type", p.endsWith("/stream") ? "text/event-stream" : "application/json");
            }
        });
        hub.start();
        // A default chat reply made of a single done event; tests that need another reply replace
        // this route.
        routes.put("/api/chat/stream", "event: done\ndata: {\"text\":\"ok\",\"conversation_id\":\"c1\",\"elapsed_seconds\":1,\"total_tokens\":5}\n\n");
        RuntimeEnvironment.getApplication().getSharedPreferences("antigravity_prefs", Context.MODE_PRIVATE)
                .edit().putString("server_host", "127.0.0.1:" + hub.getPort()).commit();
        // Granted before the activity exists, so no permission prompt comes between a click and
        // its effect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() throws Exception {
        hub.shutdown();
    }

    private MainActivity start() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        return a;
    }

    /**
     * Up to 150 rounds of idling and 20 ms of sleep; the final check runs once more, so a
     * condition met in the last round still passes.
     */
    private static void until(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 150 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("condition not reached", cond.getAsBoolean());
    }

    /** Body of the latest request whose path starts with prefix, waiting for the n-th such request. */
    private String sent(String prefix, int n) throws InterruptedException {
        List<RecordedRequest> hits = new ArrayList<>();
        until(() -> {
            hits.clear();
            for (RecordedRequest r : got) if (r.getPath().startsWith(prefix)) hits.add(r);
            return hits.size() >= n;
        });
        return hits.get(hits.size() - 1).getBody().clone().readUtf8();
    }

    private String prompt(int n) throws Exception {
        // n counts chat requests across the whole test, so each send in a test asks for the next
        // number.
        return new JSONObject(sent("/api/chat/stream", n)).getString("prompt");
    }

    private static String text(Object in, int id) {
        // Looks the id up in a dialog, an activity or a view; the view found must be a TextView.
        View v = in instanceof Dialog ? ((Dialog) in).findViewById(id) : in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * Exact match only, searched depth-first and regardless of visibility.
     */
    private static View withText(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = withText(((ViewGroup) v).getChildAt(i), s);
            if (f != null) return f;
        }
        return null;
    }

    private ClipData clip() {
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
    }

    private NotificationManager nm() {
        return (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification posted(String title) {
        for (Notification n : shadowOf(nm()).getAllNotifications()) {
            // The first notification whose title equals the given text, or null.
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    /** Chooser item (0 camera, 1 pictures, 2 files), then the picker answers with these files. */
    private void pick(int which, String... names) throws Exception {
        a.findViewById(R.id.btnAttachFile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        // The chooser item starts a picker for a result, and the reply to it is built below.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        for (String name : names) {
            File f = new File(a.getCacheDir(), name);
            // Each file is written into the cache dir with the content "bytes of NAME".
            Files.write(f.toPath(), ("bytes of " + name).getBytes());
            // Even one file is delivered as ClipData, as a multi-select picker would; the first
            // file creates the clip and later ones are added as items.
            if (data.getClipData() == null) data.setClipData(ClipData.newRawUri(name, Uri.fromFile(f)));
            else data.getClipData().addItem(new ClipData.Item(Uri.fromFile(f)));
        }
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, data);
    }

    private LinearLayout chips() {
        return a.findViewById(R.id.layoutStagedAttachmentsContainer);
    }

    private void untilClean() throws InterruptedException {
        // Waits for the staging status line to report that the scan finished clean.
        until(() -> text(a, R.id.tvStagedScanStatus).startsWith("ClamAV Verified"));
    }

    private void send(String typed) {
        ((TextView) a.findViewById(R.id.etChatInput)).setText(typed);
        // Sets the text and then clicks send; an empty string leaves only the staged attachments
        // to send.
        a.findViewById(R.id.btnSendChat).performClick();
    }

    // Settings sheet
    @Test
    public void settingsSheetChecksDownloadsAndHandsOffUpdate() throws Exception {
        // The settings sheet shows these fields as "v2.6.0 (Build 26)" and offers this build for
        // install.
        routes.put("/api/app/version", "{\"versionCode\":26,\"versionName\":\"2.6.0\",\"downloadUrl\":\"/files/app.apk\"}");
        // The body is plain text, so the downloaded file cannot pass the signature check later in
        // the test.
        routes.put("/files/app.apk", "not a signed package");
        // One project in one tier; the chooser still lists two entries, and item 1 picks this
        // project's path.
        routes.put("/api/projects", "{\"tiers\":{\"core\":[{\"name\":\"App\",\"path\":\"/srv/app\"}]}}");
        routes.put("/api/usage/reset-cooldown", "{}");
        start().findViewById(R.id.btnHeaderSettings).performClick();
        Dialog s = ShadowDialog.getLatestDialog();
        // The version check runs off the main thread, so the badge is awaited rather than read at
        // once.
        until(() -> text(s, R.id.tvUpdateAvailableBadge).equals("UPDATE AVAILABLE"));
        assertEquals("v2.6.0 (Build 26)", text(s, R.id.tvServerVersion));
        View install = s.findViewById(R.id.btnInstallUpdate);
        assertEquals(View.VISIBLE, install.getVisibility());
        assertEquals("Install Update (v2.6.0)", text(s, R.id.btnInstallUpdate));

        // The changelog toggle alternates: the first click shows the content, the second hides it.
        s.findViewById(R.id.tvChangelogToggle).performClick();
        assertEquals(View.VISIBLE, s.findViewById(R.id.tvChangelogContent).getVisibility());
        s.findViewById(R.id.tvChangelogToggle).performClick();
        assertEquals(View.GONE, s.findViewById(R.id.tvChangelogContent).getVisibility());

        s.findViewById(R.id.btnSettingsToggleMode).performClick();
        assertEquals("Mode: Plan Only", text(s, R.id.btnSettingsToggleMode));
        s.findViewById(R.id.btnSettingsSelectModel).performClick();
        // Model item 3 is saved under current_model in the same preferences file that holds the
        // host.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("claude-opus-4-6-thinking", a.getSharedPreferences("antigravity_prefs", Context.MODE_PRIVATE).getString("current_model", ""));
        s.findViewById(R.id.btnSettingsSelectWorkspace).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Select Active Workspace (2)".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Workspace: /srv/app", ShadowToast.getTextOfLatestToast());

        s.findViewById(R.id.btnSettingsResetCooldown).performClick();
        // Waits for the reset request itself before looking for the toast it causes.
        sent("/api/usage/reset-cooldown", 1);
        until(() -> "Rate-limit cooldown reset! Monarch AI re-enabled.".equals(ShadowToast.getTextOfLatestToast()));

        // Download with progress; Robolectric has no unknown-sources grant yet, so the settings screen is asked for.
        install.performClick();
        ProgressBar bar = s.findViewById(R.id.pbUpdateDownload);
        // The progress bar is shown right after the click, before any bytes arrive.
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Progress at 100 with the install button enabled again marks the end of the download.
        until(() -> bar.getProgress() == 100 && install.isEnabled());
        assertEquals("Download complete! Launching package installer...", text(s, R.id.tvUpdateProgressText));
        Intent asked = shadowOf(a).getNextStartedActivity();
        // Without the install-sources grant, the app opens that settings screen for its own
        // package instead of installing.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());
        assertEquals("package:com.selmera.ai", asked.getDataString());
        // Granted: the download is not signed like this app, so it is deleted and nothing is installed.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // After the grant, a second click downloads again and this time checks the signature.
        install.performClick();
        until(() -> "Downloaded APK does not match the installed app signature".equals(ShadowToast.getTextOfLatestToast()));
        // The rejected download is deleted from the cache, and no installer activity is started.
        assertFalse(new File(a.getCacheDir(), "monarchai_update.apk").exists());
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        s.findViewById(R.id.btnSettingsOpenUsage).performClick();
        // Opening usage from settings closes the settings sheet first.
        assertFalse(s.isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tvUsageEstSavings));
    }

    // Usage sheet
    @Test
    public void usageSheetShowsEconomicsAndResetsCooldown() throws Exception {
        routes.put("/api/usage", "{\"total_tokens_saved\":1234567,\"estimated_savings_usd_formatted\":\"$42.10\","
                + "\"token_guard\":{\"status\":\"SECURED // idle\",\"efficiency_multiplier\":\"3.1x\",\"cache_hit_rate_pct\":\"40%\"},"
                + "\"usage\":{\"total_tokens\":2000,\"input_tokens\":1500,\"output_tokens\":400,\"thinking_tokens\":100},"
                + "\"reset_timer\":{\"daily_reset_formatted\":\"4h 2m\",\"cooldown_formatted\":\"Ready\"},"
                + "\"api_usage\":{\"antigravity_requests\":7,\"auto_mode_requests\":3,\"active_model\":\"gemini-x\",\"auto_mode_categories\":{\"code_review\":3}}}");
        routes.put("/api/usage/reset-cooldown", "{}");
        start().findViewById(R.id.btnViewFullUsage).performClick();
        Dialog u = ShadowDialog.getLatestDialog();
        until(() -> text(u, R.id.tvUsageEstSavings).equals("$42.10"));
        // Only the part before " // " is shown: "SECURED // idle" becomes "SECURED".
        assertEquals("SECURED", text(u, R.id.tvUsageGuardStatus));
        assertEquals("3.1x MULTIPLIER", text(u, R.id.tvUsageMultiplierBadge));
        assertEquals("40%", text(u, R.id.tvUsageCacheHitRate));
        // Counts are grouped with commas: 1234567 shows as "1,234,567".
        assertEquals("1,234,567", text(u, R.id.tvUsageTokensSaved));
        assertEquals("2,000", text(u, R.id.tvUsageTotalTokens));
        assertEquals("1,500", text(u, R.id.tvUsageInputTokens));
        assertEquals("4h 2m", text(u, R.id.tvUsageDailyReset));
        assertEquals("Ready", text(u, R.id.tvUsageRateLimitStatus));
        assertEquals("7", text(u, R.id.tvUsageTotalReqs));
        // Category keys are upper-cased with underscores turned into spaces, so code_review with 3
        // shows as "CODE REVIEW: 3".
        assertEquals("Auto-Mode Categories:\n• CODE REVIEW: 3", text(u, R.id.tvUsageCategoriesBreakdown));
        assertEquals("gemini-x", text(u, R.id.tvUsageActiveModel));

        // Takes a baseline, because telemetry may already have been sent while the activity
        // started.
        int telemetryBefore = (int) got.stream().filter(r -> r.getPath().equals("/api/telemetry")).count();
        u.findViewById(R.id.btnUsageResetCooldown).performClick();
        assertFalse(u.isShowing());
        sent("/api/usage/reset-cooldown", 1);
        until(() -> "Rate-limit cooldown reset! Monarch AI re-enabled.".equals(ShadowToast.getTextOfLatestToast()));
        // The reset also sends exactly one more telemetry request than the baseline.
        sent("/api/telemetry", telemetryBefore + 1);
    }

    // Notifications sheet
    @Test
    public void notificationsSheetFiltersReadsCopiesFixesAndInspects() throws Exception {
        // The backslash-n stays an escape inside the JSON, so the app receives a real line break
        // in the notes; the link in the notes feeds the open-link check.
        String notes = "Full dossier line one\\nSee https://jobs.example.com/acme for the posting";
        String list = "{\"unread_total\":1,\"notifications\":[{\"id\":\"n1\",\"category\":\"job\",\"subsystem\":\"linkedin\","
                + "\"title\":\"Applied to Acme\",\"message\":\"Applied for the backend role\",\"notes\":\"" + notes + "\","
                + "\"timestamp\":\"2024-05-01T09:42:10\",\"read\":false},"
                + "{\"id\":\"n2\",\"category\":\"audit\",\"title\":\"Disk audit\",\"message\":\"Disk fine\",\"read\":true}]}";
        routes.put("/api/notifications", list);
        routes.put("/api/notifications/ack", "{}");
        start().findViewById(R.id.btnHeaderNotifications).performClick();
        Dialog s = ShadowDialog.getLatestDialog();
        LinearLayout rows = s.findViewById(R.id.layoutNotifsList);
        // Two cards, one unread and one read; the unread count badge reads "1 NEW".
        until(() -> rows.getChildCount() == 2);
        assertEquals("1 NEW", text(s, R.id.tvSheetUnreadCount));
        assertEquals(View.VISIBLE, s.findViewById(R.id.tvSheetUnreadCount).getVisibility());

        s.findViewById(R.id.chipNotifJob).performClick();
        // A category chip reloads the list with the category as a query parameter.
        sent("/api/notifications?category=job", 1);
        until(() -> rows.getChildCount() == 2);
        // The selected chip takes the accent color, and the others turn muted.
        assertEquals(a.getColor(R.color.accent_indigo), ((TextView) s.findViewById(R.id.chipNotifJob)).getCurrentTextColor());
        assertEquals(a.getColor(R.color.text_muted), ((TextView) s.findViewById(R.id.chipNotifAll)).getCurrentTextColor());

        View card = rows.getChildAt(0);
        assertEquals("JOB APPLICATION", text(card, R.id.tvNotifCatBadge));
        card.findViewById(R.id.tvNotifExpand).performClick();
        assertEquals("Show less ▴", text(card, R.id.tvNotifExpand));
        // Expanding shows the full notes, including the link that the collapsed card leaves out.
        assertTrue(text(card, R.id.tvNotifMessage).contains("jobs.example.com/acme"));
        card.findViewById(R.id.btnNotifCopy).performClick();
        // The card's copy holds a header of category and subsystem in capitals, the title, the
        // time and the message, but not the notes.
        assertEquals("[JOB APPLICATION // LINKEDIN]\nApplied to Acme\nTime: 2024-05-01T09:42:10\n\nApplied for the backend role",
                clip().getItemAt(0).getText().toString());

        s.findViewById(R.id.btnSheetTestAlert).performClick();
        assertNotNull(posted("Monarch AI Sovereign Engine Online"));

        // Inspect acks the unread card and opens its detail sheet.
        card.findViewById(R.id.btnNotifInspect).performClick();
        // A single ack names the item, with all set to false.
        JSONObject ack = new JSONObject(sent("/api/notifications/ack", 1));
        assertEquals("n1", ack.getString("id"));
        assertFalse(ack.getBoolean("all"));
        assertEquals(View.GONE, card.findViewById(R.id.viewUnreadDot).getVisibility());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Applied to Acme", text(d, R.id.tvDetailTitle));
        assertEquals("JOB APPLICATION", text(d, R.id.tvDetailCatBadge));
        d.findViewById(R.id.btnDetailOpenLink).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The link is taken out of the notes and opened with a VIEW intent.
        assertEquals("https://jobs.example.com/acme", open.getDataString());
        // The detail copy adds the notes with real line breaks and a trailing Link line.
        String full = "[JOB APPLICATION // LINKEDIN]\nApplied to Acme\nTime: 2024-05-01T09:42:10\n\n"
                + notes.replace("\\n", "\n") + "\n\nLink: https://jobs.example.com/acme";
        d.findViewById(R.id.btnDetailCopy).performClick();
        assertEquals(full, clip().getItemAt(0).getText().toString());
        d.findViewById(R.id.btnDetailToggleWrap).performClick();
        Dialog notesDialog = ShadowDialog.getLatestDialog();
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        withText(notesDialog.getWindow().getDecorView(), "Copy All").performClick();
        assertEquals("Monarch Work Notes", clip().getDescription().getLabel().toString());
        assertEquals(full, clip().getItemAt(0).getText().toString());
        notesDialog.dismiss();
        d.findViewById(R.id.btnDetailFix).performClick();
        assertFalse(d.isShowing());
        // Fix closes the detail sheet and fills the chat input with the title and the notes.
        assertEquals("Investigate and resolve notification: Applied to Acme\nDetails: " + notes.replace("\\n", "\n"), text(a, R.id.etChatInput));

        // From here on the hub reports everything as read, so the list reloaded after mark-all
        // shows no unread items.
        routes.put("/api/notifications", list.replace("\"unread_total\":1", "\"unread_total\":0").replace("\"read\":false", "\"read\":true"));
        s.findViewById(R.id.btnSheetMarkAllRead).performClick();
        ack = new JSONObject(sent("/api/notifications/ack", 2));
        // Mark-all sends a null id with all set to true.
        assertTrue(ack.isNull("id"));
        assertTrue(ack.getBoolean("all"));
        until(() -> "Marked all notifications as read".equals(ShadowToast.getTextOfLatestToast()) && rows.getChildCount() == 2);
        assertEquals(View.GONE, s.findViewById(R.id.tvSheetUnreadCount).getVisibility());
        // With zero unread, both the sheet's count and the header badge are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.tvNotifBadgeCount).getVisibility());

        rows.getChildAt(0).findViewById(R.id.btnNotifFix).performClick();
        assertFalse(s.isShowing());
        // The card's own fix button uses the message, not the notes, unlike the detail sheet's
        // fix.
        assertEquals("Investigate and resolve notification: Applied to Acme\nDetails: Applied for the backend role", text(a, R.id.etChatInput));
    }

    // Status-bar notifications, hub items
    @Test
    public void unreadHubItemsPostOnceAndTheTapOpensThatItem() throws Exception {
        String one = "{\"id\":\"n1\",\"category\":\"job\",\"title\":\"Applied to Acme\",\"message\":\"Applied\",\"read\":false}";
        String two = "{\"id\":\"n2\",\"category\":\"trading\",\"title\":\"Bought ACME\",\"message\":\"Filled\",\"read\":false}";
        String old = "{\"id\":\"n0\",\"title\":\"Old news\",\"message\":\"Seen\",\"read\":true}";
        // Two unread items and one read item; only unread items are posted to the status bar.
        routes.put("/api/notifications", "{\"unread_total\":2,\"notifications\":[" + one + "," + two + "," + old + "]}");
        start();
        until(() -> posted("Applied to Acme") != null && posted("Bought ACME") != null);
        assertEquals(null, posted("Old news"));
        Notification first = posted("Applied to Acme"), second = posted("Bought ACME");

        // The 12 s poll syncs again: only the new item is posted, the others are not posted anew.
        routes.put("/api/notifications", "{\"unread_total\":3,\"notifications\":[" + one + "," + two
                + ",{\"id\":\"n3\",\"title\":\"Perimeter scan\",\"message\":\"Clean\",\"read\":false}]}");
        // Advancing the clock by 12 s triggers the next poll.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        until(() -> posted("Perimeter scan") != null);
        // The same objects as before, which shows the earlier items were not posted anew.
        assertSame(first, posted("Applied to Acme"));
        assertSame(second, posted("Bought ACME"));

        // The tap intent carries the open-notifications flag and the id of its item.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("OPEN_NOTIFICATIONS", false));
        assertEquals("n1", tap.getStringExtra("NOTIFICATION_ID"));
        // Delivered to the running activity, it reloads the list filtered by the item's category
        // and opens that item's detail.
        ctl.newIntent(tap);
        sent("/api/notifications?category=job", 1);
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvDetailTitle) != null);
        assertEquals("Applied to Acme", text(ShadowDialog.getLatestDialog(), R.id.tvDetailTitle));
    }

    // Status-bar notifications, chat
    @Test
    public void chatPostsOngoingThenCompletedNotificationInBackground() throws Exception {
        // One delta event and then a done event that carries the final text.
        routes.put("/api/chat/stream", "event: delta\ndata: {\"text\":\"All green\"}\n\n"
                + "event: done\ndata: {\"text\":\"All green\",\"conversation_id\":\"c9\",\"elapsed_seconds\":2,\"total_tokens\":9}\n\n");
        start();
        send("build report");
        Notification ongoing = shadowOf(nm()).getNotification(MonarchNotificationHelper.NOTIF_ID_ONGOING_CHAT);
        // Posted as soon as the message is sent, with the typed text in it, and marked ongoing so
        // it cannot be swiped away.
        assertEquals("Working on directive: build report", ongoing.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The reply finishes while the activity is stopped: the completed notification appears and
        // the ongoing one is removed.
        ctl.pause().stop();
        until(() -> shadowOf(nm()).getNotification(MonarchNotificationHelper.NOTIF_ID_COMPLETED_CHAT) != null);
        assertEquals("All green", shadowOf(nm()).getNotification(MonarchNotificationHelper.NOTIF_ID_COMPLETED_CHAT)
                .extras.getString(Notification.EXTRA_TEXT));
        assertEquals(null, shadowOf(nm()).getNotification(MonarchNotificationHelper.NOTIF_ID_ONGOING_CHAT));
        ctl.start().resume();
        // Coming back to the foreground removes the completed notification.
        assertEquals(null, shadowOf(nm()).getNotification(MonarchNotificationHelper.NOTIF_ID_COMPLETED_CHAT));
    }

    // Attachments
    @Test
    public void attachmentsStageUploadRemoveAndSend() throws Exception {
        start().findViewById(R.id.btnAttachFile).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, shadowOf(chooser).getItems().length);
        // Camera: the app hands a FileProvider uri to the camera, which writes the photo there.
        shadowOf(chooser).clickOnItem(0);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the camera: it writes the photo under cache/camera by the uri's last
        // segment and registers a stream so the resolver can read that uri.
        File shotFile = new File(a.getCacheDir(), "camera/" + photo.getLastPathSegment());
        Files.write(shotFile.toPath(), "jpeg bytes".getBytes());
        shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream("jpeg bytes".getBytes()));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
        pick(2, "notes.txt");
        assertEquals(2, chips().getChildCount());
        // Each chip shows its own scanning state while its upload runs.
        assertEquals("ClamAV Scanning...", text(chips().getChildAt(1), R.id.tvAttachmentStatus));
        untilClean();
        assertEquals("2 items", text(a, R.id.tvStagedCountBadge));
        assertEquals("ClamAV Clean", text(chips().getChildAt(1), R.id.tvAttachmentStatus));
        String shot = text(chips().getChildAt(0), R.id.tvAttachmentName);
        // Camera shots are named by date and time: eight digits, an underscore, six digits, then
        // .jpg.
        assertTrue(shot, shot.matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        // Each staged file is uploaded on its own, two requests here.
        assertTrue(sent("/api/upload", 2).contains("filename=\""));

        // Remove one, send the rest with typed text.
        chips().getChildAt(1).findViewById(R.id.btnRemoveAttachment).performClick();
        // The badge uses the singular form for a single item.
        assertEquals("1 item", text(a, R.id.tvStagedCountBadge));
        send("what is in it?");
        // Each clean attachment becomes a lead line with its hub path and scan result, followed by
        // the typed text.
        assertEquals("[Attached File: " + shot + " (Path: /vault/" + shot + ", ClamAV 1.5.4: CLEAN)]\nwhat is in it?", prompt(1));
        assertEquals(0, chips().getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.layoutAttachmentStaging).getVisibility());

        // A chip removed down to none attaches nothing.
        pick(1, "a.png");
        untilClean();
        chips().getChildAt(0).findViewById(R.id.btnRemoveAttachment).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.layoutAttachmentStaging).getVisibility());
        // With no chips left, the prompt is just the typed text.
        send("plain question");
        assertEquals("plain question", prompt(2));

        // Remove all.
        pick(1, "b.png", "c.png");
        assertEquals(2, chips().getChildCount());
        View b = chips().getChildAt(0), c = chips().getChildAt(1);
        // The staging area's remove-all button clears every chip at once.
        a.findViewById(R.id.btnRemoveStagedFile).performClick();
        assertEquals(0, chips().getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.layoutAttachmentStaging).getVisibility());
        // Their uploads still finish, on the detached chips, before the hub stops (else a late failure lands in the next test).
        until(() -> text(b, R.id.tvAttachmentStatus).equals("ClamAV Clean") && text(c, R.id.tvAttachmentStatus).equals("ClamAV Clean"));
    }

    // Input helpers
    @Test
    public void pasteAndVoiceFillTheInput() throws Exception {
        TextView input = start().findViewById(R.id.etChatInput);
        a.findViewById(R.id.btnPasteInput).performClick();
        // An empty clipboard only produces a toast, and the input is left as it was.
        assertEquals("Clipboard is empty", ShadowToast.getTextOfLatestToast());

        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("x", "disk usage"));
        input.setText("check ");
        ((android.widget.EditText) input).setSelection(6);
        a.findViewById(R.id.btnPasteInput).performClick();
        assertEquals("check disk usage", input.getText().toString());

        a.findViewById(R.id.btnVoiceMic).performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("restart the hub", "restart the pub")));
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, heard);
        // Only the first recognition result is used, and it replaces the input's text.
        assertEquals("restart the hub", input.getText().toString());
    }

    // Rule: how staged attachments become the prompt's lead lines.
    @Test
    public void attachmentPromptFollowsFileKindsAndFailures() throws Exception {
        start();
        pick(2, "report.pdf");
        send("");
        // Sending while the scan still runs only shows this toast and sends no chat request, so
        // prompt(1) below is the later send.
        assertEquals("Scanning media with ClamAV... Please wait a moment", ShadowToast.getTextOfLatestToast());
        untilClean();
        send("");
        // With nothing typed, a default instruction is added by file kind; a document gets the
        // general review line.
        assertEquals("[Attached File: report.pdf (Path: /vault/report.pdf, ClamAV 1.5.4: CLEAN)]\nPlease inspect and review these attached files.", prompt(1));

        pick(1, "one.jpg");
        untilClean();
        send("");
        // A single picture gets the visual-inspection line.
        assertEquals("[Attached File: one.jpg (Path: /vault/one.jpg, ClamAV 1.5.4: CLEAN)]\nPlease visually inspect and analyze this attached picture.", prompt(2));

        pick(1, "x.png", "y.webp");
        untilClean();
        send("");
        // Several pictures get the compare line with their count, here 2.
        assertEquals("[Attached File: x.png (Path: /vault/x.png, ClamAV 1.5.4: CLEAN)]\n[Attached File: y.webp (Path: /vault/y.webp, ClamAV 1.5.4: CLEAN)]\n"
                + "Please visually inspect, analyze, and compare these 2 attached pictures.", prompt(3));

        // A blocked upload shows on the chip and in a dialog, and is left out of the prompt.
        routes.put("/api/upload", "!422 {\"error\":\"Eicar-Test-Signature FOUND\"}");
        pick(2, "evil.bin");
        until(() -> text(a, R.id.tvStagedScanStatus).equals("Threat Blocked"));
        assertEquals("Threat Blocked", text(chips().getChildAt(0), R.id.tvAttachmentStatus));
        AlertDialog threat = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ClamAV Security Threat Detected", shadowOf(threat).getTitle().toString());
        assertTrue(shadowOf(threat).getMessage().toString().contains("Eicar-Test-Signature FOUND"));
        send("hello");
        // The blocked file adds no lead line, so the prompt is only the typed text.
        assertEquals("hello", prompt(4));
    }
}

/*
 * Builds and posts Android status-bar notifications on three channels and keeps a persisted set of
 * already-posted IDs so the same event is not shown twice. postSystemNotification maps a category
 * and severity to a channel, colour and label, and records the ID only after notify succeeds;
 * syncAndNotifyUnread feeds it unread items fetched through MonarchHubClient, skipping IDs already
 * in that set. The ongoing and completed chat notifications use fixed IDs, so each new post
 * replaces the previous one, and cancelOngoingChatNotification removes the ongoing one by the same
 * ID. Every posting method calls initChannels before building its notification, because a
 * notification needs its channel to exist.
 */
package com.selmera.ai;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MonarchNotificationHelper - Android Native Push Notification Engine.
 *
 * Features:
 * 1. 3 Dedicated Channels: Alerts (High), Jobs & Trading (High), Audits (Default).
 * 2. Local Deduplication: Tracks notified event IDs in SharedPreferences to avoid flooding.
 * 3. Background Sync: Fetches Hub Notification History and posts any unread items.
 * 4. Test Helper: Builds and displays a diagnostic system notification.
 */
public class MonarchNotificationHelper {

    private static final String TAG = "MonarchNotif";

    /**
     * The system keys user settings on these IDs; the names and descriptions set in initChannels
     * can change without losing those settings, but a changed ID creates a new channel.
     */
    public static final String CHANNEL_ALERTS = "monarch_channel_alerts";
    public static final String CHANNEL_JOBS_TRADING = "monarch_channel_jobs_trading";
    public static final String CHANNEL_AUDITS = "monarch_channel_audits";

    /**
     * Preferences file and key holding the string set of IDs already posted; read by
     * isAlreadyNotified and rewritten by markNotified.
     */
    private static final String PREF_NOTIF = "monarch_notifications_prefs";
    private static final String KEY_NOTIFIED_IDS = "notified_event_ids";

    /**
     * Fixed notification IDs, also used as PendingIntent request codes, so each chat notification
     * has one slot that later posts replace.
     */
    public static final int NOTIF_ID_ONGOING_CHAT = 88001;
    public static final int NOTIF_ID_COMPLETED_CHAT = 88002;

    /**
     * Creates (or refreshes) the 3 notification channels.
     */
    public static void initChannels(Context context) {
        // Runs before every post: creating a channel whose ID already exists does not reset the
        // importance, lights or vibration the user has changed, though the name and description
        // are updated.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        // 1. High Priority Alerts
        NotificationChannel alerts = new NotificationChannel(
                CHANNEL_ALERTS,
                "Monarch AI Sovereign Alerts",
                NotificationManager.IMPORTANCE_HIGH
        );
        alerts.setDescription("Real-time notifications for applied jobs, trading executions, and security alerts");
        alerts.enableLights(true);
        alerts.setLightColor(Color.parseColor("#4F46E5"));
        alerts.enableVibration(true);
        // The pattern alternates wait and vibrate durations in milliseconds: no delay, 250 on, 150
        // off, 250 on.
        alerts.setVibrationPattern(new long[]{0, 250, 150, 250});
        manager.createNotificationChannel(alerts);

        // 2. Important Jobs & Trading Signals
        NotificationChannel jobsTrading = new NotificationChannel(
                CHANNEL_JOBS_TRADING,
                "Monarch AI Jobs & Trading Signals",
                NotificationManager.IMPORTANCE_HIGH
        );
        jobsTrading.setDescription("Submissions from LinkedIn Job Agent and Robinhood algorithmic trader");
        jobsTrading.enableLights(true);
        jobsTrading.setLightColor(Color.parseColor("#10B981"));
        jobsTrading.enableVibration(true);
        manager.createNotificationChannel(jobsTrading);

        // 3. Subdued System Audits
        NotificationChannel audits = new NotificationChannel(
                CHANNEL_AUDITS,
                "Monarch AI System & Sentinel Audits",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        audits.setDescription("Periodic infrastructure, UniFi, and system baseline audit logs");
        // Default importance means notifications on this channel can make sound but do not pop up
        // as heads-up alerts.
        manager.createNotificationChannel(audits);
    }

    /**
     * Check if notification permission is granted (API 33+).
     */
    public static boolean hasNotificationPermission(Context context) {
        // From API 33 the runtime POST_NOTIFICATIONS grant decides; earlier versions have no such
        // permission, so the user's app-level notification switch is checked instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Standalone native system notification post.
     */
    public static void postSystemNotification(
            Context context,
            String notificationId,
            String title,
            String body,
            String category,
            String severity
    ) {
        // Returns before anything is recorded, so a skipped ID is not marked and a later sync can
        // post it once permission is granted.
        if (!hasNotificationPermission(context)) {
            Log.w(TAG, "Notification permission not granted, skipping post for " + notificationId);
            return;
        }

        initChannels(context);

        // Map category/severity to channel and icon color
        String channelId = CHANNEL_AUDITS;
        int colorVal = Color.parseColor("#8B5CF6"); // default violet
        String categoryLabel = "System";

        // Order decides ties: job and trading are checked before severity, so a job item with
        // severity critical still goes to the jobs channel. The test post (category security,
        // severity success) lands on the alerts channel with the Sentinel label, and unknown
        // categories, such as the sync default audit, keep the audits defaults above.
        if ("job".equalsIgnoreCase(category)) {
            channelId = CHANNEL_JOBS_TRADING;
            colorVal = Color.parseColor("#10B981"); // success green
            categoryLabel = "Job Agent";
        } else if ("trading".equalsIgnoreCase(category)) {
            channelId = CHANNEL_JOBS_TRADING;
            colorVal = Color.parseColor("#3B82F6"); // info blue
            categoryLabel = "Trader";
        } else if ("security".equalsIgnoreCase(category) || "critical".equalsIgnoreCase(severity)) {
            channelId = CHANNEL_ALERTS;
            colorVal = Color.parseColor("#EF4444"); // critical red
            categoryLabel = "Sentinel";
        } else if ("research".equalsIgnoreCase(category)) {
            channelId = CHANNEL_ALERTS;
            colorVal = Color.parseColor("#F59E0B"); // highlight amber
            categoryLabel = "Research";
        }

        // Intent for tap action
        Intent intent = new Intent(context, MainActivity.class);
        // Tapping reopens MainActivity, and CLEAR_TOP with SINGLE_TOP delivers the extras to an
        // existing instance on top rather than stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("OPEN_NOTIFICATIONS", true);
        intent.putExtra("NOTIFICATION_CATEGORY", category);
        intent.putExtra("NOTIFICATION_ID", notificationId);

        // Request code and notification ID both come from the event ID's hash, so posting the same
        // ID again replaces its earlier notification and, through FLAG_UPDATE_CURRENT, its extras;
        // distinct IDs usually get distinct PendingIntents. A null ID falls back to the current
        // time cast to an int.
        int reqCode = (notificationId != null) ? Math.abs(notificationId.hashCode()) : (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                reqCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Default Android notification sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Limit body length/first-line snippet to keep it clean and structured in status bar
        String displayText = body;
        // Only bodies over 120 characters are shortened. If the first newline is at index 21 to
        // 119, the first line is shown: a 300-character body with a newline at 40 shows those 40
        // characters. Otherwise, e.g. a newline at 10 or none at all, the first 120 characters
        // plus "..." are shown; the expanded BigTextStyle still shows the whole body.
        if (body != null && body.length() > 120) {
            int firstLineBreak = body.indexOf('\n');
            if (firstLineBreak > 20 && firstLineBreak < 120) {
                displayText = body.substring(0, firstLineBreak).trim();
            } else {
                displayText = body.substring(0, 120) + "...";
            }
        }

        // Priority, sound and defaults take effect below API 26; on newer versions the channel's
        // importance and settings govern.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(displayText)
                .setSubText("Monarch AI // " + categoryLabel)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setColor(colorVal)
                .setAutoCancel(true) // clears when tapped
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL) // sound + vibration + lights
                .setContentIntent(pendingIntent);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        try {
            // markNotified runs only after notify returns, so a SecurityException leaves the ID
            // unrecorded and a later sync tries it again.
            manager.notify(reqCode, builder.build());
            markNotified(context, notificationId);
            Log.i(TAG, "Posted system notification: " + title + " [" + notificationId + "]");
        } catch (SecurityException se) {
            Log.e(TAG, "SecurityException while posting notification: " + se.getMessage());
        }
    }

    /**
     * Checks if a notification ID has already been displayed to the user.
     */
    public static boolean isAlreadyNotified(Context context, String notificationId) {
        // Null or empty IDs never count as posted, matching markNotified, which does not record
        // them.
        if (notificationId == null || notificationId.isEmpty()) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NOTIF, Context.MODE_PRIVATE);
        // The set returned by getStringSet is only read here; markNotified copies it before
        // changing it.
        Set<String> set = prefs.getStringSet(KEY_NOTIFIED_IDS, new HashSet<>());
        return set.contains(notificationId);
    }

    /**
     * Records a notification ID as displayed.
     */
    public static void markNotified(Context context, String notificationId) {
        if (notificationId == null || notificationId.isEmpty()) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NOTIF, Context.MODE_PRIVATE);
        // Copied into a new HashSet because the instance SharedPreferences returns must not be
        // modified, and writing back that same instance may not be saved.
        Set<String> set = new HashSet<>(prefs.getStringSet(KEY_NOTIFIED_IDS, new HashSet<>()));
        
        // Reset the dedup pool once it grows past 200 IDs
        if (set.size() > 200) {
            // A set of 201 entries is cleared before the new ID is added, so the stored set never
            // exceeds 201; after a reset, older events can be posted again.
            set.clear();
        }
        set.add(notificationId);
        prefs.edit().putStringSet(KEY_NOTIFIED_IDS, set).apply();
    }

    /**
     * Fires a diagnostic test notification immediately.
     */
    public static void postTestNotification(Context context) {
        initChannels(context);
        // The timestamped ID is new on each call, so the dedup set never suppresses the test,
        // though markNotified still records it.
        postSystemNotification(
                context,
                "test_" + System.currentTimeMillis(),
                "Monarch AI Sovereign Engine Online",
                "Phone notifications active. Real-time fleet alerts, jobs, and audits are now connected to your status bar.",
                "security",
                "success"
        );
    }

    /**
     * Pulls recent notifications from Hub and triggers native system alerts for any unread items
     * not yet posted locally.
     */
    public static void syncAndNotifyUnread(Context context, MonarchHubClient hubClient) {
        if (context == null || hubClient == null) return;
        // Channels are created even when permission is missing, so they already exist once the
        // user grants it.
        initChannels(context);
        if (!hasNotificationPermission(context)) return;

        hubClient.getNotifications("all", new MonarchHubClient.NotificationsCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray history = response.optJSONArray("notifications");
                if (history == null || history.length() == 0) return;

                int postedCount = 0;
                // Scan the most recent 10 items
                int limit = Math.min(10, history.length());
                // Looks at no more than the first 10 array entries and posts at most 3, skipping
                // read items, items without an id and IDs already recorded; e.g. 10 entries of
                // which 5 are new and unread post the first 3 of those 5.
                for (int i = 0; i < limit; i++) {
                    JSONObject item = history.optJSONObject(i);
                    if (item == null) continue;

                    String id = item.optString("id", "");
                    boolean isRead = item.optBoolean("read", false);

                    if (isRead || id.isEmpty()) continue;
                    if (isAlreadyNotified(context, id)) continue;

                    String title = item.optString("title", "Monarch AI Notification");
                    String message = item.optString("message", "");
                    String fullNotes = item.optString("notes", "");
                    // The body source is tried in order: top-level notes, then metadata.notes,
                    // then metadata.report.
                    if (fullNotes.isEmpty() && item.has("metadata")) {
                        JSONObject meta = item.optJSONObject("metadata");
                        if (meta != null) {
                            fullNotes = meta.optString("notes", "");
                            if (fullNotes.isEmpty()) {
                                fullNotes = meta.optString("report", "");
                            }
                        }
                    }
                    // The longer text wins: empty notes, or notes no longer than message, are
                    // replaced by message, so message "Job applied" with notes "ok" posts "Job
                    // applied".
                    if (fullNotes.isEmpty() || fullNotes.length() <= message.length()) {
                        fullNotes = message;
                    }

                    // Missing category and severity default to audit and info, which
                    // postSystemNotification routes to the audits channel.
                    String cat = item.optString("category", "audit");
                    String sev = item.optString("severity", "info");

                    // postSystemNotification records the ID itself, so the next sync skips it; if
                    // it returns early or notify fails, the item is tried again on a later sync.
                    postSystemNotification(context, id, title, fullNotes, cat, sev);
                    postedCount++;

                    // Cap posting to max 3 fresh pushes per sweep
                    if (postedCount >= 3) break;
                }
            }

            @Override
            public void onError(String error) {
                // Errors are only logged at debug level, and nothing is shown to the user.
                Log.d(TAG, "Notification check failed: " + error);
            }
        });
    }

    /**
     * Posts a persistent notification indicating the AI Agent is currently working on a task in the background,
     * allowing users to leave the app and view progress in the system notification drawer.
     */
    public static void postOngoingChatNotification(Context context, String directive) {
        if (context == null || !hasNotificationPermission(context)) return;
        initChannels(context);

        Intent intent = new Intent(context, com.selmera.ai.MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The fixed ID serves as the request code, so this PendingIntent is kept apart from the
        // completed-chat one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                NOTIF_ID_ONGOING_CHAT,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String snippet = directive;
        // Directives over 60 characters show their first 60 plus "..."; null becomes an empty
        // string, so the text reads "Working on directive: ".
        if (snippet != null && snippet.length() > 60) {
            snippet = snippet.substring(0, 60) + "...";
        } else if (snippet == null) {
            snippet = "";
        }

        // Uses the high-importance alerts channel; PRIORITY_LOW applies only below API 26, where
        // channels do not exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ALERTS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Monarch AI Active")
                .setContentText("Working on directive: " + snippet)
                .setSubText("Background Engine Running")
                .setProgress(0, 0, true) // indeterminate progress bar indicator
                .setOngoing(true) // cannot be swiped away during active generation
                .setColor(Color.parseColor("#4F46E5"))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSilent(true) // the alerts channel would otherwise buzz and pop up on each post
                .setContentIntent(pendingIntent);

        try {
            // Reusing NOTIF_ID_ONGOING_CHAT replaces any earlier ongoing notification, and because
            // setOngoing blocks swiping it stays until cancelOngoingChatNotification is called.
            NotificationManagerCompat.from(context).notify(NOTIF_ID_ONGOING_CHAT, builder.build());
        } catch (SecurityException se) {
            // Silently fail if notifications disabled
        }
    }

    /**
     * Cancels the background ongoing chat notification.
     */
    public static void cancelOngoingChatNotification(Context context) {
        if (context == null) return;
        try {
            // Needs no permission check; cancelling an ID that is not showing does nothing.
            NotificationManagerCompat.from(context).cancel(NOTIF_ID_ONGOING_CHAT);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Posts a detailed completion notification when the AI finishes its background response.
     */
    public static void postChatCompletedNotification(Context context, String responseMsg) {
        if (context == null || !hasNotificationPermission(context)) return;
        initChannels(context);

        Intent intent = new Intent(context, com.selmera.ai.MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                NOTIF_ID_COMPLETED_CHAT,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Sanitize text to remove AI dispatch tags
        String cleanMsg = MessageDispatchAction.stripDispatchTags(responseMsg != null ? responseMsg : "");
        
        // Truncate text for status bar readability
        String snippet = cleanMsg;
        // A 500-character reply shows its first 160 characters plus "..." when collapsed and all
        // 500 when expanded, since the expanded cap is 600. Text that is blank after stripping,
        // such as a reply made only of a tag, shows the fixed completion message.
        if (snippet.length() > 160) {
            snippet = snippet.substring(0, 160) + "...";
        }
        if (snippet.trim().isEmpty()) {
            snippet = "Directive execution completed successfully.";
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ALERTS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("⚡ Monarch AI Response Ready")
                .setContentText(snippet)
                .setSubText("Tap to view complete output")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(cleanMsg.length() > 600 ? cleanMsg.substring(0, 600) + "..." : cleanMsg))
                .setColor(Color.parseColor("#10B981")) // success green
                .setAutoCancel(true)
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pendingIntent);

        try {
            // The fixed ID means a new completion replaces the previous one instead of stacking.
            NotificationManagerCompat.from(context).notify(NOTIF_ID_COMPLETED_CHAT, builder.build());
        } catch (SecurityException se) {
            // ignore
        }
    }
}

/*
 * Turns a notifications JSON response into list rows. onSuccess hides the progress bar and sends
 * unread_total to the activity badge and to the sheet's counter. It then inflates one row per
 * notification object and appends it to the container, with a category badge, a short time, an
 * unread dot, a shortened preview with an optional expand toggle, and buttons to inspect, copy or
 * pass the notification to chat. Tapping a row hides its unread dot, acks it through the
 * activity's client and opens the detail sheet. A row whose id matches targetNotifId opens its
 * detail sheet by itself. onError hides the progress bar and shows the error in the empty text.
 */
package com.selmera.ai;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONArray;
import org.json.JSONObject;

class MainActivityNotificationsCallback implements MonarchHubClient.NotificationsCallback {
    final MainActivity activity;
    /**
     * May be null; only the fix button uses it, to dismiss the sheet before switching tabs.
     */
    final BottomSheetDialog parentSheet;
    final TextView tvUnread;
    final ProgressBar progressBar;
    final TextView tvEmpty;
    final LinearLayout container;
    /**
     * May be null; when it equals a row's id, that row's detail sheet opens without a tap.
     */
    final String targetNotifId;

    MainActivityNotificationsCallback(MainActivity activity, ProgressBar progressBar, TextView tvUnread, TextView tvEmpty, LinearLayout container, BottomSheetDialog parentSheet, String targetNotifId) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.tvUnread = tvUnread;
        this.tvEmpty = tvEmpty;
        this.container = container;
        this.parentSheet = parentSheet;
        this.targetNotifId = targetNotifId;
    }

    @Override // com.selmera.ai.MonarchHubClient.NotificationsCallback
    public void onSuccess(JSONObject json) {
        this.progressBar.setVisibility(View.GONE);
        // A missing unread_total counts as 0, which hides the counter but still updates the
        // activity badge.
        int unreadTotal = json.optInt("unread_total", 0);
        this.activity.updateNotifBadge(unreadTotal);
        if (this.tvUnread != null) {
            if (unreadTotal > 0) {
                this.tvUnread.setText(unreadTotal + " NEW");
                this.tvUnread.setVisibility(View.VISIBLE);
            } else {
                this.tvUnread.setVisibility(View.GONE);
            }
        }
        JSONArray notifArray = json.optJSONArray("notifications");
        // A missing or empty array shows the empty text and adds no rows; this method never
        // removes views already in the container.
        if (notifArray == null || notifArray.length() == 0) {
            this.tvEmpty.setVisibility(View.VISIBLE);
            return;
        }
        for (int i = 0; i < notifArray.length(); i++) {
            // Elements that are not JSON objects come back as null from optJSONObject and are
            // skipped.
            JSONObject notif = notifArray.optJSONObject(i);
            if (notif != null) {
                View item = LayoutInflater.from(this.activity).inflate(R.layout.item_fleet_notification, this.container, false);
                TextView tvCatBadge = item.findViewById(R.id.tvNotifCatBadge);
                TextView tvSubsystem = item.findViewById(R.id.tvNotifSubsystem);
                final View viewUnreadDot = item.findViewById(R.id.viewUnreadDot);
                TextView tvTime = item.findViewById(R.id.tvNotifTime);
                TextView tvTitle = item.findViewById(R.id.tvNotifTitle);
                final TextView tvMessage = item.findViewById(R.id.tvNotifMessage);
                final TextView tvExpand = item.findViewById(R.id.tvNotifExpand);
                View btnInspect = item.findViewById(R.id.btnNotifInspect);
                View btnCopy = item.findViewById(R.id.btnNotifCopy);
                View btnFix = item.findViewById(R.id.btnNotifFix);
                // Lowercasing lets "JOB" match "job". A missing category defaults to "audit", so
                // missing and unknown values both reach the AUDIT REPORT branch.
                String category = notif.optString("category", "audit").toLowerCase();
                String subsystem = notif.optString("subsystem", "system").toUpperCase();
                boolean isRead = notif.optBoolean("read", false);
                final String notifId = notif.optString("id", "");
                String title = notif.optString("title", "Notification");
                final String fullMessage = notif.optString("message", "");
                String timestamp = notif.optString("timestamp", "");
                if ("job".equals(category)) {
                    tvCatBadge.setText("JOB APPLICATION");
                    tvCatBadge.setBackgroundResource(R.drawable.bg_badge_emerald);
                    tvCatBadge.setTextColor(this.activity.getResources().getColor(R.color.emerald_online, null));
                } else if ("trading".equals(category)) {
                    tvCatBadge.setText("TRADING SIGNAL");
                    tvCatBadge.setBackgroundResource(R.drawable.bg_badge_amber);
                    tvCatBadge.setTextColor(this.activity.getResources().getColor(R.color.amber_accent, null));
                } else if ("security".equals(category)) {
                    tvCatBadge.setText("SECURITY PERIMETER");
                    tvCatBadge.setBackgroundResource(R.drawable.bg_badge_rose);
                    tvCatBadge.setTextColor(this.activity.getResources().getColor(R.color.red_accent, null));
                } else if ("performance".equals(category)) {
                    tvCatBadge.setText("PERFORMANCE");
                    tvCatBadge.setBackgroundResource(R.drawable.bg_badge_subtle);
                    tvCatBadge.setTextColor(this.activity.getResources().getColor(R.color.blue_accent, null));
                } else if ("research".equals(category)) {
                    tvCatBadge.setText("RESEARCH & PRODUCT");
                    tvCatBadge.setBackgroundResource(R.drawable.bg_badge_amber);
                    tvCatBadge.setTextColor(this.activity.getResources().getColor(R.color.gold_light, null));
                } else {
                    tvCatBadge.setText("AUDIT REPORT");
                    tvCatBadge.setBackgroundResource(R.drawable.bg_badge_indigo);
                    tvCatBadge.setTextColor(this.activity.getResources().getColor(R.color.accent_indigo, null));
                }
                tvSubsystem.setText(subsystem);
                viewUnreadDot.setVisibility(isRead ? View.GONE : View.VISIBLE);
                // Strings of 16 or more characters show characters 11 to 15, which is HH:mm in an
                // ISO-8601 date-time. Shorter strings, including the empty default, are shown
                // whole.
                if (timestamp.length() >= 16) {
                    tvTime.setText(timestamp.substring(11, 16));
                } else {
                    tvTime.setText(timestamp);
                }
                // The detailed text is the first non-empty one of notes, report, metadata.notes
                // and metadata.report.
                String detailedMsg = notif.optString("notes", "");
                if (detailedMsg.isEmpty()) {
                    detailedMsg = notif.optString("report", "");
                }
                if (detailedMsg.isEmpty() && notif.has("metadata")) {
                    JSONObject meta = notif.optJSONObject("metadata");
                    if (meta != null) {
                        detailedMsg = meta.optString("notes", "");
                        if (detailedMsg.isEmpty()) {
                            detailedMsg = meta.optString("report", "");
                        }
                    }
                }
                // The detail falls back to the message when none was found or it is not longer
                // than the message. For example, 80 characters of notes against a 120-character
                // message gives the message.
                if (detailedMsg.isEmpty() || detailedMsg.length() <= fullMessage.length()) {
                    detailedMsg = fullMessage;
                }
                tvTitle.setText(title);
                String displayText = fullMessage;
                // Only messages over 160 characters are shortened. With a 300-character message
                // and its first newline at index 50, the preview is the first 50 characters,
                // trimmed. With the first newline at index 10 or 200, the preview is the first 160
                // characters plus "...".
                if (displayText.length() > 160) {
                    int newlineIdx = displayText.indexOf('\n');
                    if (newlineIdx > 20 && newlineIdx < 160) {
                        displayText = displayText.substring(0, newlineIdx).trim();
                    } else {
                        displayText = displayText.substring(0, 160) + "...";
                    }
                }
                tvMessage.setText(displayText);
                final String finalDisplayText = displayText;
                final String finalDetailedMsg = detailedMsg;
                // The full text is shown with no toggle only when the detail is no longer than the
                // preview, has no newline and is at most 100 characters. A short message with no
                // notes passes, since its detail, message and preview are then the same string.
                // Otherwise the text is clamped to four lines.
                if (finalDetailedMsg.length() <= finalDisplayText.length() && !finalDetailedMsg.contains("\n") && finalDetailedMsg.length() <= 100) {
                    tvMessage.setMaxLines(Integer.MAX_VALUE);
                    tvMessage.setEllipsize(null);
                    if (tvExpand != null) {
                        tvExpand.setVisibility(View.GONE);
                    }
                } else {
                    tvMessage.setMaxLines(4);
                    tvMessage.setEllipsize(TextUtils.TruncateAt.END);
                    if (tvExpand != null) {
                        tvExpand.setVisibility(View.VISIBLE);
                        // Details over 400 characters get the dossier label; the collapse branch
                        // below repeats the same choice.
                        tvExpand.setText(finalDetailedMsg.length() > 400 ? "Read full research dossier ▾" : "Show full message ▾");
                        tvExpand.setOnClickListener(new View.OnClickListener() {
                            @Override // android.view.View.OnClickListener
                            public void onClick(View v) {
                                MainActivityNotificationsCallback.this.activity.triggerHaptic();
                                // A maxLines value of 4 marks the collapsed state. Expanding
                                // renders the detail as markdown through the activity, and
                                // collapsing puts back the plain preview.
                                if (tvMessage.getMaxLines() == 4) {
                                    tvMessage.setMaxLines(Integer.MAX_VALUE);
                                    tvMessage.setEllipsize(null);
                                    MainActivityNotificationsCallback.this.activity.safeRenderMarkdown(tvMessage, finalDetailedMsg);
                                    tvExpand.setText("Show less ▴");
                                    return;
                                }
                                tvMessage.setMaxLines(4);
                                tvMessage.setEllipsize(TextUtils.TruncateAt.END);
                                tvMessage.setText(finalDisplayText);
                                tvExpand.setText(finalDetailedMsg.length() > 400 ? "Read full research dossier ▾" : "Show full message ▾");
                            }
                        });
                    }
                    // Taps on the message text go to the toggle. This listener is set only on rows
                    // that have a collapsed state.
                    tvMessage.setOnClickListener(new View.OnClickListener() {
                        @Override // android.view.View.OnClickListener
                        public void onClick(View v) {
                            if (tvExpand != null) {
                                tvExpand.performClick();
                            }
                        }
                    });
                }
                View.OnClickListener detailClick = new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public void onClick(View v) {
                        MainActivityNotificationsCallback.this.activity.triggerHaptic();
                        // isRead is read once, when the row is built. The dot is hidden before the
                        // ack is sent, both ack callbacks are empty, and the detail sheet opens
                        // whatever the ack result.
                        if (!isRead) {
                            viewUnreadDot.setVisibility(View.GONE);
                            MainActivityNotificationsCallback.this.activity.client.ackNotifications(notifId, false, new MonarchHubClient.AckCallback() {
                                @Override // com.selmera.ai.MonarchHubClient.AckCallback
                                public void onSuccess() {
                                }

                                @Override // com.selmera.ai.MonarchHubClient.AckCallback
                                public void onError(String err) {
                                }
                            });
                        }
                        MainActivityNotificationsCallback.this.activity.showNotificationDetailSheet(notif);
                    }
                };
                item.setOnClickListener(detailClick);
                // The inspect button shares the row's listener, so it also acks and opens the
                // detail sheet.
                if (btnInspect != null) {
                    btnInspect.setOnClickListener(detailClick);
                }
                if (btnCopy != null) {
                    btnCopy.setOnClickListener(new View.OnClickListener() {
                        @Override // android.view.View.OnClickListener
                        public final void onClick(View view) {
                            // The copy uses the badge's displayed label, such as "TRADING SIGNAL",
                            // and not the raw category.
                            MainActivityNotificationsCallback.this.copyNotification(tvCatBadge, subsystem, title, timestamp, fullMessage, view);
                        }
                    });
                }
                if (btnFix != null) {
                    btnFix.setOnClickListener(new View.OnClickListener() {
                        @Override // android.view.View.OnClickListener
                        public void onClick(View v) {
                            MainActivityNotificationsCallback.this.activity.triggerHaptic();
                            // The sheet is dismissed only when one was supplied. The chat input on
                            // tab 0 is then filled with the title and the full message and
                            // focused, but nothing is sent.
                            if (MainActivityNotificationsCallback.this.parentSheet != null) {
                                MainActivityNotificationsCallback.this.parentSheet.dismiss();
                            }
                            MainActivityNotificationsCallback.this.activity.switchTab(0);
                            String prompt = "Investigate and resolve notification: " + title + "\nDetails: " + fullMessage;
                            MainActivityNotificationsCallback.this.activity.etChatInput.setText(prompt);
                            MainActivityNotificationsCallback.this.activity.etChatInput.requestFocus();
                        }
                    });
                }
                if (this.targetNotifId != null && this.targetNotifId.equals(notifId)) {
                    // Posting defers opening the detail sheet, so it runs later and not during
                    // this loop.
                    item.post(new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {
                            MainActivityNotificationsCallback.this.activity.showNotificationDetailSheet(notif);
                        }
                    });
                }
                // Rows are appended in the order of the response array.
                this.container.addView(item);
            }
        }
    }

    // Copies a plain-text summary of the notification to the clipboard
    private void copyNotification(TextView tvCatBadge, String subsystem, String title, String timestamp, String message, View v) {
        // Builds "[BADGE // SUBSYSTEM]", then the title, "Time:" with the raw timestamp, a blank
        // line and the full message, not the detailed text.
        String catText = tvCatBadge.getText().toString();
        this.activity.triggerHaptic();
        ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service nothing is copied and no toast appears, though the haptic
        // has already fired.
        if (clipboard != null) {
            String notifText = "[" + catText + " // " + subsystem + "]\n" + title + "\nTime: " + timestamp + "\n\n" + message;
            ClipData clip = ClipData.newPlainText("Monarch Notification", notifText);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this.activity, "Copied notification to clipboard", Toast.LENGTH_SHORT).show();
        }
    }

    @Override // com.selmera.ai.MonarchHubClient.NotificationsCallback
    public void onError(String error) {
        // On error the unread counter and the activity badge keep their earlier values; only the
        // empty text changes.
        this.progressBar.setVisibility(View.GONE);
        this.tvEmpty.setText("Failed to load: " + error);
        this.tvEmpty.setVisibility(View.VISIBLE);
    }
}

package com.selmera.ai;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.Iterator;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    MonarchHubClient client;
    private String currentModel = "gemini-3.8-flash-high";

    private TextView tvStatusText;
    private TextView tvTelemetryMem, tvTelemetryMemSub;
    private TextView tvTelemetryDisk, tvTelemetryDiskSub;
    private TextView tvTelemetryAgy, tvTelemetryUptime;
    private View viewStatusDot;

    private TextView tvUsageTokensSaved, tvUsageSavedUsd;
    private TextView tvUsageTotalTokens, tvUsageCacheHits;
    private TextView tvUsageResetTimer, tvUsageCooldown;

    private TextView tvNotifBadgeCount;

    private void showUsageEconomicsDialog() {
        triggerHaptic();
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_usage_sheet, null);
        bottomSheetDialog.setContentView(view);

        // Opens fully expanded and skips the collapsed state, so dragging down dismisses the sheet
        // instead of collapsing it.
        bottomSheetDialog.setOnShowListener(dialog -> {
            android.widget.FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(
                    com.google.android.material.R.id.design_bottom_sheet
            );
            if (bottomSheet != null) {
                com.google.android.material.bottomsheet.BottomSheetBehavior<android.widget.FrameLayout> behavior =
                        com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheet);
                behavior.setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
            }
        });

        TextView tvGuardStatus = view.findViewById(R.id.tvUsageGuardStatus);
        TextView tvMultiplier = view.findViewById(R.id.tvUsageMultiplierBadge);
        TextView tvEstSavings = view.findViewById(R.id.tvUsageEstSavings);
        TextView tvCacheHitRate = view.findViewById(R.id.tvUsageCacheHitRate);
        TextView tvTokensSaved = view.findViewById(R.id.tvUsageTokensSaved);
        TextView tvTotalTokens = view.findViewById(R.id.tvUsageTotalTokens);
        TextView tvInputTokens = view.findViewById(R.id.tvUsageInputTokens);
        TextView tvOutputTokens = view.findViewById(R.id.tvUsageOutputTokens);
        TextView tvThinkingTokens = view.findViewById(R.id.tvUsageThinkingTokens);
        TextView tvDailyReset = view.findViewById(R.id.tvUsageDailyReset);
        TextView tvRateLimitStatus = view.findViewById(R.id.tvUsageRateLimitStatus);
        Button btnResetCooldown = view.findViewById(R.id.btnUsageResetCooldown);
        TextView tvTotalReqs = view.findViewById(R.id.tvUsageTotalReqs);
        TextView tvAutoReqs = view.findViewById(R.id.tvUsageAutoReqs);
        TextView tvCategoriesBreakdown = view.findViewById(R.id.tvUsageCategoriesBreakdown);
        TextView tvActiveModel = view.findViewById(R.id.tvUsageActiveModel);
        Button btnClose = view.findViewById(R.id.btnUsageClose);

        if (btnClose != null) {
            btnClose.setOnClickListener(v -> {
                triggerHaptic();
                bottomSheetDialog.dismiss();
            });
        }

        if (btnResetCooldown != null) {
            btnResetCooldown.setOnClickListener(v -> {
                // The sheet is dismissed right after asking for the reset, so its cooldown text is
                // never shown stale.
                resetRateLimitCooldown();
                bottomSheetDialog.dismiss();
            });
        }

        // The sheet is shown right away and filled in when the callback returns. Every view lookup
        // is null-checked because the layout may leave some fields out.
        client.getUsageMetrics(new MonarchHubClient.UsageCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Prefers "total_tokens_saved". Only if it is absent does it add "tokens_saved"
                // and "cache_read_tokens". Example: the fallback with 1200 saved and 300 cache
                // reads gives 1500.
                long tokensSavedFinal = response.optLong("total_tokens_saved", response.optLong("tokens_saved", 0) + response.optLong("cache_read_tokens", 0));
                String savingsUsd = response.optString("estimated_savings_usd_formatted", "$0.00");

                JSONObject guard = response.optJSONObject("token_guard");
                // If "token_guard" is missing, these placeholder strings are shown, not blanks.
                String gStatus = guard != null ? guard.optString("status", "SECURED") : "SECURED";
                String gMultiplier = guard != null ? guard.optString("efficiency_multiplier", "2.36x") : "2.36x";
                String gCacheRate = guard != null ? guard.optString("cache_hit_rate_pct", "21.6%") : "21.6%";

                JSONObject usage = response.optJSONObject("usage");
                long totalTokensCurrent = usage != null ? usage.optLong("total_tokens", 0) : 0;
                long inputTokens = usage != null ? usage.optLong("input_tokens", 0) : 0;
                long outputTokens = usage != null ? usage.optLong("output_tokens", 0) : 0;
                long thinkingTokens = usage != null ? usage.optLong("thinking_tokens", 0) : 0;

                JSONObject resetTimer = response.optJSONObject("reset_timer");
                String dailyReset = resetTimer != null ? resetTimer.optString("daily_reset_formatted", "--") : "--";
                String coolDown = resetTimer != null ? resetTimer.optString("cooldown_formatted", "Ready") : "Ready";

                JSONObject agy = response.optJSONObject("api_usage");
                int totalReqs = agy != null ? agy.optInt("antigravity_requests", 0) : 0;
                int autoReqs = agy != null ? agy.optInt("auto_mode_requests", 0) : 0;
                // If the server reports no model, the locally selected model is shown.
                String modelUsed = agy != null ? agy.optString("active_model", currentModel) : currentModel;

                JSONObject allCats = agy != null ? agy.optJSONObject("auto_mode_categories") : null;
                StringBuilder catsSb = new StringBuilder();
                if (allCats != null) {
                    // Keys are listed in whatever order JSONObject iterates them, so the breakdown
                    // order is not guaranteed. Underscores become spaces and the keys are
                    // upper-cased with the default locale.
                    Iterator<String> keys = allCats.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        catsSb.append("  • ").append(k.replace('_', ' ').toUpperCase()).append(": ").append(allCats.optInt(k)).append("\n");
                    }
                }

                // Only the text before the first "//" in the status is shown. Example: "SECURED //
                // idle" shows "SECURED".
                if (tvGuardStatus != null) tvGuardStatus.setText(gStatus.contains("//") ? gStatus.split("//")[0].trim() : gStatus);
                if (tvMultiplier != null) tvMultiplier.setText(gMultiplier + " MULTIPLIER");
                if (tvEstSavings != null) tvEstSavings.setText(savingsUsd);
                if (tvCacheHitRate != null) tvCacheHitRate.setText(gCacheRate);
                if (tvTokensSaved != null) tvTokensSaved.setText(String.format(Locale.getDefault(), "%,d", tokensSavedFinal));
                if (tvTotalTokens != null) tvTotalTokens.setText(String.format(Locale.getDefault(), "%,d", totalTokensCurrent));
                if (tvInputTokens != null) tvInputTokens.setText(String.format(Locale.getDefault(), "%,d", inputTokens));
                if (tvOutputTokens != null) tvOutputTokens.setText(String.format(Locale.getDefault(), "%,d", outputTokens));
                if (tvThinkingTokens != null) tvThinkingTokens.setText(String.format(Locale.getDefault(), "%,d", thinkingTokens));
                if (tvDailyReset != null) tvDailyReset.setText(dailyReset);
                if (tvRateLimitStatus != null) tvRateLimitStatus.setText(coolDown);
                if (tvTotalReqs != null) tvTotalReqs.setText(String.format(Locale.getDefault(), "%d", totalReqs));
                if (tvAutoReqs != null) tvAutoReqs.setText(String.format(Locale.getDefault(), "%d", autoReqs));
                if (tvCategoriesBreakdown != null) {
                    // The breakdown is hidden unless at least one category came back. trim()
                    // removes the last newline.
                    if (catsSb.length() > 0) {
                        tvCategoriesBreakdown.setVisibility(View.VISIBLE);
                        tvCategoriesBreakdown.setText("Auto-Mode Categories:\n" + catsSb.toString().trim());
                    } else {
                        tvCategoriesBreakdown.setVisibility(View.GONE);
                    }
                }
                if (tvActiveModel != null) tvActiveModel.setText(modelUsed);
            }

            @Override
            public void onError(String error) {
                Toast.makeText(MainActivity.this, "Failed to fetch usage: " + error, Toast.LENGTH_SHORT).show();
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Updates the dashboard from one telemetry response. Each section is applied only if its
     * object is present, so missing parts leave their old values in place. Callbacks touch views
     * directly.
     */
    private void refreshTelemetry() {
        client.getSystemTelemetry(new MonarchHubClient.TelemetryCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject mem = response.optJSONObject("memory");
                if (mem != null) {
                    // Percent is shown as a raw double, for example 42.5%. Missing sub-fields read
                    // as 0.
                    tvTelemetryMem.setText(mem.optDouble("percent", 0.0) + "%");
                    tvTelemetryMemSub.setText(mem.optInt("available_mb", 0) + " MB available / " + mem.optInt("total_mb", 0) + " MB total");
                }
                JSONObject disk = response.optJSONObject("disk");
                if (disk != null) {
                    tvTelemetryDisk.setText(disk.optDouble("percent", 0.0) + "%");
                    tvTelemetryDiskSub.setText(disk.optInt("free_gb", 0) + " GB free / " + disk.optInt("total_gb", 0) + " GB total");
                }
                JSONObject agy = response.optJSONObject("antigravity");
                if (agy != null) {
                    boolean running = agy.optBoolean("daemon_active", false);
                    tvTelemetryAgy.setText("AGY // " + (running ? "DAEMON ACTIVE" : "STANDBY"));
                    tvStatusText.setText(running ? "DAEMON ONLINE" : "STANDBY");
                    viewStatusDot.setBackgroundColor(running ? getResources().getColor(R.color.emerald_online, null) : getResources().getColor(R.color.gold_dark, null));
                }
                String uptime = response.optString("uptime_formatted", "");
                // An empty uptime leaves the previous text as it is.
                if (!uptime.isEmpty()) {
                    tvTelemetryUptime.setText("Host Uptime: " + uptime);
                }

                // Read compact usage card extensions
                JSONObject usage = response.optJSONObject("usage");
                if (usage != null) {
                    long tokensSaved = usage.optLong("tokens_saved", 0);
                    String savingsUsd = usage.optString("estimated_savings_usd_formatted", "$0.00");
                    // The token totals sit in a nested "usage" object inside the outer "usage"
                    // object.
                    JSONObject u = usage.optJSONObject("usage");
                    long totalTokensCurrent = u != null ? u.optLong("total_tokens", 0) : 0;
                    long cacheHits = u != null ? u.optLong("cache_read_tokens", 0) : 0;

                    JSONObject resetTimer = usage.optJSONObject("reset_timer");
                    String dailyReset = resetTimer != null ? resetTimer.optString("daily_reset_formatted", "--h --m --s") : "--h --m --s";
                    String coolDown = resetTimer != null ? resetTimer.optString("cooldown_formatted", "Ready") : "Ready";

                    // Shown in millions with two decimals. Example: 1,234,567 tokens displays as
                    // "1.23 M".
                    if (tvUsageTokensSaved != null) tvUsageTokensSaved.setText(String.format(Locale.getDefault(), "%.2f M", tokensSaved / 1000000.0));
                    if (tvUsageSavedUsd != null) tvUsageSavedUsd.setText(savingsUsd + " saved");
                    if (tvUsageTotalTokens != null) tvUsageTotalTokens.setText(String.format(Locale.getDefault(), "%.2f M", totalTokensCurrent / 1000000.0));
                    if (tvUsageCacheHits != null) tvUsageCacheHits.setText(String.format(Locale.getDefault(), "%,d cache hits", cacheHits));
                    if (tvUsageResetTimer != null) tvUsageResetTimer.setText(dailyReset);
                    if (tvUsageCooldown != null) {
                        tvUsageCooldown.setText(coolDown);
                        // Amber only when the server flags in_cooldown. A missing timer counts as
                        // ready and shows emerald.
                        boolean inCooldown = resetTimer != null && resetTimer.optBoolean("in_cooldown", false);
                        tvUsageCooldown.setTextColor(getResources().getColor(inCooldown ? R.color.amber_accent : R.color.emerald_online, null));
                    }
                }

                // Update notifications unread badge
                JSONObject notifs = response.optJSONObject("notifications");
                if (notifs != null) {
                    int unreadTotal = notifs.optInt("unread_total", 0);
                    updateNotifBadge(unreadTotal);
                }
            }

            @Override
            public void onError(String error) {
                // Any telemetry failure marks the host offline. The other cards keep their last
                // values.
                tvStatusText.setText("OFFLINE");
                viewStatusDot.setBackgroundColor(getResources().getColor(R.color.red_accent, null));
            }
        });
    }

    // ── Notification Interactive Inbox Center ───────────────────────────────
    final void updateNotifBadge(int count) {
        if (tvNotifBadgeCount == null) return;
        if (count > 0) {
            tvNotifBadgeCount.setVisibility(View.VISIBLE);
            tvNotifBadgeCount.setText(count > 9 ? "9+" : String.valueOf(count));
        } else {
            tvNotifBadgeCount.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the sheet with no deep-link scroll target.
     */
    private void showNotificationsSheet(String initialCategory) {
        showNotificationsSheet(initialCategory, null);
    }

    /**
     * The notification inbox sheet. Chips set the category filter and reload the list. A non-null
     * scrollTargetTs scrolls to and highlights the card whose "ts" matches exactly.
     */
    private void showNotificationsSheet(String initialCategory, String scrollTargetTs) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_notifications_sheet, null);
        bottomSheetDialog.setContentView(view);

        TextView tvSheetUnreadCount = view.findViewById(R.id.tvSheetUnreadCount);
        Button btnMarkAll = view.findViewById(R.id.btnSheetMarkAllRead);
        Button btnTestAlert = view.findViewById(R.id.btnSheetTestAlert);
        if (btnTestAlert != null) {
            btnTestAlert.setOnClickListener(v -> {
                MonarchNotificationHelper.postTestNotification(MainActivity.this);
                Toast.makeText(MainActivity.this, "Test alert sent to phone status bar", Toast.LENGTH_SHORT).show();
            });
        }
        ProgressBar pbLoading = view.findViewById(R.id.pbNotifLoading);
        TextView tvEmpty = view.findViewById(R.id.tvNotifEmpty);
        LinearLayout layoutNotifs = view.findViewById(R.id.layoutNotifsList);

        TextView chipAll = view.findViewById(R.id.chipNotifAll);
        TextView chipAudit = view.findViewById(R.id.chipNotifAudit);
        TextView chipJob = view.findViewById(R.id.chipNotifJob);
        TextView chipTrading = view.findViewById(R.id.chipNotifTrading);
        TextView chipResearch = view.findViewById(R.id.chipNotifResearch);
        TextView chipSecurity = view.findViewById(R.id.chipNotifSecurity);

        // Optional category filtering highlight
        String[] activeCategory = { initialCategory != null ? initialCategory : "all" };

        Runnable refreshChipFlags = () -> {
            TextView[] chips = {chipAll, chipAudit, chipJob, chipTrading, chipResearch, chipSecurity};
            String[] filters = {"all", "audit", "job", "trading", "research", "security"};
            for (int i = 0; i < chips.length; i++) {
                if (chips[i] == null) continue;
                // Matching is case-insensitive, so a caller passing "AUDIT" still highlights the
                // audit chip.
                boolean active = filters[i].equalsIgnoreCase(activeCategory[0]);
                chips[i].setTextColor(getResources().getColor(active ? R.color.accent_indigo : R.color.text_muted, null));
            }
        };

        // Only the research chip is null-checked. The other chips, btnMarkAll and
        // tvSheetUnreadCount are expected to exist in the sheet layout.
        chipAll.setOnClickListener(v -> {
            activeCategory[0] = "all";
            refreshChipFlags.run();
            loadSheetNotifs(activeCategory[0], layoutNotifs, pbLoading, tvEmpty, tvSheetUnreadCount, null, bottomSheetDialog);
        });
        chipAudit.setOnClickListener(v -> {
            activeCategory[0] = "audit";
            refreshChipFlags.run();
            loadSheetNotifs(activeCategory[0], layoutNotifs, pbLoading, tvEmpty, tvSheetUnreadCount, null, bottomSheetDialog);
        });
        chipJob.setOnClickListener(v -> {
            activeCategory[0] = "job";
            refreshChipFlags.run();
            loadSheetNotifs(activeCategory[0], layoutNotifs, pbLoading, tvEmpty, tvSheetUnreadCount, null, bottomSheetDialog);
        });
        chipTrading.setOnClickListener(v -> {
            activeCategory[0] = "trading";
            refreshChipFlags.run();
            loadSheetNotifs(activeCategory[0], layoutNotifs, pbLoading, tvEmpty, tvSheetUnreadCount, null, bottomSheetDialog);
        });
        if (chipResearch != null) {
            chipResearch.setOnClickListener(v -> {
                activeCategory[0] = "research";
                refreshChipFlags.run();
                loadSheetNotifs(activeCategory[0], layoutNotifs, pbLoading, tvEmpty, tvSheetUnreadCount, null, bottomSheetDialog);
            });
        }
        chipSecurity.setOnClickListener(v -> {
            activeCategory[0] = "security";
            refreshChipFlags.run();
            loadSheetNotifs(activeCategory[0], layoutNotifs, pbLoading, tvEmpty, tvSheetUnreadCount, null, bottomSheetDialog);
        });

        btnMarkAll.setOnClickListener(v -> {
            // A null timestamp with the all flag set acks every notification. The badge and
            // counter are zeroed straight away rather than waiting for the next telemetry poll.
            client.ackNotifications(null, true, new MonarchHubClient.AckCallback() {
                @Override
                public void onSuccess() {
                    Toast.makeText(MainActivity.this, "Marked all notifications as read", Toast.LENGTH_SHORT).show();
                    updateNotifBadge(0);
                    tvSheetUnreadCount.setText("0 NEW");
                    tvSheetUnreadCount.setVisibility(View.GONE);
                    // The reload keeps the current filter but drops the scroll target.
                    loadSheetNotifs(activeCategory[0], layoutNotifs, pbLoading, tvEmpty, tvSheetUnreadCount, null, bottomSheetDialog);
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(MainActivity.this, "Failed to mark read: " + error, Toast.LENGTH_SHORT).show();
                }
            });
        });

        refreshChipFlags.run();
        loadSheetNotifs(activeCategory[0], layoutNotifs, pbLoading, tvEmpty, tvSheetUnreadCount, scrollTargetTs, bottomSheetDialog);
        bottomSheetDialog.show();
    }

    /**
     * Clears and rebuilds the card list for one category. The progress bar stays visible until the
     * request succeeds or fails. A null parentSheet means tapping "open" leaves the sheet up.
     */
    private void loadSheetNotifs(String category, LinearLayout layoutNotifs, ProgressBar pb, TextView tvEmpty, TextView tvSheetUnread, String scrollTargetTs, BottomSheetDialog parentSheet) {
        layoutNotifs.removeAllViews();
        pb.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);

        client.getNotifications(category, new MonarchHubClient.NotificationsCallback() {
            @Override
            public void onSuccess(JSONArray events) {
                pb.setVisibility(View.GONE);
                // A null or empty array shows the empty label and returns early. visibleCount
                // below covers the other empty case, where every event was skipped as acknowledged
                // or not an object.
                if (events == null || events.length() == 0) {
                    tvEmpty.setVisibility(View.VISIBLE);
                    return;
                }

                int visibleCount = 0;
                for (int i = 0; i < events.length(); i++) {
                    JSONObject evt = events.optJSONObject(i);
                    if (evt == null) continue;

                    String ts = evt.optString("ts", "");
                    boolean hasAck = evt.optBoolean("has_ack", false);
                    
                    // Events the server already marks as acknowledged never get a card, so the
                    // "hasAck" branches below only run for cards confirmed through the status bar
                    // check.
                    if (hasAck) continue;

                    View card = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_notif_card, layoutNotifs, false);
                    
                    TextView tvCardTitle = card.findViewById(R.id.tvNotifCardTitle);
                    TextView tvCardTimestamp = card.findViewById(R.id.tvNotifCardTimestamp);
                    TextView tvCardCategory = card.findViewById(R.id.tvNotifCardCategory);
                    TextView tvCardPreview = card.findViewById(R.id.tvNotifCardPreview);
                    TextView tvCardStatus = card.findViewById(R.id.tvNotifCardStatus);
                    Button btnCardConfirm = card.findViewById(R.id.btnNotifCardConfirm);
                    Button btnCardOpen = card.findViewById(R.id.btnNotifCardOpen);

                    String title = evt.optString("title_clean", "System Event");
                    String preview = evt.optString("body_preview", "");
                    String catCode = evt.optString("category", "audit");
                    String timeLabel = evt.optString("time_label", "");
                    String sourceLabel = evt.optString("source_label", "");

                    if (tvCardTitle != null) tvCardTitle.setText(title);
                    if (tvCardTimestamp != null) tvCardTimestamp.setText(timeLabel);
                    if (tvCardPreview != null) {
                        tvCardPreview.setText(preview.isEmpty() ? "Empty report payload." : preview);
                    }

                    if (tvCardCategory != null) {
                        // Category labels are upper-cased with the device locale, so a locale with
                        // its own casing rules can change the text. "research" and "security" are
                        // pinned to fixed labels.
                        String catLabelText = catCode.toUpperCase(Locale.getDefault());
                        if ("research".equals(catCode)) {
                            catLabelText = "RESEARCH";
                        } else if ("security".equals(catCode)) {
                            catLabelText = "SECURITY";
                        }
                        tvCardCategory.setText(catLabelText);

                        // Unknown categories keep the blue pill colour. The card border below uses
                        // the same colour resource so the two always match.
                        int colorRes = R.color.pill_blue_bg;
                        if ("job".equals(catCode)) {
                            colorRes = R.color.pill_gold_bg;
                        } else if ("trading".equals(catCode)) {
                            colorRes = R.color.pill_blue_bg;
                        } else if ("research".equals(catCode)) {
                            colorRes = R.color.pill_blue_bg;
                        } else if ("security".equals(catCode)) {
                            colorRes = R.color.red_accent;
                        } else if ("audit".equals(catCode)) {
                            colorRes = R.color.gold_action;
                        }
                        tvCardCategory.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(colorRes, null)));
                        
                        // Make sure card border matches category color scheme
                        android.graphics.drawable.GradientDrawable stroke = new android.graphics.drawable.GradientDrawable();
                        stroke.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                        stroke.setCornerRadius(dp(16));
                        stroke.setStroke(dp(1), getResources().getColor(colorRes, null));
                        stroke.setColor(getResources().getColor(R.color.bg_header, null));
                        card.setBackground(stroke);
                    }

                    // Create option states
                    String cleanTitle = evt.optString("title_clean", "");
                    String bodyPrev = evt.optString("body_preview", "");
                    // Builds a match key from title plus preview, lower-cased with Locale.ROOT and
                    // stripped to [a-z0-9]. Example: "Job Done!" + "3 items" gives
                    // "jobdone3items". Changing this normalisation changes which status bar
                    // notifications count as already dismissed.
                    String contentMatchSignature = (cleanTitle + bodyPrev).toLowerCase(java.util.Locale.ROOT)
                            .replaceAll("[^a-z0-9]", "")
                            .trim();

                    // A card whose status bar notification is already dismissed starts out
                    // confirmed. The confirm button is hidden and the border goes green without
                    // any call to the hub.
                    boolean autoConfirmed = MonarchNotificationHelper.isStatusBarNotificationDismissed(ts, evt.optString("event_type", ""), contentMatchSignature);
                    // One-element arrays let the click lambda and the async callbacks share
                    // mutable state. The flag blocks a second confirm tap while an ack is in
                    // flight, and is reset on failure so the user can retry.
                    final boolean[] isConfirmed = { hasAck || autoConfirmed };
                    final String finalTs = ts;

                    if (hasAck || autoConfirmed) {
                        if (btnCardConfirm != null) {
                            btnCardConfirm.setVisibility(View.GONE);
                        }
                        if (tvCardStatus != null) {
                            tvCardStatus.setVisibility(View.VISIBLE);
                            tvCardStatus.setText("READ & CONFIRMED ✓");
                            tvCardStatus.setTextColor(getResources().getColor(R.color.emerald_online, null));

                            android.graphics.drawable.GradientDrawable strokeGreen = new android.graphics.drawable.GradientDrawable();
                            strokeGreen.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                            strokeGreen.setCornerRadius(dp(16));
                            strokeGreen.setStroke(dp(1), getResources().getColor(R.color.emerald_online, null));
                            strokeGreen.setColor(getResources().getColor(R.color.bg_header, null));
                            card.setBackground(strokeGreen);
                        }
                        if (btnCardOpen != null) {
                            btnCardOpen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent_indigo, null)));
                        }
                    }

                    if (btnCardConfirm != null) {
                        btnCardConfirm.setOnClickListener(v -> {
                            // Guards against double taps. Without it, two ack requests could be
                            // sent for the same timestamp.
                            if (isConfirmed[0]) return;
                            isConfirmed[0] = true;
                            
                            btnCardConfirm.setVisibility(View.GONE);
                            if (tvCardStatus != null) {
                                tvCardStatus.setVisibility(View.VISIBLE);
                                tvCardStatus.setText("READ & CONFIRMED ✓");
                                tvCardStatus.setTextColor(getResources().getColor(R.color.emerald_online, null));

                                android.graphics.drawable.GradientDrawable stroke = new android.graphics.drawable.GradientDrawable();
                                stroke.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                                stroke.setCornerRadius(dp(16));
                                stroke.setStroke(dp(1), getResources().getColor(R.color.emerald_online, null));
                                stroke.setColor(getResources().getColor(R.color.bg_header, null));
                                card.setBackground(stroke);
                            }
                            if (btnCardOpen != null) {
                                btnCardOpen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent_indigo, null)));
                            }

                            // The shared sheet progress bar is reused to show that the single ack
                            // request is pending.
                            pb.setVisibility(View.VISIBLE);
                            client.ackNotifications(finalTs, false, new MonarchHubClient.AckCallback() {
                                @Override
                                public void onSuccess() {
                                    pb.setVisibility(View.GONE);
                                    Toast.makeText(MainActivity.this, "Notification confirmed locally", Toast.LENGTH_SHORT).show();
                                    // A null timestamp clears every notification this helper
                                    // posted, not just one.
                                    if (finalTs != null) {
                                        MonarchNotificationHelper.dismissHubNotification(MainActivity.this, finalTs);
                                    } else {
                                        MonarchNotificationHelper.cancelAll(MainActivity.this);
                                    }
                                    // The reload passes null for both the scroll target and the
                                    // parent sheet. Cards rebuilt here will not dismiss the sheet
                                    // when "open" is tapped, and the earlier deep-link highlight
                                    // is not applied again.
                                    loadSheetNotifs(category, layoutNotifs, pb, tvEmpty, tvSheetUnread, null, null);
                                    // Refreshes telemetry so the unread badge on the main screen
                                    // picks up the server's new unread_total.
                                    refreshTelemetry();
                                }

                                @Override
                                public void onError(String error) {
                                    pb.setVisibility(View.GONE);
                                    // Rolls the card back to its unconfirmed look: the confirm
                                    // button is visible again, and the border and open button use
                                    // the gold warning colours.
                                    isConfirmed[0] = false;
                                    btnCardConfirm.setVisibility(View.VISIBLE);
                                    if (tvCardStatus != null) {
                                        tvCardStatus.setVisibility(View.GONE);
                                        
                                        // Restore warn colors on confirm fail
                                        android.graphics.drawable.GradientDrawable fallbackStroke = new android.graphics.drawable.GradientDrawable();
                                        fallbackStroke.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                                        fallbackStroke.setCornerRadius(dp(16));
                                        fallbackStroke.setStroke(dp(1), getResources().getColor(R.color.gold_accent, null));
                                        fallbackStroke.setColor(getResources().getColor(R.color.bg_header, null));
                                        card.setBackground(fallbackStroke);
                                    }
                                    if (btnCardOpen != null) {
                                        btnCardOpen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.gold_action, null)));
                                    }
                                    Toast.makeText(MainActivity.this, "Failed to confirm: " + error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        });
                    }

                    if (btnCardOpen != null) {
                        btnCardOpen.setOnClickListener(v -> {
                            if (parentSheet != null) {
                                parentSheet.dismiss();
                            }
                            Intent intent = new Intent(MainActivity.this, MonarchViewerActivity.class);
                            intent.putExtra("category", catCode);
                            // The URL is built by plain string concatenation. catCode and the
                            // timestamp are not URL-encoded, and a null timestamp ends up as the
                            // literal text "null".
                            intent.putExtra("url", (client != null ? client.getHubUrl() : "http://127.0.0.1:9222") + "/api/notifications/open?category=" + catCode + "&ts=" + finalTs);
                            intent.putExtra("title", title);
                            intent.putExtra("source", sourceLabel);
                            if (finalTs != null) {
                                try {
                                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
                                    // Keeps only the part before the first '.', then drops 'Z', so
                                    // fractional seconds and the UTC marker are ignored. Example:
                                    // "2024-01-02T03:04:05.123Z" becomes "2024-01-02T03:04:05".
                                    // The pattern has no zone, so that text is read in the
                                    // device's default time zone.
                                    java.util.Date date = sdf.parse(finalTs.split("\\.")[0].replace("Z", ""));
                                    if (date != null) {
                                        intent.putExtra("timestamp", date.getTime());
                                    }
                                } catch (Exception e) {
                                    intent.putExtra("timestamp", System.currentTimeMillis());
                                }
                            } else {
                                intent.putExtra("timestamp", System.currentTimeMillis());
                            }
                            startActivity(intent);
                        });
                    }

                    layoutNotifs.addView(card);
                    visibleCount++;

                    // If this corresponds to scroll deep link target timestamp, auto scroll and highlight
                    if (scrollTargetTs != null && scrollTargetTs.equals(ts)) {
                        // Posting to the card defers the scroll until after layout; before layout,
                        // getTop() is 0.
                        card.post(() -> {
                            // Assumes the list's direct parent in the sheet layout is a
                            // NestedScrollView. Any other parent type throws a ClassCastException
                            // here.
                            NestedScrollView scrollView = (NestedScrollView) layoutNotifs.getParent();
                            if (scrollView != null) {
                                int top = card.getTop();
                                scrollView.smoothScrollTo(0, top);
                            }
                            
                            // Highlight effect
                            android.graphics.drawable.GradientDrawable highlight = new android.graphics.drawable.GradientDrawable();
                            highlight.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                            highlight.setCornerRadius(dp(16));
                            // The highlight uses a 2dp stroke and the card background colour,
                            // which sets it apart from the 1dp bordered normal cards. It replaces
                            // any border set earlier in this pass.
                            highlight.setStroke(dp(2), getResources().getColor(R.color.accent_indigo, null));
                            highlight.setColor(getResources().getColor(R.color.bg_card, null));
                            card.setBackground(highlight);
                        });
                    }
                }

                if (visibleCount == 0) {
                    tvEmpty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String error) {
                // On failure, the empty label's text is replaced with the error message, and later
                // empty results keep showing that text.
                pb.setVisibility(View.GONE);
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText("Failed to load notifications: " + error);
            }
        });
    }

}

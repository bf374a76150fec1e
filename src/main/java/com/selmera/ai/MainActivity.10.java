package com.selmera.ai;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONObject;

/**
 * Monarch AI Android Screen.
 * Implements Command Prompt chat UI and real-time Sovereign server monitoring.
 */
public class MainActivity extends AppCompatActivity {

    private LinearLayout layoutChatContainer;
    private ImageButton btnHeaderSettings;
    
    private EditText etServerHost;
    private Button btnSaveServerHost;
    private Button btnViewFullUsage;

    private TextView tvServerEndpoint;

    MonarchHubClient client;
    private String currentModel = "gemini-3.8-flash-high";
    private String currentMode = "accept-edits";
    private String currentWorkspace = "/home/user";
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Inflates one restored assistant turn and appends it to layoutChatContainer, so calls must
     * run in the order the turns should appear. Null or empty thinkingSteps or toolCalls hide
     * their cards.
     */
    private void renderHistoricalAssistantMessage(String text, String timestamp, List<String> thinkingSteps, List<String> toolCalls, int stepNum) {
        View itemView = LayoutInflater.from(this).inflate(R.layout.item_chat_message, layoutChatContainer, false);
        
        itemView.findViewById(R.id.layoutUserBubble).setVisibility(View.GONE);
        LinearLayout cardAssistant = itemView.findViewById(R.id.layoutAssistantCard);
        cardAssistant.setVisibility(View.VISIBLE);
        
        TextView tvText = itemView.findViewById(R.id.tvAssistantText);
        TextView tvTime = itemView.findViewById(R.id.tvAssistantTime);
        TextView tvTokenBadge = itemView.findViewById(R.id.tvTokenBadge);
        TextView btnCopyResponse = itemView.findViewById(R.id.btnCopyResponse);
        TextView btnSpeakResponse = itemView.findViewById(R.id.btnSpeakResponse);
        TextView btnShareResponse = itemView.findViewById(R.id.btnShareResponse);
        
        // If stripping dispatch tags leaves nothing, the raw text is rendered instead so the
        // bubble is never blank. The copy, speak and share actions below always use the raw text,
        // tags included.
        String cleaned = MessageDispatchAction.stripDispatchTags(text);
        safeRenderMarkdown(tvText, cleaned.isEmpty() ? text : cleaned);
        bindDispatchCard(itemView, text);
        
        // Show actual message time from server
        String msgTime = timestamp;
        // A missing server time falls back to the current clock time, so a restored message may
        // show when it was loaded rather than when it was sent.
        if (msgTime == null || msgTime.isEmpty()) {
            msgTime = timeFormat.format(new Date());
        }
        tvTime.setText(msgTime);
        
        // Token badge for historical turns with step info
        if (tvTokenBadge != null) {
            // Only a positive step number is shown. Zero or negative values show "RESTORED".
            if (stepNum > 0) {
                tvTokenBadge.setText("STEP #" + stepNum);
            } else {
                tvTokenBadge.setText("RESTORED");
            }
            tvTokenBadge.setTextColor(getResources().getColor(R.color.blue_accent, null));
        }

        // Render Reasoning/Thinking block
        LinearLayout layoutThinking = itemView.findViewById(R.id.layoutThinkingCard);
        TextView tvThinkingHeader = itemView.findViewById(R.id.tvThinkingHeader);
        TextView tvThinkingContent = itemView.findViewById(R.id.tvThinkingContent);
        View btnCopyReasoning = itemView.findViewById(R.id.btnCopyThinking);

        if (thinkingSteps != null && !thinkingSteps.isEmpty()) {
            layoutThinking.setVisibility(View.VISIBLE);
            tvThinkingHeader.setText("Monarch AI Reasoning (" + thinkingSteps.size() + ") ▾");
            StringBuilder sb = new StringBuilder();
            for (String step : thinkingSteps) {
                sb.append(step).append("\n\n");
            }
            // The trim removes the trailing blank line added after the last step.
            tvThinkingContent.setText(sb.toString().trim());

            // The open or closed state is read from the content's visibility, not from the arrow.
            // The header is rebuilt by stripping either arrow and adding the one that matches the
            // new state, so repeated taps never stack arrows. The content starts in whatever
            // visibility the layout gives it.
            View.OnClickListener thinkingToggle = v -> {
                triggerHaptic();
                boolean isVisible = tvThinkingContent.getVisibility() == View.VISIBLE;
                tvThinkingContent.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                String headerText = tvThinkingHeader.getText().toString().replace(" ▾", "").replace(" ▴", "");
                tvThinkingHeader.setText(headerText + (isVisible ? " ▾" : " ▴"));
            };
            tvThinkingHeader.setOnClickListener(thinkingToggle);
            // Both the header and the whole card toggle, so a tap anywhere on the card expands it.
            layoutThinking.setOnClickListener(thinkingToggle);

            if (btnCopyReasoning != null) {
                btnCopyReasoning.setOnClickListener(v -> {
                    triggerHaptic();
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText("Monarch Reasoning", tvThinkingContent.getText().toString());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(this, "Copied reasoning to clipboard", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            layoutThinking.setVisibility(View.GONE);
        }

        // Render Tool Calls block
        LinearLayout layoutTools = itemView.findViewById(R.id.layoutToolsCard);
        TextView tvToolsHeader = itemView.findViewById(R.id.tvToolsHeader);
        TextView tvToolsContent = itemView.findViewById(R.id.tvToolsContent);
        View btnCopyTools = itemView.findViewById(R.id.btnCopyTools);

        if (toolCalls != null && !toolCalls.isEmpty()) {
            layoutTools.setVisibility(View.VISIBLE);
            tvToolsHeader.setText("Tool Calls (" + toolCalls.size() + ") ▾");
            StringBuilder sb = new StringBuilder();
            for (String tool : toolCalls) {
                sb.append("• ").append(tool).append("\n");
            }
            tvToolsContent.setText(sb.toString().trim());

            // Uses the same toggle rule as the reasoning card: visibility decides the state and
            // the header arrow is rebuilt from it.
            View.OnClickListener toolsToggle = v -> {
                triggerHaptic();
                boolean isVisible = tvToolsContent.getVisibility() == View.VISIBLE;
                tvToolsContent.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                String headerText = tvToolsHeader.getText().toString().replace(" ▾", "").replace(" ▴", "");
                tvToolsHeader.setText(headerText + (isVisible ? " ▾" : " ▴"));
            };
            tvToolsHeader.setOnClickListener(toolsToggle);
            layoutTools.setOnClickListener(toolsToggle);

            if (btnCopyTools != null) {
                btnCopyTools.setOnClickListener(v -> {
                    triggerHaptic();
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText("Monarch Tool Execution", tvToolsContent.getText().toString());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(this, "Copied tool output to clipboard", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            layoutTools.setVisibility(View.GONE);
        }
        
        // Setup message footer controls
        if (btnCopyResponse != null) {
            btnCopyResponse.setVisibility(View.VISIBLE);
            btnCopyResponse.setOnClickListener(v -> {
                triggerHaptic();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("Monarch AI Output", text);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(this, "Copied response to clipboard", Toast.LENGTH_SHORT).show();
                }
            });
        }
        
        if (btnSpeakResponse != null) {
            btnSpeakResponse.setVisibility(View.VISIBLE);
            btnSpeakResponse.setOnClickListener(v -> {
                triggerHaptic();
                speakText(text, btnSpeakResponse);
            });
        }
        
        if (btnShareResponse != null) {
            btnShareResponse.setVisibility(View.VISIBLE);
            btnShareResponse.setOnClickListener(v -> shareResponseText(text));
        }
        
        // Long press on the card copies the response to the clipboard
        cardAssistant.setOnLongClickListener(v -> {
            triggerHaptic();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("Monarch AI Output", text);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "Copied response to clipboard", Toast.LENGTH_SHORT).show();
            }
            return true;
        });
        
        layoutChatContainer.addView(itemView);
    }

    /**
     * Turns a server timestamp into local "HH:mm". Input shorter than 16 characters, or null,
     * gives an empty string. The result is read as UTC and then formatted in the device's default
     * time zone through timeFormat.
     */
    private String formatTimestamp(String raw) {
        if (raw == null || raw.length() < 16) return "";
        try {
            // Normalize the date/time separator and drop a 'Z' suffix
            String cleaned = raw.trim().replace(' ', 'T').replace("Z", "");
            // Remove fractional seconds: find the '.' then the '+' offset
            int dotIdx = cleaned.indexOf('.');
            // Only a '+' offset is spliced back after the fractional part. With a '-' offset or no
            // offset, everything from the '.' onward is dropped. Either way the 19-character cut
            // below discards the offset.
            if (dotIdx != -1) {
                int tzIdx = cleaned.indexOf('+', dotIdx);
                if (tzIdx != -1) {
                    cleaned = cleaned.substring(0, dotIdx) + cleaned.substring(tzIdx);
                } else {
                    cleaned = cleaned.substring(0, dotIdx);
                }
            }
            // Strip timezone offset for simpler parsing
            if (cleaned.length() >= 19) {
                cleaned = cleaned.substring(0, 19);
            }
            // A fresh formatter is built per call with Locale.US, so digit parsing does not depend
            // on the device locale.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = sdf.parse(cleaned);
            if (d != null) return timeFormat.format(d);
        } catch (Exception e) {
            // Last resort: try substring to get HH:MM directly
            try {
                // This fallback skips zone conversion and returns the raw five characters after
                // 'T'. The time then shows as sent by the server, not in local time.
                String cleaned = raw.trim().replace(' ', 'T');
                int tIdx = cleaned.indexOf('T');
                if (tIdx != -1 && cleaned.length() >= tIdx + 6) {
                    return cleaned.substring(tIdx + 1, tIdx + 6);
                }
            } catch (Exception ignored) {}
        }
        return "";
    }

    private void setupTelemetry() {
        // An empty or whitespace-only host is ignored. A non-empty host is applied to the client,
        // saved under "server_host" and followed by an immediate telemetry refresh.
        btnSaveServerHost.setOnClickListener(v -> {
            String customHost = etServerHost.getText().toString().trim();
            if (!customHost.isEmpty()) {
                client.setHost(customHost);
                getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit().putString("server_host", customHost).apply();
                tvServerEndpoint.setText("Monarch AI // Sovereign Mesh");
                Toast.makeText(this, "Sovereign Mesh endpoint updated successfully", Toast.LENGTH_SHORT).show();
                refreshTelemetry();
            }
        });
    }

    private void setupSettingsAndUsage() {
        if (btnHeaderSettings != null) btnHeaderSettings.setOnClickListener(v -> showSettingsMenuDialog());
        if (btnViewFullUsage != null) btnViewFullUsage.setOnClickListener(v -> showUsageEconomicsDialog());
    }

    private void showSettingsMenuDialog() {
        triggerHaptic();
        com.google.android.material.bottomsheet.BottomSheetDialog sheetDialog = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        View sl = LayoutInflater.from(this).inflate(R.layout.layout_settings_sheet, null);
        sheetDialog.setContentView(sl);
        // Expanding on show with skipCollapsed set means the sheet opens at full height, and
        // dragging it down dismisses it instead of stopping half-way.
        sheetDialog.setOnShowListener(dialog -> {
            com.google.android.material.bottomsheet.BottomSheetDialog bsd = (com.google.android.material.bottomsheet.BottomSheetDialog) dialog;
            FrameLayout fl = bsd.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (fl != null) {
                com.google.android.material.bottomsheet.BottomSheetBehavior<FrameLayout> behavior = com.google.android.material.bottomsheet.BottomSheetBehavior.from(fl);
                behavior.setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
            }
        });

        TextView tvSubtitle = sl.findViewById(R.id.tvSettingsHostSubtitle);
        if (tvSubtitle != null) tvSubtitle.setText("Monarch Node // Sovereign Tailscale Mesh");

        // Initialize version and changelog views
        TextView tvInstalledVersion = sl.findViewById(R.id.tvInstalledVersion);
        TextView tvServerVersion = sl.findViewById(R.id.tvServerVersion);
        TextView tvUpdateAvailableBadge = sl.findViewById(R.id.tvUpdateAvailableBadge);
        TextView tvUpdateStatus = sl.findViewById(R.id.tvUpdateStatus);
        android.widget.ProgressBar pbUpdateDownload = sl.findViewById(R.id.pbUpdateDownload);
        TextView tvUpdateProgressText = sl.findViewById(R.id.tvUpdateProgressText);
        Button btnCheckUpdate = sl.findViewById(R.id.btnCheckUpdate);
        Button btnInstallUpdate = sl.findViewById(R.id.btnInstallUpdate);
        TextView tvChangelogToggle = sl.findViewById(R.id.tvChangelogToggle);
        TextView tvChangelogContent = sl.findViewById(R.id.tvChangelogContent);

        // Show the locally installed version
        if (tvInstalledVersion != null) {
            // This installed-version text is fixed. It must stay in step with the 25 used in the
            // update comparison and status text below.
            tvInstalledVersion.setText("v2.5.0 (Build 25)");
        }

        // Toggle release highlights/changelog
        if (tvChangelogToggle != null && tvChangelogContent != null) {
            tvChangelogToggle.setOnClickListener(v -> {
                triggerHaptic();
                if (tvChangelogContent.getVisibility() == View.VISIBLE) {
                    tvChangelogContent.setVisibility(View.GONE);
                    tvChangelogToggle.setText("View Release Highlights ▾");
                } else {
                    tvChangelogContent.setVisibility(View.VISIBLE);
                    tvChangelogToggle.setText("Hide Release Highlights ▴");
                }
            });
        }

        // Fetch update status from server
        Runnable performUpdateCheck = () -> {
            if (tvUpdateStatus != null) tvUpdateStatus.setText("Contacting Sovereign Node for latest release...");
            if (tvUpdateAvailableBadge != null) {
                tvUpdateAvailableBadge.setText("CHECKING");
                tvUpdateAvailableBadge.setBackgroundResource(R.drawable.bg_badge_subtle);
                tvUpdateAvailableBadge.setTextColor(getResources().getColor(R.color.blue_accent, null));
            }

            client.checkAppUpdate(new MonarchHubClient.UpdateCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A missing versionCode reads as 0, which always counts as not newer. A
                    // missing downloadUrl falls back to a relative path that the client resolves.
                    int latestVersionCode = response.optInt("versionCode", 0);
                    String latestVersionName = response.optString("versionName", "Unknown");
                    String downloadUrl = response.optString("downloadUrl", "/monarchai.apk");

                    if (tvServerVersion != null) {
                        tvServerVersion.setText("v" + latestVersionName + " (Build " + latestVersionCode + ")");
                    }

                    // Only a build strictly greater than 25 counts as an update. An equal or older
                    // build still shows the install button, labelled as a re-install.
                    if (latestVersionCode > 25) {
                        if (tvUpdateAvailableBadge != null) {
                            tvUpdateAvailableBadge.setText("UPDATE AVAILABLE");
                            tvUpdateAvailableBadge.setBackgroundResource(R.drawable.bg_badge_emerald);
                            tvUpdateAvailableBadge.setTextColor(getResources().getColor(R.color.emerald_online, null));
                        }
                        if (tvUpdateStatus != null) tvUpdateStatus.setText("New release v" + latestVersionName + " is ready for installation!");
                        if (btnInstallUpdate != null) {
                            btnInstallUpdate.setVisibility(View.VISIBLE);
                            btnInstallUpdate.setText("Install Update (v" + latestVersionName + ")");
                        }
                    } else {
                        if (tvUpdateAvailableBadge != null) {
                            tvUpdateAvailableBadge.setText("LATEST VERSION");
                            tvUpdateAvailableBadge.setBackgroundResource(R.drawable.bg_badge_subtle);
                            tvUpdateAvailableBadge.setTextColor(getResources().getColor(R.color.emerald_online, null));
                        }
                        if (tvUpdateStatus != null) tvUpdateStatus.setText("Sovereign OS is up to date (Build 25).");
                        if (btnInstallUpdate != null) {
                            btnInstallUpdate.setVisibility(View.VISIBLE);
                            btnInstallUpdate.setText("Re-install / Sync APK");
                        }
                    }

                    if (btnInstallUpdate != null) {
                        btnInstallUpdate.setOnClickListener(v -> {
                            triggerHaptic();
                            // Both buttons are disabled while downloading so a second download
                            // cannot start into the same cache file. Both completion paths enable
                            // them again.
                            btnInstallUpdate.setEnabled(false);
                            if (btnCheckUpdate != null) btnCheckUpdate.setEnabled(false);
                            if (pbUpdateDownload != null) {
                                pbUpdateDownload.setVisibility(View.VISIBLE);
                                pbUpdateDownload.setProgress(0);
                            }
                            if (tvUpdateProgressText != null) {
                                tvUpdateProgressText.setVisibility(View.VISIBLE);
                                tvUpdateProgressText.setText("Downloading APK... 0%");
                            }
                            if (tvUpdateStatus != null) tvUpdateStatus.setText("Downloading latest release from node...");

                            // The same cache file name is reused, so each download overwrites the
                            // previous one.
                            File downloadTarget = new File(getCacheDir(), "monarchai_update.apk");
                            client.downloadApk(downloadUrl, downloadTarget, new MonarchHubClient.DownloadProgressCallback() {
                                @Override
                                public void onProgress(int progress, long downloaded, long total) {
                                    if (pbUpdateDownload != null) pbUpdateDownload.setProgress(progress);
                                    if (tvUpdateProgressText != null) {
                                        // Sizes are shown in MiB; for example, 5242880 bytes shows
                                        // as 5.0 MB.
                                        tvUpdateProgressText.setText(String.format(Locale.getDefault(), "Downloading: %d%% (%.1f MB / %.1f MB)", 
                                                progress, (double) downloaded / (1024 * 1024), (double) total / (1024 * 1024)));
                                    }
                                }

                                @Override
                                public void onComplete(File file) {
                                    btnInstallUpdate.setEnabled(true);
                                    if (btnCheckUpdate != null) btnCheckUpdate.setEnabled(true);
                                    if (pbUpdateDownload != null) pbUpdateDownload.setProgress(100);
                                    if (tvUpdateProgressText != null) tvUpdateProgressText.setText("Download complete! Launching package installer...");
                                    if (tvUpdateStatus != null) tvUpdateStatus.setText("APK verified. Installing package...");
                                    installApk(file);
                                }

                                @Override
                                public void onError(String error) {
                                    btnInstallUpdate.setEnabled(true);
                                    if (btnCheckUpdate != null) btnCheckUpdate.setEnabled(true);
                                    if (pbUpdateDownload != null) pbUpdateDownload.setVisibility(View.GONE);
                                    if (tvUpdateProgressText != null) tvUpdateProgressText.setVisibility(View.GONE);
                                    if (tvUpdateStatus != null) tvUpdateStatus.setText("Download failed: " + error);
                                    Toast.makeText(MainActivity.this, "Download error: " + error, Toast.LENGTH_LONG).show();
                                }
                            });
                        });
                    }
                }

                @Override
                public void onError(String error) {
                    if (tvUpdateAvailableBadge != null) {
                        tvUpdateAvailableBadge.setText("OFFLINE");
                        tvUpdateAvailableBadge.setBackgroundResource(R.drawable.bg_badge_rose);
                        tvUpdateAvailableBadge.setTextColor(getResources().getColor(R.color.red_accent, null));
                    }
                    if (tvUpdateStatus != null) tvUpdateStatus.setText("Update check failed: " + error);
                    if (tvServerVersion != null) tvServerVersion.setText("Unavailable");
                }
            });
        };

        if (btnCheckUpdate != null) {
            btnCheckUpdate.setOnClickListener(v -> {
                triggerHaptic();
                performUpdateCheck.run();
            });
        }

        // Run updates check automatically on open
        performUpdateCheck.run();

        TextView tvSettingsModelName = sl.findViewById(R.id.tvSettingsModelName);
        View btnSettingsSelectModel = sl.findViewById(R.id.btnSettingsSelectModel);
        Button btnSettingsToggleMode = sl.findViewById(R.id.btnSettingsToggleMode);
        Button btnSettingsSelectWorkspace = sl.findViewById(R.id.btnSettingsSelectWorkspace);

        // When the model picker closes asynchronously, this label may still show the model that
        // was chosen before the dialog opened.
        if (tvSettingsModelName != null) tvSettingsModelName.setText(currentModel != null ? currentModel : "gemini-3.8-flash-high");
        if (btnSettingsSelectModel != null) btnSettingsSelectModel.setOnClickListener(v -> {
            triggerHaptic();
            showModelSelectionDialog();
            if (tvSettingsModelName != null) tvSettingsModelName.setText(currentModel);
        });
        if (btnSettingsToggleMode != null) {
            btnSettingsToggleMode.setText("plan".equalsIgnoreCase(currentMode) ? "Mode: Plan Only" : "Mode: Autonomous Execute");
            btnSettingsToggleMode.setOnClickListener(v -> {
                toggleMode();
                btnSettingsToggleMode.setText("plan".equalsIgnoreCase(currentMode) ? "Mode: Plan Only" : "Mode: Autonomous Execute");
            });
        }
        if (btnSettingsSelectWorkspace != null) {
            String ws = currentWorkspace != null ? currentWorkspace : "~";
            String displayWs = ws;
            // Shows only the last path segment. A path ending in '/' displays as an empty name.
            if (ws.contains("/")) displayWs = ws.substring(ws.lastIndexOf('/') + 1);
            btnSettingsSelectWorkspace.setText("Workspace: " + displayWs);
            btnSettingsSelectWorkspace.setOnClickListener(v -> showWorkspaceDialog());
        }

        Button btnSettingsOpenUsage = sl.findViewById(R.id.btnSettingsOpenUsage);
        Button btnSettingsResetCooldown = sl.findViewById(R.id.btnSettingsResetCooldown);
        if (btnSettingsOpenUsage != null) btnSettingsOpenUsage.setOnClickListener(v -> {
            triggerHaptic();
            // The sheet is dismissed first so the usage dialog is not stacked under it.
            sheetDialog.dismiss();
            showUsageEconomicsDialog();
        });
        if (btnSettingsResetCooldown != null) btnSettingsResetCooldown.setOnClickListener(v -> resetRateLimitCooldown());

        Button btnSettingsClose = sl.findViewById(R.id.btnSettingsClose);
        if (btnSettingsClose != null) btnSettingsClose.setOnClickListener(v -> {
            triggerHaptic();
            sheetDialog.dismiss();
        });
        sheetDialog.show();
    }

    /**
     * Does nothing beyond a toast if the file is missing. When install permission is not granted
     * yet, it opens the settings screen and returns, so the user must tap install again after
     * granting it.
     */
    private void installApk(File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            Toast.makeText(this, "Downloaded APK not found", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Ask for the permission to install unknown apps if it is missing
            if (!getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(this, "Please allow Monarch AI to install updates", Toast.LENGTH_LONG).show();
                Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                startActivity(permissionIntent);
                return;
            }

            // Only hand over packages that are this app, signed with the same certificate
            if (!isSignedLikeThisApp(apkFile)) {
                apkFile.delete();
                Toast.makeText(this, "Downloaded APK does not match the installed app signature", Toast.LENGTH_LONG).show();
                return;
            }

            // Expose the downloaded file through FileProvider
            Uri apkUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    apkFile
            );

            // Launch package installation standard UI
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI. NEW_TASK starts the
            // installer in its own task.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installIntent);

        } catch (Exception e) {
            Toast.makeText(this, "Installer error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isSignedLikeThisApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive.signatures == null || archive.signatures.length == 0 || installed.signatures == null) return false;
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    private void resetRateLimitCooldown() {
        triggerHaptic();
        Toast.makeText(this, "Resetting rate-limit cooldown...", Toast.LENGTH_SHORT).show();
        client.resetCooldown(new MonarchHubClient.UsageCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Toast.makeText(MainActivity.this, "Rate-limit cooldown reset! Monarch AI re-enabled.", Toast.LENGTH_LONG).show();
                // Refreshes the telemetry after a successful reset so the cleared cooldown shows
                // without waiting. On failure, only a toast is shown.
                refreshTelemetry(); // Refresh UI instantly
            }

            @Override
            public void onError(String error) {
                Toast.makeText(MainActivity.this, "Failed to reset cooldown: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

}

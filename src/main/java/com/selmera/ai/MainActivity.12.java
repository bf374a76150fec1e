package com.selmera.ai;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import okhttp3.sse.EventSource;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private MediaPlayer mediaPlayer = null;
    EditText etChatInput;
    private TextToSpeech tts;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventSource activeEventSource = null;
    private ActivityResultLauncher<Intent> voiceInputLauncher;

    /**
     * Builds and shows a bottom sheet for one notification; a null notification does nothing.
     */
    final void showNotificationDetailSheet(JSONObject notification) {
        if (notification == null) return;
        triggerHaptic();
        
        BottomSheetDialog sheetDialog = new BottomSheetDialog(MainActivity.this);
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View sheetView = inflater.inflate(R.layout.layout_notification_detail_sheet, null);
        sheetDialog.setContentView(sheetView);
        
        sheetDialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bs = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = bs.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                // Expanded state plus skipCollapsed opens the sheet fully and closes it directly
                // on swipe down instead of stopping half-way.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
                ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                if (layoutParams != null) {
                    // Sheet height is fixed at 85% of the screen, e.g. 2000 px screen gives a 1700
                    // px sheet.
                    layoutParams.height = (int) (screenHeight * 0.85);
                    bottomSheet.setLayoutParams(layoutParams);
                }
            }
        });

        // A missing or unknown category falls through to the audit badge below.
        String category = notification.optString("category", "audit").toLowerCase();
        String subsystem = notification.optString("subsystem", "system").toUpperCase();
        String title = notification.optString("title", "Fleet Notification");
        String notes = notification.optString("notes", notification.optString("message", ""));
        // The longest text wins: a "message" longer than "notes" replaces it, e.g. notes of 10
        // chars and message of 40 chars gives the message.
        if (notes.isEmpty() || (notification.has("message") && notification.optString("message").length() > notes.length())) {
            notes = notification.optString("message", "");
        }
        if (notification.has("metadata")) {
            JSONObject metaObj = notification.optJSONObject("metadata");
            if (metaObj != null) {
                String deepNotes = metaObj.optString("notes", metaObj.optString("report", ""));
                // Metadata "notes" or "report" replaces the text only when strictly longer, so the
                // sheet shows the most detailed body available.
                if (!deepNotes.isEmpty() && deepNotes.length() > notes.length()) notes = deepNotes;
            }
        }
        String timestamp = notification.optString("timestamp", "");
        String severity = notification.optString("severity", "info").toUpperCase();
        // Read separately from metaObj so the metadata rows below render even when the notes came
        // from elsewhere.
        JSONObject metadata = notification.optJSONObject("metadata");

        TextView tvBadge = sheetView.findViewById(R.id.tvDetailCatBadge);
        TextView tvSubsystem = sheetView.findViewById(R.id.tvDetailSubsystem);
        TextView tvSeverity = sheetView.findViewById(R.id.tvDetailSeverity);
        TextView tvTimestamp = sheetView.findViewById(R.id.tvDetailTimestamp);
        TextView tvTitle = sheetView.findViewById(R.id.tvDetailTitle);
        TextView tvMessage = sheetView.findViewById(R.id.tvDetailMessage);
        TextView btnToggleWrap = sheetView.findViewById(R.id.btnDetailToggleWrap);
        View layoutMetadata = sheetView.findViewById(R.id.layoutDetailMetadata);
        LinearLayout layoutMetaRows = sheetView.findViewById(R.id.layoutDetailMetaRows);
        View btnCopy = sheetView.findViewById(R.id.btnDetailCopy);
        View btnFixIssue = sheetView.findViewById(R.id.btnDetailFix);
        View btnOpenLink = sheetView.findViewById(R.id.btnDetailOpenLink);
        View btnClose = sheetView.findViewById(R.id.btnDetailClose);

        if ("job".equals(category)) {
            tvBadge.setText("JOB APPLICATION");
            tvBadge.setBackgroundResource(R.drawable.bg_badge_emerald);
            tvBadge.setTextColor(getResources().getColor(R.color.emerald_online, null));
        } else if ("trading".equals(category)) {
            tvBadge.setText("TRADING SIGNAL");
            tvBadge.setBackgroundResource(R.drawable.bg_badge_amber);
            tvBadge.setTextColor(getResources().getColor(R.color.amber_accent, null));
        } else if ("security".equals(category)) {
            tvBadge.setText("SECURITY PERIMETER");
            tvBadge.setBackgroundResource(R.drawable.bg_badge_rose);
            tvBadge.setTextColor(getResources().getColor(R.color.red_accent, null));
        } else if ("research".equals(category)) {
            tvBadge.setText("RESEARCH & PRODUCT");
            tvBadge.setBackgroundResource(R.drawable.bg_badge_amber);
            tvBadge.setTextColor(getResources().getColor(R.color.gold_light, null));
        } else {
            tvBadge.setText("AUDIT REPORT");
            tvBadge.setBackgroundResource(R.drawable.bg_badge_indigo);
            tvBadge.setTextColor(getResources().getColor(R.color.accent_indigo, null));
        }

        tvSubsystem.setText(subsystem);
        tvSeverity.setText(severity);
        tvTimestamp.setText(timestamp);
        tvTitle.setText(title);
        tvMessage.setTextIsSelectable(true);
        safeRenderMarkdown(tvMessage, notes);

        // Single-element holder so the click listeners can read the link
        String[] extractedLink = {null};
        if (metadata != null && metadata.length() > 0) {
            layoutMetadata.setVisibility(View.VISIBLE);
            // Clears rows left in the inflated layout before adding one row per metadata key.
            layoutMetaRows.removeAllViews();
            Iterator<String> keys = metadata.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // Nested objects and arrays appear here as their JSON text.
                String v = metadata.optString(k, "");
                // Only keys containing "url" or "link" with an http or https value count; when
                // several match, the last one in key order wins.
                if ((k.toLowerCase().contains("url") || k.toLowerCase().contains("link")) && (v.startsWith("http://") || v.startsWith("https://"))) {
                    extractedLink[0] = v;
                }
                TextView tvRow = new TextView(this);
                tvRow.setText(k + ": " + v);
                tvRow.setTextSize(11f);
                tvRow.setTypeface(Typeface.MONOSPACE);
                tvRow.setTextColor(0xFF94A3B8);
                tvRow.setPadding(0, 3, 0, 3);
                layoutMetaRows.addView(tvRow);
            }
        } else {
            layoutMetadata.setVisibility(View.GONE);
        }

        // A URL or link metadata entry takes precedence; the notes text is scanned only when
        // metadata gave no http or https value.
        if (extractedLink[0] == null && (notes.contains("http://") || notes.contains("https://"))) {
            int start = notes.indexOf("http");
            int end = notes.indexOf(" ", start);
            int newline = notes.indexOf("\n", start);
            // The link ends at whichever of space or newline comes first; when neither follows,
            // end stays -1 and the link runs to the end of notes.
            if (end == -1 || (newline != -1 && newline < end)) end = newline;
            extractedLink[0] = notes.substring(start, end == -1 ? notes.length() : end).trim();
        }

        // The open-link button is only wired when a link was found.
        if (extractedLink[0] != null) {
            btnOpenLink.setVisibility(View.VISIBLE);
            btnOpenLink.setOnClickListener(v -> {
                triggerHaptic();
                try {
                    // Opening with no handler for the URI throws, which is reported as a toast
                    // instead of crashing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(extractedLink[0])));
                } catch (Exception e) {
                    Toast.makeText(this, "Could not open link: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Effectively-final copy so the lambda can capture the text chosen above.
        String finalNotes = notes;
        // The toggle button is optional in the layout, so it is checked for null unlike the other
        // buttons.
        if (btnToggleWrap != null) {
            btnToggleWrap.setOnClickListener(v -> {
                triggerHaptic();
                // Badge text is read at click time from the view, so it matches what the sheet
                // shows.
                showFullScreenNotesDialog(title, subsystem, tvBadge.getText().toString(), timestamp, finalNotes, extractedLink[0]);
            });
        }

        String finalNotes1 = notes;
        btnCopy.setOnClickListener(v -> {
            triggerHaptic();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("[").append(tvBadge.getText()).append(" // ").append(subsystem).append("]\n");
                sb.append(title).append("\nTime: ").append(timestamp).append("\n\n");
                sb.append(finalNotes1);
                if (extractedLink[0] != null) sb.append("\n\nLink: ").append(extractedLink[0]);
                ClipData clip = ClipData.newPlainText("Monarch Notification", sb.toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "Copied full notification to clipboard", Toast.LENGTH_SHORT).show();
            }
        });

        String finalNotes2 = notes;
        btnFixIssue.setOnClickListener(v -> {
            triggerHaptic();
            // The sheet is dismissed before switching to the chat tab so the prefilled input is
            // visible.
            sheetDialog.dismiss();
            switchTab(0);
            String prompt = "Investigate and resolve notification: " + title + "\nDetails: " + finalNotes2;
            etChatInput.setText(prompt);
            etChatInput.requestFocus();
        });

        btnClose.setOnClickListener(v -> {
            triggerHaptic();
            sheetDialog.dismiss();
        });

        sheetDialog.show();
    }

    /**
     * Full-screen reader for long notes, built in code; link may be null or empty, in which case
     * no link row is added.
     */
    private void showFullScreenNotesDialog(String title, String subsystem, String badge, String timestamp, String notes, String link) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xFF030712);
        layout.setPadding(32, 48, 32, 32);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, 0, 0, 16);

        TextView btnClose = new TextView(this);
        btnClose.setText("✕ Close");
        btnClose.setTextColor(0xFF94A3B8);
        btnClose.setTextSize(13f);
        btnClose.setTypeface(Typeface.DEFAULT_BOLD);
        btnClose.setPadding(8, 8, 16, 8);
        btnClose.setOnClickListener(v -> dialog.dismiss());
        header.addView(btnClose);

        TextView tvHeaderInfo = new TextView(this);
        // Zero width with weight 1 lets the header info take the space between Close and Copy All.
        tvHeaderInfo.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        tvHeaderInfo.setText(badge + " // " + subsystem);
        tvHeaderInfo.setTextColor(0xFF6366F1);
        tvHeaderInfo.setTextSize(11f);
        tvHeaderInfo.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        header.addView(tvHeaderInfo);

        TextView btnCopyAll = new TextView(this);
        btnCopyAll.setText("Copy All");
        btnCopyAll.setTextColor(0xFF38BDF8);
        btnCopyAll.setTextSize(12f);
        btnCopyAll.setTypeface(Typeface.DEFAULT_BOLD);
        btnCopyAll.setPadding(12, 8, 8, 8);
        btnCopyAll.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("[").append(badge).append(" // ").append(subsystem).append("]\n");
                sb.append(title).append("\nTime: ").append(timestamp).append("\n\n");
                sb.append(notes);
                if (link != null) sb.append("\n\nLink: ").append(link);
                ClipData clip = ClipData.newPlainText("Monarch Work Notes", sb.toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "Copied all notes to clipboard", Toast.LENGTH_SHORT).show();
            }
        });
        header.addView(btnCopyAll);
        layout.addView(header);

        TextView tvTitleDialog = new TextView(this);
        tvTitleDialog.setText(title);
        tvTitleDialog.setTextSize(17f);
        tvTitleDialog.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitleDialog.setTextColor(0xFFFFFFFF);
        tvTitleDialog.setPadding(0, 0, 0, 6);
        layout.addView(tvTitleDialog);

        TextView tvTimeDialog = new TextView(this);
        tvTimeDialog.setText("Recorded: " + timestamp);
        tvTimeDialog.setTextSize(10.5f);
        tvTimeDialog.setTypeface(Typeface.MONOSPACE);
        tvTimeDialog.setTextColor(0xFF64748B);
        tvTimeDialog.setPadding(0, 0, 0, 14);
        layout.addView(tvTimeDialog);

        ScrollView scrollView = new ScrollView(this);
        // Zero height with weight 1 makes the scroll area fill what is left below title and time.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        scrollView.setFillViewport(true);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(0xFF0A0E18);
        contentLayout.setPadding(20, 20, 20, 20);

        TextView tvBigNotes = new TextView(this);
        tvBigNotes.setTextColor(0xFFE2E8F0);
        tvBigNotes.setTextSize(13.5f);
        tvBigNotes.setLineSpacing(4f, 1.0f);
        tvBigNotes.setTextIsSelectable(true);
        safeRenderMarkdown(tvBigNotes, notes);
        contentLayout.addView(tvBigNotes);

        if (link != null && !link.isEmpty()) {
            TextView tvBigLink = new TextView(this);
            tvBigLink.setText("\nAssociated URL:\n" + link);
            tvBigLink.setTextColor(0xFF38BDF8);
            tvBigLink.setTextSize(11.5f);
            tvBigLink.setTypeface(Typeface.MONOSPACE);
            tvBigLink.setPadding(0, 12, 0, 0);
            tvBigLink.setOnClickListener(v -> {
                // A URI with no handler is ignored silently here, unlike the sheet's toast.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); } catch (Exception ignored) {}
            });
            contentLayout.addView(tvBigLink);
        }
        scrollView.addView(contentLayout);
        layout.addView(scrollView);

        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Must be called during activity setup, since registerForActivityResult is only allowed before
     * the activity is started.
     */
    private void setupVoiceLauncher() {
        voiceInputLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        ArrayList<String> matches = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if (matches != null && !matches.isEmpty()) {
                            // Only the top recognition result is used, and it replaces any typed
                            // text.
                            etChatInput.setText(matches.get(0));
                        }
                    }
                }
        );
    }

    /**
     * Requires setupVoiceLauncher to have run; a device without a speech recognizer throws on
     * launch and gets a toast.
     */
    private void startVoiceRecognition() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak your Monarch AI directive...");
            voiceInputLauncher.launch(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Voice recognition not available: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            try {
                // stop is only valid while playing; release always runs and any error is swallowed
                // so teardown continues.
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception ignored) {}
            tts = null;
        }
        // Cancelling the event source stops a streaming response from calling back into a
        // destroyed activity.
        if (activeEventSource != null) {
            try {
                activeEventSource.cancel();
            } catch (Exception ignored) {}
            activeEventSource = null;
        }
        releaseWakeLock();
        MonarchNotificationHelper.cancelOngoingChatNotification(this);
        // Removing all callbacks last drops any pending main-thread work queued by the steps
        // above.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * One file attached to a chat message; it starts as uploading and not clean until upload code
     * updates the flags.
     */
    public static class StagedAttachment {
        /**
         * Random id gives each attachment a distinct key even for the same file added twice.
         */
        public String id = UUID.randomUUID().toString();
        public Uri localUri;
        public String filename;
        public byte[] fileBytes;
        public String mimeType;
        public boolean isUploading = true;
        public boolean isClean = false;
        public String error = null;
        public JSONObject uploadResult = null;
        public Bitmap thumbnail = null;
        public View chipView = null; // Reference to UI chip
    }

}

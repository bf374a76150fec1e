package com.selmera.ai;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import io.noties.markwon.Markwon;

import okhttp3.sse.EventSource;

public class MainActivity extends AppCompatActivity {

    // ───────────────────────────────────────────────────────────────────────────────
    // UI Managed State
    // ───────────────────────────────────────────────────────────────────────────────
    private Markwon markwon;
    private String currentConversationId = null;

    // UI Components
    private ScrollView scrollChatView;
    private LinearLayout layoutChatContainer;
    private LinearLayout cardWelcome;
    EditText etChatInput;
    private ImageButton btnSendChat;
    private ImageButton btnVoiceMic;
    private ImageButton btnAttachFile;
    private ImageButton btnCameraCapture;
    private ImageButton btnPasteInput;
    private ImageButton btnRemoveStagedFile;

    private TextView chipAuditSystem;
    private TextView chipGitStatus;
    private TextView chipCleanCaches;
    private TextView chipResearchProduct;
    private TextView chipNewSession;

    private TextView tvServerEndpoint;
    private View chipStarterHealth;
    private View chipStarterWorkspaces;
    private View chipStarterProducts;
    private View chipStarterRfc;
    private LinearLayout btnSelectModel;
    private LinearLayout btnSelectAgent;
    private LinearLayout btnToggleMode;
    private LinearLayout btnStopGeneration;
    private LinearLayout btnSelectWorkspace;

    private boolean isGenerating = false;
    private EventSource activeEventSource = null;

    /**
     * Listeners are attached only to views that exist. Some controls may be absent from the
     * layout, so they are null-checked, while the core controls are assumed to be present.
     */
    private void setupChat() {
        btnSendChat.setOnClickListener(v -> sendChatMessage());
        btnVoiceMic.setOnClickListener(v -> startVoiceRecognition());
        btnAttachFile.setOnClickListener(v -> showAttachmentChooserDialog());
        if (btnCameraCapture != null) {
            btnCameraCapture.setOnClickListener(v -> checkAndLaunchCamera());
        }
        if (btnPasteInput != null) {
            btnPasteInput.setOnClickListener(v -> {
                triggerHaptic();
                ClipboardManager cb = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                // A clip can exist yet hold no items, so the item count is checked before
                // getItemAt(0). A clip whose text is empty after coercion gets the same "empty"
                // toast further down.
                if (cb == null || !cb.hasPrimaryClip() || cb.getPrimaryClip() == null || cb.getPrimaryClip().getItemCount() <= 0) {
                    Toast.makeText(this, "Clipboard is empty", Toast.LENGTH_SHORT).show();
                    return;
                }
                CharSequence text = cb.getPrimaryClip().getItemAt(0).coerceToText(this);
                if (text != null && text.length() > 0) {
                    int start = Math.max(etChatInput.getSelectionStart(), 0);
                    int end = Math.max(etChatInput.getSelectionEnd(), 0);
                    // A selection of -1 (no cursor) is clamped to 0, so the paste lands at the
                    // start. Ordering start and end lets a backward selection be replaced too. The
                    // selected text is overwritten, and with no selection the clip is inserted at
                    // the cursor.
                    etChatInput.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
                    etChatInput.requestFocus();
                    Toast.makeText(this, "Pasted from clipboard", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Clipboard is empty", Toast.LENGTH_SHORT).show();
                }
            });
        }
        btnRemoveStagedFile.setOnClickListener(v -> clearStagedAttachments());

        // Each quick chip writes a fixed prompt into the input field and sends it at once. Any
        // text the user had typed is replaced.
        chipAuditSystem.setOnClickListener(v -> {
            etChatInput.setText("Run full system audit (memory, CPU, disk) using bash and summarize operational health.");
            sendChatMessage();
        });

        chipGitStatus.setOnClickListener(v -> {
            etChatInput.setText("Check git status across active workspaces and report any pending uncommitted files.");
            sendChatMessage();
        });

        chipCleanCaches.setOnClickListener(v -> {
            etChatInput.setText("Inspect /tmp and system caches, report any stale temporary build files.");
            sendChatMessage();
        });

        if (chipResearchProduct != null) {
            chipResearchProduct.setOnClickListener(v -> {
                etChatInput.setText("Run daily research on digital products and summarize top high-conviction opportunities.");
                sendChatMessage();
            });
        }

        chipNewSession.setOnClickListener(v -> startNewSession());

        // Starter cards
        if (chipStarterHealth != null) {
            chipStarterHealth.setOnClickListener(v -> {
                triggerHaptic();
                etChatInput.setText("Run full system audit (memory, CPU, disk, Tailscale) using host bash and summarize operational health.");
                sendChatMessage();
            });
        }
        if (chipStarterWorkspaces != null) {
            chipStarterWorkspaces.setOnClickListener(v -> {
                triggerHaptic();
                etChatInput.setText("Check git status, branches, and active port services across all 23 sovereign workspaces.");
                sendChatMessage();
            });
        }
        if (chipStarterProducts != null) {
            chipStarterProducts.setOnClickListener(v -> {
                triggerHaptic();
                etChatInput.setText("Audit product release readiness, Whop listings, and high-intent conversion architectures.");
                sendChatMessage();
            });
        }
        if (chipStarterRfc != null) {
            chipStarterRfc.setOnClickListener(v -> {
                triggerHaptic();
                etChatInput.setText("Draft an architectural RFC for autonomous multi-agent background supervision, fallback, and self-healing.");
                sendChatMessage();
            });
        }

        // Settings selectors
        if (btnSelectModel != null) {
            btnSelectModel.setOnClickListener(v -> showModelSelectionDialog());
        }
        if (btnSelectAgent != null) {
            btnSelectAgent.setOnClickListener(v -> showFleetAgentsDialog());
        }
        if (btnToggleMode != null) {
            btnToggleMode.setOnClickListener(v -> toggleMode());
        }
        if (btnStopGeneration != null) {
            btnStopGeneration.setOnClickListener(v -> stopActiveGeneration());
        }
        if (btnSelectWorkspace != null) {
            btnSelectWorkspace.setOnClickListener(v -> showWorkspaceDialog());
        }
    }

    private void stopActiveGeneration() {
        triggerHaptic();
        // The flag is cleared before the stream is cancelled. Callbacks that arrive during or
        // after cancel() can then see that generation has ended.
        isGenerating = false;
        releaseWakeLock();
        MonarchNotificationHelper.cancelOngoingChatNotification(this);
        
        if (activeEventSource != null) {
            // Errors from cancel() are swallowed so the UI is still reset. The reference is
            // cleared either way, so a second stop does nothing to the stream.
            try {
                activeEventSource.cancel();
            } catch (Exception ignored) {}
            activeEventSource = null;
        }
        
        if (btnStopGeneration != null) {
            btnStopGeneration.setVisibility(View.GONE);
        }
        btnSendChat.setEnabled(true);
        Toast.makeText(this, "Stream halted by user", Toast.LENGTH_SHORT).show();
    }

    private void updateActiveSessionDisplay(String sessionId) {
        // Posted to the UI thread so this can be called from stream or network callbacks.
        runOnUiThread(() -> {
            if (sessionId != null && !sessionId.trim().isEmpty()) {
                String cleanId = sessionId.trim();
                // Only the first 8 characters are shown. For example, "a1b2c3d4e5f6" becomes
                // "a1b2c3d4", and ids of 8 characters or fewer are shown whole.
                String shortId = cleanId.length() > 8 ? cleanId.substring(0, 8) : cleanId;
                tvServerEndpoint.setText("Session: " + shortId + " // Sovereign Mesh");
            } else {
                tvServerEndpoint.setText("Monarch AI // Sovereign Mesh");
            }
        });
    }

    /**
     * Aborts any running stream and resets the conversation, workspace, staged attachment and chat
     * list. The stored last conversation id is removed so the next launch does not reopen the old
     * one.
     */
    private void startNewSession() {
        stopTts();
        if (activeEventSource != null) {
            try {
                activeEventSource.cancel();
            } catch (Exception ignored) {}
            activeEventSource = null;
        }
        if (btnStopGeneration != null) {
            btnStopGeneration.setVisibility(View.GONE);
        }
        btnSendChat.setEnabled(true);

        currentConversationId = null;
        setWorkspace("/home/operator", null);
        clearStagedAttachment();
        layoutChatContainer.removeAllViews();
        cardWelcome.setVisibility(View.VISIBLE);
        // removeAllViews() also detaches the welcome card. It is added back here so it is a child
        // again, and it becomes the only entry.
        layoutChatContainer.addView(cardWelcome);
        updateActiveSessionDisplay(null);
        getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit().remove("last_conversation_id").apply();
        switchTab(0);
        // The scroll is posted so it runs after the emptied container has been laid out.
        scrollChatView.post(() -> scrollChatView.scrollTo(0, 0));
        Toast.makeText(this, "Started new Monarch AI session", Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces every IPv4-looking address, and its port, with a fixed host name before text is
     * shown. Null input gives an empty string rather than null.
     */
    public static String sanitizeIpAddresses(String text) {
        if (text == null) return "";
        String ipRegex = "\\b(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d+)?\\b";
        return text.replaceAll(ipRegex, "sovereign-mesh.internal");
    }

    /**
     * Renders chat text as markdown after masking IP addresses. Null or empty text clears the
     * view, and a null target is ignored.
     */
    final void safeRenderMarkdown(TextView target, String text) {
        if (target == null) return;
        if (text == null || text.isEmpty()) {
            target.setText("");
            return;
        }
        String sanitized = sanitizeIpAddresses(text);
        try {
            markwon.setMarkdown(target, sanitized);
        } catch (Throwable t) {
            target.setText(sanitized);
        }
    }

    /**
     * Inspects and parses the assistant message for structured outbound message dispatch drafts.
     */
    private void bindDispatchCard(View rootView, String text) {
        // Hides the card when the text carries no valid dispatch action, because the same row view
        // may have shown one before. Missing card views are each skipped.
        if (rootView == null || text == null || text.isEmpty()) return;
        
        LinearLayout dispatchCard = rootView.findViewById(R.id.layoutDispatchCard);
        if (dispatchCard == null) return;
        
        MessageDispatchAction action = MessageDispatchAction.parseFromText(text);
        if (action == null || !action.isValid()) {
            dispatchCard.setVisibility(View.GONE);
            return;
        }
        
        dispatchCard.setVisibility(View.VISIBLE);
        
        // Dispatch card views
        TextView tvChannel = rootView.findViewById(R.id.tvDispatchChannel);
        TextView tvRecipient = rootView.findViewById(R.id.tvDispatchRecipient);
        TextView tvSubject = rootView.findViewById(R.id.tvDispatchSubject);
        TextView tvBody = rootView.findViewById(R.id.tvDispatchBody);
        TextView btnSend = rootView.findViewById(R.id.btnSendDispatch);
        TextView btnEdit = rootView.findViewById(R.id.btnEditDispatch);
        TextView btnCopy = rootView.findViewById(R.id.btnCopyDispatch);
        
        // Configure Channel Tag & Icon stripe
        String channel = action.getChannel();
        // These defaults are overwritten by every branch below. Any channel that is not recognized
        // falls through to the generic "SOCIAL" share style.
        int tagColor = Color.parseColor("#10B981"); // WhatsApp emerald default
        int channelDrawable = R.drawable.ic_channel_whatsapp;
        String actionLabel = "Send on WhatsApp";
        String tagLabel = "WHATSAPP";
        
        if ("whatsapp".equalsIgnoreCase(channel)) {
            tagColor = Color.parseColor("#10B981");
            channelDrawable = R.drawable.ic_channel_whatsapp;
            actionLabel = "Send on WhatsApp";
            tagLabel = "WHATSAPP";
        } else if ("sms".equalsIgnoreCase(channel)) {
            tagColor = Color.parseColor("#38BDF8");
            channelDrawable = R.drawable.ic_channel_sms;
            actionLabel = "Send SMS";
            tagLabel = "SMS";
        } else if ("gmail".equalsIgnoreCase(channel)) {
            tagColor = Color.parseColor("#EF4444");
            channelDrawable = R.drawable.ic_channel_email;
            actionLabel = "Send via Gmail";
            tagLabel = "GMAIL";
        } else if ("email".equalsIgnoreCase(channel)) {
            tagColor = Color.parseColor("#6366F1");
            channelDrawable = R.drawable.ic_channel_email;
            actionLabel = "Send Email";
            tagLabel = "EMAIL";
        } else {
            tagColor = Color.parseColor("#A855F7");
            channelDrawable = R.drawable.ic_action_share;
            actionLabel = "Share / Send";
            tagLabel = "SOCIAL";
        }
        
        if (tvChannel != null) {
            tvChannel.setText(tagLabel);
            tvChannel.setTextColor(tagColor);
            tvChannel.setCompoundDrawablesWithIntrinsicBounds(channelDrawable, 0, 0, 0);
        }
        
        // Recipient
        if (tvRecipient != null) {
            String recText = "";
            // Shows "Name (recipient)" when both exist, otherwise whichever one exists, and
            // "Contact" when neither does.
            if (!action.getName().isEmpty()) {
                recText = "To: " + action.getName();
                if (!action.getRecipient().isEmpty()) {
                    recText += " (" + action.getRecipient() + ")";
                }
            } else if (!action.getRecipient().isEmpty()) {
                recText = "To: " + action.getRecipient();
            } else {
                recText = "To: Contact";
            }
            tvRecipient.setText(recText);
        }
        
        // Subject (only shown when present)
        if (tvSubject != null) {
            // The subject line is hidden when empty so a reused row does not keep a stale subject.
            if (!action.getSubject().isEmpty()) {
                tvSubject.setVisibility(View.VISIBLE);
                tvSubject.setText("Subject: " + action.getSubject());
            } else {
                tvSubject.setVisibility(View.GONE);
            }
        }
        
        // Message Body
        if (tvBody != null) {
            tvBody.setText(action.getBody());
        }
        
        // Send Action
        if (btnSend != null) {
            btnSend.setText(actionLabel);
            // The listener captures this message's action, so every card sends its own draft.
            btnSend.setOnClickListener(v -> {
                triggerHaptic();
                MessageDispatchAction.executeDispatch(this, action);
            });
        }
        
        // Edit Action: move the body into the input bar
        if (btnEdit != null) {
            btnEdit.setOnClickListener(v -> {
                triggerHaptic();
                etChatInput.setText(action.getBody());
                // The cursor is placed at the end of the inserted body so typing continues the
                // draft.
                etChatInput.setSelection(action.getBody().length());
                etChatInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(etChatInput, InputMethodManager.SHOW_IMPLICIT);
                }
                Toast.makeText(this, "Draft copied to input bar", Toast.LENGTH_SHORT).show();
            });
        }
        
        // Copy to Clipboard Action
        if (btnCopy != null) {
            btnCopy.setOnClickListener(v -> {
                triggerHaptic();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("Monarch Message Draft", action.getBody());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(this, "Copied message draft", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}

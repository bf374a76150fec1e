package com.selmera.ai;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.sse.EventSource;
import org.json.JSONObject;

// Sends chat messages, folds staged attachments into the prompt, and wires the streaming
// and completion callbacks to the assistant card views.
public class MainActivity extends AppCompatActivity {

    MonarchHubClient client;

    // Core Views
    EditText etChatInput;
    private ImageButton btnSendChat;
    private LinearLayout btnStopGeneration;

    // State
    private String currentModel = "gemini-3.8-flash-high";
    private String currentEffort = "high";
    private String currentMode = "accept-edits";
    private String currentAgentTag = null;
    private String currentConversationId = null;
    private String currentWorkspace = "/home/devuser";

    // Multi-Attachments Tracking (AV Scan Queue)
    public static class StagedAttachment {
        public String id = UUID.randomUUID().toString();
        public Uri localUri;
        public String filename;
        public String mimeType;
        public byte[] fileBytes;
        public boolean isUploading = true;
        public boolean isClean = false;
        public String error = null;
        public JSONObject uploadResult = null;
        public Bitmap thumbnail = null;
        public View chipView = null;
    }
    private final List<StagedAttachment> stagedAttachments = new ArrayList<>();
    
    // Single-upload staging state
    private JSONObject stagedUploadResult = null;
    private boolean isUploadingAttachment = false;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private EventSource activeEventSource = null;
    private boolean isActivityVisible = false;
    private boolean isGenerating = false;
    private View activeAssistantCard = null;
    private String activeGeneratingPrompt = null;

    // Dispatcher & dispatch actions
    private void sendChatMessage() {
        // The upload check runs before the input is cleared, so a send refused during scanning
        // keeps the typed text in the box.
        if (isUploadingAttachment()) {
            Toast.makeText(this, "Scanning media with ClamAV... Please wait a moment", Toast.LENGTH_SHORT).show();
            return;
        }
        String promptText = etChatInput.getText().toString().trim();
        
        boolean hasStaged = !stagedAttachments.isEmpty() || stagedUploadResult != null;
        // When the trimmed text is empty and nothing is staged, the method returns without
        // clearing the input or touching any state.
        if (promptText.isEmpty() && !hasStaged) return;

        etChatInput.setText("");

        // If there is an active streaming request, cancel it to take the new input
        if (activeEventSource != null) {
            // Any running stream is cancelled so that its callbacks stop updating an older card.
            // Exceptions from cancel are ignored, and the field is nulled before the new stream is
            // assigned.
            try { activeEventSource.cancel(); } catch (Exception ignored) {}
            activeEventSource = null;
        }

        // Send stays disabled until a final callback re-enables it. Those are onComplete and every
        // onSuccess or onError in the fallback chain; the streaming onError alone does not
        // re-enable it.
        btnSendChat.setEnabled(false);
        if (btnStopGeneration != null) btnStopGeneration.setVisibility(View.VISIBLE);

        // The multi-attachment list takes precedence over the single stagedUploadResult. Both
        // branches end in clearStagedAttachments, so staged items are used by one send only.
        if (!stagedAttachments.isEmpty()) {
            StringBuilder combinedFiles = new StringBuilder();
            int imageCount = 0;
            for (int i = 0; i < stagedAttachments.size(); i++) {
                StagedAttachment sa = stagedAttachments.get(i);
                // Entries that never got an uploadResult are skipped. If none of them have one,
                // the attachment text stays empty and the prompt is left unchanged, but the list
                // is still cleared.
                if (sa.uploadResult != null) {
                    String filename = sa.uploadResult.optString("filename", sa.filename);
                    String filePath = sa.uploadResult.optString("path", "");
                    combinedFiles.append("[Attached File: ").append(filename).append(" (Path: ").append(filePath).append(", ClamAV 1.5.4: CLEAN)]\n");
                    // An entry counts as an image by MIME type or by file extension. For example,
                    // two .png files and one PDF give imageCount 2, which selects the "compare
                    // these 2 attached pictures" suffix.
                    if ((sa.mimeType != null && sa.mimeType.startsWith("image/")) || 
                        (filename != null && (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png") || filename.endsWith(".webp")))) {
                        imageCount++;
                    }
                }
            }
            // trim drops the trailing newline after the last "[Attached File: ...]" line before
            // the prompt is joined on.
            String attachmentTotalText = combinedFiles.toString().trim();
            if (!attachmentTotalText.isEmpty()) {
                if (imageCount > 1) {
                    String defaultSuffix = "Please visually inspect, analyze, and compare these " + imageCount + " attached pictures.";
                    // Typed text, when present, replaces the default suffix. The attachment lines
                    // always come first.
                    promptText = promptText.isEmpty() ? attachmentTotalText + "\n" + defaultSuffix : attachmentTotalText + "\n" + promptText;
                } else if (imageCount == 1) {
                    String defaultSuffix = "Please visually inspect and analyze this attached picture.";
                    promptText = promptText.isEmpty() ? attachmentTotalText + "\n" + defaultSuffix : attachmentTotalText + "\n" + promptText;
                } else {
                    String defaultSuffix = "Please inspect and review these attached files.";
                    promptText = promptText.isEmpty() ? attachmentTotalText + "\n" + defaultSuffix : attachmentTotalText + "\n" + promptText;
                }
            }
            clearStagedAttachments();
        } else if (stagedUploadResult != null) {
            // The single-upload path falls back to "file" when the result has no filename. The
            // list path falls back to the local filename instead.
            String filename = stagedUploadResult.optString("filename", "file");
            String filePath = stagedUploadResult.optString("path", "");
            String attachmentText = "[Attached File: " + filename + " (Path: " + filePath + ", ClamAV 1.5.4: CLEAN)]";
            String defaultSuffix = "Please inspect and review this shared file.";
            promptText = promptText.isEmpty() ? attachmentText + "\n" + defaultSuffix : attachmentText + "\n" + promptText;
            clearStagedAttachments();
        }

        // Automatically prepend selected Agent tag if applicable
        String chatPrompt = promptText;
        // The agent tag is skipped only when the prompt already starts with "@". A prompt that
        // begins with attachment lines still gets the tag, as in "@tag [Attached File: ...]".
        if (currentAgentTag != null && !currentAgentTag.isEmpty() && !promptText.startsWith("@")) {
            chatPrompt = currentAgentTag + " " + promptText;
        }

        // Add user bubble immediately
        addUserMessageView(chatPrompt);

        // Add active streaming plain text assistant bubble immediately
        View assistantCard = addAssistantPlaceholderView("Connecting to Monarch AI engine (" + currentModel + ")...");
        // These fields record which card and prompt belong to the current generation, so code
        // outside this method can find them.
        this.activeAssistantCard = assistantCard;
        this.isGenerating = true;
        this.activeGeneratingPrompt = chatPrompt;

        // Each wake lock and ongoing notification taken here is released and cancelled in the
        // final success or error callbacks below.
        acquireWakeLock();
        MonarchNotificationHelper.postOngoingChatNotification(this, chatPrompt);

        TextView tvAssistantText = assistantCard.findViewById(R.id.tvAssistantText);
        TextView tvTokenBadge = assistantCard.findViewById(R.id.tvTokenBadge);
        TextView tvAssistantTime = assistantCard.findViewById(R.id.tvAssistantTime);
        TextView btnCopy = assistantCard.findViewById(R.id.btnCopyResponse);
        TextView btnSpeak = assistantCard.findViewById(R.id.btnSpeakResponse);
        TextView btnShare = assistantCard.findViewById(R.id.btnShareResponse);

        LinearLayout layoutThinkingCard = assistantCard.findViewById(R.id.layoutThinkingCard);
        TextView tvThinkingHeader = assistantCard.findViewById(R.id.tvThinkingHeader);
        TextView tvThinkingContent = assistantCard.findViewById(R.id.tvThinkingContent);

        LinearLayout layoutToolsCard = assistantCard.findViewById(R.id.layoutToolsCard);
        TextView tvToolsHeader = assistantCard.findViewById(R.id.tvToolsHeader);
        TextView tvToolsContent = assistantCard.findViewById(R.id.tvToolsContent);

        // While streamedBuilder is empty, the status hints from onInit, onToolStart and onToolDone
        // may overwrite the card text. Once the first delta arrives, those hints leave the
        // streamed text alone.
        final StringBuilder streamedBuilder = new StringBuilder();
        // The prompt is copied to a final variable so that the streaming, fallback and retry
        // callbacks all resend exactly the same text.
        final String promptToDispatch = chatPrompt;
        final List<String> thoughtsList = new ArrayList<>();

        // This is a one-element array so the anonymous callback can update the last scroll time,
        // since captured locals must be effectively final.
        final long[] lastScrollTime = {0};

        activeEventSource = client.dispatchChatStream(promptToDispatch, currentConversationId, currentMode, currentEffort, currentModel, currentWorkspace, new MonarchHubClient.StreamCallback() {
            @Override
            public void onInit(String conversationId) {
                if (conversationId != null && !conversationId.isEmpty()) {
                    // The server-issued id replaces the current one and is saved under
                    // "last_conversation_id", so a later send continues the same conversation.
                    currentConversationId = conversationId;
                    getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit().putString("last_conversation_id", conversationId).apply();
                    updateActiveSessionDisplay(conversationId);
                }
                tvTokenBadge.setText("CONNECTED");
                tvTokenBadge.setTextColor(getResources().getColor(R.color.blue_accent, null));
                if (streamedBuilder.length() == 0) {
                    String hint = "Monarch AI engine active (" + currentModel + "). Analyzing directive in " + currentWorkspace + "...";
                    tvAssistantText.setText(hint);
                }
            }

            @Override
            public void onToolStart(String tool, String parameters) {
                tvTokenBadge.setText(tool.toUpperCase());
                tvTokenBadge.setTextColor(getResources().getColor(R.color.amber_accent, null));
                
                if (streamedBuilder.length() == 0) {
                    // Long parameters are cut for the main text. For example, 100 characters
                    // become the first 60 plus "...", while the tools card below still shows them
                    // in full.
                    String shortParams = parameters.length() > 60 ? parameters.substring(0, 60) + "..." : parameters;
                    tvAssistantText.setText("Executing tool: " + tool + "\n" + shortParams);
                }
                
                layoutToolsCard.setVisibility(View.VISIBLE);
                // setText here resets the tools card for each new tool. onToolDone then appends
                // that tool's output after the parameters.
                tvToolsHeader.setText("Tool Executing: " + tool + " ▾");
                tvToolsContent.setText("Parameters:\n" + parameters);

                // Agent Working Card State
                LinearLayout layoutAgentWorkingCard = assistantCard.findViewById(R.id.layoutAgentWorkingCard);
                TextView tvWorkingAgentTitle = assistantCard.findViewById(R.id.tvWorkingAgentTitle);
                TextView tvWorkingAgentBadge = assistantCard.findViewById(R.id.tvWorkingAgentBadge);
                TextView tvWorkingAgentPrompt = assistantCard.findViewById(R.id.tvWorkingAgentPrompt);
                // The agent-working views are looked up and null-checked on each call, so a card
                // layout without them still works.
                if (layoutAgentWorkingCard != null) {
                    layoutAgentWorkingCard.setVisibility(View.VISIBLE);
                    if (tvWorkingAgentTitle != null) tvWorkingAgentTitle.setText("⚡ EXECUTING: " + tool.toUpperCase());
                    if (tvWorkingAgentBadge != null) {
                        tvWorkingAgentBadge.setText("TOOL ACTIVE");
                        tvWorkingAgentBadge.setTextColor(getResources().getColor(R.color.amber_accent, null));
                        tvWorkingAgentBadge.setBackgroundResource(R.drawable.bg_badge_amber);
                    }
                    if (tvWorkingAgentPrompt != null) {
                        String shortParams = parameters.length() > 80 ? parameters.substring(0, 80) + "..." : parameters;
                        tvWorkingAgentPrompt.setText("Agent is running " + tool + "...\n" + shortParams);
                    }
                }
                
                scrollChatDown();
            }

            @Override
            public void onToolDone(String tool, String resultOutput) {
                tvTokenBadge.setText("THINKING");
                tvTokenBadge.setTextColor(getResources().getColor(R.color.blue_accent, null));
                
                if (streamedBuilder.length() == 0) {
                    tvAssistantText.setText("Completed " + tool + ". Synthesizing insights...");
                }
                
                tvToolsHeader.setText("Tool Done: " + tool + " ▾");
                String displayResult = resultOutput;
                // Output longer than 400 characters is cut to 400 and marked "...[truncated]".
                // Empty output is shown as "(success)".
                if (displayResult.length() > 400) displayResult = displayResult.substring(0, 400) + "\n...[truncated]";
                tvToolsContent.append("\n\nOutput:\n" + (displayResult.isEmpty() ? "(success)" : displayResult));
                
                scrollChatDown();
            }

            @Override
            public void onThought(String text) {
                thoughtsList.add(text);
                layoutThinkingCard.setVisibility(View.VISIBLE);
                // The whole list is rebuilt on each thought, so the header count and the content
                // always show every thought so far, separated by blank lines.
                tvThinkingHeader.setText("Monarch AI Reasoning (" + thoughtsList.size() + ") ▾");
                
                StringBuilder sb = new StringBuilder();
                for (String t : thoughtsList) {
                    sb.append(t).append("\n\n");
                }
                tvThinkingContent.setText(sb.toString().trim());

                // Agent Working Card State: Update subtitle
                TextView tvWorkingAgentPrompt = assistantCard.findViewById(R.id.tvWorkingAgentPrompt);
                if (tvWorkingAgentPrompt != null) {
                    // The subtitle shows at most 90 characters of the newest thought only.
                    String shortText = text.length() > 90 ? text.substring(0, 90) + "..." : text;
                    tvWorkingAgentPrompt.setText("Reasoning: " + shortText);
                }
            }

            @Override
            public void onTextDelta(String text) {
                streamedBuilder.append(text);
                // Text is set from the full buffer on every delta rather than appended, so the
                // view always matches the concatenated stream.
                tvAssistantText.setText(streamedBuilder.toString());
                tvTokenBadge.setText("STREAMING");
                tvTokenBadge.setTextColor(getResources().getColor(R.color.emerald_online, null));
                
                // Throttle scrolling to prevent scroll thrashing during high-speed streams
                long now = System.currentTimeMillis();
                // Scrolling happens at most once every 150 ms. Deltas at 0, 100 and 200 ms scroll
                // at 0 and 200, and only when the view is already near the bottom.
                if (now - lastScrollTime[0] > 150) {
                    lastScrollTime[0] = now;
                    scrollChatDownIfNearBottom();
                }
            }

            @Override
            public void onComplete(String finalText, String conversationId, double elapsedSeconds, long totalTokens) {
                isGenerating = false;
                releaseWakeLock();
                MonarchNotificationHelper.cancelOngoingChatNotification(MainActivity.this);
                btnSendChat.setEnabled(true);
                if (btnStopGeneration != null) btnStopGeneration.setVisibility(View.GONE);

                if (conversationId != null && !conversationId.isEmpty()) {
                    currentConversationId = conversationId;
                    getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit().putString("last_conversation_id", conversationId).apply();
                    updateActiveSessionDisplay(conversationId);
                }

                // An empty finalText falls back to the streamed buffer. The raw text, with
                // dispatch tags still in it, is what drives the dispatch card, the working card,
                // speech, sharing and the notification.
                String raw = finalText.isEmpty() ? streamedBuilder.toString() : finalText;
                String cleaned = MessageDispatchAction.stripDispatchTags(raw);
                // Only the rendered and copied text has the dispatch tags stripped. If nothing is
                // left after stripping, a fixed placeholder is shown instead.
                safeRenderMarkdown(tvAssistantText, cleaned.isEmpty() ? "(Completed with no direct output text)" : cleaned);

                // Detect and render dispatch cards
                bindDispatchCard(assistantCard, raw);

                // Interactive Agent Working Card & Status Line
                updateAgentWorkingCardState(assistantCard, raw);

                // Update stats tag
                tvTokenBadge.setText(String.format(Locale.getDefault(), "%.1fs // %d TOKENS", elapsedSeconds, totalTokens));
                tvTokenBadge.setTextColor(getResources().getColor(R.color.blue_accent, null));

                // Set timestamp and make action pills visible
                tvAssistantTime.setText(timeFormat.format(new Date()));

                // Post completed notification if the app is in background
                if (!isActivityVisible) {
                    MonarchNotificationHelper.postChatCompletedNotification(MainActivity.this, raw);
                }

                if (btnCopy != null) {
                    btnCopy.setVisibility(View.VISIBLE);
                    // The listeners are set on completion, so the copy, speak and share pills act
                    // on the finished text. Copy uses the stripped text; speak and share use the
                    // raw text.
                    btnCopy.setOnClickListener(v -> {
                        triggerHaptic();
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("Monarch AI Output", cleaned));
                        Toast.makeText(MainActivity.this, "Copied response to clipboard", Toast.LENGTH_SHORT).show();
                    });
                }

                if (btnSpeak != null) {
                    btnSpeak.setVisibility(View.VISIBLE);
                    btnSpeak.setOnClickListener(v -> {
                        triggerHaptic();
                        speakText(raw, btnSpeak);
                    });
                }

                if (btnShare != null) {
                    btnShare.setVisibility(View.VISIBLE);
                    btnShare.setOnClickListener(v -> shareResponseText(raw));
                }

                scrollChatDown();
            }

            @Override
            public void onError(String error) {
                // The connection pool is evicted before the fallback request, so the next request
                // opens new connections instead of reusing pooled ones.
                if (client != null) {
                    client.evictConnectionPool();
                }
                tvTokenBadge.setText("CONNECTED");
                tvTokenBadge.setTextColor(getResources().getColor(R.color.blue_accent, null));
                LinearLayout layoutAgentWorkingCard = assistantCard.findViewById(R.id.layoutAgentWorkingCard);
                if (layoutAgentWorkingCard != null) layoutAgentWorkingCard.setVisibility(View.GONE);

                // The conversation id is captured before the fallback runs. The retry decision
                // below depends on whether a conversation existed when the stream failed.
                String staleId = currentConversationId;

                // Fallback to a non-streaming request on the same conversation
                acquireWakeLock();
                MonarchNotificationHelper.postOngoingChatNotification(MainActivity.this, promptToDispatch);

                // The fallback is a non-streaming request for the same prompt and conversation. It
                // reuses the same card and views, so its result replaces whatever the stream had
                // shown.
                client.dispatchChat(promptToDispatch, staleId, currentMode, currentEffort, currentModel, currentWorkspace, new MonarchHubClient.ChatCallback() {
                    @Override
                    public void onSuccess(String finalResponse, String conversationId, double elapsed, long tokens, List<String> thoughts, List<String> toolOutputs) {
                        isGenerating = false;
                        releaseWakeLock();
                        MonarchNotificationHelper.cancelOngoingChatNotification(MainActivity.this);
                        btnSendChat.setEnabled(true);
                        if (btnStopGeneration != null) btnStopGeneration.setVisibility(View.GONE);

                        if (conversationId != null && !conversationId.isEmpty()) {
                            currentConversationId = conversationId;
                            getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit().putString("last_conversation_id", conversationId).apply();
                            updateActiveSessionDisplay(conversationId);
                        }

                        String cleaned = MessageDispatchAction.stripDispatchTags(finalResponse);
                        // Unlike the streaming path, an empty stripped result here falls back to
                        // the unstripped response instead of a placeholder.
                        safeRenderMarkdown(tvAssistantText, cleaned.isEmpty() ? finalResponse : cleaned);

                        bindDispatchCard(assistantCard, finalResponse);

                        // Interactive Agent Working Card & Status Line
                        updateAgentWorkingCardState(assistantCard, finalResponse);

                        tvTokenBadge.setText(String.format(Locale.getDefault(), "%.1fs // %d TOKENS", elapsed, tokens));
                        tvTokenBadge.setTextColor(getResources().getColor(R.color.blue_accent, null));
                        tvAssistantTime.setText(timeFormat.format(new Date()));

                        if (!isActivityVisible) {
                            MonarchNotificationHelper.postChatCompletedNotification(MainActivity.this, finalResponse);
                        }

                        if (btnCopy != null) {
                            btnCopy.setVisibility(View.VISIBLE);
                            btnCopy.setOnClickListener(v -> {
                                triggerHaptic();
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText("Monarch AI Output", cleaned));
                                Toast.makeText(MainActivity.this, "Copied response", Toast.LENGTH_SHORT).show();
                            });
                        }

                        if (btnSpeak != null) {
                            btnSpeak.setVisibility(View.VISIBLE);
                            btnSpeak.setOnClickListener(v -> {
                                triggerHaptic();
                                speakText(finalResponse, btnSpeak);
                            });
                        }

                        if (btnShare != null) {
                            btnShare.setVisibility(View.VISIBLE);
                            btnShare.setOnClickListener(v -> shareResponseText(finalResponse));
                        }

                        scrollChatDown();
                    }

                    @Override
                    public void onError(String error2) {
                        if (client != null) {
                            client.evictConnectionPool();
                        }

                        // Stale or locked session: retry once on a fresh conversation
                        if (staleId != null && !staleId.isEmpty()) {
                            // The saved id is cleared before retrying, so a failed retry or a
                            // restart does not fall back to the same conversation.
                            currentConversationId = null;
                            getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit().remove("last_conversation_id").apply();
                            updateActiveSessionDisplay("RECOVERING SESSION...");
                            tvAssistantText.setText("Active session was locked or stale. Automatically resuming on fresh channel...");
                            acquireWakeLock();
                            MonarchNotificationHelper.postOngoingChatNotification(MainActivity.this, promptToDispatch);

                            client.dispatchChat(promptToDispatch, null, currentMode, currentEffort, currentModel, currentWorkspace, new MonarchHubClient.ChatCallback() {
                                @Override
                                public void onSuccess(String retryResponse, String conversationId, double elapsed, long tokens, List<String> thoughts, List<String> toolOutputs) {
                                    isGenerating = false;
                                    releaseWakeLock();
                                    MonarchNotificationHelper.cancelOngoingChatNotification(MainActivity.this);
                                    btnSendChat.setEnabled(true);
                                    if (btnStopGeneration != null) btnStopGeneration.setVisibility(View.GONE);

                                    if (conversationId != null && !conversationId.isEmpty()) {
                                        currentConversationId = conversationId;
                                        getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit().putString("last_conversation_id", conversationId).apply();
                                        updateActiveSessionDisplay(conversationId);
                                    }

                                    String cleaned = MessageDispatchAction.stripDispatchTags(retryResponse);
                                    safeRenderMarkdown(tvAssistantText, cleaned.isEmpty() ? retryResponse : cleaned);

                                    bindDispatchCard(assistantCard, retryResponse);
                                    updateAgentWorkingCardState(assistantCard, retryResponse);

                                    tvTokenBadge.setText(String.format(Locale.getDefault(), "%.1fs // %d TOKENS", elapsed, tokens));
                                    tvTokenBadge.setTextColor(getResources().getColor(R.color.blue_accent, null));
                                    tvAssistantTime.setText(timeFormat.format(new Date()));

                                    if (!isActivityVisible) {
                                        MonarchNotificationHelper.postChatCompletedNotification(MainActivity.this, retryResponse);
                                    }

                                    if (btnCopy != null) {
                                        btnCopy.setVisibility(View.VISIBLE);
                                        btnCopy.setOnClickListener(v -> {
                                            triggerHaptic();
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboard.setPrimaryClip(ClipData.newPlainText("Monarch AI Output", cleaned));
                                            Toast.makeText(MainActivity.this, "Copied response", Toast.LENGTH_SHORT).show();
                                        });
                                    }

                                    if (btnSpeak != null) {
                                        btnSpeak.setVisibility(View.VISIBLE);
                                        btnSpeak.setOnClickListener(v -> {
                                            triggerHaptic();
                                            speakText(retryResponse, btnSpeak);
                                        });
                                    }

                                    if (btnShare != null) {
                                        btnShare.setVisibility(View.VISIBLE);
                                        btnShare.setOnClickListener(v -> shareResponseText(retryResponse));
                                    }

                                    scrollChatDown();
                                }

                                @Override
                                public void onError(String error3) {
                                    isGenerating = false;
                                    releaseWakeLock();
                                    MonarchNotificationHelper.cancelOngoingChatNotification(MainActivity.this);
                                    btnSendChat.setEnabled(true);
                                    if (btnStopGeneration != null) btnStopGeneration.setVisibility(View.GONE);

                                    // Every final error clears the current and saved conversation
                                    // id, so the next send starts a new conversation.
                                    currentConversationId = null;
                                    getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit().remove("last_conversation_id").apply();
                                    updateActiveSessionDisplay(null);

                                    // The error text is shown in the card itself, the badge turns
                                    // red, and the working card is hidden.
                                    safeRenderMarkdown(tvAssistantText, "Execution Error:\n" + error3);
                                    tvTokenBadge.setText("ERROR");
                                    tvTokenBadge.setTextColor(getResources().getColor(R.color.red_accent, null));
                                    LinearLayout layoutAgentWorkingCard3 = assistantCard.findViewById(R.id.layoutAgentWorkingCard);
                                    if (layoutAgentWorkingCard3 != null) layoutAgentWorkingCard3.setVisibility(View.GONE);
                                }
                            });
                            // This return keeps the no-retry error handling below from running
                            // after a retry has been started.
                            return;
                        }

                        isGenerating = false;
                        releaseWakeLock();
                        MonarchNotificationHelper.cancelOngoingChatNotification(MainActivity.this);
                        btnSendChat.setEnabled(true);
                        if (btnStopGeneration != null) btnStopGeneration.setVisibility(View.GONE);

                        currentConversationId = null;
                        getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit().remove("last_conversation_id").apply();
                        updateActiveSessionDisplay(null);

                        safeRenderMarkdown(tvAssistantText, "Execution Error:\n" + error2);
                        tvTokenBadge.setText("ERROR");
                        tvTokenBadge.setTextColor(getResources().getColor(R.color.red_accent, null));
                        LinearLayout layoutAgentWorkingCard2 = assistantCard.findViewById(R.id.layoutAgentWorkingCard);
                        if (layoutAgentWorkingCard2 != null) layoutAgentWorkingCard2.setVisibility(View.GONE);
                    }
                });
            }
        });
    }
}

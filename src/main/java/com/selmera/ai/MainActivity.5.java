package com.selmera.ai;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    // Components
    MonarchHubClient client;
    private LinearLayout cardWelcome;
    private ScrollView scrollChatView;
    private LinearLayout layoutChatContainer;

    // TTS Instance
    private TextToSpeech tts;
    private String currentAgentTag = null;
    private boolean ttsReady = false;
    private TextView currentlySpeakingButton = null;
    private MediaPlayer mediaPlayer = null;

    // Time formatter
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private void addUserMessageView(String text) {
        // The welcome card is hidden on the first user message and is never shown again here.
        cardWelcome.setVisibility(View.GONE);

        View view = LayoutInflater.from(this).inflate(R.layout.item_chat_message, layoutChatContainer, false);
        view.findViewById(R.id.layoutAssistantCard).setVisibility(View.GONE);
        
        LinearLayout layoutUserBubble = view.findViewById(R.id.layoutUserBubble);
        layoutUserBubble.setVisibility(View.VISIBLE);

        TextView tvUserText = view.findViewById(R.id.tvUserText);
        TextView tvUserTime = view.findViewById(R.id.tvUserTime);

        View.OnClickListener copyUserTextAction = v -> {
            triggerHaptic();
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // The clipboard receives the original text, not the masked version shown in the
                // bubble.
                android.content.ClipData clip = android.content.ClipData.newPlainText("Monarch Directive", text);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(MainActivity.this, "Copied directive to clipboard", Toast.LENGTH_SHORT).show();
            }
        };

        View btnCopyUser = view.findViewById(R.id.btnCopyUserPrompt);
        if (btnCopyUser != null) {
            btnCopyUser.setOnClickListener(copyUserTextAction);
        }
        // A long press returns true so it is consumed and does not also trigger a click on the
        // bubble.
        layoutUserBubble.setOnLongClickListener(v -> {
            copyUserTextAction.onClick(v);
            return true;
        });
        
        // Only the displayed text is masked. The clipboard action above copies the raw text.
        tvUserText.setText(sanitizeIpAddresses(text));
        tvUserTime.setText(timeFormat.format(new Date()));

        layoutChatContainer.addView(view);
        scrollChatDown();
    }

    private View addAssistantPlaceholderView(String loadingText) {
        View view = LayoutInflater.from(this).inflate(R.layout.item_chat_message, layoutChatContainer, false);
        view.findViewById(R.id.layoutUserBubble).setVisibility(View.GONE);
        
        LinearLayout layoutAssistantCard = view.findViewById(R.id.layoutAssistantCard);
        layoutAssistantCard.setVisibility(View.VISIBLE);

        TextView tvAssistantText = view.findViewById(R.id.tvAssistantText);
        TextView tvAssistantTime = view.findViewById(R.id.tvAssistantTime);

        tvAssistantText.setText(loadingText);
        tvAssistantTime.setText(timeFormat.format(new Date()));

        // ── THINKING / REASONING CARD INITIALIZATION ──
        LinearLayout layoutThinkingCard = view.findViewById(R.id.layoutThinkingCard);
        TextView tvThinkingHeader = view.findViewById(R.id.tvThinkingHeader);
        TextView tvThinkingContent = view.findViewById(R.id.tvThinkingContent);
        View btnCopyThinking = view.findViewById(R.id.btnCopyThinking);

        View.OnClickListener toggleThinkingClick = v -> {
            triggerHaptic();
            int currentVisibility = tvThinkingContent.getVisibility();
            boolean isVisible = currentVisibility == View.VISIBLE;
            tvThinkingContent.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            // Both arrows are stripped before one is appended, so repeated toggles never pile up
            // markers. "▴" marks the open state and "▾" the collapsed one.
            String currentText = tvThinkingHeader.getText().toString().replace(" ▾", "").replace(" ▴", "");
            tvThinkingHeader.setText(currentText + (isVisible ? " ▾" : " ▴"));
        };

        tvThinkingHeader.setOnClickListener(toggleThinkingClick);
        layoutThinkingCard.setOnClickListener(toggleThinkingClick);

        if (btnCopyThinking != null) {
            btnCopyThinking.setOnClickListener(v -> {
                triggerHaptic();
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Monarch Reasoning", tvThinkingContent.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(MainActivity.this, "Copied reasoning to clipboard", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // ── TOOLS CALLING CARD INITIALIZATION ──
        LinearLayout layoutToolsCard = view.findViewById(R.id.layoutToolsCard);
        TextView tvToolsHeader = view.findViewById(R.id.tvToolsHeader);
        TextView tvToolsContent = view.findViewById(R.id.tvToolsContent);
        View btnCopyTools = view.findViewById(R.id.btnCopyTools);

        View.OnClickListener toggleToolsClick = v -> {
            triggerHaptic();
            int currentVisibility = tvToolsContent.getVisibility();
            boolean isVisible = currentVisibility == View.VISIBLE;
            tvToolsContent.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            String currentText = tvToolsHeader.getText().toString().replace(" ▾", "").replace(" ▴", "");
            tvToolsHeader.setText(currentText + (isVisible ? " ▾" : " ▴"));
        };

        tvToolsHeader.setOnClickListener(toggleToolsClick);
        layoutToolsCard.setOnClickListener(toggleToolsClick);

        if (btnCopyTools != null) {
            btnCopyTools.setOnClickListener(v -> {
                triggerHaptic();
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Monarch Tool Execution", tvToolsContent.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(MainActivity.this, "Copied tool output to clipboard", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // ── AGENT AT WORK CARD INITIALIZATION ──
        LinearLayout layoutAgentWorkingCard = view.findViewById(R.id.layoutAgentWorkingCard);
        TextView tvWorkingAgentTitle = view.findViewById(R.id.tvWorkingAgentTitle);
        TextView tvWorkingAgentBadge = view.findViewById(R.id.tvWorkingAgentBadge);
        TextView tvWorkingAgentPrompt = view.findViewById(R.id.tvWorkingAgentPrompt);
        View btnCheckAgentStatus = view.findViewById(R.id.btnCheckAgentStatus);
        View btnViewAgentFleet = view.findViewById(R.id.btnViewAgentFleet);

        if (layoutAgentWorkingCard != null) {
            layoutAgentWorkingCard.setVisibility(View.VISIBLE);
            // The agent card is shown on every new placeholder. updateAgentWorkingCardState later
            // hides it when the reply text does not look like a delegation.
            String targetAgent = (currentAgentTag != null) ? currentAgentTag : "Auto Fleet";
            if (tvWorkingAgentTitle != null) tvWorkingAgentTitle.setText("⚡ AGENT AT WORK: " + targetAgent);
            if (tvWorkingAgentBadge != null) {
                tvWorkingAgentBadge.setText("EXECUTING WORKFLOW");
                tvWorkingAgentBadge.setTextColor(getResources().getColor(R.color.emerald_online, null));
                tvWorkingAgentBadge.setBackgroundResource(R.drawable.bg_badge_emerald);
            }
            if (tvWorkingAgentPrompt != null) tvWorkingAgentPrompt.setText("Autonomous fleet agent is analyzing directive & sorting tasks...");
            if (btnViewAgentFleet != null) {
                btnViewAgentFleet.setOnClickListener(v -> {
                    triggerHaptic();
                    showFleetAgentsDialog();
                });
            }
            if (btnCheckAgentStatus != null) {
                btnCheckAgentStatus.setOnClickListener(v -> {
                    triggerHaptic();
                    // The status probe gets this message's own view, so results land in this card
                    // and not in the newest one.
                    checkLiveAgentStatusInChat(view);
                });
            }
        }

        // Long press on the assistant card copies the response text
        layoutAssistantCard.setOnLongClickListener(v -> {
            triggerHaptic();
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                android.content.ClipData clip = android.content.ClipData.newPlainText("Monarch AI Output", tvAssistantText.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(MainActivity.this, "Copied response to clipboard", Toast.LENGTH_SHORT).show();
            }
            return true;
        });

        layoutChatContainer.addView(view);
        scrollChatDown();
        return view;
    }

    private void scrollChatDown() {
        // The scroll is posted because the view that was just added has not been laid out yet.
        // Scrolling at once would stop short of it.
        scrollChatView.post(() -> scrollChatView.fullScroll(ScrollView.FOCUS_DOWN));
    }

    private void scrollChatDownIfNearBottom() {
        if (scrollChatView == null) return;
        // The measurement is posted so it reads the layout after pending changes are applied.
        // Measuring right away would use heights from before the new content.
        scrollChatView.post(() -> {
            int scrollY = scrollChatView.getScrollY();
            int height = scrollChatView.getHeight();
            View child = scrollChatView.getChildAt(0);
            if (child != null) {
                int scrollBottom = child.getBottom() - (scrollY + height);
                // Auto-scroll happens only when the view is within 350 px of the end, so a user
                // reading older messages is not pulled down by streaming updates.
                if (scrollBottom < 350) {
                    scrollChatView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        });
    }

    private void initTts() {
        try {
            // The listener may run after the constructor returns, so ttsReady guards every use of
            // the engine rather than checking tts alone.
            tts = new TextToSpeech(this, status -> {
                if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(Locale.US);
                    // Any other result from setLanguage, including a country or variant fallback,
                    // counts as usable.
                    if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                        ttsReady = true;
                        tts.setPitch(1.0f);
                        tts.setSpeechRate(1.05f);
                    }
                }
            });

            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {}

                @Override
                public void onDone(String utteranceId) {
                    // Progress callbacks arrive off the main thread, and resetTtsButton changes
                    // views, so it is posted to the UI thread.
                    runOnUiThread(() -> resetTtsButton());
                }

                @Override
                public void onError(String utteranceId) {
                    runOnUiThread(() -> resetTtsButton());
                }
            });
        } catch (Exception e) {
            // TTS engine not supported / failed
        }
    }

    private void resetTtsButton() {
        // A null check makes this safe to call repeatedly. Both the completion paths and stopTts
        // may reach it for the same utterance.
        if (currentlySpeakingButton != null) {
            currentlySpeakingButton.setText("Speak");
            currentlySpeakingButton.setTextColor(getResources().getColor(R.color.accent_indigo, null));
            currentlySpeakingButton = null;
        }
    }

    private void stopTts() {
        // Release is attempted even when the player is not playing, because a player still
        // preparing must also be freed. The field is nulled even if stop or release throws.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
        }
        resetTtsButton();
    }

    private void speakText(String cleanText, TextView btn) {
        if (btn == null) return;

        // Tapping the button of the message that is currently playing stops playback
        boolean isMediaPlayerPlaying = (mediaPlayer != null && mediaPlayer.isPlaying());
        boolean isTtsSpeaking = (tts != null && tts.isSpeaking());
        // Only a second tap on the same message's button stops playback. A tap on a different
        // message falls through, stops whatever is playing and starts the new text.
        if ((isMediaPlayerPlaying || isTtsSpeaking) && currentlySpeakingButton == btn) {
            stopTts();
            return;
        }

        // Stop / reset any active playback first
        stopTts();
        // The button is recorded before playback begins because resetTtsButton, called from every
        // completion and error path, restores only currentlySpeakingButton.
        currentlySpeakingButton = btn;
        btn.setText("Stop");
        btn.setTextColor(getResources().getColor(R.color.amber_accent, null));

        // Strip Markdown so it is not read aloud
        String cleanContent = sanitizeMarkdownForSpeech(cleanText);
        // The cap is counted after Markdown is stripped, so the limit applies to the words that
        // are actually spoken. With 3000 spoken characters, 2500 are kept and "..." is added.
        if (cleanContent.length() > 2500) {
            cleanContent = cleanContent.substring(0, 2500) + "..."; // Cap the spoken length
        }
        final String finalSpokenText = cleanContent;

        // Neural TTS stream served through the hub client
        if (client != null) {
            try {
                String ttsUrl = client.getTtsUrl(finalSpokenText, "en-US-AndrewNeural");
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioAttributes(new android.media.AudioAttributes.Builder()
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .build());
                
                mediaPlayer.setDataSource(ttsUrl);
                // Playback starts only once async preparation finishes. Calling start before that
                // point would fail on a streamed source.
                mediaPlayer.setOnPreparedListener(mp -> {
                    mp.start();
                });
                mediaPlayer.setOnCompletionListener(mp -> {
                    runOnUiThread(this::resetTtsButton);
                    try {
                        mp.release();
                    } catch (Exception ignored) {}
                    mediaPlayer = null;
                });
                // The error listener returns true, so the completion listener does not also fire.
                // The player is released here and the local engine speaks the same capped text
                // instead.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    try {
                        mp.release();
                    } catch (Exception ignored) {}
                    mediaPlayer = null;
                    // Fall back to the local TTS engine if the neural stream fails
                    runOnUiThread(() -> {
                        if (tts != null && ttsReady) {
                            Bundle ttsParams = new Bundle();
                            ttsParams.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MonarchResponse_" + System.currentTimeMillis());
                            tts.speak(finalSpokenText, TextToSpeech.QUEUE_FLUSH, ttsParams, ttsParams.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
                        } else {
                            resetTtsButton();
                        }
                    });
                    return true;
                });
                mediaPlayer.prepareAsync();
                // Returning here skips the local engine, so both voices never play at once. The
                // local engine is reached only through the error listener or the catch below.
                return;
            } catch (Exception e) {
                // Fall through to the local TTS engine below
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.release();
                    } catch (Exception ignored) {}
                    mediaPlayer = null;
                }
            }
        }

        // Local TTS engine fallback
        if (tts != null && ttsReady) {
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MonarchResponse_" + System.currentTimeMillis());
            tts.speak(finalSpokenText, TextToSpeech.QUEUE_FLUSH, params, params.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
        } else {
            // ttsReady becomes true only inside the asynchronous init callback, and only after the
            // US locale is accepted. A tap before then, or on a device without US voice data, ends
            // here.
            Toast.makeText(this, "Speech engine initializing...", Toast.LENGTH_SHORT).show();
            resetTtsButton();
        }
    }

    private String sanitizeMarkdownForSpeech(String markdownText) {
        if (markdownText == null) return "";
        String txt = markdownText;
        // 1. Remove code blocks (```code```)
        txt = txt.replaceAll("```[\\s\\S]*?```", " [code block omitted] ");
        // 2. Remove single-backtick inline code
        txt = txt.replaceAll("`([^`]+)`", "$1");
        // 3. Remove image tags ![alt](url)
        txt = txt.replaceAll("!\\[[^\\]]*\\]\\([^\\)]+\\)", "");
        // 4. Remove link tags but keep content [text](url) -> text
        txt = txt.replaceAll("\\[([^\\]]+)\\]\\([^\\)]+\\)", "$1");
        // 5. Remove headers Markdown symbols (e.g. #, ##, ###)
        txt = txt.replaceAll("#{1,6}\\s+", "");
        // 6. Remove all adjacent asterisks or underscores/tildes used for bold, italic, strikethrough
        txt = txt.replaceAll("[*_~]{1,3}", "");
        // 7. Remove block quote symbols (e.g., > at start of line or ">" tag)
        txt = txt.replaceAll("(^|\\n)>\\s*", " ");
        // 8. Remove dividers/horizontal rules (e.g. --- or ___)
        txt = txt.replaceAll("[-*_]{3,}", " ");
        // 9. Clean up multiple spaces or trailing/leading weirdness
        txt = txt.replaceAll("\\s+", " ").trim();
        return txt;
    }

    private void shareResponseText(String text) {
        // Blank or null text does nothing, so no empty share sheet is opened.
        if (text == null || text.trim().isEmpty()) return;
        triggerHaptic();
        try {
            android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            shareIntent.setType("text/plain");
            startActivity(android.content.Intent.createChooser(shareIntent, "Share Monarch AI Directive"));
        } catch (Exception e) {
            Toast.makeText(this, "Could not open share sheet: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateAgentWorkingCardState(View bubbleView, String text) {
        if (bubbleView == null) return;
        LinearLayout layoutAgentWorkingCard = bubbleView.findViewById(R.id.layoutAgentWorkingCard);
        TextView tvWorkingAgentTitle = bubbleView.findViewById(R.id.tvWorkingAgentTitle);
        TextView tvWorkingAgentBadge = bubbleView.findViewById(R.id.tvWorkingAgentBadge);
        TextView tvWorkingAgentPrompt = bubbleView.findViewById(R.id.tvWorkingAgentPrompt);
        ProgressBar pbAgentWorking = bubbleView.findViewById(R.id.pbAgentWorking);

        // Detection is a keyword match on the reply text, so any reply that contains one of these
        // phrases shows the card, whether or not an agent was really dispatched.
        boolean isDelegating = isAgentDelegationResponse(text);
        if (isDelegating) {
            if (layoutAgentWorkingCard != null) {
                layoutAgentWorkingCard.setVisibility(View.VISIBLE);
                String targetAgent = (currentAgentTag != null) ? currentAgentTag : "Fleet Agent";
                if (tvWorkingAgentTitle != null) tvWorkingAgentTitle.setText("⚡ AGENT AT WORK: " + targetAgent);
                if (tvWorkingAgentBadge != null) {
                    tvWorkingAgentBadge.setText("TASK IN PROGRESS");
                    tvWorkingAgentBadge.setTextColor(getResources().getColor(R.color.amber_accent, null));
                    tvWorkingAgentBadge.setBackgroundResource(R.drawable.bg_badge_amber);
                }
                if (tvWorkingAgentPrompt != null) {
                    tvWorkingAgentPrompt.setText("Agent is sorting this task and executing autonomous workflows. Tap 'Check Status' below for live telemetry.");
                }
                if (pbAgentWorking != null) {
                    pbAgentWorking.setIndeterminate(true);
                }
            }
        } else {
            if (layoutAgentWorkingCard != null) {
                layoutAgentWorkingCard.setVisibility(View.GONE);
            }
        }
    }

    private boolean isAgentDelegationResponse(String text) {
        if (text == null || text.trim().isEmpty()) return false;
        // Locale.ROOT keeps lowercasing independent of the device language. Under some locales,
        // such as Turkish, "I" would otherwise lowercase to a different character.
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        // "in the background" already covers "running in the background", so the longer phrase
        // adds no extra matches.
        return lower.contains("sorting the task") ||
               lower.contains("sorting this task") ||
               lower.contains("sort the task") ||
               lower.contains("sorting out") ||
               lower.contains("will get back") ||
               lower.contains("getting back to you") ||
               lower.contains("get back to you") ||
               lower.contains("delegated to") ||
               lower.contains("delegating to") ||
               lower.contains("dispatched to") ||
               lower.contains("subagent") ||
               lower.contains("agent is working") ||
               lower.contains("agent is currently working") ||
               lower.contains("agent at work") ||
               lower.contains("task in progress") ||
               lower.contains("running in the background") ||
               lower.contains("in the background") ||
               lower.contains("background task");
    }

    private void checkLiveAgentStatusInChat(View bubbleView) {
        if (bubbleView == null) return;
        TextView tvWorkingAgentPrompt = bubbleView.findViewById(R.id.tvWorkingAgentPrompt);
        TextView tvWorkingAgentBadge = bubbleView.findViewById(R.id.tvWorkingAgentBadge);
        if (tvWorkingAgentPrompt != null) tvWorkingAgentPrompt.setText("Probing Sovereign Mesh agent fleet status...");

        client.getFleetAgents(new MonarchHubClient.FleetAgentsCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                int activeCount = data.optInt("active_count", 0);
                JSONArray tasks = data.optJSONArray("active_tasks");
                
                String status = "Fleet is synchronized and awaiting new instructions.";
                // With no task list, or an empty one, the default "synchronized" message is kept
                // even when active_count is greater than zero.
                if (tasks != null && tasks.length() > 0) {
                    JSONObject firstTask = tasks.optJSONObject(0);
                    String process = (firstTask != null) ? firstTask.optString("process", "Task in progress") : "Task in progress";
                    // The process text is cut to 70 characters plus "...". For example, a
                    // 100-character process shows its first 70.
                    status = activeCount + " agent task(s) active: " + (process.length() > 70 ? process.substring(0, 70) + "..." : process);
                }

                if (tvWorkingAgentBadge != null) {
                    tvWorkingAgentBadge.setText(activeCount > 0 ? "ACTIVE (" + activeCount + ")" : "FLEET READY");
                    tvWorkingAgentBadge.setTextColor(getResources().getColor(activeCount > 0 ? R.color.amber_accent : R.color.emerald_online, null));
                    tvWorkingAgentBadge.setBackgroundResource(activeCount > 0 ? R.drawable.bg_badge_amber : R.drawable.bg_badge_emerald);
                }
                if (tvWorkingAgentPrompt != null) tvWorkingAgentPrompt.setText(status);
                Toast.makeText(MainActivity.this, activeCount > 0 ? "Verified " + activeCount + " agent tasks in progress" : "All agent tasks sorted and complete", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {
                // Errors pass through sanitizeIpAddresses before display, as user text does on
                // screen. The copied and shared text is not masked.
                if (tvWorkingAgentPrompt != null) tvWorkingAgentPrompt.setText("Notice: " + sanitizeIpAddresses(error));
            }
        });
    }
}

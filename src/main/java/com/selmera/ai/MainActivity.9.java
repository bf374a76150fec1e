package com.selmera.ai;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    MonarchHubClient client;

    // Views
    private EditText etTerminalCmd;
    private TextView tvTerminalConsole, tvTermStatus;
    private ScrollView scrollTerminal;
    private final List<String> termHistory = new ArrayList<>();
    private int termHistoryIndex = -1;

    // Chat
    private LinearLayout layoutChatContainer, cardWelcome;
    private String currentConversationId = null;

    // Toolbar
    private ImageButton btnHeaderSessions;
    private String currentWorkspace = "/home/devuser";

    // Time format
    private final SimpleDateFormat timeFormat =
            new SimpleDateFormat("HH:mm", Locale.getDefault());

    // ── Terminal Tab ──────────────────────────────────────────────────────────

    private void runPresetCommand(String cmd) {
        etTerminalCmd.setText(cmd);
        execTerminalCommand();
    }

    /**
     * Moves through termHistory; termHistoryIndex equals termHistory.size() after a run, meaning
     * "past the newest entry", and -1 only before any command has run. A negative dir steps toward
     * older entries and a positive one toward newer entries.
     */
    private void cycleTerminalHistory(int dir) {
        if (termHistory.isEmpty()) return;
        if (dir < 0) { // Up
            // Up stops at index 0 instead of wrapping. From the past-the-end position (size), the
            // index drops to size - 1, so the first Up shows the newest command.
            if (termHistoryIndex > 0) termHistoryIndex--;
            else if (termHistoryIndex == -1) termHistoryIndex = termHistory.size() - 1;
            etTerminalCmd.setText(termHistory.get(termHistoryIndex));
            // Puts the cursor at the end of the recalled command so the user can add to it.
            etTerminalCmd.setSelection(etTerminalCmd.getText().length());
        } else { // Down
            // Down while already on the newest entry, or while the index is -1, goes back to
            // past-the-end and clears the input, like a shell's blank prompt.
            if (termHistoryIndex < termHistory.size() - 1 && termHistoryIndex != -1) {
                termHistoryIndex++;
                etTerminalCmd.setText(termHistory.get(termHistoryIndex));
                etTerminalCmd.setSelection(etTerminalCmd.getText().length());
            } else {
                termHistoryIndex = termHistory.size();
                etTerminalCmd.setText("");
            }
        }
    }

    /**
     * Parses ANSI color codes typical of terminal logic (like codes '..[31m'
     * for red) and converts them into styled SpannableStringBuilder. Strips away
     * any other non-color escape control codes.
     */
    private CharSequence renderAnsiForMobile(String text) {
        if (text == null) return "";
        // Text with no ESC[ sequence is returned as is, without building spans.
        if (!text.contains("\u001B[")) return text;
        
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // This regex matches ANSI SGR (color/style) sequences
        Pattern ansiPattern = Pattern.compile("\u001B\\[([0-9;]*)m");
        Matcher matcher = ansiPattern.matcher(text);
        
        int lastEnd = 0;
        // Style state lasts across matches within one call only. Each streamed chunk starts
        // unstyled, so a colour opened in one chunk does not carry into the next.
        Integer activeColor = null;
        boolean activeBold = false;
        
        while (matcher.find()) {
            int start = matcher.start();
            if (start > lastEnd) {
                // Text block since the last tag
                String plainText = text.substring(lastEnd, start);
                
                // Strip other CSI escape codes
                String cleanText = plainText.replaceAll("\u001B\\[[0-9;?]*[A-Za-z]", "");
                
                int offset = builder.length();
                builder.append(cleanText);
                int newLength = builder.length();
                
                // Spans are set only over non-empty appended text, because stripping escapes can
                // leave nothing to style.
                if (activeColor != null && newLength > offset) {
                    builder.setSpan(new ForegroundColorSpan(activeColor), offset, newLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (activeBold && newLength > offset) {
                    builder.setSpan(new StyleSpan(Typeface.BOLD), offset, newLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            
            String group = matcher.group(1);
            // An empty parameter list (ESC[m) resets like ESC[0m. For example, "ESC[1;31mERR ESC[m
            // ok" gives "ERR " in bold red and " ok" in plain text.
            if (group == null || group.isEmpty() || "0".equals(group)) {
                activeColor = null;
                activeBold = false;
            } else {
                String[] params = group.split(";");
                for (String p : params) {
                    // Parameters apply left to right, so "1;0" ends up reset. Codes not listed,
                    // such as background colours, are ignored and leave the current state as it
                    // is.
                    switch (p) {
                        case "0": activeColor = null; activeBold = false; break;
                        case "1": activeBold = true; break;
                        case "31": activeColor = 0xFFF87171; break; // Red
                        case "32": activeColor = 0xFF4ADE80; break; // Green
                        case "33": activeColor = 0xFFFBBF24; break; // Yellow
                        case "34": activeColor = 0xFF60A5FA; break; // Blue
                        case "35": activeColor = 0xFFC084FC; break; // Purple/Magenta
                        case "36": activeColor = 0xFF38BDF8; break; // Cyan
                        case "37": activeColor = 0xFFF3F4F6; break; // White
                        case "90": activeColor = 0xFF9CA3AF; break; // Dark Gray
                        case "91": activeColor = 0xFFFCA5A5; break; // Bright Red
                        case "92": activeColor = 0xFF86EFAC; break; // Bright Green
                        case "93": activeColor = 0xFFFDE047; break; // Bright Yellow
                        case "94": activeColor = 0xFF93C5FD; break; // Bright Blue
                        case "96": activeColor = 0xFF67E8F9; break; // Bright Cyan
                    }
                }
            }
            lastEnd = matcher.end();
        }
        
        // Text after the last SGR match still needs the same stripping and styling as the text
        // between matches.
        if (lastEnd < text.length()) {
            String remaining = text.substring(lastEnd);
            String cleanText = remaining.replaceAll("\u001B\\[[0-9;?]*[A-Za-z]", "");
            
            int offset = builder.length();
            builder.append(cleanText);
            int newLength = builder.length();
            
            if (activeColor != null && newLength > offset) {
                builder.setSpan(new ForegroundColorSpan(activeColor), offset, newLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (activeBold && newLength > offset) {
                builder.setSpan(new StyleSpan(Typeface.BOLD), offset, newLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        
        return builder;
    }

    private void abortTerminalCommand() {
        client.abortTerminal();
        tvTerminalConsole.append("\n^C [Stream terminated by user]\n");
        // The scroll is posted so it runs after the appended text has been laid out; an immediate
        // scroll would miss the new last line.
        scrollTerminal.post(() -> scrollTerminal.fullScroll(View.FOCUS_DOWN));
        
        if (tvTermStatus != null) {
            tvTermStatus.setText("● IDLE");
            tvTermStatus.setTextColor(getResources().getColor(R.color.text_subtle, null));
        }
    }

    private void execTerminalCommand() {
        String cmd = etTerminalCmd.getText().toString().trim();
        if (cmd.isEmpty()) return;

        // Add to command history
        if (termHistory.isEmpty() || !termHistory.get(termHistory.size() - 1).equals(cmd)) {
            termHistory.add(cmd);
            // History is capped at 50 entries, and the oldest is dropped first.
            if (termHistory.size() > 50) termHistory.remove(0);
        }
        // The index goes to past-the-end so the next Up recalls this command.
        termHistoryIndex = termHistory.size();
        
        // The input is cleared before streaming starts, so the prompt line below echoes the
        // command that was taken rather than the live field.
        etTerminalCmd.setText("");

        tvTerminalConsole.append("\ndevuser@host:~$ " + cmd + "\n");
        scrollTerminal.post(() -> scrollTerminal.fullScroll(View.FOCUS_DOWN));
        
        if (tvTermStatus != null) {
            tvTermStatus.setText("● STREAMING...");
            tvTermStatus.setTextColor(getResources().getColor(R.color.emerald_online, null));
        }

        // Each chunk is rendered on its own as it arrives and appended to the console; styling
        // does not span chunk boundaries.
        client.streamTerminal(cmd, currentWorkspace, new MonarchHubClient.TerminalStreamCallback() {
            @Override
            public void onChunk(String chunk) {
                CharSequence spannedChunk = renderAnsiForMobile(chunk);
                tvTerminalConsole.append(spannedChunk);
                scrollTerminal.post(() -> scrollTerminal.fullScroll(View.FOCUS_DOWN));
            }

            @Override
            public void onDone(int exitCode, long elapsedMs) {
                // Formatted as "[Exit 0 in 153ms]" for exitCode 0 and elapsedMs 153.
                String completedMsg = String.format(Locale.getDefault(), "\n[Exit %d in %dms]\n", exitCode, elapsedMs);
                tvTerminalConsole.append(completedMsg);
                scrollTerminal.post(() -> scrollTerminal.fullScroll(View.FOCUS_DOWN));
                
                if (tvTermStatus != null) {
                    tvTermStatus.setText("● IDLE");
                    tvTermStatus.setTextColor(getResources().getColor(R.color.text_subtle, null));
                }
            }

            @Override
            public void onError(String error) {
                tvTerminalConsole.append("\n" + error + "\n");
                scrollTerminal.post(() -> scrollTerminal.fullScroll(View.FOCUS_DOWN));
                
                if (tvTermStatus != null) {
                    tvTermStatus.setText("● IDLE");
                    tvTermStatus.setTextColor(getResources().getColor(R.color.text_subtle, null));
                }
            }
        });
    }

    // ── Sessions History Sheet ────────────────────────────────────────────────

    private void setupSessionsHistory() {
        btnHeaderSessions.setOnClickListener(v -> showSessionsHistorySheet());
    }

    private void showSessionsHistorySheet() {
        triggerHaptic();
        BottomSheetDialog bottomSheet = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_sessions_sheet, null);
        bottomSheet.setContentView(view);

        TextView tvCount = view.findViewById(R.id.tvSessionsSheetCount);
        Button btnNewChat = view.findViewById(R.id.btnSessionsSheetNewChat);
        EditText etSearch = view.findViewById(R.id.etSessionSearch);
        ImageButton btnClearSearch = view.findViewById(R.id.btnClearSessionSearch);
        ProgressBar pb = view.findViewById(R.id.pbSessionsLoading);
        TextView tvEmpty = view.findViewById(R.id.tvSessionsEmpty);
        LinearLayout layoutList = view.findViewById(R.id.layoutSessionsSheetList);

        btnNewChat.setOnClickListener(v -> {
            triggerHaptic();
            bottomSheet.dismiss();
            startNewSession();
        });

        // All sessions, before filtering
        final List<JSONObject> fullSessions = new ArrayList<>();
        
        // Filter function
        final Runnable filterAndRender = () -> {
            String query = etSearch != null ? etSearch.getText().toString().trim().toLowerCase(Locale.getDefault()) : "";
            layoutList.removeAllViews();
            int visibleCount = 0;
            
            for (JSONObject s : fullSessions) {
                String cid = s.optString("conversation_id", "");
                // cid is cut to 8 characters for display, or kept whole if it is shorter.
                String shortCid = cid.length() > 8 ? cid.substring(0, 8) : cid;
                String title = s.optString("title", "");
                String preview = s.optString("preview", "Session " + shortCid);
                int turns = s.optInt("turns", 1);
                
                // last_updated is used first, then updated_at, then an empty value, which is shown
                // as "Recent".
                String timeRaw = s.optString("last_updated", s.optString("updated_at", ""));
                String timeFormatted = formatTimestamp(timeRaw);
                
                // Apply query filter
                if (!query.isEmpty()) {
                    if (!cid.toLowerCase(Locale.getDefault()).contains(query) && 
                        !preview.toLowerCase(Locale.getDefault()).contains(query) && 
                        !title.toLowerCase(Locale.getDefault()).contains(query)) {
                        continue;
                    }
                }
                
                visibleCount++;
                
                final View item = LayoutInflater.from(this).inflate(R.layout.item_agy_session, layoutList, false);
                TextView tvTitle = item.findViewById(R.id.tvAgySessionTitle);
                TextView tvPreview = item.findViewById(R.id.tvAgySessionPreview);
                TextView tvSteps = item.findViewById(R.id.tvAgySessionSteps);
                TextView tvTime = item.findViewById(R.id.tvAgySessionTime);
                TextView tvActiveBadge = item.findViewById(R.id.tvAgySessionActiveBadge);
                TextView tvStat = item.findViewById(R.id.tvAgySessionStatus);
                
                // Show or hide the "Active" indicator
                boolean isCurrent = currentConversationId != null && currentConversationId.equals(cid);
                if (tvActiveBadge != null) {
                    tvActiveBadge.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
                }
                
                tvTitle.setText(title.isEmpty() ? "Session [" + shortCid + "]" : title);
                tvPreview.setText(preview);
                tvSteps.setText(turns + " TURNS");
                tvTime.setText(timeFormatted.isEmpty() ? "Recent" : timeFormatted);
                tvStat.setText("READY");
                
                item.setOnClickListener(v -> {
                    triggerHaptic();
                    bottomSheet.dismiss();
                    switchTab(0); // Switch to chat tab
                    loadSessionHistory(cid);
                });
                
                layoutList.addView(item);
            }
            
            if (tvCount != null) {
                // The count shows every saved session, not just the rows that pass the filter.
                tvCount.setText(fullSessions.size() + " SAVED");
            }
            
            if (tvEmpty != null) {
                tvEmpty.setVisibility(visibleCount == 0 ? View.VISIBLE : View.GONE);
                // The empty text names the query when a filter hid every row. Otherwise the list
                // itself is empty.
                if (visibleCount == 0 && !query.isEmpty()) {
                    tvEmpty.setText("No sessions matching '" + query + "'");
                } else if (visibleCount == 0) {
                    tvEmpty.setText("No previous sessions found.");
                }
            }
        };

        if (etSearch != null) {
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The clear button is shown only while the trimmed search text is non-empty.
                    String text = s != null ? s.toString().trim() : "";
                    if (btnClearSearch != null) {
                        btnClearSearch.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    filterAndRender.run();
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        if (btnClearSearch != null) {
            btnClearSearch.setOnClickListener(v -> {
                // Clearing the text fires onTextChanged, which hides the button and renders the
                // full list again.
                if (etSearch != null) etSearch.setText("");
            });
        }

        // Show cached sessions before the network result arrives
        List<JSONObject> cached = loadCachedSessions();
        // Cached sessions are shown at once, and the spinner is kept only when there is nothing
        // cached to show.
        if (!cached.isEmpty()) {
            fullSessions.clear();
            fullSessions.addAll(cached);
            filterAndRender.run();
            pb.setVisibility(View.GONE);
        } else {
            pb.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        }

        client.getSessions(50, new MonarchHubClient.SessionsCallback() {
            @Override
            public void onSuccess(List<JSONObject> sessions) {
                pb.setVisibility(View.GONE);
                fullSessions.clear();
                // The network result replaces the cached list completely and overwrites the cache
                // file.
                fullSessions.addAll(sessions);
                saveCachedSessions(sessions);
                filterAndRender.run();
            }

            @Override
            public void onError(String message) {
                pb.setVisibility(View.GONE);
                // On a network error the cached list stays on screen. The error goes into the
                // empty view only when nothing was cached.
                if (fullSessions.isEmpty()) {
                    Toast.makeText(MainActivity.this, "Notice: " + message, Toast.LENGTH_SHORT).show();
                    if (tvEmpty != null) {
                        tvEmpty.setVisibility(View.VISIBLE);
                        tvEmpty.setText("Notice: " + message);
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Loaded " + fullSessions.size() + " cached sessions", Toast.LENGTH_SHORT).show();
                }
            }
        });

        bottomSheet.show();
    }

    /**
     * The whole file is rewritten on each save. Write failures are ignored, so the cache may stay
     * stale.
     */
    private void saveCachedSessions(List<JSONObject> sessions) {
        if (sessions == null) return;
        try {
            JSONArray arr = new JSONArray();
            for (JSONObject s : sessions) {
                arr.put(s);
            }
            FileOutputStream fos = openFileOutput("cached_sessions.json", MODE_PRIVATE);
            fos.write(arr.toString().getBytes(StandardCharsets.UTF_8));
            fos.close();
        } catch (Exception ignored) {}
    }

    /**
     * A missing file or unreadable JSON gives an empty list. Entries in the array that are not
     * objects are skipped.
     */
    private List<JSONObject> loadCachedSessions() {
        List<JSONObject> list = new ArrayList<>();
        try {
            File file = new File(getFilesDir(), "cached_sessions.json");
            if (!file.exists()) return list;
            FileInputStream fis = openFileInput("cached_sessions.json");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = fis.read(buffer)) != -1) baos.write(buffer, 0, count);
            fis.close();
            String content = baos.toString("UTF-8");
            JSONArray arr = new JSONArray(content);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj != null) list.add(obj);
            }
        } catch (Exception ignored) {}
        return list;
    }

    private void saveSessionDetailsCache(String conversationId, JSONObject details) {
        if (conversationId == null || details == null) return;
        try {
            // Characters other than letters, digits, '_' and '-' become '_' so the id forms a
            // single plain file name.
            String cleanId = conversationId.replaceAll("[^a-zA-Z0-9_-]", "_");
            FileOutputStream fos = openFileOutput("session_detail_" + cleanId + ".json", MODE_PRIVATE);
            fos.write(details.toString().getBytes(StandardCharsets.UTF_8));
            fos.close();
        } catch (Exception ignored) {}
    }

    /**
     * A missing file, a read error or bad JSON gives null, and null is what callers check for.
     */
    private JSONObject loadSessionDetailsCache(String conversationId) {
        if (conversationId == null) return null;
        try {
            String cleanId = conversationId.replaceAll("[^a-zA-Z0-9_-]", "_");
            File file = new File(getFilesDir(), "session_detail_" + cleanId + ".json");
            if (!file.exists()) return null;
            FileInputStream fis = openFileInput("session_detail_" + cleanId + ".json");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = fis.read(buffer)) != -1) baos.write(buffer, 0, count);
            fis.close();
            return new JSONObject(baos.toString("UTF-8"));
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Fetches the complete session details and history of previous messages.
     */
    public void loadSessionHistory(String conversationId) {
        // Blank ids are ignored. The trimmed id is stored as the current session and saved in
        // preferences before any loading starts.
        if (conversationId == null || conversationId.trim().isEmpty()) return;
        currentConversationId = conversationId.trim();
        updateActiveSessionDisplay(currentConversationId);
        getSharedPreferences("antigravity_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("last_conversation_id", currentConversationId)
                .apply();

        // Try instant offline loading of cached session details
        final JSONObject cachedDetails = loadSessionDetailsCache(currentConversationId);
        if (cachedDetails != null) {
            // Cached details are drawn only into an empty chat, so messages already on screen are
            // not replaced by possibly older cache.
            if (layoutChatContainer.getChildCount() == 0) {
                renderSessionDetails(cachedDetails, false);
            }
        }

        // Attempt to fetch fresh data from the remote backend
        client.getSessionDetails(currentConversationId, new MonarchHubClient.SessionDetailsCallback() {
            @Override
            public void onSuccess(JSONObject details) {
                // Fresh details are cached and then always rendered, replacing whatever the cache
                // or the current chat showed.
                saveSessionDetailsCache(currentConversationId, details);
                renderSessionDetails(details, true);
            }

            @Override
            public void onError(String message) {
                // On failure the toast depends on whether cached details were available to fall
                // back on.
                if (cachedDetails == null) {
                    Toast.makeText(MainActivity.this, "Failed to load session: " + message, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "Loaded session from offline cache", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void renderSessionDetails(JSONObject response, boolean showToast) {
        JSONArray msgs = response.optJSONArray("messages");
        // A response without messages leaves the current chat and welcome card as they are.
        if (msgs == null || msgs.length() == 0) {
            if (showToast) {
                // No messages to show; keep the current UI as it is
                Toast.makeText(MainActivity.this, "Session " + currentConversationId.substring(0, Math.min(8, currentConversationId.length())) + " active (ready)", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // The welcome card is hidden only once there are real messages to show.
        layoutChatContainer.removeAllViews();
        cardWelcome.setVisibility(View.GONE);

        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (m == null) continue;

            String role = m.optString("role", "user");
            String content = m.optString("content", "");
            String createdAt = m.optString("created_at", "");
            String time = formatTimestamp(createdAt);

            // Any role other than "user", including one that is missing and defaults to "user"
            // only when absent, is drawn as an assistant message.
            if ("user".equalsIgnoreCase(role)) {
                renderHistoricalUserMessage(content, time);
            } else {
                JSONArray thoughtsArr = m.optJSONArray("thoughts");
                JSONArray toolsArr = m.optJSONArray("tool_calls");

                List<String> thoughts = new ArrayList<>();
                if (thoughtsArr != null) {
                    for (int j = 0; j < thoughtsArr.length(); j++) {
                        // optString returns "" for missing or null entries, so those are dropped
                        // along with empty strings.
                        String t = thoughtsArr.optString(j);
                        if (!t.isEmpty()) thoughts.add(t);
                    }
                }

                List<String> tools = new ArrayList<>();
                if (toolsArr != null) {
                    for (int j = 0; j < toolsArr.length(); j++) {
                        String t = toolsArr.optString(j);
                        if (!t.isEmpty()) tools.add(t);
                    }
                }

                int stepIndex = m.optInt("step_index", 0);
                renderHistoricalAssistantMessage(content, time, thoughts, tools, stepIndex);
            }
        }

        scrollChatDown();
        if (showToast) {
            Toast.makeText(MainActivity.this, "Loaded " + msgs.length() + " messages", Toast.LENGTH_SHORT).show();
        }
    }

    private void renderHistoricalUserMessage(String text, String time) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_chat_message, layoutChatContainer, false);
        View llAssistant = row.findViewById(R.id.layoutAssistantCard);
        llAssistant.setVisibility(View.GONE);
        
        LinearLayout llUser = row.findViewById(R.id.layoutUserBubble);
        llUser.setVisibility(View.VISIBLE);
        TextView tvText = row.findViewById(R.id.tvUserText);
        TextView tvTime = row.findViewById(R.id.tvUserTime);
        View btnCopy = row.findViewById(R.id.btnCopyUserPrompt);
        
        tvText.setText(text);
        // A message with no usable timestamp shows the current time.
        tvTime.setText(time == null || time.isEmpty() ? timeFormat.format(new Date()) : time);
        
        View.OnClickListener copyListener = v -> {
            triggerHaptic();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("Monarch Directive", text);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(MainActivity.this, "Copied directive to clipboard", Toast.LENGTH_SHORT).show();
            }
        };
        
        if (btnCopy != null) btnCopy.setOnClickListener(copyListener);
        
        // A long press on the bubble copies the text the same way the copy button does. It returns
        // true so the press is consumed.
        llUser.setOnLongClickListener(v -> {
            copyListener.onClick(v);
            return true;
        });
        
        layoutChatContainer.addView(row);
    }

}

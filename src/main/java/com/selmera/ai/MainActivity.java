package com.selmera.ai;
import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import io.noties.markwon.Markwon;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.sse.EventSource;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    // ──────────────────────────────────────────────────────────────
    // State & Connectivity Constants
    // ──────────────────────────────────────────────────────────────
    private static final String PREFS_NAME = "antigravity_prefs";
    private static final String KEY_HOST = "server_host";
    private static final String KEY_LAST_SESSION_ID = "last_conversation_id";
    private static final String KEY_CURRENT_MODEL = "current_model";
    private static final String KEY_CURRENT_EFFORT = "current_effort";
    private static final String KEY_CURRENT_MODE = "current_mode";
    private static final String KEY_CURRENT_WORKSPACE = "current_workspace";
    
    // Default fallbacks
    private static final String DEFAULT_HOST = "203.0.113.10:5150";
    private static final String DEFAULT_MODEL = "gemini-3.8-flash-high";
    private static final String DEFAULT_WORKSPACE = "/home/user";
    private static final String DEFAULT_EFFORT = "high";
    private static final String DEFAULT_MODE = "accept-edits";

    // ──────────────────────────────────────────────────────────────
    // UI Components
    // ──────────────────────────────────────────────────────────────
    // Header
    private TextView tvStatusText, tvActiveWorkspaceBadge, tvActiveModelBadge, tvActiveAgentBadge, tvActiveModeBadge;
    private View viewStatusDot;
    private ImageButton btnHeaderNewChat, btnHeaderSessions, btnHeaderSettings, btnHeaderNotifications;
    private TextView tvNotifBadgeCount;

    // Lazy-load flags
    private boolean projectsLoaded = false, mediaLoaded = false, skillsLoaded = false;

    // Tabs
    private LinearLayout navTabProjects, navTabMedia, navTabConsole, navTabSkills, navTabTerminal, navTabSystem, navTabMore;
    private TextView tvNavProjects, tvNavMedia, tvNavConsole, tvNavSkills, tvNavTerminal, tvNavSystem, tvNavMore;
    private ImageView ivNavProjects, ivNavTerminal, ivNavConsole, ivNavMore;

    // Tab Containers
    private LinearLayout tabHubView, tabProjectsView, tabMediaView, tabConsoleView, tabSkillsView, tabTerminalView;
    private View tabSystemView;

    // Chat Elements
    private LinearLayout layoutModelSelectorBar, layoutChatContainer;
    private LinearLayout btnSelectAgent, btnSelectModel, btnSelectWorkspace, btnToggleMode, btnStopGeneration;
    private ScrollView scrollChatView;
    private LinearLayout cardWelcome;
    private TextView chipAuditSystem, chipCleanCaches, chipGitStatus, chipNewSession, chipResearchProduct;
    private View chipStarterHealth, chipStarterProducts, chipStarterRfc, chipStarterWorkspaces;

    // Chat Input
    EditText etChatInput;
    private ImageButton btnSendChat, btnVoiceMic, btnPasteInput;
    private ImageButton btnAttachFile, btnCameraCapture, btnRemoveStagedFile, btnClearMediaSearch;
    private ActivityResultLauncher<Intent> voiceInputLauncher;
    private ActivityResultLauncher<String> filePickerLauncher;
    private ActivityResultLauncher<String> vaultFilePickerLauncher;
    private ActivityResultLauncher<Uri> takePictureLauncher;
    private ActivityResultLauncher<String> cameraPermissionLauncher;
    private ActivityResultLauncher<String> multiImagePickerLauncher;
    private ActivityResultLauncher<String> notificationPermissionLauncher;

    // Projects tab
    private LinearLayout layoutProjectsContainer;
    private EditText etProjectSearch;
    private ImageButton btnClearProjectSearch;
    private Button btnRefreshProjects;

    // Media tab
    private LinearLayout layoutMediaContainer;
    private EditText etMediaSearch;
    private TextView tvMediaHeaderTitle;
    private Button btnRefreshMedia, btnUploadMediaVault;

    // Skills tab
    private LinearLayout layoutSkillsContainer;
    private EditText etSkillSearch;
    private ImageButton btnClearSkillSearch;
    private Button btnRefreshSkills;

    // Terminal tab
    private TextView tvTermStatus, tvTerminalConsole, chipTermUptime, chipTermMem, chipTermDocker, chipTermGit, chipTermTailscale, chipTermDaemon, chipTermDisk;
    private android.widget.Button btnExecTerminal, btnTermAbort, btnClearTerminal, btnTermHistoryPrev, btnTermHistoryNext;
    private ScrollView scrollTerminal;
    private EditText etTerminalCmd;

    // Telemetry & System
    private TextView tvTelemetryAgy, tvTelemetryMem, tvTelemetryMemSub, tvTelemetryDisk, tvTelemetryDiskSub, tvTelemetryUptime;

    // Usage & Settings
    private TextView tvUsageTokensSaved, tvUsageSavedUsd, tvUsageTotalTokens, tvUsageResetTimer, tvUsageCacheHits, tvUsageCooldown;
    private Button btnViewFullUsage, btnSaveServerHost;
    private EditText etServerHost;
    private TextView tvServerEndpoint;

    // File/Image Attachment Staging
    private LinearLayout layoutAttachmentStaging;
    private TextView tvStagedCountBadge, tvStagedFileIcon, tvStagedFileName, tvStagedHeaderTitle, tvStagedScanStatus;
    
    private LinearLayout layoutStagedAttachmentsContainer;
    private final List<StagedAttachment> stagedAttachments = new ArrayList<>();

    // Markdown renderer
    private Markwon markwon;

    MonarchHubClient client;
    private int lastHubTab = 3;
    private String currentModel = DEFAULT_MODEL;
    private String currentEffort = DEFAULT_EFFORT;
    private String currentMode = DEFAULT_MODE;
    private String currentAgentTag = null;

    // Cached data representations
    private JSONObject cachedProjectsData = null;
    private final List<JSONObject> cachedMediaList = new ArrayList<>();
    private JSONObject cachedSkillsData = null;

    private final java.util.List<String> termHistory = new java.util.ArrayList<>();
    private int termHistoryIndex = -1;

    // Text-To-Speech
    private TextToSpeech tts;
    private boolean ttsReady = false;
    private TextView currentlySpeakingButton = null;

    private int currentTab = 0;
    private String currentConversationId = null;
    private String currentWorkspace = DEFAULT_WORKSPACE;

    private Uri currentCameraPhotoUri = null;
    private java.io.File currentCameraPhotoFile = null;
    private JSONObject stagedUploadResult = null;
    private boolean isUploadingAttachment = false;

    private MediaPlayer mediaPlayer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private EventSource activeEventSource = null;

    // Active Context state
    private String activeGeneratingPrompt = null;
    private PowerManager.WakeLock chatWakeLock = null;
    private boolean isActivityVisible = false;
    private boolean isGenerating = false;
    private View activeAssistantCard = null;

    /**
     * Guarded by the instance lock together with releaseWakeLock, so acquire and release never
     * interleave. The lock is created once and reused; reference counting is off, so repeated
     * acquires do not stack and a single release always frees it.
     */
    private synchronized void acquireWakeLock() {
        try {
            if (chatWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    chatWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "monarch:chat_generation");
                    chatWakeLock.setReferenceCounted(false);
                }
            }
            if (chatWakeLock != null && !chatWakeLock.isHeld()) {
                // The timeout caps how long the CPU is kept awake if a release is never reached:
                // 600000 ms is 10 minutes. The isHeld check above keeps a second call from
                // restarting that window.
                chatWakeLock.acquire(600000L); // 10 minutes
            }
        } catch (Exception ignored) {}
    }

    /**
     * Safe to call when the lock was never created or is already released, since both cases are
     * checked first.
     */
    private synchronized void releaseWakeLock() {
        try {
            if (chatWakeLock != null && chatWakeLock.isHeld()) {
                chatWakeLock.release();
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Load connection prefs
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String savedHost = prefs.getString(KEY_HOST, DEFAULT_HOST);
        client = new MonarchHubClient(this, savedHost);
        markwon = Markwon.create(this);

        // Setup UI
        initViews();
        setupNavigation();
        setupChat();
        setupProjects();
        setupMedia();
        setupSkills();
        setupTerminal();
        setupTelemetry();
        setupSettingsAndUsage();
        setupVoiceLauncher();
        setupFilePickers();
        setupSessionsHistory();
        setupNotificationPermission();

        // Load Persistent Preferences
        currentModel = prefs.getString(KEY_CURRENT_MODEL, DEFAULT_MODEL);
        currentEffort = prefs.getString(KEY_CURRENT_EFFORT, DEFAULT_EFFORT);
        currentMode = prefs.getString(KEY_CURRENT_MODE, DEFAULT_MODE);
        currentWorkspace = prefs.getString(KEY_CURRENT_WORKSPACE, DEFAULT_WORKSPACE);

        // Passing null as the second argument applies the restored workspace at startup without a
        // user-driven caller.
        setWorkspace(currentWorkspace, null); // Apply the saved workspace
        updateModelSelectorDisplay();

        initTts();

        // Load Last Chat Session
        String lastSessionId = prefs.getString(KEY_LAST_SESSION_ID, null);
        // A blank or whitespace-only saved id is treated as no session, so no history request is
        // sent for it.
        if (lastSessionId != null && !lastSessionId.trim().isEmpty()) {
            currentConversationId = lastSessionId.trim();
            updateActiveSessionDisplay(currentConversationId);
            loadSessionHistory(currentConversationId);
        } else {
            updateActiveSessionDisplay(null);
        }

        // Start periodic telemetry and notification polling
        refreshTelemetry();
        prefetchWorkspaces();
        MonarchNotificationHelper.syncAndNotifyUnread(this, client);
        // The runnable posts itself again every 12000 ms (12 seconds) on the main looper for the
        // life of the handler. Telemetry and unread-notification sync therefore repeat for as long
        // as the process keeps this handler alive, not only while the activity is visible.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshTelemetry();
                MonarchNotificationHelper.syncAndNotifyUnread(MainActivity.this, client);
                handler.postDelayed(this, 12000);
            }
        }, 12000);

        // A notification tap that launches a fresh activity arrives here. One that reaches an
        // already running activity arrives through onNewIntent.
        handleNotificationIntent(getIntent());
    }

    /**
     * Notification channels are initialized before any permission request or sync, so
     * notifications posted afterwards have a channel to use.
     */
    private void setupNotificationPermission() {
        MonarchNotificationHelper.initChannels(this);
        notificationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        MonarchNotificationHelper.syncAndNotifyUnread(this, client);
                    }
                }
        );
        // Only on Android 13 (TIRAMISU) and later is POST_NOTIFICATIONS a runtime permission. On
        // older versions no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!MonarchNotificationHelper.hasNotificationPermission(this)) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActivityVisible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;
        
        // Clear the pending notification
        try {
            NotificationManagerCompat.from(this).cancel(88002);
        } catch (Exception ignored) {}

        // Check if we are in an active generation state
        if (isGenerating && currentConversationId != null && !currentConversationId.isEmpty()) {
            client.getSessionDetails(currentConversationId, new MonarchHubClient.SessionDetailsCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    if (data == null) return;
                    JSONArray msgs = data.optJSONArray("messages");
                    if (msgs != null && msgs.length() > 0) {
                        JSONObject lastMsg = msgs.optJSONObject(msgs.length() - 1);
                        // The sync happens only when the last stored message is from the assistant
                        // and has non-empty content. Otherwise the card is left in its streaming
                        // state.
                        if (lastMsg != null && "assistant".equalsIgnoreCase(lastMsg.optString("role", ""))) {
                            String completeText = lastMsg.optString("content", "");
                            // If the text is complete/not empty, we can stop generation and sync!
                            if (!completeText.isEmpty() && activeAssistantCard != null) {
                                isGenerating = false;
                                releaseWakeLock();
                                MonarchNotificationHelper.cancelOngoingChatNotification(MainActivity.this);
                                btnSendChat.setEnabled(true);
                                if (btnStopGeneration != null) {
                                    btnStopGeneration.setVisibility(View.GONE);
                                }

                                TextView tvText = activeAssistantCard.findViewById(R.id.tvAssistantText);
                                TextView tvTokenBadge = activeAssistantCard.findViewById(R.id.tvTokenBadge);

                                // Strip dispatch tags before rendering
                                String cleanText = MessageDispatchAction.stripDispatchTags(completeText);
                                safeRenderMarkdown(tvText, cleanText);
                                bindDispatchCard(activeAssistantCard, completeText);
                                updateAgentWorkingCardState(activeAssistantCard, completeText);

                                tvTokenBadge.setText("COMPLETED (SYNCED)");
                                tvTokenBadge.setTextColor(getResources().getColor(R.color.blue_accent, null));
                                scrollChatDown();
                            }
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    // Fail silently
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityVisible = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one, so later getIntent() calls see the latest
        // notification extras.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    private void handleNotificationIntent(Intent intent) {
        // Only intents with OPEN_NOTIFICATIONS set to true open the sheet. A missing category
        // falls back to "all", and the notification id may be null.
        if (intent == null || !intent.getBooleanExtra("OPEN_NOTIFICATIONS", false)) {
            return;
        }
        String category = intent.getStringExtra("NOTIFICATION_CATEGORY");
        String notificationId = intent.getStringExtra("NOTIFICATION_ID");
        showNotificationsSheet(category == null ? "all" : category, notificationId);
    }

    /**
     * Each attachment gets a random UUID on creation, which lets chips and upload results be
     * matched to their attachment. It starts in the uploading state, not marked clean, with no
     * error.
     */
    public static class StagedAttachment {
        public String id = java.util.UUID.randomUUID().toString();
        public Uri localUri;
        public byte[] fileBytes;
        public String filename;
        public String mimeType;
        public boolean isUploading = true;
        public boolean isClean = false;
        public String error = null;
        public JSONObject uploadResult = null;
        public android.graphics.Bitmap thumbnail = null;
        public android.view.View chipView = null;
    }

}

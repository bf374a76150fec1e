package com.selmera.ai;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.noties.markwon.Markwon;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.sse.EventSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Monarch AI Android Screen.
 * Implements Command Prompt chat UI and real-time Sovereign server monitoring.
 */
// Sends chat messages, folds staged attachments into the prompt, and wires the streaming
// and completion callbacks to the assistant card views.
public class MainActivity extends AppCompatActivity {
    // ──────────────────────────────────────────────────────────────
    // State & Connectivity Constants
    // ──────────────────────────────────────────────────────────────
    private static final String PREFS_NAME = "antigravity_prefs";
    /**
     * Preference keys stored under PREFS_NAME. Many methods below write these same keys as string
     * literals ("antigravity_prefs", "last_conversation_id", "current_model" and so on) instead of
     * through the constants, so renaming a key here means changing each of those literals too, or
     * saved values will silently stop being read back.
     */
    private static final String KEY_HOST = "server_host";
    private static final String KEY_LAST_SESSION_ID = "last_conversation_id";
    private static final String KEY_CURRENT_MODEL = "current_model";
    private static final String KEY_CURRENT_EFFORT = "current_effort";
    private static final String KEY_CURRENT_MODE = "current_mode";
    private static final String KEY_CURRENT_WORKSPACE = "current_workspace";
    
    // Default fallbacks
    private static final String DEFAULT_HOST = "203.0.113.10:5150";
    /**
     * Fallbacks used by onCreate when a preference is missing. DEFAULT_MODEL should match one of
     * the ids in showModelSelectionDialog; a model id that matches none there leaves the dialog's
     * first entry preselected and makes updateModelSelectorDisplay show its generic "Flash High"
     * label.
     */
    private static final String DEFAULT_MODEL = "gemini-3.8-flash-high";
    /**
     * The home workspace. setWorkspace, updateModelSelectorDisplay, showWorkspaceDialog and
     * renderWorkspacePicker compare against the same path as a literal, treating it as home: the
     * badge shows "~", the chat hint stays plain and the picker lists it first.
     */
    private static final String DEFAULT_WORKSPACE = "/home/operator";
    private static final String DEFAULT_EFFORT = "high";
    /**
     * toggleMode flips between "accept-edits" and "plan"; a saved value that is neither is shown
     * as EXECUTE by updateModelSelectorDisplay and becomes "accept-edits" on the next toggle.
     */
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
    /**
     * Bottom-bar labels and icons; switchTab colours the active one with accent_indigo and the
     * rest with text_muted. Media, Skills and System live inside the "More" hub and get their own
     * segmented highlight from updateHubSegmented.
     */
    private TextView tvNavProjects, tvNavMedia, tvNavConsole, tvNavSkills, tvNavTerminal, tvNavSystem, tvNavMore;
    private ImageView ivNavProjects, ivNavTerminal, ivNavConsole, ivNavMore;

    // Tab Containers
    private LinearLayout tabHubView, tabProjectsView, tabMediaView, tabConsoleView, tabSkillsView, tabTerminalView;
    private View tabSystemView;

    // Chat Elements
    private LinearLayout layoutModelSelectorBar, layoutChatContainer;
    /**
     * btnStopGeneration is made visible when a send starts and hidden again by
     * stopActiveGeneration, startNewSession, the onResume resync and the completion and error
     * handlers of the chat request chain.
     */
    private LinearLayout btnSelectAgent, btnSelectModel, btnSelectWorkspace, btnToggleMode, btnStopGeneration;
    private ScrollView scrollChatView;
    private LinearLayout cardWelcome;
    /**
     * Quick-prompt chips: each one writes a fixed directive into etChatInput and calls
     * sendChatMessage straight away, replacing whatever the user had typed.
     */
    private TextView chipAuditSystem, chipCleanCaches, chipGitStatus, chipNewSession, chipResearchProduct;
    /**
     * Starter cards on the welcome card; typed as plain View and null-checked, and they behave
     * like the quick chips plus a haptic tap.
     */
    private View chipStarterHealth, chipStarterProducts, chipStarterRfc, chipStarterWorkspaces;

    // Chat Input
    EditText etChatInput;
    /**
     * Package-private etChatInput above is read by sendChatMessage and prefilled by skills, media,
     * notification and dispatch-card actions; these buttons sit beside it in the input bar.
     */
    private ImageButton btnSendChat, btnVoiceMic, btnPasteInput;
    private ImageButton btnAttachFile, btnCameraCapture, btnRemoveStagedFile, btnClearMediaSearch;
    /**
     * Activity Result launchers. They are registered from onCreate (setupVoiceLauncher,
     * setupFilePickers, setupNotificationPermission); the Activity Result API requires
     * registration before the activity reaches STARTED, so moving those setup calls later would
     * make registration throw.
     */
    private ActivityResultLauncher<Intent> voiceInputLauncher;
    private ActivityResultLauncher<String> filePickerLauncher;
    /**
     * The vault picker uploads selected files straight into the shared media store without staging
     * them as chat attachments (handleMultipleFilesSelected with stageAttachment false).
     */
    private ActivityResultLauncher<String> vaultFilePickerLauncher;
    private ActivityResultLauncher<Uri> takePictureLauncher;
    private ActivityResultLauncher<String> cameraPermissionLauncher;
    /**
     * Used by the "Select Pictures" choice; like filePickerLauncher it stages the picked files as
     * chat attachments.
     */
    private ActivityResultLauncher<String> multiImagePickerLauncher;
    private ActivityResultLauncher<String> notificationPermissionLauncher;

    // Projects tab
    private LinearLayout layoutProjectsContainer;
    /**
     * Project search filters cachedProjectsData locally on each keystroke; no request is made
     * while typing.
     */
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
    /**
     * Terminal controls; the history buttons walk termHistory through cycleTerminalHistory and the
     * chip views below run fixed shell commands through runPresetCommand.
     */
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
    /**
     * Staging bar header views. tvStagedCountBadge and tvStagedScanStatus are rewritten by
     * updateStagingHeader from the current contents of stagedAttachments.
     */
    private TextView tvStagedCountBadge, tvStagedFileIcon, tvStagedFileName, tvStagedHeaderTitle, tvStagedScanStatus;
    
    /**
     * Holds one chip view per staged attachment, added in handleFileSelected and removed one at a
     * time by removeStagedAttachment or all at once by clearStagedAttachments.
     */
    private LinearLayout layoutStagedAttachmentsContainer;
    /**
     * Attachments waiting to be sent, in the order they were picked. An entry keeps its own chip
     * view and upload outcome; sendChatMessage refuses to send while any entry is still uploading
     * and empties the list once it folds the uploaded ones into the prompt.
     */
    private final List<StagedAttachment> stagedAttachments = new ArrayList<>();

    // Markdown renderer
    private Markwon markwon;

    /**
     * The one hub client for the activity, built in onCreate from the saved host; setupTelemetry
     * can repoint it at runtime through setHost, after which later requests use the new host.
     */
    MonarchHubClient client;
    /**
     * Which hub page the "More" tab reopens: 2 media, 3 skills or 5 system. switchTab updates it
     * whenever a hub index is shown, and the More handler falls back to skills for any other
     * value.
     */
    private int lastHubTab = 3; // default to Skills
    /**
     * Overwritten from preferences in onCreate; these fields are passed on each chat request and
     * rendered into the selector badges.
     */
    private String currentModel = DEFAULT_MODEL;
    /**
     * Can become null when the model dialog picks an entry whose effort is null; it is then saved
     * as an empty string, so after a restart it reads back as "" rather than null or
     * DEFAULT_EFFORT.
     */
    private String currentEffort = DEFAULT_EFFORT;
    private String currentMode = DEFAULT_MODE; // "accept-edits" or "plan"
    /**
     * When set, sendChatMessage prefixes it to prompts that do not already begin with "@"; null
     * means no agent routing prefix.
     */
    private String currentAgentTag = null; // "@researcher", "@coder", "@architect", "@qa", "@designer", "@engineer", "@sentinel", or null

    // Cached data representations
    private JSONObject cachedProjectsData = null;
    /**
     * Last media list from refreshMedia, cleared and refilled on each successful fetch;
     * renderFilteredMedia filters this list without any network call.
     */
    private final List<JSONObject> cachedMediaList = new ArrayList<>();
    /**
     * Last skills response; renderFilteredSkills returns without touching the list while this is
     * still null.
     */
    private JSONObject cachedSkillsData = null;

    /**
     * Executed commands, capped at 50 by execTerminalCommand, which also skips a command equal to
     * the one just before it.
     */
    private final java.util.List<String> termHistory = new java.util.ArrayList<>();
    /**
     * Cursor into termHistory; execTerminalCommand sets it to size(), one past the last entry,
     * which cycleTerminalHistory treats as a blank input line.
     */
    private int termHistoryIndex = -1;

    // Text-To-Speech
    private TextToSpeech tts;
    /**
     * Set by the TextToSpeech init callback only when the engine started and US English is usable;
     * the local speech path checks it before speaking.
     */
    private boolean ttsReady = false;
    /**
     * The Speak button currently labelled "Stop"; resetTtsButton restores it and clears this
     * field, so only one button at a time shows the stop state.
     */
    private TextView currentlySpeakingButton = null;

    /**
     * Visible tab index: 0 console, 1 projects, 2 media, 3 skills, 4 terminal, 5 system. The back
     * handler uses it to return to the console before leaving the app.
     */
    private int currentTab = 0;
    /**
     * Null means the next send starts a new conversation. It is set from the stream's init and
     * completion events, by loadSessionHistory and by the fallback paths, and cleared by
     * startNewSession and the error handlers.
     */
    private String currentConversationId = null;
    /**
     * Workspace path sent with chat and terminal requests; setWorkspace is the place that changes
     * it and saves it.
     */
    private String currentWorkspace = DEFAULT_WORKSPACE;

    /**
     * Set by launchCamera just before the capture intent and read by handleCameraPhotoCaptured
     * once the camera reports success.
     */
    private Uri currentCameraPhotoUri = null;
    private java.io.File currentCameraPhotoFile = null;
    /**
     * Upload result of the most recent successful staged upload; sendChatMessage uses it only when
     * stagedAttachments is empty, and the clearing methods reset it.
     */
    private JSONObject stagedUploadResult = null;
    private boolean isUploadingAttachment = false;

    /**
     * Player for the server-side speech stream started by speakText; it is released and nulled on
     * completion, error, stopTts and onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Main-looper handler that runs the periodic telemetry loop; onDestroy removes all of its
     * callbacks, which ends the loop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * HH:mm in the default locale and time zone, used for bubble times and as the output format of
     * formatTimestamp.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * The running chat stream, kept so a new send, the stop button, a new session or onDestroy can
     * cancel it.
     */
    private EventSource activeEventSource = null;

    // Active Context state
    private String activeGeneratingPrompt = null;
    /**
     * Created on first use by acquireWakeLock and kept for the life of the activity.
     */
    private PowerManager.WakeLock chatWakeLock = null;
    /**
     * True between onStart and onStop; when it is false a finished reply also posts a
     * completed-chat notification.
     */
    private boolean isActivityVisible = false;
    /**
     * True from a send until a completion, error or stop handler clears it; onResume uses it to
     * decide whether to resync the last reply from the server.
     */
    private boolean isGenerating = false;
    /**
     * The card of the most recent send, which onResume fills in if the reply finished while the
     * activity was away.
     */
    private View activeAssistantCard = null;

    /**
     * Holds a partial wake lock while a reply is generated. The lock is not reference counted, so
     * the stream, fallback and retry paths can all call this while a single release frees it;
     * because acquire is skipped when already held, the 10-minute timeout counts from the first
     * acquire and is not extended by later calls.
     */
    private synchronized void acquireWakeLock() {
        try {
            if (chatWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    chatWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "monarch:chat_generation");
                    // Without this, each extra acquire from the fallback or retry path would need
                    // a matching release, and one releaseWakeLock call would leave the lock held.
                    chatWakeLock.setReferenceCounted(false);
                }
            }
            // The timeout makes the system drop the lock by itself if no completion handler ever
            // releases it.
            if (chatWakeLock != null && !chatWakeLock.isHeld()) {
                chatWakeLock.acquire(600000L); // 10 minutes
            }
        } catch (Exception ignored) {}
    }

    /**
     * Checks isHeld before releasing and swallows any exception, so every completion, error and
     * stop path can call it unconditionally, including when nothing was acquired.
     */
    private synchronized void releaseWakeLock() {
        try {
            if (chatWakeLock != null && chatWakeLock.isHeld()) {
                chatWakeLock.release();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Order matters: the client is built before initViews because initViews copies
     * client.getHost() into the host field, and views are bound and launchers registered before
     * saved preferences are applied, since those steps write into views and registration must
     * happen during creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Load connection prefs
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The saved host falls back to DEFAULT_HOST on first run; it is the only value read before
        // the client exists.
        String savedHost = prefs.getString(KEY_HOST, DEFAULT_HOST);
        // Every request in this activity goes through this one client instance.
        client = new MonarchHubClient(this, savedHost);
        // Markwon must exist before any reply or notification text is rendered through
        // safeRenderMarkdown.
        markwon = Markwon.create(this);

        // Setup UI
        initViews();
        // The setup methods attach listeners to views found by initViews; several of them
        // dereference views without a null check, so those views have to be present in
        // activity_main.
        setupNavigation();
        setupChat();
        setupProjects();
        setupMedia();
        setupSkills();
        setupTerminal();
        setupTelemetry();
        setupSettingsAndUsage();
        // These three register result launchers, which has to happen here during onCreate rather
        // than on demand.
        setupVoiceLauncher();
        setupFilePickers();
        setupSessionsHistory();
        setupNotificationPermission();

        // Load Persistent Preferences
        currentModel = prefs.getString(KEY_CURRENT_MODEL, DEFAULT_MODEL);
        // These preferences are read after the setup calls and then pushed into the UI by
        // setWorkspace and updateModelSelectorDisplay just below.
        currentEffort = prefs.getString(KEY_CURRENT_EFFORT, DEFAULT_EFFORT);
        currentMode = prefs.getString(KEY_CURRENT_MODE, DEFAULT_MODE);
        currentWorkspace = prefs.getString(KEY_CURRENT_WORKSPACE, DEFAULT_WORKSPACE);

        // Re-applies the saved workspace: it is stored again, the chat hint is set and the badges
        // are redrawn.
        setWorkspace(currentWorkspace, null); // Apply the saved workspace
        updateModelSelectorDisplay();

        // Engine start is asynchronous; ttsReady stays false until the init callback succeeds, and
        // speakText shows a toast while it is false.
        initTts();

        // Load Last Chat Session
        String lastSessionId = prefs.getString(KEY_LAST_SESSION_ID, null);
        // A blank or whitespace-only saved id is treated as no session, leaving the header on its
        // default text.
        if (lastSessionId != null && !lastSessionId.trim().isEmpty()) {
            currentConversationId = lastSessionId.trim();
            updateActiveSessionDisplay(currentConversationId);
            // Restores the last conversation: cached details can render at once and fresh ones
            // replace them when the server answers.
            loadSessionHistory(currentConversationId);
        } else {
            updateActiveSessionDisplay(null);
        }

        // Start periodic telemetry and notification polling
        refreshTelemetry();
        // Warms cachedProjectsData so the workspace picker can open without first waiting for a
        // request.
        prefetchWorkspaces();
        MonarchNotificationHelper.syncAndNotifyUnread(this, client);
        // Self-reposting runnable: it runs 12,000 ms after creation and then reposts itself after
        // each run. onStop does not remove it, so polling continues while the activity is in the
        // background until onDestroy clears the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshTelemetry();
                MonarchNotificationHelper.syncAndNotifyUnread(MainActivity.this, client);
                // Reposting at the end of each run keeps a steady 12-second gap after the previous
                // run started its requests.
                handler.postDelayed(this, 12000);
            }
        }, 12000);

        // Handles the launch intent here; later intents delivered to the running activity arrive
        // through onNewIntent.
        handleNotificationIntent(getIntent());
    }

    /**
     * Creates the notification channels first so that the sync after a permission grant, and any
     * later post, has channels to use. The runtime request is made only on API 33 and later, where
     * POST_NOTIFICATIONS is a runtime permission; on older versions nothing is asked.
     */
    private void setupNotificationPermission() {
        MonarchNotificationHelper.initChannels(this);
        // A grant triggers an immediate unread sync instead of waiting for the next 12-second
        // poll.
        notificationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        MonarchNotificationHelper.syncAndNotifyUnread(this, client);
                    }
                }
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!MonarchNotificationHelper.hasNotificationPermission(this)) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Marks the activity visible; completion handlers check this flag to decide whether a
     * background notification is needed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isActivityVisible = true;
    }

    /**
     * Two jobs on return: dismiss the completed-chat notification and, if a reply was still in
     * progress when the user left, ask the server for the session so the card can be finished from
     * the stored result.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;
        
        // Clear the pending notification
        try {
            // Coming back to the app makes the completed-chat notification redundant; failures are
            // ignored because it may not exist.
            NotificationManagerCompat.from(this).cancel(MonarchNotificationHelper.NOTIF_ID_COMPLETED_CHAT);
        } catch (Exception ignored) {}

        // Check if we are in an active generation state
        if (isGenerating && currentConversationId != null && !currentConversationId.isEmpty()) {
            // Fetches the session and looks only at its last message. If that message is from the
            // assistant and has text, it finishes activeAssistantCard with it as though the stream
            // had completed; otherwise nothing changes and the next onResume tries again while
            // isGenerating stays true.
            client.getSessionDetails(currentConversationId, new MonarchHubClient.SessionDetailsCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    // A null response leaves the card and the generating state untouched.
                    if (data == null) return;
                    JSONArray msgs = data.optJSONArray("messages");
                    if (msgs != null && msgs.length() > 0) {
                        JSONObject lastMsg = msgs.optJSONObject(msgs.length() - 1);
                        // Role comparison is case-insensitive; a missing role reads as "" and is
                        // skipped.
                        if (lastMsg != null && "assistant".equalsIgnoreCase(lastMsg.optString("role", ""))) {
                            String completeText = lastMsg.optString("content", "");
                            // If the text is complete/not empty, we can stop generation and sync!
                            if (!completeText.isEmpty() && activeAssistantCard != null) {
                                // Mirrors the completion handlers: clear the generating flag,
                                // release the lock, drop the ongoing notification and restore the
                                // input controls before rendering.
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
                                // The visible text has dispatch tags stripped, while
                                // bindDispatchCard and updateAgentWorkingCardState get the raw
                                // text because they look for those tags and phrases.
                                safeRenderMarkdown(tvText, cleanText);
                                bindDispatchCard(activeAssistantCard, completeText);
                                updateAgentWorkingCardState(activeAssistantCard, completeText);

                                // Shown instead of the timing label because the resynced reply has
                                // no elapsed time or token count.
                                tvTokenBadge.setText("COMPLETED (SYNCED)");
                                tvTokenBadge.setTextColor(getResources().getColor(R.color.blue_accent, null));
                                scrollChatDown();
                            }
                        }
                    }
                }

                // On failure the card keeps its streaming state, and a later onResume retries as
                // long as isGenerating is still true.
                @Override
                public void onError(String error) {
                    // Fail silently
                }
            });
        }
    }

    /**
     * Nothing happens on pause; visibility is tracked in onStart and onStop, so a partly covered
     * activity still counts as visible.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * From here until the next onStart, finished replies also post a completed-chat notification.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isActivityVisible = false;
    }

    /**
     * setIntent makes getIntent return this newer intent; the notification extras are then
     * processed the same way as at launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, later calls to getIntent would still see the intent that originally
        // created the activity.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    /**
     * Acts only when the boolean extra OPEN_NOTIFICATIONS is true. A missing category opens the
     * inbox on "all", and the notification id extra, possibly null, is passed on as the entry
     * whose detail sheet should open.
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("OPEN_NOTIFICATIONS", false)) {
            return;
        }
        String category = intent.getStringExtra("NOTIFICATION_CATEGORY");
        String notificationId = intent.getStringExtra("NOTIFICATION_ID");
        showNotificationsSheet(category == null ? "all" : category, notificationId);
    }


    /**
     * Binds views and wires a few header listeners. Views that later code null-checks are treated
     * as optional, while views used without a check, such as the nav tabs, tab containers and chat
     * input, must exist in the layout or the setup methods throw NullPointerException.
     */
    private void initViews() {
        tvServerEndpoint = findViewById(R.id.tvServerEndpoint);
        tvStatusText = findViewById(R.id.tvStatusText);
        viewStatusDot = findViewById(R.id.viewStatusDot);

        btnHeaderNewChat = findViewById(R.id.btnHeaderNewChat);
        // The header button and the in-chat chip both go through startNewSession.
        if (btnHeaderNewChat != null) btnHeaderNewChat.setOnClickListener(v -> startNewSession());
        
        btnHeaderSessions = findViewById(R.id.btnHeaderSessions);
        btnHeaderSettings = findViewById(R.id.btnHeaderSettings);

        btnHeaderNotifications = findViewById(R.id.btnHeaderNotifications);
        tvNotifBadgeCount = findViewById(R.id.tvNotifBadgeCount);
        if (btnHeaderNotifications != null) {
            // Opens the inbox unfiltered; notification taps instead arrive with a category through
            // handleNotificationIntent.
            btnHeaderNotifications.setOnClickListener(v -> showNotificationsSheet("all"));
        }



        // Tabs
        tabConsoleView = findViewById(R.id.tabConsoleView);
        tabProjectsView = findViewById(R.id.tabProjectsView);
        tabTerminalView = findViewById(R.id.tabTerminalView);
        tabHubView = findViewById(R.id.tabHubView);
        tabMediaView = findViewById(R.id.tabMediaView);
        tabSkillsView = findViewById(R.id.tabSkillsView);
        tabSystemView = findViewById(R.id.tabSystemView);

        navTabConsole = findViewById(R.id.navTabConsole);
        navTabProjects = findViewById(R.id.navTabProjects);
        navTabTerminal = findViewById(R.id.navTabTerminal);
        navTabMore = findViewById(R.id.navTabMore);
        navTabMedia = findViewById(R.id.navTabMedia);
        navTabSkills = findViewById(R.id.navTabSkills);
        navTabSystem = findViewById(R.id.navTabSystem);

        tvNavConsole = findViewById(R.id.tvNavConsole);
        tvNavProjects = findViewById(R.id.tvNavProjects);
        tvNavTerminal = findViewById(R.id.tvNavTerminal);
        tvNavMore = findViewById(R.id.tvNavMore);
        tvNavMedia = findViewById(R.id.tvNavMedia);
        tvNavSkills = findViewById(R.id.tvNavSkills);
        tvNavSystem = findViewById(R.id.tvNavSystem);

        ivNavConsole = findViewById(R.id.ivNavConsole);
        ivNavProjects = findViewById(R.id.ivNavProjects);
        ivNavTerminal = findViewById(R.id.ivNavTerminal);
        ivNavMore = findViewById(R.id.ivNavMore);

        // Smart Usage Telemetry
        tvUsageTokensSaved = findViewById(R.id.tvUsageTokensSaved);
        tvUsageSavedUsd = findViewById(R.id.tvUsageSavedUsd);
        tvUsageTotalTokens = findViewById(R.id.tvUsageTotalTokens);
        tvUsageCacheHits = findViewById(R.id.tvUsageCacheHits);
        tvUsageResetTimer = findViewById(R.id.tvUsageResetTimer);
        tvUsageCooldown = findViewById(R.id.tvUsageCooldown);
        btnViewFullUsage = findViewById(R.id.btnViewFullUsage);

        // Console
        scrollChatView = findViewById(R.id.scrollChatView);
        layoutChatContainer = findViewById(R.id.layoutChatContainer);
        cardWelcome = findViewById(R.id.cardWelcome);
        etChatInput = findViewById(R.id.etChatInput);
        btnSendChat = findViewById(R.id.btnSendChat);
        btnVoiceMic = findViewById(R.id.btnVoiceMic);
        btnAttachFile = findViewById(R.id.btnAttachFile);
        btnCameraCapture = findViewById(R.id.btnCameraCapture);
        btnPasteInput = findViewById(R.id.btnPasteInput);

        layoutModelSelectorBar = findViewById(R.id.layoutModelSelectorBar);
        btnSelectModel = findViewById(R.id.btnSelectModel);
        btnSelectAgent = findViewById(R.id.btnSelectAgent);
        btnToggleMode = findViewById(R.id.btnToggleMode);
        btnStopGeneration = findViewById(R.id.btnStopGeneration);
        btnSelectWorkspace = findViewById(R.id.btnSelectWorkspace);

        tvActiveModelBadge = findViewById(R.id.tvActiveModelBadge);
        tvActiveAgentBadge = findViewById(R.id.tvActiveAgentBadge);
        tvActiveModeBadge = findViewById(R.id.tvActiveModeBadge);
        tvActiveWorkspaceBadge = findViewById(R.id.tvActiveWorkspaceBadge);

        layoutAttachmentStaging = findViewById(R.id.layoutAttachmentStaging);
        layoutStagedAttachmentsContainer = findViewById(R.id.layoutStagedAttachmentsContainer);
        tvStagedHeaderTitle = findViewById(R.id.tvStagedHeaderTitle);
        tvStagedCountBadge = findViewById(R.id.tvStagedCountBadge);
        tvStagedScanStatus = findViewById(R.id.tvStagedScanStatus);
        btnRemoveStagedFile = findViewById(R.id.btnRemoveStagedFile);

        chipAuditSystem = findViewById(R.id.chipAuditSystem);
        chipGitStatus = findViewById(R.id.chipGitStatus);
        chipCleanCaches = findViewById(R.id.chipCleanCaches);
        chipResearchProduct = findViewById(R.id.chipResearchProduct);
        chipNewSession = findViewById(R.id.chipNewSession);

        chipStarterHealth = findViewById(R.id.chipStarterHealth);
        chipStarterWorkspaces = findViewById(R.id.chipStarterWorkspaces);
        chipStarterProducts = findViewById(R.id.chipStarterProducts);
        chipStarterRfc = findViewById(R.id.chipStarterRfc);

        // Projects
        layoutProjectsContainer = findViewById(R.id.layoutProjectsContainer);
        btnRefreshProjects = findViewById(R.id.btnRefreshProjects);
        etProjectSearch = findViewById(R.id.etProjectSearch);
        btnClearProjectSearch = findViewById(R.id.btnClearProjectSearch);

        // Media Vault
        tvMediaHeaderTitle = findViewById(R.id.tvMediaHeaderTitle);
        btnUploadMediaVault = findViewById(R.id.btnUploadMediaVault);
        btnRefreshMedia = findViewById(R.id.btnRefreshMedia);
        layoutMediaContainer = findViewById(R.id.layoutMediaContainer);
        etMediaSearch = findViewById(R.id.etMediaSearch);
        btnClearMediaSearch = findViewById(R.id.btnClearMediaSearch);

        // Skills
        layoutSkillsContainer = findViewById(R.id.layoutSkillsContainer);
        btnRefreshSkills = findViewById(R.id.btnRefreshSkills);
        etSkillSearch = findViewById(R.id.etSkillSearch);
        btnClearSkillSearch = findViewById(R.id.btnClearSkillSearch);

        // Remote Terminal
        scrollTerminal = findViewById(R.id.scrollTerminal);
        tvTerminalConsole = findViewById(R.id.tvTerminalConsole);
        etTerminalCmd = findViewById(R.id.etTerminalCmd);
        btnExecTerminal = findViewById(R.id.btnExecTerminal);
        btnClearTerminal = findViewById(R.id.btnClearTerminal);
        btnTermAbort = findViewById(R.id.btnTermAbort);
        btnTermHistoryPrev = findViewById(R.id.btnTermHistoryPrev);
        btnTermHistoryNext = findViewById(R.id.btnTermHistoryNext);
        tvTermStatus = findViewById(R.id.tvTermStatus);

        // Terminal Quick Chip Telemetry
        chipTermUptime = findViewById(R.id.chipTermUptime);
        chipTermMem = findViewById(R.id.chipTermMem);
        chipTermDisk = findViewById(R.id.chipTermDisk);
        chipTermDaemon = findViewById(R.id.chipTermDaemon);
        chipTermGit = findViewById(R.id.chipTermGit);
        chipTermTailscale = findViewById(R.id.chipTermTailscale);
        chipTermDocker = findViewById(R.id.chipTermDocker);

        // System hardware telemetry
        tvTelemetryMem = findViewById(R.id.tvTelemetryMem);
        tvTelemetryMemSub = findViewById(R.id.tvTelemetryMemSub);
        tvTelemetryDisk = findViewById(R.id.tvTelemetryDisk);
        tvTelemetryDiskSub = findViewById(R.id.tvTelemetryDiskSub);
        tvTelemetryAgy = findViewById(R.id.tvTelemetryAgy);
        tvTelemetryUptime = findViewById(R.id.tvTelemetryUptime);

        // Connection
        etServerHost = findViewById(R.id.etServerHost);
        btnSaveServerHost = findViewById(R.id.btnSaveServerHost);
        if (etServerHost != null) {
            // The host field is masked like a password field, so the server address is hidden on
            // screen.
            etServerHost.setTransformationMethod(new android.text.method.PasswordTransformationMethod());
            // Prefills the field with the client's current host, which is why the client must
            // exist before initViews runs.
            etServerHost.setText(client.getHost());
        }
        // Default header text; updateActiveSessionDisplay replaces it with the short session id
        // once a conversation is active.
        tvServerEndpoint.setText("Monarch AI // Sovereign Mesh");
    }

    /**
     * Wires the back handler and tab taps. Projects refetch on each tap, the hub segments remember
     * which page was last used, and the terminal tab opens without a request.
     */
    private void setupNavigation() {
        // Intercept back press
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back from any tab but the console goes to the console. On the console the
                // callback disables itself and re-dispatches, so the press reaches the default
                // handling instead of looping back into this callback.
                if (currentTab != 0) {
                    switchTab(0);
                } else {
                    // Disabling must come before onBackPressed, otherwise the dispatcher would
                    // call this same callback again.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        navTabConsole.setOnClickListener(v -> switchTab(0));
        // Tapping Projects refetches each time, so the list reflects the current project states
        // rather than the cached copy.
        navTabProjects.setOnClickListener(v -> {
            switchTab(1);
            refreshProjects();
        });
        // The terminal tab needs no fetch; its console text lives in tvTerminalConsole between
        // visits.
        navTabTerminal.setOnClickListener(v -> {
            switchTab(4);
        });
        // The More tab reopens the last hub page and refreshes it; any lastHubTab value other than
        // 2 or 5 lands on skills.
        navTabMore.setOnClickListener(v -> {
            if (lastHubTab == 2) {
                switchTab(2);
                refreshMedia();
            } else if (lastHubTab == 5) {
                switchTab(5);
                refreshTelemetry();
            } else {
                switchTab(3);
                refreshSkills();
            }
        });

        // Segment taps set lastHubTab themselves before switching, so the More tab returns to this
        // page next time.
        navTabSkills.setOnClickListener(v -> {
            lastHubTab = 3;
            switchTab(3);
            refreshSkills();
        });
        navTabMedia.setOnClickListener(v -> {
            lastHubTab = 2;
            switchTab(2);
            refreshMedia();
        });
        navTabSystem.setOnClickListener(v -> {
            lastHubTab = 5;
            switchTab(5);
            refreshTelemetry();
        });
    }

    /** Subtle physical haptic vibration for tab transitions and premium clicks */
    final void triggerHaptic() {
        // Exceptions are swallowed so that a haptic failure never interrupts the click handler
        // that called it.
        try {
            if (getWindow() != null && getWindow().getDecorView() != null) {
                getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Shows the container for the given index and hides the others, recolours the bottom bar,
     * redraws the hub segments for indexes 2, 3 and 5, and fetches a tab's data the first time
     * that tab is opened. Example: switchTab(2) shows the hub and media views, marks More and the
     * Media segment active and calls refreshMedia if mediaLoaded is still false.
     */
    final void switchTab(int index) {
        triggerHaptic();
        currentTab = index;

        // Media, skills and system share tabHubView, which is shown whenever one of them is
        // active.
        boolean isHubTab = (index == 2 || index == 3 || index == 5);
        // Recording the hub page here keeps lastHubTab right even when switchTab is called from
        // elsewhere, not only from the segment taps.
        if (isHubTab) lastHubTab = index;

        tabConsoleView.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        tabProjectsView.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        tabTerminalView.setVisibility(index == 4 ? View.VISIBLE : View.GONE);
        // tabHubView is the only tab container checked for null before use.
        if (tabHubView != null) tabHubView.setVisibility(isHubTab ? View.VISIBLE : View.GONE);
        tabMediaView.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        tabSkillsView.setVisibility(index == 3 ? View.VISIBLE : View.GONE);
        tabSystemView.setVisibility(index == 5 ? View.VISIBLE : View.GONE);

        int colorActive = getResources().getColor(R.color.accent_indigo, null);
        int colorInactive = getResources().getColor(R.color.text_muted, null);

        if (tvNavConsole != null) tvNavConsole.setTextColor(index == 0 ? colorActive : colorInactive);
        if (ivNavConsole != null) ivNavConsole.setImageTintList(ColorStateList.valueOf(index == 0 ? colorActive : colorInactive));
        if (tvNavProjects != null) tvNavProjects.setTextColor(index == 1 ? colorActive : colorInactive);
        if (ivNavProjects != null) ivNavProjects.setImageTintList(ColorStateList.valueOf(index == 1 ? colorActive : colorInactive));
        if (tvNavTerminal != null) tvNavTerminal.setTextColor(index == 4 ? colorActive : colorInactive);
        if (ivNavTerminal != null) ivNavTerminal.setImageTintList(ColorStateList.valueOf(index == 4 ? colorActive : colorInactive));
        // The More label stays highlighted for any of the three hub pages.
        if (tvNavMore != null) tvNavMore.setTextColor(isHubTab ? colorActive : colorInactive);
        if (ivNavMore != null) ivNavMore.setImageTintList(ColorStateList.valueOf(isHubTab ? colorActive : colorInactive));

        // Segment styling is only redrawn while a hub page is visible; leaving the hub keeps the
        // last styling for the next visit.
        if (isHubTab) {
            updateHubSegmented(index, colorActive, colorInactive);
        }

        // Lazy load only when a tab is first opened
        if (index == 1 && !projectsLoaded) { refreshProjects(); projectsLoaded = true; }
        // The loaded flags are set right after the first request is started, whether or not it
        // succeeds, and are never reset, so later visits depend on the explicit refresh calls in
        // the navigation handlers or the refresh buttons.
        if (index == 2 && !mediaLoaded) { refreshMedia(); mediaLoaded = true; }
        if (index == 3 && !skillsLoaded) { refreshSkills(); skillsLoaded = true; }
    }

    /**
     * Marks one of the three hub segments with a pill background and bold accent text; passing 0
     * as a background resource clears the pill on the others.
     */
    private void updateHubSegmented(int activeTabIndex, int colorActive, int colorInactive) {
        if (navTabSkills != null && tvNavSkills != null) {
            boolean isSkills = activeTabIndex == 3;
            navTabSkills.setBackgroundResource(isSkills ? R.drawable.bg_chip_pill : 0);
            tvNavSkills.setTextColor(isSkills ? colorActive : colorInactive);
            tvNavSkills.setTypeface(null, isSkills ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
        if (navTabMedia != null && tvNavMedia != null) {
            boolean isMedia = activeTabIndex == 2;
            navTabMedia.setBackgroundResource(isMedia ? R.drawable.bg_chip_pill : 0);
            tvNavMedia.setTextColor(isMedia ? colorActive : colorInactive);
            tvNavMedia.setTypeface(null, isMedia ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
        if (navTabSystem != null && tvNavSystem != null) {
            boolean isSystem = activeTabIndex == 5;
            navTabSystem.setBackgroundResource(isSystem ? R.drawable.bg_chip_pill : 0);
            tvNavSystem.setTextColor(isSystem ? colorActive : colorInactive);
            tvNavSystem.setTypeface(null, isSystem ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
    }

    /**
     * Wires the input bar, quick prompts and selector buttons. Several views here are dereferenced
     * without null checks (send, mic, attach, remove-staged, the first three chips and
     * chipNewSession), so they must be present in the layout.
     */
    private void setupChat() {
        btnSendChat.setOnClickListener(v -> sendChatMessage());
        btnVoiceMic.setOnClickListener(v -> startVoiceRecognition());
        btnAttachFile.setOnClickListener(v -> showAttachmentChooserDialog());
        if (btnCameraCapture != null) {
            btnCameraCapture.setOnClickListener(v -> checkAndLaunchCamera());
        }
        if (btnPasteInput != null) {
            // Inserts the first clipboard item at the cursor, replacing any selected text, rather
            // than overwriting the whole input.
            btnPasteInput.setOnClickListener(v -> {
                triggerHaptic();
                ClipboardManager cb = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                // Rejects a missing clipboard service, an empty clip or a clip with no items
                // before reading item 0.
                if (cb == null || !cb.hasPrimaryClip() || cb.getPrimaryClip() == null || cb.getPrimaryClip().getItemCount() <= 0) {
                    Toast.makeText(this, "Clipboard is empty", Toast.LENGTH_SHORT).show();
                    return;
                }
                // coerceToText turns URI or intent clip items into text, so a copied link pastes
                // as its string form.
                CharSequence text = cb.getPrimaryClip().getItemAt(0).coerceToText(this);
                if (text != null && text.length() > 0) {
                    // Selection ends can be -1 when the field has no cursor, so they are clamped
                    // to 0; min and max then order them, so a selection dragged backwards from 10
                    // to 4 still replaces characters 4 to 10.
                    int start = Math.max(etChatInput.getSelectionStart(), 0);
                    int end = Math.max(etChatInput.getSelectionEnd(), 0);
                    etChatInput.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
                    etChatInput.requestFocus();
                    Toast.makeText(this, "Pasted from clipboard", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Clipboard is empty", Toast.LENGTH_SHORT).show();
                }
            });
        }
        btnRemoveStagedFile.setOnClickListener(v -> clearStagedAttachments());

        // Each chip sets the input text first because sendChatMessage reads the prompt from
        // etChatInput.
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
            // Selector buttons are optional in the layout, hence the null checks around each
            // listener.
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

    /**
     * Stops following the current reply: clears the generating state, releases the lock, cancels
     * the stream and restores the input controls. The assistant card keeps whatever text it had,
     * and because isGenerating is now false, onResume will not try to resync it.
     */
    private void stopActiveGeneration() {
        triggerHaptic();
        isGenerating = false;
        releaseWakeLock();
        MonarchNotificationHelper.cancelOngoingChatNotification(this);
        
        // The stream field is nulled after cancelling so a later send does not try to cancel it
        // again.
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
        Toast.makeText(this, "Stream halted by user", Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts to the UI thread because it is called from network callbacks as well as UI code. A
     * blank or null id restores the default header text; otherwise the first 8 characters are
     * shown, so an id of 36 characters appears as its first 8 and the recovery label passed by the
     * fallback path appears as "RECOVERI".
     */
    private void updateActiveSessionDisplay(String sessionId) {
        runOnUiThread(() -> {
            if (sessionId != null && !sessionId.trim().isEmpty()) {
                String cleanId = sessionId.trim();
                // Ids of 8 characters or fewer are shown in full.
                String shortId = cleanId.length() > 8 ? cleanId.substring(0, 8) : cleanId;
                tvServerEndpoint.setText("Session: " + shortId + " // Sovereign Mesh");
            } else {
                tvServerEndpoint.setText("Monarch AI // Sovereign Mesh");
            }
        });
    }

    /**
     * Resets the chat to an empty state in a fixed order: stop speech, cancel the stream, restore
     * the input controls, forget the conversation, return to the home workspace, drop staged
     * attachments, rebuild the chat area with only the welcome card, clear the saved session id
     * and show the console scrolled to the top.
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
        // A new session also resets the workspace, so the chat hint and workspace badge go back to
        // home.
        setWorkspace("/home/operator", null);
        clearStagedAttachment();
        // removeAllViews also detaches the welcome card if it was a child, which is why it is made
        // visible and added back right after.
        layoutChatContainer.removeAllViews();
        cardWelcome.setVisibility(View.VISIBLE);
        layoutChatContainer.addView(cardWelcome);
        updateActiveSessionDisplay(null);
        // Removing the saved id means the next launch starts without restoring this session.
        getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit().remove("last_conversation_id").apply();
        switchTab(0);
        // Posted so the scroll happens after the rebuilt container has been laid out.
        scrollChatView.post(() -> scrollChatView.scrollTo(0, 0));
        Toast.makeText(this, "Started new Monarch AI session", Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces anything shaped like four dot-separated groups of one to three digits, with an
     * optional ":port", by a fixed placeholder host. Values are not range-checked, so any
     * four-part dotted number, such as a four-part version string, is replaced as well. Null input
     * returns an empty string.
     */
    public static String sanitizeIpAddresses(String text) {
        if (text == null) return "";
        String ipRegex = "\\b(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d+)?\\b";
        return text.replaceAll(ipRegex, "sovereign-mesh.internal");
    }

    /**
     * Renders assistant and notification text as Markdown after address masking. A null target
     * does nothing, null or empty text clears the view, and any Throwable from Markwon falls back
     * to showing the masked text as plain text, so a bad document never breaks the card.
     */
    final void safeRenderMarkdown(TextView target, String text) {
        if (target == null) return;
        if (text == null || text.isEmpty()) {
            target.setText("");
            return;
        }
        // Masking runs before both the Markdown path and the plain-text fallback, so neither shows
        // raw addresses.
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
        // Shows or hides the outbound-message card inside a reply. A parse that fails or yields an
        // invalid action hides the card, which also undoes an earlier binding when the same card
        // is bound again, as onResume does. The text must still contain the dispatch tags, so
        // callers pass the raw reply, not the stripped one.
        if (rootView == null) return;
        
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
        // The if/else chain below ends in a final else, so these starting values are always
        // overwritten; to change how an unknown channel looks, edit that else branch.
        int tagColor = Color.parseColor("#10B981"); // WhatsApp emerald default
        int channelDrawable = R.drawable.ic_channel_whatsapp;
        String actionLabel = "Send on WhatsApp";
        String tagLabel = "WHATSAPP";
        
        // Channel names match case-insensitively, and a null channel falls through to the generic
        // share style because equalsIgnoreCase(null) is false.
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
            // Builds the recipient line from the action's name and address: both give "To: N (R)",
            // only the address gives "To: R", and neither gives "To: Contact". The getters are
            // expected to return non-null strings since isEmpty is called on them directly.
            String recText = "";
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
            // The subject row is hidden when the subject is empty, so message types without one
            // take no space.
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
            // The listener captures this parsed action, so sending uses the draft as parsed when
            // the card was bound.
            btnSend.setOnClickListener(v -> {
                triggerHaptic();
                MessageDispatchAction.executeDispatch(this, action);
            });
        }
        
        // Edit Action: move the body into the input bar
        if (btnEdit != null) {
            // Moves the draft body into the chat input with the cursor at its end and asks for the
            // soft keyboard, so the user can edit it and send it back as a new prompt.
            btnEdit.setOnClickListener(v -> {
                triggerHaptic();
                etChatInput.setText(action.getBody());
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
            // Copies only the message body, not the recipient or subject.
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

    // Dispatcher & dispatch actions
    private void sendChatMessage() {
        // Sending is refused while any staged chip is still uploading, because those files would
        // have no upload result to reference yet; the typed text stays in the input.
        if (isUploadingAttachment()) {
            Toast.makeText(this, "Scanning media with ClamAV... Please wait a moment", Toast.LENGTH_SHORT).show();
            return;
        }
        // The prompt is trimmed, so whitespace-only input counts as empty.
        String promptText = etChatInput.getText().toString().trim();
        
        // Either staged chips or a leftover upload result let an empty prompt through, since the
        // attachment lines then form the message.
        boolean hasStaged = !stagedAttachments.isEmpty() || stagedUploadResult != null;
        // Nothing to send: returns before clearing the input or changing any state.
        if (promptText.isEmpty() && !hasStaged) return;

        // The input is cleared before any network work so the user can start typing the next
        // prompt.
        etChatInput.setText("");

        // If there is an active streaming request, cancel it to take the new input
        if (activeEventSource != null) {
            // A send during an active stream cancels that stream; its card keeps the partial text
            // it had reached.
            try { activeEventSource.cancel(); } catch (Exception ignored) {}
            activeEventSource = null;
        }

        // The send button stays disabled until a completion, error or stop handler enables it
        // again.
        btnSendChat.setEnabled(false);
        if (btnStopGeneration != null) btnStopGeneration.setVisibility(View.VISIBLE);

        // Only chips with an upload result contribute a line; chips whose upload failed are
        // dropped without a line. Example: two uploaded JPEG photos and one PDF give three
        // "[Attached File: ...]" lines with imageCount 2, and an empty prompt then gets the
        // "compare these 2 attached pictures" request.
        if (!stagedAttachments.isEmpty()) {
            StringBuilder combinedFiles = new StringBuilder();
            int imageCount = 0;
            for (int i = 0; i < stagedAttachments.size(); i++) {
                StagedAttachment sa = stagedAttachments.get(i);
                // A null uploadResult means the upload failed, so that chip adds nothing to the
                // prompt.
                if (sa.uploadResult != null) {
                    // The server-reported filename wins over the local one; the local name is used
                    // when the result has no filename.
                    String filename = sa.uploadResult.optString("filename", sa.filename);
                    String filePath = sa.uploadResult.optString("path", "");
                    combinedFiles.append("[Attached File: ").append(filename).append(" (Path: ").append(filePath).append(", ClamAV 1.5.4: CLEAN)]\n");
                    // A chip counts as an image by MIME type or by extension; the extension test
                    // is case-sensitive, so an uppercase ".JPG" counts only through its MIME type.
                    if ((sa.mimeType != null && sa.mimeType.startsWith("image/")) || 
                        (filename != null && (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png") || filename.endsWith(".webp")))) {
                        imageCount++;
                    }
                }
            }
            // Trimming drops the final newline, so the attachment block is joined to the prompt by
            // exactly one newline.
            String attachmentTotalText = combinedFiles.toString().trim();
            if (!attachmentTotalText.isEmpty()) {
                // Attachment lines always come first. A typed prompt follows them; with no typed
                // prompt a default request is added, worded for several images, one image or other
                // files.
                if (imageCount > 1) {
                    String defaultSuffix = "Please visually inspect, analyze, and compare these " + imageCount + " attached pictures.";
                    promptText = promptText.isEmpty() ? attachmentTotalText + "\n" + defaultSuffix : attachmentTotalText + "\n" + promptText;
                } else if (imageCount == 1) {
                    String defaultSuffix = "Please visually inspect and analyze this attached picture.";
                    promptText = promptText.isEmpty() ? attachmentTotalText + "\n" + defaultSuffix : attachmentTotalText + "\n" + promptText;
                } else {
                    String defaultSuffix = "Please inspect and review these attached files.";
                    promptText = promptText.isEmpty() ? attachmentTotalText + "\n" + defaultSuffix : attachmentTotalText + "\n" + promptText;
                }
            }
            // Clearing also nulls stagedUploadResult, so the same files are not attached again on
            // the next send.
            clearStagedAttachments();
        } else if (stagedUploadResult != null) {
            // Used only when the chip list is empty but a previous upload result is still held; it
            // attaches that single file the same way.
            String filename = stagedUploadResult.optString("filename", "file");
            String filePath = stagedUploadResult.optString("path", "");
            String attachmentText = "[Attached File: " + filename + " (Path: " + filePath + ", ClamAV 1.5.4: CLEAN)]";
            String defaultSuffix = "Please inspect and review this shared file.";
            promptText = promptText.isEmpty() ? attachmentText + "\n" + defaultSuffix : attachmentText + "\n" + promptText;
            clearStagedAttachments();
        }

        // Automatically prepend selected Agent tag if applicable
        String chatPrompt = promptText;
        // The agent tag is added unless the final prompt already starts with "@". With attachments
        // the prompt starts with "[Attached", so the tag goes in front of the attachment lines.
        if (currentAgentTag != null && !currentAgentTag.isEmpty() && !promptText.startsWith("@")) {
            // Example: tag "@coder" and prompt "fix tests" send "@coder fix tests", while a typed
            // "@qa check" is sent unchanged.
            chatPrompt = currentAgentTag + " " + promptText;
        }

        // Add user bubble immediately
        addUserMessageView(chatPrompt);

        // Add active streaming plain text assistant bubble immediately
        View assistantCard = addAssistantPlaceholderView("Connecting to Monarch AI engine (" + currentModel + ")...");
        // Recorded for onResume, which finishes this card from the server if the app returns while
        // the reply is still in progress.
        this.activeAssistantCard = assistantCard;
        this.isGenerating = true;
        this.activeGeneratingPrompt = chatPrompt;

        // The wake lock and ongoing notification cover the time the reply is generated while the
        // app may be in the background; every terminal handler below releases both.
        acquireWakeLock();
        MonarchNotificationHelper.postOngoingChatNotification(this, chatPrompt);

        // Views are looked up once; the stream callbacks capture these references, so later sends
        // cannot redirect this reply into a different card.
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

        // Collects streamed text. While it is empty, status events may overwrite the card with
        // progress hints; once text has arrived, those hints stop replacing it.
        final StringBuilder streamedBuilder = new StringBuilder();
        // A final copy of the prompt so the fallback and retry requests can send exactly the same
        // text.
        final String promptToDispatch = chatPrompt;
        final List<String> thoughtsList = new ArrayList<>();

        // One-element array so the anonymous callback can update the last scroll time.
        final long[] lastScrollTime = {0};

        // Starts the streaming request with the current conversation, mode, effort, model and
        // workspace, and keeps the returned stream so it can be cancelled. The callbacks update
        // the card's views directly.
        activeEventSource = client.dispatchChatStream(promptToDispatch, currentConversationId, currentMode, currentEffort, currentModel, currentWorkspace, new MonarchHubClient.StreamCallback() {
            @Override
            public void onInit(String conversationId) {
                // The conversation id is stored and shown as soon as the stream announces it, so a
                // restart before completion still resumes the right conversation.
                if (conversationId != null && !conversationId.isEmpty()) {
                    currentConversationId = conversationId;
                    getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit().putString("last_conversation_id", conversationId).apply();
                    updateActiveSessionDisplay(conversationId);
                }
                tvTokenBadge.setText("CONNECTED");
                tvTokenBadge.setTextColor(getResources().getColor(R.color.blue_accent, null));
                // The hint only fills an empty card; if text deltas already arrived, they are
                // kept.
                if (streamedBuilder.length() == 0) {
                    String hint = "Monarch AI engine active (" + currentModel + "). Analyzing directive in " + currentWorkspace + "...";
                    tvAssistantText.setText(hint);
                }
            }

            @Override
            public void onToolStart(String tool, String parameters) {
                // The badge shows the upper-cased tool name in amber while a tool runs; tool and
                // parameters are used without null checks.
                tvTokenBadge.setText(tool.toUpperCase());
                tvTokenBadge.setTextColor(getResources().getColor(R.color.amber_accent, null));
                
                if (streamedBuilder.length() == 0) {
                    // Parameters longer than 60 characters are cut to 60 plus "...", so a
                    // 100-character parameter string shows its first 60 characters.
                    String shortParams = parameters.length() > 60 ? parameters.substring(0, 60) + "..." : parameters;
                    tvAssistantText.setText("Executing tool: " + tool + "\n" + shortParams);
                }
                
                // The tools card text is replaced on each tool start, so it shows the latest
                // tool's parameters, to which onToolDone then appends that tool's output.
                layoutToolsCard.setVisibility(View.VISIBLE);
                tvToolsHeader.setText("Tool Executing: " + tool + " ▾");
                tvToolsContent.setText("Parameters:\n" + parameters);

                // Agent Working Card State
                LinearLayout layoutAgentWorkingCard = assistantCard.findViewById(R.id.layoutAgentWorkingCard);
                TextView tvWorkingAgentTitle = assistantCard.findViewById(R.id.tvWorkingAgentTitle);
                TextView tvWorkingAgentBadge = assistantCard.findViewById(R.id.tvWorkingAgentBadge);
                TextView tvWorkingAgentPrompt = assistantCard.findViewById(R.id.tvWorkingAgentPrompt);
                if (layoutAgentWorkingCard != null) {
                    layoutAgentWorkingCard.setVisibility(View.VISIBLE);
                    if (tvWorkingAgentTitle != null) tvWorkingAgentTitle.setText("⚡ EXECUTING: " + tool.toUpperCase());
                    if (tvWorkingAgentBadge != null) {
                        tvWorkingAgentBadge.setText("TOOL ACTIVE");
                        tvWorkingAgentBadge.setTextColor(getResources().getColor(R.color.amber_accent, null));
                        tvWorkingAgentBadge.setBackgroundResource(R.drawable.bg_badge_amber);
                    }
                    if (tvWorkingAgentPrompt != null) {
                        // The working card allows 80 characters of parameters before truncating,
                        // more than the 60 used in the main text.
                        String shortParams = parameters.length() > 80 ? parameters.substring(0, 80) + "..." : parameters;
                        tvWorkingAgentPrompt.setText("Agent is running " + tool + "...\n" + shortParams);
                    }
                }
                
                scrollChatDown();
            }

            @Override
            public void onToolDone(String tool, String resultOutput) {
                // After a tool finishes, the badge returns to a blue "THINKING" state until text
                // or another tool arrives.
                tvTokenBadge.setText("THINKING");
                tvTokenBadge.setTextColor(getResources().getColor(R.color.blue_accent, null));
                
                if (streamedBuilder.length() == 0) {
                    tvAssistantText.setText("Completed " + tool + ". Synthesizing insights...");
                }
                
                tvToolsHeader.setText("Tool Done: " + tool + " ▾");
                String displayResult = resultOutput;
                // Output longer than 400 characters is cut to 400 and marked as truncated, keeping
                // large command output from flooding the card.
                if (displayResult.length() > 400) displayResult = displayResult.substring(0, 400) + "\n...[truncated]";
                // Output is appended under the parameters already shown; empty output is reported
                // as "(success)".
                tvToolsContent.append("\n\nOutput:\n" + (displayResult.isEmpty() ? "(success)" : displayResult));
                
                scrollChatDown();
            }

            @Override
            public void onThought(String text) {
                // Thoughts accumulate for the whole reply; the header count equals the number
                // received so far and the body is rebuilt from the full list on each event.
                thoughtsList.add(text);
                layoutThinkingCard.setVisibility(View.VISIBLE);
                tvThinkingHeader.setText("Monarch AI Reasoning (" + thoughtsList.size() + ") ▾");
                
                StringBuilder sb = new StringBuilder();
                for (String t : thoughtsList) {
                    sb.append(t).append("\n\n");
                }
                tvThinkingContent.setText(sb.toString().trim());

                // Agent Working Card State: Update subtitle
                TextView tvWorkingAgentPrompt = assistantCard.findViewById(R.id.tvWorkingAgentPrompt);
                if (tvWorkingAgentPrompt != null) {
                    // Only the newest thought, cut to 90 characters, goes into the working card's
                    // subtitle.
                    String shortText = text.length() > 90 ? text.substring(0, 90) + "..." : text;
                    tvWorkingAgentPrompt.setText("Reasoning: " + shortText);
                }
            }

            @Override
            public void onTextDelta(String text) {
                // During streaming the text is shown plain; Markdown rendering happens once, in
                // onComplete, on the full reply.
                streamedBuilder.append(text);
                tvAssistantText.setText(streamedBuilder.toString());
                tvTokenBadge.setText("STREAMING");
                tvTokenBadge.setTextColor(getResources().getColor(R.color.emerald_online, null));
                
                // Throttle scrolling to prevent scroll thrashing during high-speed streams
                long now = System.currentTimeMillis();
                // Scroll checks are limited to one per 150 ms. Example: deltas at t, t+50, t+100
                // and t+200 ms check at t and t+200 only. The first delta always checks because
                // the stored time starts at 0.
                if (now - lastScrollTime[0] > 150) {
                    lastScrollTime[0] = now;
                    scrollChatDownIfNearBottom();
                }
            }

            @Override
            public void onComplete(String finalText, String conversationId, double elapsedSeconds, long totalTokens) {
                // End of a streamed reply: clears the generating state, releases the lock, removes
                // the ongoing notification and re-enables sending before rendering.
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

                // An empty final text falls back to what was streamed; finalText itself is assumed
                // non-null.
                String raw = finalText.isEmpty() ? streamedBuilder.toString() : finalText;
                // Dispatch tags are stripped for display and copying, while the raw text is kept
                // for the dispatch card, the working-card check, speech, sharing and the
                // notification.
                String cleaned = MessageDispatchAction.stripDispatchTags(raw);
                // A reply that is empty after stripping shows a placeholder instead of a blank
                // card.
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
                    // The completed-chat notification is posted only when the activity is not
                    // between onStart and onStop.
                    MonarchNotificationHelper.postChatCompletedNotification(MainActivity.this, raw);
                }

                // Footer actions are revealed and bound only on completion, so copy, speak and
                // share act on the finished text.
                if (btnCopy != null) {
                    btnCopy.setVisibility(View.VISIBLE);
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
                // A stream error evicts the connection pool, hides the working card and retries
                // the same prompt as a plain request on the conversation known at this moment.
                if (client != null) {
                    client.evictConnectionPool();
                }
                tvTokenBadge.setText("CONNECTED");
                tvTokenBadge.setTextColor(getResources().getColor(R.color.blue_accent, null));
                LinearLayout layoutAgentWorkingCard = assistantCard.findViewById(R.id.layoutAgentWorkingCard);
                if (layoutAgentWorkingCard != null) layoutAgentWorkingCard.setVisibility(View.GONE);

                // Captured now so the fallback's error handler knows whether a conversation
                // existed and a fresh-conversation retry is worth trying.
                String staleId = currentConversationId;

                // Fallback to a non-streaming request on the same conversation
                acquireWakeLock();
                // The lock is normally still held from the send, in which case acquireWakeLock
                // does nothing.
                MonarchNotificationHelper.postOngoingChatNotification(MainActivity.this, promptToDispatch);

                // Non-streaming fallback: the whole reply, with timing and token count, comes back
                // in one callback.
                client.dispatchChat(promptToDispatch, staleId, currentMode, currentEffort, currentModel, currentWorkspace, new MonarchHubClient.ChatCallback() {
                    @Override
                    public void onSuccess(String finalResponse, String conversationId, double elapsed, long tokens, List<String> thoughts, List<String> toolOutputs) {
                        // Same finishing steps as onComplete, except that a reply which is empty
                        // after stripping shows the raw response rather than a placeholder.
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
                        // When stripping leaves nothing, the raw response is shown so the card is
                        // not blank.
                        safeRenderMarkdown(tvAssistantText, cleaned.isEmpty() ? finalResponse : cleaned);

                        bindDispatchCard(assistantCard, finalResponse);

                        // Interactive Agent Working Card & Status Line
                        updateAgentWorkingCardState(assistantCard, finalResponse);

                        // Example: 3.456 seconds and 812 tokens show as "3.5s // 812 TOKENS" in an
                        // English locale.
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

                    // Fallback failure. With an existing conversation it clears it and retries
                    // once on a new conversation; without one, or when that retry also fails, the
                    // card shows the error and the session is cleared.
                    @Override
                    public void onError(String fallbackError) {
                        if (client != null) {
                            client.evictConnectionPool();
                        }

                        // Stale or locked session: retry once on a fresh conversation
                        if (staleId != null && !staleId.isEmpty()) {
                            // The stale conversation is forgotten both in memory and in
                            // preferences before the retry, so a restart also starts fresh.
                            currentConversationId = null;
                            getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit().remove("last_conversation_id").apply();
                            // Temporary header text while the retry runs;
                            // updateActiveSessionDisplay shows its first 8 characters.
                            updateActiveSessionDisplay("RECOVERING SESSION...");
                            tvAssistantText.setText("Active session was locked or stale. Automatically resuming on fresh channel...");
                            acquireWakeLock();
                            MonarchNotificationHelper.postOngoingChatNotification(MainActivity.this, promptToDispatch);

                            // A null conversation id asks for a new conversation; the retry's own
                            // error handler does not dispatch again, so this is the last attempt.
                            client.dispatchChat(promptToDispatch, null, currentMode, currentEffort, currentModel, currentWorkspace, new MonarchHubClient.ChatCallback() {
                                @Override
                                public void onSuccess(String retryResponse, String conversationId, double elapsed, long tokens, List<String> thoughts, List<String> toolOutputs) {
                                    // The retry succeeded: the new conversation id replaces the
                                    // dropped one and the card is finished like any other reply.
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
                                public void onError(String retryError) {
                                    // Final failure: everything is reset, the saved session is
                                    // dropped, and the card shows the error in red with the
                                    // working card hidden.
                                    isGenerating = false;
                                    releaseWakeLock();
                                    MonarchNotificationHelper.cancelOngoingChatNotification(MainActivity.this);
                                    btnSendChat.setEnabled(true);
                                    if (btnStopGeneration != null) btnStopGeneration.setVisibility(View.GONE);

                                    currentConversationId = null;
                                    getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit().remove("last_conversation_id").apply();
                                    updateActiveSessionDisplay(null);

                                    safeRenderMarkdown(tvAssistantText, "Execution Error:\n" + retryError);
                                    tvTokenBadge.setText("ERROR");
                                    tvTokenBadge.setTextColor(getResources().getColor(R.color.red_accent, null));
                                    LinearLayout retryWorkingCard = assistantCard.findViewById(R.id.layoutAgentWorkingCard);
                                    if (retryWorkingCard != null) retryWorkingCard.setVisibility(View.GONE);
                                }
                            });
                            // Returning here keeps the generic error handling below from running
                            // while the retry is in flight.
                            return;
                        }

                        // Reached when no conversation existed before the fallback, for example on
                        // the first message of a new chat, so there is nothing stale to retry
                        // around.
                        isGenerating = false;
                        releaseWakeLock();
                        MonarchNotificationHelper.cancelOngoingChatNotification(MainActivity.this);
                        btnSendChat.setEnabled(true);
                        if (btnStopGeneration != null) btnStopGeneration.setVisibility(View.GONE);

                        currentConversationId = null;
                        getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit().remove("last_conversation_id").apply();
                        updateActiveSessionDisplay(null);

                        safeRenderMarkdown(tvAssistantText, "Execution Error:\n" + fallbackError);
                        tvTokenBadge.setText("ERROR");
                        tvTokenBadge.setTextColor(getResources().getColor(R.color.red_accent, null));
                        LinearLayout fallbackWorkingCard = assistantCard.findViewById(R.id.layoutAgentWorkingCard);
                        if (fallbackWorkingCard != null) fallbackWorkingCard.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Adds the user's bubble and hides the welcome card. The bubble shows address-masked text, but
     * the copy actions copy the prompt exactly as sent.
     */
    private void addUserMessageView(String text) {
        cardWelcome.setVisibility(View.GONE);

        // Inflated without attaching, then added at the end of the container below.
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
                android.content.ClipData clip = android.content.ClipData.newPlainText("Monarch Directive", text);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(MainActivity.this, "Copied directive to clipboard", Toast.LENGTH_SHORT).show();
            }
        };

        View btnCopyUser = view.findViewById(R.id.btnCopyUserPrompt);
        if (btnCopyUser != null) {
            btnCopyUser.setOnClickListener(copyUserTextAction);
        }
        // Long press on the bubble does the same as the copy button and consumes the event.
        layoutUserBubble.setOnLongClickListener(v -> {
            copyUserTextAction.onClick(v);
            return true;
        });
        
        // Display uses the masked text; the captured text for copying is the original.
        tvUserText.setText(sanitizeIpAddresses(text));
        tvUserTime.setText(timeFormat.format(new Date()));

        layoutChatContainer.addView(view);
        scrollChatDown();
    }

    /**
     * Builds an assistant card in its waiting state, with collapsible reasoning and tool sections,
     * an agent-working panel and long-press copy, appends it to the chat and returns it so the
     * caller's stream callbacks can fill it in.
     */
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

        // Toggles the reasoning body and the header arrow: ▾ when collapsed, ▴ when expanded. Both
        // arrows are stripped before one is appended, so repeated taps never stack arrows; a
        // collapsed "Reasoning (3) ▾" becomes expanded "Reasoning (3) ▴".
        View.OnClickListener toggleThinkingClick = v -> {
            triggerHaptic();
            boolean isVisible = tvThinkingContent.getVisibility() == View.VISIBLE;
            tvThinkingContent.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            String currentText = tvThinkingHeader.getText().toString().replace(" ▾", "").replace(" ▴", "");
            tvThinkingHeader.setText(currentText + (isVisible ? " ▾" : " ▴"));
        };

        tvThinkingHeader.setOnClickListener(toggleThinkingClick);
        // The whole card and its header both toggle, so the tap target is larger than the header
        // text.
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

        // Same arrow handling as the reasoning section, for the tool-call section.
        View.OnClickListener toggleToolsClick = v -> {
            triggerHaptic();
            boolean isVisible = tvToolsContent.getVisibility() == View.VISIBLE;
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

        // The working panel appears for each new send; updateAgentWorkingCardState hides it at
        // completion unless the reply reads like a delegated task.
        if (layoutAgentWorkingCard != null) {
            layoutAgentWorkingCard.setVisibility(View.VISIBLE);
            // Shows "Auto Fleet" when no agent tag is selected.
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
                    // Passes this card's view so the status check updates this card's panel, not
                    // the newest one.
                    checkLiveAgentStatusInChat(view);
                });
            }
        }

        // Long press on the assistant card copies the response text
        layoutAssistantCard.setOnLongClickListener(v -> {
            // Copies the text currently shown, so during streaming it copies the partial text and
            // afterwards the rendered reply's plain text.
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

    /**
     * Posted so the scroll runs after a newly added view has been measured; scrolling at once
     * would stop short of it.
     */
    private void scrollChatDown() {
        scrollChatView.post(() -> scrollChatView.fullScroll(ScrollView.FOCUS_DOWN));
    }

    /**
     * Scrolls only when the view is within 350 px of the bottom, so a user reading earlier
     * messages is not pulled down by streaming text. Example: content bottom 5000, scrollY 4200
     * and height 500 leave 300 px, so it scrolls; with scrollY 3000 the gap is 1500 and it does
     * not.
     */
    private void scrollChatDownIfNearBottom() {
        if (scrollChatView == null) return;
        scrollChatView.post(() -> {
            int scrollY = scrollChatView.getScrollY();
            int height = scrollChatView.getHeight();
            View child = scrollChatView.getChildAt(0);
            if (child != null) {
                int scrollBottom = child.getBottom() - (scrollY + height);
                if (scrollBottom < 350) {
                    scrollChatView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        });
    }

    /**
     * Starts the local speech engine. Init is asynchronous: the callback sets US English, and only
     * when that language is usable marks the engine ready with normal pitch and a slightly faster
     * rate. Construction failures are swallowed, leaving tts possibly null and ttsReady false.
     */
    private void initTts() {
        try {
            tts = new TextToSpeech(this, status -> {
                if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(Locale.US);
                    // Missing or unsupported language data leaves ttsReady false, so speakText
                    // shows its toast instead of speaking.
                    if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                        ttsReady = true;
                        tts.setPitch(1.0f);
                        tts.setSpeechRate(1.05f);
                    }
                }
            });

            // Registered right after construction; it fires only for utterances started with an
            // utterance id, which both speak calls in speakText supply.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {}

                @Override
                public void onDone(String utteranceId) {
                    // Progress callbacks can arrive off the main thread, so the button reset is
                    // posted to the UI thread.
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

    /**
     * Restores the Speak label and colour on the button that was playing and forgets it.
     */
    private void resetTtsButton() {
        if (currentlySpeakingButton != null) {
            currentlySpeakingButton.setText("Speak");
            currentlySpeakingButton.setTextColor(getResources().getColor(R.color.accent_indigo, null));
            currentlySpeakingButton = null;
        }
    }

    /**
     * Stops both sources, the streamed player and the local engine, and resets the button, so
     * callers can start new playback from a clean state.
     */
    private void stopTts() {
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

    /**
     * Toggle behaviour: tapping the button of the reply being played stops it; tapping another
     * reply's button stops the current playback and starts the new one. It tries the server-side
     * speech stream first and uses the local engine if that cannot start or fails.
     */
    private void speakText(String text, TextView btn) {
        if (btn == null) return;

        // Tapping the button of the message that is currently playing stops playback
        boolean isMediaPlayerPlaying = (mediaPlayer != null && mediaPlayer.isPlaying());
        boolean isTtsSpeaking = (tts != null && tts.isSpeaking());
        // The same-button check must come before stopTts, which clears currentlySpeakingButton and
        // would make this comparison always fail.
        if ((isMediaPlayerPlaying || isTtsSpeaking) && currentlySpeakingButton == btn) {
            stopTts();
            return;
        }

        // Stop / reset any active playback first
        stopTts();
        // Set before playback starts so the completion and error callbacks reset the right button.
        currentlySpeakingButton = btn;
        btn.setText("Stop");
        btn.setTextColor(getResources().getColor(R.color.amber_accent, null));

        // Strip Markdown so it is not read aloud
        String cleanContent = sanitizeMarkdownForSpeech(text);
        // Spoken text is limited to 2500 characters; a 4000-character reply speaks its first 2500
        // followed by "...".
        if (cleanContent.length() > 2500) {
            cleanContent = cleanContent.substring(0, 2500) + "..."; // Cap the spoken length
        }
        final String finalSpokenText = cleanContent;

        // Neural TTS stream served through the hub client
        if (client != null) {
            try {
                // The client builds a stream URL for the text and a fixed voice name; the player
                // fetches it and starts once prepared.
                String ttsUrl = client.getTtsUrl(finalSpokenText, "en-US-AndrewNeural");
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioAttributes(new android.media.AudioAttributes.Builder()
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .build());
                
                mediaPlayer.setDataSource(ttsUrl);
                mediaPlayer.setOnPreparedListener(mp -> {
                    mp.start();
                });
                // On completion the player is released and the field nulled, so a later stopTts
                // does not touch a released player.
                mediaPlayer.setOnCompletionListener(mp -> {
                    runOnUiThread(this::resetTtsButton);
                    try {
                        mp.release();
                    } catch (Exception ignored) {}
                    mediaPlayer = null;
                });
                // A stream error releases the player and speaks the same text locally if the
                // engine is ready, otherwise it just resets the button. Returning true marks the
                // error handled, so the completion listener is not called as well.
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
                // Preparation runs asynchronously so the UI is not blocked while audio is fetched;
                // returning here skips the local engine path.
                mediaPlayer.prepareAsync();
                return;
            } catch (Exception e) {
                // Fall through to the local TTS engine below
                if (mediaPlayer != null) {
                    // A failure while setting up the player releases it and falls through to the
                    // local engine.
                    try {
                        mediaPlayer.release();
                    } catch (Exception ignored) {}
                    mediaPlayer = null;
                }
            }
        }

        // Local TTS engine fallback
        if (tts != null && ttsReady) {
            // QUEUE_FLUSH drops anything the engine was still saying; the time-based utterance id
            // makes the progress listener fire for this utterance.
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MonarchResponse_" + System.currentTimeMillis());
            tts.speak(finalSpokenText, TextToSpeech.QUEUE_FLUSH, params, params.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
        } else {
            // The engine may still be starting, or unavailable, so the button is reset rather than
            // left showing "Stop".
            Toast.makeText(this, "Speech engine initializing...", Toast.LENGTH_SHORT).show();
            resetTtsButton();
        }
    }

    /**
     * Turns Markdown into plain speech text with ordered regex passes. Fenced code must go before
     * inline backticks, and image syntax before links, because an image contains link syntax.
     * Example: "**Bold** see [docs](x) `ls`" becomes "Bold see docs ls". The emphasis pass also
     * removes underscores inside words, so "snake_case" is spoken as "snakecase".
     */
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
        // The last pass has already collapsed whitespace runs to single spaces and trimmed the
        // ends.
        return txt;
    }

    /**
     * Blank text is ignored; otherwise a plain-text share chooser opens, and a failure to open it
     * is reported in a toast.
     */
    private void shareResponseText(String text) {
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

    /**
     * Decides at completion whether the working panel stays: a reply that reads like a delegated
     * background task keeps it visible with an amber "TASK IN PROGRESS" badge and an indeterminate
     * bar; any other reply hides it.
     */
    private void updateAgentWorkingCardState(View bubbleView, String text) {
        if (bubbleView == null) return;
        LinearLayout layoutAgentWorkingCard = bubbleView.findViewById(R.id.layoutAgentWorkingCard);
        TextView tvWorkingAgentTitle = bubbleView.findViewById(R.id.tvWorkingAgentTitle);
        TextView tvWorkingAgentBadge = bubbleView.findViewById(R.id.tvWorkingAgentBadge);
        TextView tvWorkingAgentPrompt = bubbleView.findViewById(R.id.tvWorkingAgentPrompt);
        ProgressBar pbAgentWorking = bubbleView.findViewById(R.id.pbAgentWorking);

        boolean isDelegating = isAgentDelegationResponse(text);
        // Null or blank text is never a delegation, so an empty reply hides the panel.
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
        String lower = text.toLowerCase(java.util.Locale.ROOT);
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

    /**
     * Asks the server for agent status and writes it into this card's panel. Example: active_count
     * 2 and a first task whose process text has 100 characters give "2 agent task(s) active: "
     * plus its first 70 characters and "...".
     */
    private void checkLiveAgentStatusInChat(View bubbleView) {
        if (bubbleView == null) return;
        TextView tvWorkingAgentPrompt = bubbleView.findViewById(R.id.tvWorkingAgentPrompt);
        TextView tvWorkingAgentBadge = bubbleView.findViewById(R.id.tvWorkingAgentBadge);
        if (tvWorkingAgentPrompt != null) tvWorkingAgentPrompt.setText("Probing Sovereign Mesh agent fleet status...");

        client.getFleetAgents(new MonarchHubClient.FleetAgentsCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // The success handler reads the response without a null check.
                int activeCount = data.optInt("active_count", 0);
                JSONArray tasks = data.optJSONArray("active_tasks");
                
                String status = "Fleet is synchronized and awaiting new instructions.";
                if (tasks != null && tasks.length() > 0) {
                    JSONObject firstTask = tasks.optJSONObject(0);
                    String process = (firstTask != null) ? firstTask.optString("process", "Task in progress") : "Task in progress";
                    // Only the first active task is described; the count comes from active_count,
                    // not from the task array length.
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
                // Errors are address-masked before being shown in the panel.
                if (tvWorkingAgentPrompt != null) tvWorkingAgentPrompt.setText("Notice: " + sanitizeIpAddresses(error));
            }
        });
    }

    /**
     * Opens the agent sheet, fills live status from the server when it answers, and lets a card
     * tap choose the agent that prefixes prompts.
     */
    private void showFleetAgentsDialog() {
        triggerHaptic();
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_agents_sheet, null);
        dialog.setContentView(view);

        // Expand the sheet fully when shown
        dialog.setOnShowListener(dialogInterface -> {
            // Opens the sheet fully expanded and skips the collapsed state, so dragging down
            // dismisses it instead of stopping halfway.
            FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface)
                    .findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
            }
        });

        LinearLayout layoutSheetActiveTaskBanner = view.findViewById(R.id.layoutSheetActiveTaskBanner);
        TextView tvSheetActiveTaskTitle = view.findViewById(R.id.tvSheetActiveTaskTitle);
        TextView tvSheetActiveTaskDesc = view.findViewById(R.id.tvSheetActiveTaskDesc);
        TextView tvSheetActiveTaskTimer = view.findViewById(R.id.tvSheetActiveTaskTimer);
        TextView tvFleetActiveChip = view.findViewById(R.id.tvFleetActiveChip);

        TextView badgeArchitect = view.findViewById(R.id.badgeStatusArchitect);
        TextView badgeCoder = view.findViewById(R.id.badgeStatusCoder);
        TextView badgeDesigner = view.findViewById(R.id.badgeStatusDesigner);
        TextView badgeQA = view.findViewById(R.id.badgeStatusQA);
        TextView badgeResearcher = view.findViewById(R.id.badgeStatusResearcher);
        TextView badgeEngineer = view.findViewById(R.id.badgeStatusEngineer);
        TextView badgeSentinel = view.findViewById(R.id.badgeStatusSentinel);

        client.getFleetAgents(new MonarchHubClient.FleetAgentsCallback() {
            @Override
            public void onSuccess(JSONObject agentsData) {
                // A reply that arrives after the sheet was dismissed is ignored.
                if (!dialog.isShowing()) return;

                int activeCount = agentsData.optInt("active_count", 0);
                JSONArray activeTasks = agentsData.optJSONArray("active_tasks");
                JSONArray fleetList = agentsData.optJSONArray("fleet");

                if (tvFleetActiveChip != null) {
                    tvFleetActiveChip.setText(activeCount > 0 ? (activeCount + " AGENTS ACTIVE") : "FLEET READY");
                    tvFleetActiveChip.setTextColor(getResources().getColor(activeCount > 0 ? R.color.amber_accent : R.color.emerald_online, null));
                    tvFleetActiveChip.setBackgroundResource(activeCount > 0 ? R.drawable.bg_badge_amber : R.drawable.bg_badge_emerald);
                }

                if (layoutSheetActiveTaskBanner != null) {
                    // The task banner needs both a positive count and at least one task entry;
                    // otherwise it is hidden.
                    if (activeCount > 0 && activeTasks != null && activeTasks.length() > 0) {
                        layoutSheetActiveTaskBanner.setVisibility(View.VISIBLE);
                        JSONObject taskObj = activeTasks.optJSONObject(0);
                        String process = taskObj != null ? taskObj.optString("process", "Task in progress") : "Task in progress";
                        
                        if (tvSheetActiveTaskTitle != null) {
                            tvSheetActiveTaskTitle.setText("TASK RUNNING (" + activeCount + " ACTIVE)");
                        }
                        if (tvSheetActiveTaskDesc != null) {
                            tvSheetActiveTaskDesc.setText(process);
                        }
                        if (tvSheetActiveTaskTimer != null) {
                            tvSheetActiveTaskTimer.setText("LIVE");
                        }
                    } else {
                        layoutSheetActiveTaskBanner.setVisibility(View.GONE);
                    }
                }

                if (fleetList != null) {
                    for (int i = 0; i < fleetList.length(); i++) {
                        JSONObject agent = fleetList.optJSONObject(i);
                        if (agent != null) {
                            String id = agent.optString("id", "");
                            String status = agent.optString("status", "READY");

                            TextView targetBadge = null;
                            // Fleet ids map to fixed badge views; unknown ids are skipped.
                            if ("architect".equals(id)) targetBadge = badgeArchitect;
                            else if ("coder".equals(id)) targetBadge = badgeCoder;
                            else if ("designer".equals(id)) targetBadge = badgeDesigner;
                            else if ("qa".equals(id)) targetBadge = badgeQA;
                            else if ("researcher".equals(id)) targetBadge = badgeResearcher;
                            else if ("engineer".equals(id)) targetBadge = badgeEngineer;
                            else if ("sentinel".equals(id)) targetBadge = badgeSentinel;

                            if (targetBadge != null) {
                                targetBadge.setText(status);
                                // "WORKING", in any case, is amber; every other status string,
                                // including the "READY" default, is green.
                                if ("WORKING".equalsIgnoreCase(status)) {
                                    targetBadge.setTextColor(getResources().getColor(R.color.amber_accent, null));
                                    targetBadge.setBackgroundResource(R.drawable.bg_badge_amber);
                                } else {
                                    targetBadge.setTextColor(getResources().getColor(R.color.emerald_online, null));
                                    targetBadge.setBackgroundResource(R.drawable.bg_badge_emerald);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(String error) {
            }
        });

        // A card tap maps the card id to an agent tag and, for most agents, a model id. Tapping
        // the card of the agent already selected switches back to Auto Fleet and leaves the model
        // alone. Choosing an agent with a model changes currentModel in memory only and does not
        // change the effort; preferences are written only by the model dialog.
        View.OnClickListener agentSelectListener = v -> {
            triggerHaptic();
            int id = v.getId();
            String selectedTag = null;
            String selectedName = null;
            String targetModel = null;

            if (id == R.id.cardAgentArchitect) {
                selectedTag = "@architect";
                selectedName = "@architect";
                targetModel = "claude-opus-4-6-thinking";
            } else if (id == R.id.cardAgentCoder) {
                selectedTag = "@coder";
                selectedName = "@coder";
                targetModel = "claude-opus-4-6-thinking";
            } else if (id == R.id.cardAgentDesigner) {
                selectedTag = "@designer";
                selectedName = "@designer";
                targetModel = "claude-opus-4-6-thinking";
            } else if (id == R.id.cardAgentQA) {
                selectedTag = "@qa";
                selectedName = "@qa";
                targetModel = "claude-opus-4-6-thinking";
            } else if (id == R.id.cardAgentResearcher) {
                selectedTag = "@researcher";
                selectedName = "@researcher";
                targetModel = "gemini-3.8-flash-high";
            } else if (id == R.id.cardAgentEngineer) {
                selectedTag = "@engineer";
                selectedName = "@engineer";
                targetModel = "gemini-3.8-flash-high";
            } else if (id == R.id.cardAgentSentinel) {
                selectedTag = "@sentinel";
                selectedName = "@sentinel";
                // This agent keeps the current model.
                targetModel = null;
            } else {
                selectedName = "Auto Fleet";
            }

            // The same tag again acts as a toggle off.
            if (selectedTag != null && selectedTag.equals(currentAgentTag)) {
                currentAgentTag = null;
                if (tvActiveAgentBadge != null) tvActiveAgentBadge.setText("Auto Fleet");
                Toast.makeText(this, "Agent routing set to Auto Fleet", Toast.LENGTH_SHORT).show();
            } else {
                currentAgentTag = selectedTag;
                if (tvActiveAgentBadge != null) tvActiveAgentBadge.setText(selectedName);
                if (targetModel != null) {
                    currentModel = targetModel;
                    updateModelSelectorDisplay();
                }
                Toast.makeText(this, "Selected " + selectedName + " for active directives", Toast.LENGTH_SHORT).show();
            }
            // The sheet closes after each selection.
            dialog.dismiss();
        };

        View cardArchitect = view.findViewById(R.id.cardAgentArchitect);
        View cardCoder = view.findViewById(R.id.cardAgentCoder);
        View cardDesigner = view.findViewById(R.id.cardAgentDesigner);
        View cardQA = view.findViewById(R.id.cardAgentQA);
        View cardResearcher = view.findViewById(R.id.cardAgentResearcher);
        View cardEngineer = view.findViewById(R.id.cardAgentEngineer);
        View cardSentinel = view.findViewById(R.id.cardAgentSentinel);

        if (cardArchitect != null) cardArchitect.setOnClickListener(agentSelectListener);
        if (cardCoder != null) cardCoder.setOnClickListener(agentSelectListener);
        if (cardDesigner != null) cardDesigner.setOnClickListener(agentSelectListener);
        if (cardQA != null) cardQA.setOnClickListener(agentSelectListener);
        if (cardResearcher != null) cardResearcher.setOnClickListener(agentSelectListener);
        if (cardEngineer != null) cardEngineer.setOnClickListener(agentSelectListener);
        if (cardSentinel != null) cardSentinel.setOnClickListener(agentSelectListener);

        dialog.show();
    }

    /**
     * Three parallel arrays describe the choices by index: display name, model id and effort. They
     * must stay the same length and order, or a selection will send a mismatched model and effort.
     */
    private void showModelSelectionDialog() {
        triggerHaptic();
        final String[] modelNames = {
            "Gemini 3.8 Flash (High Effort - Sovereign Default)",
            "Local Llama 3.2 (100% Offline / Air-Gapped)",
            "Gemini 3.8 Flash (Low Effort - Ultra Fast)",
            "Claude Opus 4.6 (Thinking - Deep Architect)",
            "Claude Sonnet 4.6 (Balanced Engineering)",
            "Gemini 3.1 Pro (High Effort - Deep Context)",
            "GPT-OSS 120B (Medium Effort - Open Weights)"
        };
        final String[] modelIds = {
            "gemini-3.8-flash-high",
            "local-offline-llama",
            "gemini-3.8-flash-low",
            "claude-opus-4-6-thinking",
            "claude-sonnet-4-6",
            "gemini-3.1-pro-high",
            "gpt-oss-120b-medium"
        };
        // A null effort is stored as an empty string, so it reads back as "" after a restart.
        final String[] efforts = {"high", "low", "low", null, null, "high", "medium"};

        // Preselects the entry whose id matches the current model case-insensitively; an unknown
        // model preselects the first entry.
        int checkedItem = 0;
        for (int i = 0; i < modelIds.length; i++) {
            if (modelIds[i].equalsIgnoreCase(currentModel)) {
                checkedItem = i;
                break;
            }
        }
        new AlertDialog.Builder(this)
            .setTitle("Select Sovereign Engine & Model")
            .setSingleChoiceItems(modelNames, checkedItem, (dialog, which) -> {
                // A tap applies, saves and closes at once; there is no confirm button.
                currentModel = modelIds[which];
                currentEffort = efforts[which];
                getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit()
                    .putString("current_model", currentModel)
                    .putString("current_effort", currentEffort != null ? currentEffort : "")
                    .apply();
                updateModelSelectorDisplay();
                dialog.dismiss();
                Toast.makeText(this, "Engine set to " + currentModel, Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Maps the model id to a short label by substring checks in a fixed order: local or llama,
     * opus, sonnet, pro, gpt-oss, then low, with anything else shown as "Flash High". The order
     * matters: a pro id ending in "-high" reaches "Pro High", and a flash id ending in "-low"
     * reaches "Flash Low" only because no earlier check matched.
     */
    private void updateModelSelectorDisplay() {
        if (tvActiveModelBadge != null) {
            String displayModel = "Flash High";
            // currentModel is dereferenced directly, so it must be non-null here.
            if (currentModel.contains("local-offline") || currentModel.contains("llama")) {
                displayModel = "Llama 3.2 (Air-Gapped)";
            } else if (currentModel.contains("opus")) {
                displayModel = "Opus Thinking";
            } else if (currentModel.contains("sonnet")) {
                displayModel = "Sonnet 4.6";
            } else if (currentModel.contains("pro")) {
                displayModel = "Pro High";
            } else if (currentModel.contains("gpt-oss")) {
                displayModel = "GPT-OSS 120B";
            } else if (currentModel.contains("low")) {
                displayModel = "Flash Low";
            }
            tvActiveModelBadge.setText(displayModel);
        }
        // "plan" in any case shows PLAN ONLY in amber; any other mode shows EXECUTE in green.
        if (tvActiveModeBadge != null) {
            if ("plan".equalsIgnoreCase(currentMode)) {
                tvActiveModeBadge.setText("PLAN ONLY");
                tvActiveModeBadge.setTextColor(getResources().getColor(R.color.amber_accent, null));
            } else {
                tvActiveModeBadge.setText("EXECUTE");
                tvActiveModeBadge.setTextColor(getResources().getColor(R.color.emerald_online, null));
            }
        }
        // The home path, null or empty shows "~"; otherwise the last path segment, so a workspace
        // ".../apps/alpha" shows "alpha".
        if (tvActiveWorkspaceBadge != null) {
            if ("/home/operator".equals(currentWorkspace) || currentWorkspace == null || currentWorkspace.isEmpty()) {
                tvActiveWorkspaceBadge.setText("~");
            } else {
                // Extract folder name from path
                String displayName = currentWorkspace;
                if (displayName.contains("/")) {
                    displayName = displayName.substring(displayName.lastIndexOf('/') + 1);
                }
                tvActiveWorkspaceBadge.setText(displayName);
            }
        }
    }

    /**
     * Flips between the two modes, saves the choice and redraws the badges; any value other than
     * "accept-edits" becomes "accept-edits".
     */
    private void toggleMode() {
        triggerHaptic();
        if ("accept-edits".equalsIgnoreCase(currentMode)) {
            currentMode = "plan";
            Toast.makeText(this, "Mode: Plan Only (safe advisory)", Toast.LENGTH_SHORT).show();
        } else {
            currentMode = "accept-edits";
            Toast.makeText(this, "Mode: Autonomous Execute (live edits & bash)", Toast.LENGTH_SHORT).show();
        }
        getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit()
            .putString("current_mode", currentMode)
            .apply();
        updateModelSelectorDisplay();
    }

    /**
     * With no cached project data it fetches first and calls itself again on success, which then
     * finds the cache filled. On failure it offers only the home entry. The home entry is listed
     * first and the current workspace is marked " [ACTIVE]".
     */
    private void showWorkspaceDialog() {
        triggerHaptic();
        if (cachedProjectsData == null) {
            Toast.makeText(this, "Loading sovereign workspaces...", Toast.LENGTH_SHORT).show();
            client.getProjects(new MonarchHubClient.ProjectsCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    cachedProjectsData = data;
                    // The recursive call runs with the cache now set, so it builds the full list
                    // instead of fetching again.
                    showWorkspaceDialog(); // Retry with cached data
                }

                @Override
                public void onError(String error) {
                    List<String> fallbackList = new ArrayList<>();
                    fallbackList.add("/home/operator (Home / Root)");
                    renderWorkspacePicker(fallbackList);
                }
            });
            return;
        }

        List<String> workspaceOptions = new ArrayList<>();
        // Home is added first so renderWorkspacePicker can treat index 0 as home.
        workspaceOptions.add("/home/operator (Home / Root)" + ("/home/operator".equals(currentWorkspace) ? " [ACTIVE]" : ""));

        // Every project in every tier is offered. Duplicates are removed by comparing the whole
        // option text, so one path listed under two names appears twice.
        JSONObject tiers = cachedProjectsData.optJSONObject("tiers");
        if (tiers != null) {
            Iterator<String> keys = tiers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray list = tiers.optJSONArray(key);
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject proj = list.optJSONObject(i);
                        if (proj != null) {
                            String path = proj.optString("path", "");
                            String name = proj.optString("name", "");
                            boolean isActive = path.equals(currentWorkspace);
                            String option = path + " (" + name + ")" + (isActive ? " [ACTIVE]" : "");
                            // Entries without a path are left out because selecting them would
                            // have nothing to set.
                            if (!path.isEmpty() && !workspaceOptions.contains(option)) {
                                workspaceOptions.add(option);
                            }
                        }
                    }
                }
            }
        }
        renderWorkspacePicker(workspaceOptions);
    }

    /**
     * Sets and saves the workspace, updates the chat hint and redraws the badges. A null or blank
     * path means home. Without a name, the hint uses the last path segment, so ".../apps/alpha"
     * gives "Command inside [alpha]...".
     */
    private void setWorkspace(String path, String name) {
        if (path == null || path.trim().isEmpty()) {
            currentWorkspace = "/home/operator";
        } else {
            currentWorkspace = path.trim();
        }

        getSharedPreferences("antigravity_prefs", MODE_PRIVATE).edit()
            .putString("current_workspace", currentWorkspace)
            .apply();

        // Update chat hint
        if ("/home/operator".equals(currentWorkspace)) {
            if (etChatInput != null) etChatInput.setHint("Command Monarch AI...");
        } else {
            String displayName = name;
            // An empty name is treated like a missing one.
            if (displayName == null || displayName.isEmpty()) {
                if (currentWorkspace.contains("/")) {
                    displayName = currentWorkspace.substring(currentWorkspace.lastIndexOf('/') + 1);
                } else {
                    displayName = currentWorkspace;
                }
            }
            if (etChatInput != null) {
                etChatInput.setHint("Command inside [" + displayName + "]...");
            }
        }
        // The badge shows the new workspace right away.
        updateModelSelectorDisplay();
    }

    private void renderWorkspacePicker(List<String> optionsList) {
        String[] items = optionsList.toArray(new String[0]);
        new AlertDialog.Builder(this)
            .setTitle("Select Active Workspace (" + items.length + ")")
            .setIcon(R.drawable.ic_tab_workspace)
            .setItems(items, (dialog, which) -> {
                String selected = items[which].replace(" [ACTIVE]", "").trim();
                // Index 0 is home, and so is any label starting with the home entry text.
                if (which == 0 || selected.startsWith("/home/operator (Home")) {
                    setWorkspace("/home/operator", null);
                } else {
                    // The path is the text before the first " (", so "/srv/app (App)" gives
                    // "/srv/app" once " [ACTIVE]" has been removed.
                    String path = selected.split(" \\(")[0].trim();
                    // The name is the text from the first '(' up to the last character, assuming
                    // the label ends with ')': "/srv/app (App)" gives "App".
                    String name = selected.contains("(") ? selected.substring(selected.indexOf('(') + 1, selected.length() - 1) : path;
                    setWorkspace(path, name);
                }
                Toast.makeText(this, "Workspace: " + currentWorkspace, Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Fetches projects only when nothing is cached, fills the cache silently and shows nothing on
     * failure.
     */
    private void prefetchWorkspaces() {
        if (cachedProjectsData == null) {
            client.getProjects(new MonarchHubClient.ProjectsCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    cachedProjectsData = data;
                }

                @Override
                public void onError(String error) {
                    // Fail silent
                }
            });
        }
    }

    /**
     * The refresh button refetches; search filters the cached data on every text change and shows
     * the clear button only while the query is non-empty.
     */
    private void setupProjects() {
        btnRefreshProjects.setOnClickListener(v -> refreshProjects());
        
        if (etProjectSearch != null) {
            etProjectSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String query = s != null ? s.toString().trim() : "";
                    if (btnClearProjectSearch != null) {
                        btnClearProjectSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    renderFilteredProjects(query);
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        if (btnClearProjectSearch != null) {
            btnClearProjectSearch.setOnClickListener(v -> {
                if (etProjectSearch != null) etProjectSearch.setText("");
            });
        }
    }

    /**
     * After a successful fetch the list is redrawn with whatever search text is currently entered,
     * so a refresh keeps the filter.
     */
    private void refreshProjects() {
        client.getProjects(new MonarchHubClient.ProjectsCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                cachedProjectsData = data;
                String currentSearch = etProjectSearch != null ? etProjectSearch.getText().toString().trim() : "";
                renderFilteredProjects(currentSearch);
            }

            @Override
            public void onError(String error) {
                Toast.makeText(MainActivity.this, "Failed to load projects: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds the project list from the cache. With no cache it returns without clearing, so the
     * old list stays. Matches are grouped under tier headers showing their count, and the "no
     * projects" message appears only when a non-empty query matched nothing.
     */
    private void renderFilteredProjects(String query) {
        if (cachedProjectsData == null) return;
        layoutProjectsContainer.removeAllViews();
        JSONObject tiers = cachedProjectsData.optJSONObject("tiers");
        if (tiers == null) return;

        // Matching lower-cases both sides with the default locale.
        String lowerQuery = (query != null) ? query.toLowerCase(java.util.Locale.getDefault()) : "";
        Iterator<String> keys = tiers.keys();
        int totalMatching = 0;

        while (keys.hasNext()) {
            String tierName = keys.next();
            JSONArray packages = tiers.optJSONArray(tierName);
            if (packages == null || packages.length() == 0) continue;

            // Filter packages by query
            List<JSONObject> matchingPkgs = new ArrayList<>();
            for (int i = 0; i < packages.length(); i++) {
                JSONObject pkg = packages.optJSONObject(i);
                if (pkg == null) continue;

                String name = pkg.optString("name", "").toLowerCase(java.util.Locale.getDefault());
                String summary = pkg.optString("summary", "").toLowerCase(java.util.Locale.getDefault());
                String tierLower = tierName.toLowerCase(java.util.Locale.getDefault());

                // A project matches on its name, summary or tier name; an empty query matches
                // everything.
                if (lowerQuery.isEmpty() || 
                    name.contains(lowerQuery) || 
                    summary.contains(lowerQuery) || 
                    tierLower.contains(lowerQuery)) {
                    matchingPkgs.add(pkg);
                }
            }

            if (matchingPkgs.isEmpty()) continue;
            totalMatching += matchingPkgs.size();

            // Tier category header
            TextView tvHeader = new TextView(this);
            tvHeader.setText(tierName.toUpperCase() + " (" + matchingPkgs.size() + ")");
            tvHeader.setTextSize(10.5f);
            tvHeader.setTextColor(getResources().getColor(R.color.accent_indigo, null));
            tvHeader.setTypeface(null, android.graphics.Typeface.BOLD);
            tvHeader.setLetterSpacing(0.08f);
            tvHeader.setPadding(8, 20, 8, 8);
            layoutProjectsContainer.addView(tvHeader);

            for (JSONObject pkg : matchingPkgs) {
                View card = LayoutInflater.from(this).inflate(R.layout.item_project_card, layoutProjectsContainer, false);
                TextView tvName = card.findViewById(R.id.tvProjectName);
                TextView tvTier = card.findViewById(R.id.tvProjectTier);
                TextView tvSummary = card.findViewById(R.id.tvProjectSummary);
                TextView tvPort = card.findViewById(R.id.tvProjectPortBadge);
                TextView tvGit = card.findViewById(R.id.tvProjectGit);
                android.widget.Button btnCmd = card.findViewById(R.id.btnProjectCommand);
                android.widget.Button btnOpen = card.findViewById(R.id.btnProjectOpenService);

                String pkgName = pkg.optString("name", "project");
                String pkgPath = pkg.optString("path", "/home/user");
                String pkgSummary = pkg.optString("summary", "");
                int pkgPort = pkg.optInt("port", 0);
                boolean pkgOnline = pkg.optBoolean("service_online", false);
                String pkgGit = pkg.optString("git_branch", "None");
                boolean pkgGitDirty = pkg.optBoolean("git_dirty", false);

                tvName.setText(pkgName);
                // Only the part of the tier name before the first ':' is shown, so "Tier 1: Core"
                // appears as "Tier 1".
                tvTier.setText(tierName.split(":")[0]); // Clean up the label
                tvSummary.setText(pkgSummary.isEmpty() ? "Sovereign workspace module: " + pkgName : pkgSummary);

                // Projects with a positive port get a badge showing LIVE or STANDBY from
                // service_online; without a port the badge is hidden.
                if (pkgPort > 0) {
                    tvPort.setVisibility(View.VISIBLE);
                    tvPort.setText("PORT " + pkgPort + (pkgOnline ? " ● LIVE" : " ○ STANDBY"));
                    tvPort.setTextColor(pkgOnline ? getResources().getColor(R.color.emerald_online, null) :
                                                    getResources().getColor(R.color.text_subtle, null));
                    // The open button appears only for online services. It combines the hub host
                    // name, the text before the first colon, with the project's port over plain
                    // HTTP.
                    if (pkgOnline) {
                        btnOpen.setVisibility(View.VISIBLE);
                        btnOpen.setOnClickListener(v -> {
                            String host = client.getHost().split(":")[0];
                            String url = "http://" + host + ":" + pkgPort;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        });
                    }
                } else {
                    tvPort.setVisibility(View.GONE);
                }

                tvGit.setText("Git: " + pkgGit + (pkgGitDirty ? " dirty" : " clean"));

                // Makes this project the active workspace and returns to the chat.
                btnCmd.setOnClickListener(v -> {
                    setWorkspace(pkgPath, pkgName);
                    switchTab(0); // Switch back to chat dashboard
                    Toast.makeText(this, "Active workspace: " + pkgName, Toast.LENGTH_SHORT).show();
                });

                layoutProjectsContainer.addView(card);
            }
        }

        // With an empty query and no projects the list is just left empty.
        if (totalMatching == 0 && !lowerQuery.isEmpty()) {
            TextView tvNoMatch = new TextView(this);
            tvNoMatch.setText("No projects found matching '" + query + "'");
            tvNoMatch.setTextColor(getResources().getColor(R.color.text_muted, null));
            tvNoMatch.setPadding(16, 32, 16, 16);
            layoutProjectsContainer.addView(tvNoMatch);
        }
    }

    // ── Shared Media Vault ──────────────────────────────────────────────────
    private void setupMedia() {
        // The upload button uses the vault picker, which uploads straight into shared media
        // instead of staging chips.
        btnUploadMediaVault.setOnClickListener(v -> {
            // Trigger multi-format system file picker from within the media module
            vaultFilePickerLauncher.launch("*/*");
        });
        btnRefreshMedia.setOnClickListener(v -> refreshMedia());

        // Same live filtering pattern as projects, over the cached media list.
        if (etMediaSearch != null) {
            etMediaSearch.addTextChangedListener(new android.text.TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String q = (s != null) ? s.toString().trim() : "";
                    if (btnClearMediaSearch != null) {
                        btnClearMediaSearch.setVisibility(q.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
                    }
                    renderFilteredMedia(q);
                }
                @Override
                public void afterTextChanged(android.text.Editable s) {}
            });
        }
        if (btnClearMediaSearch != null) {
            btnClearMediaSearch.setOnClickListener(v -> {
                if (etMediaSearch != null) {
                    etMediaSearch.setText("");
                }
            });
        }
    }

    /**
     * On success the cache is replaced with the new items, skipping any that are not objects, and
     * redrawn with the current search.
     */
    private void refreshMedia() {
        client.getSharedMedia(new MonarchHubClient.MediaCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                cachedMediaList.clear();
                JSONArray items = data.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null) {
                            cachedMediaList.add(item);
                        }
                    }
                }
                String q = (etMediaSearch != null) ? etMediaSearch.getText().toString().trim() : "";
                renderFilteredMedia(q);
            }
            @Override
            public void onError(String error) {
                Toast.makeText(MainActivity.this, "Failed to load media: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds the media list from the cache. The header shows filtered over total, for example 3
     * of 10 as "(3/10)". An empty result shows a message that differs depending on whether a query
     * is set.
     */
    private void renderFilteredMedia(String query) {
        if (layoutMediaContainer == null) return;
        layoutMediaContainer.removeAllViews();

        String lowerQuery = (query != null) ? query.toLowerCase(java.util.Locale.getDefault()) : "";
        List<JSONObject> filtered = new ArrayList<>();
        for (JSONObject item : cachedMediaList) {
            String name = item.optString("name", "").toLowerCase(java.util.Locale.getDefault());
            String category = item.optString("category", "").toLowerCase(java.util.Locale.getDefault());
            String source = item.optString("source", "").toLowerCase(java.util.Locale.getDefault());

            if (lowerQuery.isEmpty() || 
                name.contains(lowerQuery) || 
                category.contains(lowerQuery) || 
                source.contains(lowerQuery)) {
                filtered.add(item);
            }
        }

        if (tvMediaHeaderTitle != null) {
            tvMediaHeaderTitle.setText("SHARED MEDIA VAULT (" + filtered.size() + "/" + cachedMediaList.size() + ")");
        }

        // The empty message replaces the list and the method stops before inflating any cards.
        if (filtered.isEmpty()) {
            TextView tvEmpty = new TextView(this);
            tvEmpty.setText(lowerQuery.isEmpty() ? "No media found in Shared Vault" : "No files match \"" + query + "\"");
            tvEmpty.setTextColor(getResources().getColor(R.color.text_muted, null));
            tvEmpty.setPadding(16, 32, 16, 16);
            layoutMediaContainer.addView(tvEmpty);
            return;
        }

        for (JSONObject item : filtered) {
            View card = LayoutInflater.from(this).inflate(R.layout.item_media_card, layoutMediaContainer, false);
            TextView tvIcon = card.findViewById(R.id.tvMediaIcon);
            TextView tvTitle = card.findViewById(R.id.tvMediaTitle);
            TextView tvOriginBadge = card.findViewById(R.id.tvMediaOriginBadge);
            TextView tvMeta = card.findViewById(R.id.tvMediaMeta);
            TextView tvClamAv = card.findViewById(R.id.tvMediaClamavBadge);
            Button btnView = card.findViewById(R.id.btnMediaView);
            Button btnCommand = card.findViewById(R.id.btnMediaCommand);

            String name = item.optString("name", "file");
            String src = item.optString("source", "user_upload");
            String cat = item.optString("category", "Document");
            String sizeStr = item.optString("size_formatted", "");
            String relPath = item.optString("rel_path", "");
            String path = item.optString("path", "");
            boolean isImg = item.optBoolean("is_image", false);

            // Icon type is chosen in order: is_image, then video by category or extension, then
            // PDF, then a generic document.
            if (isImg) {
                tvIcon.setText("IMG");
            } else if ("Video".equalsIgnoreCase(cat) || name.endsWith(".mp4") || name.endsWith(".webm")) {
                tvIcon.setText("VID");
            } else if ("PDF Document".equalsIgnoreCase(cat) || name.endsWith(".pdf")) {
                tvIcon.setText("PDF");
            } else {
                tvIcon.setText("DOC");
            }

            tvTitle.setText(name);
            // Only source "user_upload" shows USER; any other source shows AGENT.
            tvOriginBadge.setText("user_upload".equals(src) ? "USER" : "AGENT");
            tvOriginBadge.setTextColor("user_upload".equals(src) ? getResources().getColor(R.color.accent_indigo, null) :
                                                                     getResources().getColor(R.color.blue_accent, null));
            tvMeta.setText(cat + " · " + sizeStr);
            // The scan label is fixed text on every card and is not read from the item.
            tvClamAv.setText("ClamAV VERIFIED");

            btnView.setOnClickListener(v -> {
                triggerHaptic();
                showMediaStreamDialog(name, relPath, cat, isImg);
            });

            // Prefills a prompt about this file on the chat tab but does not send it.
            btnCommand.setOnClickListener(v -> {
                triggerHaptic();
                switchTab(0);
                etChatInput.setText("Please inspect, analyze and summarize the shared file \"" + name + "\" located at " + path + ": ");
                etChatInput.requestFocus();
            });

            layoutMediaContainer.addView(card);
        }
    }

    /**
     * Shows one media item in a dialog. Video plays in an embedded player that loops, images load
     * on a background thread, other types get a text message. Each variant has an External App
     * button that opens the same URL with ACTION_VIEW.
     */
    private void showMediaStreamDialog(String name, String relPath, String cat, boolean isImg) {
        triggerHaptic();
        String viewUrl = client.getMediaViewUrl(relPath);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(name);
        builder.setIcon(R.drawable.ic_artifact_vault);

        // Video is detected by category or by a .mp4 or .webm name; this check runs before the
        // image check.
        if ("Video".equalsIgnoreCase(cat) || name.endsWith(".mp4") || name.endsWith(".webm")) {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(0xFF07090E);
            layout.setPadding(8, 8, 8, 8);

            VideoView videoView = new VideoView(this);
            MediaController controller = new MediaController(this);
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
            videoView.setVideoURI(Uri.parse(viewUrl));
            
            // The player height is 320 dp converted to pixels, for example 960 px on a density of
            // 3.0.
            int height = (int) (320 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams vidParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
            layout.addView(videoView, vidParams);
            builder.setView(layout);

            // Stops playback when the dialog is dismissed, so audio does not continue.
            builder.setOnDismissListener(dlg -> {
                try {
                    if (videoView.isPlaying()) {
                        videoView.stopPlayback();
                    }
                } catch (Exception ignored) {}
            });

            // Playback loops and starts as soon as it is prepared.
            videoView.setOnPreparedListener(mp -> {
                mp.setLooping(true);
                videoView.start();
            });
            // On a playback error it opens the URL in an external app; returning true marks the
            // error handled.
            videoView.setOnErrorListener((mp, what, extra) -> {
                Toast.makeText(this, "Hardware playback fallback: launching external viewer", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl)));
                return true;
            });
        } else if (isImg) {
            ImageView imgView = new ImageView(this);
            imgView.setAdjustViewBounds(true);
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgView.setPadding(12, 12, 12, 12);
            imgView.setBackgroundColor(0xFF07090E);

            // Stream bitmap remotely with background thread
            new Thread(() -> {
                // Runs on a worker thread because network access on the main thread is refused by
                // the platform; the decoded bitmap is posted back to the UI thread. The image is
                // decoded at full size with no sampling.
                try {
                    java.net.URL url = new java.net.URL(viewUrl);
                    try (java.io.InputStream in = url.openStream()) {
                        android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeStream(in);
                        runOnUiThread(() -> imgView.setImageBitmap(bmp));
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(this, "Could not load image", Toast.LENGTH_SHORT).show());
                }
            }).start();

            // The view is set now and filled in later by the worker thread.
            builder.setView(imgView);
        } else {
            builder.setMessage("Deliverable format: " + cat + "\nClean scan verified by ClamAV 1.5.4.\n\n" +
                               "Open directly in external viewer or share with Antigravity agent.");
        }

        // Done only closes the dialog, with a haptic tap.
        builder.setPositiveButton("Done", (dialog, which) -> triggerHaptic());
        builder.setNeutralButton("External App", (dialog, which) -> {
            triggerHaptic();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl)));
        });
        builder.show();
    }

    // ── File Attachment Picker ─────────────────────────────────────────────────
    private void setupFilePickers() {
        // 1. Standard multiple file picker
        filePickerLauncher = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uris -> {
            // Both chat pickers stage what they return, while the vault picker uploads directly. A
            // null or empty result, for example a cancelled picker, does nothing.
            if (uris != null && !uris.isEmpty()) {
                handleMultipleFilesSelected(uris, true);
            }
        });

        // 2. Multi-Image picker
        multiImagePickerLauncher = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uris -> {
            if (uris != null && !uris.isEmpty()) {
                handleMultipleFilesSelected(uris, true);
            }
        });

        // 3. Camera photo capture launcher
        takePictureLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
            // The capture result is true only when the camera wrote the photo to the URI passed to
            // launch.
            if (Boolean.TRUE.equals(success)) {
                handleCameraPhotoCaptured();
            } else {
                Toast.makeText(this, "Camera photo capture cancelled", Toast.LENGTH_SHORT).show();
            }
        });

        // 4. Camera permission request launcher
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            // A grant goes straight to the camera; a refusal shows a long toast and nothing else.
            if (Boolean.TRUE.equals(isGranted)) {
                launchCamera();
            } else {
                Toast.makeText(this, "Camera permission is required to capture photos directly", Toast.LENGTH_LONG).show();
            }
        });

        // 5. Shared Media Vault picker
        vaultFilePickerLauncher = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uris -> {
            if (uris != null && !uris.isEmpty()) {
                // false means upload directly to the media vault instead of staging.
                handleMultipleFilesSelected(uris, false);
            }
        });
    }

    /**
     * Options by index: 0 camera, 1 multi-image picker, 2 any file type.
     */
    private void showAttachmentChooserDialog() {
        triggerHaptic();
        String[] options = {
            "📷 Take Photo (Camera)",
            "🖼️ Select Pictures (Multi-Select)",
            "📁 Browse Files & Documents"
        };

        new AlertDialog.Builder(this)
            .setTitle("Attach Media or Files")
            .setItems(options, (dialog, which) -> {
                triggerHaptic();
                if (which == 0) {
                    checkAndLaunchCamera();
                } else if (which == 1) {
                    // If launching the image picker throws, the general picker is tried with the
                    // same image filter.
                    try {
                        multiImagePickerLauncher.launch("image/*");
                    } catch (Exception e) {
                        filePickerLauncher.launch("image/*");
                    }
                } else {
                    filePickerLauncher.launch("*/*");
                }
            })
            .show();
    }

    /**
     * Asks for the camera permission first when it is missing; the permission launcher opens the
     * camera after a grant.
     */
    private void checkAndLaunchCamera() {
        triggerHaptic();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        } else {
            launchCamera();
        }
    }

    /**
     * Creates an empty target file in the app cache and hands the camera a FileProvider URI for
     * it. The authority is the package name plus ".fileprovider", which must match the provider
     * declared for the app, or getUriForFile throws and the error toast appears.
     */
    private void launchCamera() {
        try {
            // Photos go into a "camera" folder under the cache directory, created when missing.
            File photoDir = new File(getCacheDir(), "camera");
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }
            // Names follow IMG_yyyyMMdd_HHmmss.jpg, so two captures in the same second would share
            // a name.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            currentCameraPhotoFile = new File(photoDir, "IMG_" + timestamp + ".jpg");

            currentCameraPhotoUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    currentCameraPhotoFile
            );

            // The file and URI fields are set before launch so the result handler can find the
            // photo.
            takePictureLauncher.launch(currentCameraPhotoUri);
        } catch (Exception e) {
            Toast.makeText(this, "Could not open camera: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Success is trusted only if the file exists and is non-empty; otherwise it is reported as
     * cancelled.
     */
    private void handleCameraPhotoCaptured() {
        if (currentCameraPhotoFile != null && currentCameraPhotoFile.exists() && currentCameraPhotoFile.length() > 0) {
            try {
                // Prefers the content URI used for capture, falling back to a file URI.
                Uri fileUri = currentCameraPhotoUri != null ? currentCameraPhotoUri : Uri.fromFile(currentCameraPhotoFile);
                handleFileSelected(fileUri, true);
                Toast.makeText(this, "Photo added! Scanning with ClamAV...", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "Failed to attach captured photo: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Camera photo capture cancelled", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shrinks large images before upload. Inputs under 800 KiB, or ones whose size cannot be read,
     * are returned unchanged. Otherwise the sample size doubles until both sides fit in 2048 px,
     * the image is decoded at that size and re-encoded as JPEG at quality 85, and the result is
     * kept only if it is smaller than the original.
     */
    private byte[] optimizeImageBytes(byte[] rawBytes) {
        if (rawBytes == null || rawBytes.length < 800 * 1024) return rawBytes;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads width and height without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length, options);

            int width = options.outWidth;
            int height = options.outHeight;
            if (width <= 0 || height <= 0) return rawBytes;

            int maxDim = 2048;
            int sampleSize = 1;
            // Example: 6000 x 4000 gives 1, then 2 (3000 still above 2048), then 4 (1500 x 1000
            // fits), so the image is decoded at a quarter of each side.
            while (width / sampleSize > maxDim || height / sampleSize > maxDim) {
                sampleSize *= 2;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            android.graphics.Bitmap bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length, options);
            if (bitmap == null) return rawBytes;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, baos);
            bitmap.recycle();

            byte[] optimized = baos.toByteArray();
            // A re-encode that is not smaller is thrown away, so this step never makes an upload
            // bigger.
            if (optimized != null && optimized.length > 0 && optimized.length < rawBytes.length) {
                return optimized;
            }
        } catch (Throwable ignored) {
        }
        return rawBytes;
    }

    /**
     * Handles each picked URI in turn with the same staging choice.
     */
    private void handleMultipleFilesSelected(List<Uri> uris, boolean stageAttachment) {
        if (uris == null || uris.isEmpty()) return;
        for (Uri uri : uris) {
            handleFileSelected(uri, stageAttachment);
        }
    }

    /**
     * Reads a picked file fully into memory, works out its type, shrinks it when it is an image,
     * then either stages it as a chat chip with a background upload or uploads it straight to the
     * media vault. Unreadable or empty files stop with a toast before anything is staged.
     */
    private void handleFileSelected(android.net.Uri uri, boolean stageAttachment) {
        String filename = getFileNameFromUri(uri);
        byte[] originalBytes = getBytesFromUri(uri);
        if (originalBytes == null || originalBytes.length == 0) {
            android.widget.Toast.makeText(this, "Could not read file data for: " + filename, android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        // The content resolver's MIME type is used first; without one the type is guessed from the
        // extension, defaulting to application/octet-stream.
        String mime = getContentResolver().getType(uri);
        if (mime == null) {
            String lower = filename.toLowerCase();
            if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) mime = "image/jpeg";
            else if (lower.endsWith(".png")) mime = "image/png";
            else if (lower.endsWith(".webp")) mime = "image/webp";
            else if (lower.endsWith(".gif")) mime = "image/gif";
            else mime = "application/octet-stream";
        }

        // Counts as an image by MIME type or by a common image extension, so an image with a
        // generic MIME type is still shrunk and given a thumbnail.
        final boolean isImage = (mime != null && mime.startsWith("image/")) ||
                                filename.toLowerCase().endsWith(".jpg") ||
                                filename.toLowerCase().endsWith(".jpeg") ||
                                filename.toLowerCase().endsWith(".png") ||
                                filename.toLowerCase().endsWith(".webp");

        byte[] compressedBytes = originalBytes;
        // Only images are re-encoded; other files are uploaded as read.
        if (isImage) {
            compressedBytes = optimizeImageBytes(originalBytes);
        }

        // Staging branch: the chip appears at once in a scanning state and is updated when the
        // upload callback arrives.
        if (stageAttachment) {
            // One-element holder so the thumbnail can be assigned inside the try block and read
            // afterwards.
            final android.graphics.Bitmap[] bitmapHolder = { null };
            if (isImage) {
                try {
                    android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                    // The thumbnail is decoded at a quarter of each side, so a 2048 x 1536 upload
                    // gives a 512 x 384 preview; decode failures leave it null.
                    opts.inSampleSize = 4;
                    bitmapHolder[0] = android.graphics.BitmapFactory.decodeByteArray(compressedBytes, 0, compressedBytes.length, opts);
                } catch (Throwable ignored) {}
            }

            // Add to staged attachments list
            final StagedAttachment att = new StagedAttachment();
            // The chip starts as uploading and not clean; sendChatMessage refuses to send until
            // its isUploading flag is cleared by a callback.
            att.localUri = uri;
            att.filename = filename;
            att.mimeType = mime;
            att.fileBytes = compressedBytes;
            att.isUploading = true;
            att.isClean = false;
            att.thumbnail = bitmapHolder[0];

            // Inflate chip view
            View chipView = LayoutInflater.from(this).inflate(R.layout.item_staged_attachment, layoutStagedAttachmentsContainer, false);
            ImageView ivThumb = chipView.findViewById(R.id.ivAttachmentThumb);
            TextView tvChipName = chipView.findViewById(R.id.tvAttachmentName);
            TextView tvChipStatus = chipView.findViewById(R.id.tvAttachmentStatus);
            ImageButton btnRemoveChip = chipView.findViewById(R.id.btnRemoveAttachment);

            // Thumbnail first, then a camera icon for images that could not be decoded, then a
            // folder icon for other files.
            if (bitmapHolder[0] != null) {
                ivThumb.setImageBitmap(bitmapHolder[0]);
            } else if (isImage) {
                ivThumb.setImageResource(R.drawable.ic_camera);
            } else {
                ivThumb.setImageResource(R.drawable.ic_folder_archive);
            }
            tvChipName.setText(filename);
            tvChipStatus.setText("ClamAV Scanning...");
            tvChipStatus.setTextColor(getResources().getColor(R.color.amber_accent, null));

            // The listener captures this entry, so it removes exactly this chip even after others
            // are added or removed.
            btnRemoveChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    triggerHaptic();
                    removeStagedAttachment(att);
                }
            });

            // Stored on the entry so the upload callbacks update this chip's status line.
            att.chipView = chipView;
            stagedAttachments.add(att);
            if (layoutStagedAttachmentsContainer != null) {
                layoutStagedAttachmentsContainer.addView(chipView);
            }
            updateStagingHeader();

            // Background upload and scan
            client.uploadFile(filename, compressedBytes, mime, new MonarchHubClient.UploadCallback() {
                // Success marks the chip clean with the server result, which sendChatMessage later
                // turns into the attachment line.
                @Override
                public void onSuccess(org.json.JSONObject uploadResult) {
                    att.isUploading = false;
                    att.isClean = true;
                    att.uploadResult = uploadResult;
                    // Also kept as the latest single upload result for the case where the chip
                    // list is empty at send time.
                    stagedUploadResult = uploadResult;

                    // Update chip UI
                    if (att.chipView != null) {
                        TextView tvStatus = att.chipView.findViewById(R.id.tvAttachmentStatus);
                        if (tvStatus != null) {
                            tvStatus.setText("ClamAV Clean");
                            tvStatus.setTextColor(getResources().getColor(R.color.emerald_online, null));
                        }
                    }
                    updateStagingHeader();
                }
                @Override
                public void onError(String error) {
                    // A failed upload keeps its chip, shown as blocked, with no upload result, so
                    // it adds nothing to the next prompt; the header switches to the blocked state
                    // unless another chip is still uploading.
                    att.isUploading = false;
                    att.isClean = false;
                    att.error = error;

                    // Update chip UI
                    if (att.chipView != null) {
                        TextView tvStatus = att.chipView.findViewById(R.id.tvAttachmentStatus);
                        if (tvStatus != null) {
                            tvStatus.setText("Threat Blocked");
                            tvStatus.setTextColor(getResources().getColor(R.color.red_accent, null));
                        }
                    }
                    updateStagingHeader();
                    // The error text from the upload is shown in a dialog that needs the user's
                    // OK.
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("ClamAV Security Threat Detected")
                            .setMessage("File blocked or quarantined:\n" + error)
                            .setPositiveButton("OK", null)
                            .show();
                }
            });
        } else {
            // Upload straight into the media vault
            android.widget.Toast.makeText(this, "Uploading & ClamAV scanning " + filename + "...", android.widget.Toast.LENGTH_SHORT).show();
            // Direct vault upload: success refreshes the media list, failure shows the error in a
            // dialog.
            client.uploadFile(filename, compressedBytes, mime, new MonarchHubClient.UploadCallback() {
                @Override
                public void onSuccess(org.json.JSONObject uploadResult) {
                    android.widget.Toast.makeText(MainActivity.this, "File scanned & added to Media Vault!", android.widget.Toast.LENGTH_LONG).show();
                    refreshMedia();
                }
                @Override
                public void onError(String error) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Upload Blocked by Security Scanner")
                            .setMessage("ClamAV threat detected:\n" + error)
                            .setPositiveButton("OK", null)
                            .show();
                }
            });
        }
    }

    /**
     * Hides the staging bar when the list is empty; otherwise shows the item count and one status
     * for the whole set, with priority uploading, then blocked, then verified. Example: three
     * chips with one still uploading show the scanning label with count 3, the total rather than
     * the number still uploading.
     */
    private void updateStagingHeader() {
        if (stagedAttachments.isEmpty()) {
            if (layoutAttachmentStaging != null) {
                layoutAttachmentStaging.setVisibility(View.GONE);
            }
            return;
        }
        if (layoutAttachmentStaging != null) {
            layoutAttachmentStaging.setVisibility(View.VISIBLE);
        }

        int count = stagedAttachments.size();
        if (tvStagedCountBadge != null) {
            // Singular for one item, plural otherwise.
            tvStagedCountBadge.setText(count + (count == 1 ? " item" : " items"));
        }

        // One pass over all chips collects both flags.
        boolean anyUploading = false;
        boolean anyError = false;
        for (StagedAttachment a : stagedAttachments) {
            if (a.isUploading) anyUploading = true;
            if (a.error != null) anyError = true;
        }

        if (tvStagedScanStatus != null) {
            // While anything is uploading, a blocked chip does not change the header.
            if (anyUploading) {
                tvStagedScanStatus.setText("ClamAV Scanning (" + count + ")...");
                tvStagedScanStatus.setTextColor(getResources().getColor(R.color.amber_accent, null));
            } else if (anyError) {
                tvStagedScanStatus.setText("Threat Blocked");
                tvStagedScanStatus.setTextColor(getResources().getColor(R.color.red_accent, null));
            } else {
                tvStagedScanStatus.setText("ClamAV Verified (" + count + " Clean)");
                tvStagedScanStatus.setTextColor(getResources().getColor(R.color.emerald_online, null));
            }
        }
    }

    /**
     * Removes the view before the list entry so the header recount sees the final state. When the
     * last chip goes, the bar is hidden and the last upload result is dropped, as in
     * clearStagedAttachments, so a send no longer attaches a removed file.
     */
    private void removeStagedAttachment(StagedAttachment att) {
        // StagedAttachment does not override equals, so the list removal below drops this exact
        // object even if another entry has the same file.
        if (att.chipView != null && layoutStagedAttachmentsContainer != null) {
            layoutStagedAttachmentsContainer.removeView(att.chipView);
        }
        stagedAttachments.remove(att);
        if (stagedAttachments.isEmpty()) stagedUploadResult = null;
        updateStagingHeader();
    }

    /**
     * Same as clearStagedAttachments; startNewSession calls it by this name.
     */
    private void clearStagedAttachment() { clearStagedAttachments(); }

    /**
     * Drops the last upload result, the staged entries and their chip views, and hides the bar.
     */
    private void clearStagedAttachments() {
        stagedUploadResult = null;
        stagedAttachments.clear();
        if (layoutStagedAttachmentsContainer != null) {
            layoutStagedAttachmentsContainer.removeAllViews();
        }
        if (layoutAttachmentStaging != null) {
            layoutAttachmentStaging.setVisibility(View.GONE);
        }
    }

    /**
     * True while at least one staged chip has not yet received its upload callback.
     */
    private boolean isUploadingAttachment() {
        for (StagedAttachment a : stagedAttachments) {
            if (a.isUploading) return true;
        }
        return false;
    }

    /**
     * Finds a display name: for content URIs the provider's DISPLAY_NAME column, otherwise, or
     * when that yields nothing, the last segment of the URI path, for example "photo.jpg" from a
     * path ending "/camera/photo.jpg". The placeholder "upload.dat" remains when neither works.
     */
    private String getFileNameFromUri(android.net.Uri uri) {
        String result = "upload.dat";
        // Only content URIs are queried; file URIs go straight to the path fallback.
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            try (android.database.Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        result = cursor.getString(index);
                    }
                }
            } catch (Exception ignored) {}
        }
        // The fallback also runs when the query returned the placeholder or a null or empty name.
        if (result == null || result.isEmpty() || result.equals("upload.dat")) {
            String path = uri.getPath();
            if (path != null) {
                int cut = path.lastIndexOf('/');
                if (cut != -1) {
                    result = path.substring(cut + 1);
                }
            }
        }
        return result;
    }

    /**
     * Reads the whole stream into memory in 8 KiB chunks. Any failure returns null, including a
     * null stream from the resolver, whose read call throws inside the try; the caller treats null
     * like an empty file.
     */
    private byte[] getBytesFromUri(android.net.Uri uri) {
        try {
            try (java.io.InputStream is = getContentResolver().openInputStream(uri)) {
                try (java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream()) {
                    int nRead;
                    byte[] data = new byte[8192];
                    while ((nRead = is.read(data)) != -1) {
                        buffer.write(data, 0, nRead);
                    }
                    return buffer.toByteArray();
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same pattern as the projects and media tabs: refresh refetches, and search filters the
     * cached skills locally on each change.
     */
    private void setupSkills() {
        btnRefreshSkills.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                refreshSkills();
            }
        });

        if (etSkillSearch != null) {
            etSkillSearch.addTextChangedListener(new android.text.TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String query = s != null ? s.toString().trim() : "";
                    if (btnClearSkillSearch != null) {
                        btnClearSkillSearch.setVisibility(query.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
                    }
                    renderFilteredSkills(query);
                }

                @Override
                public void afterTextChanged(android.text.Editable s) {}
            });
        }

        if (btnClearSkillSearch != null) {
            btnClearSkillSearch.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    if (etSkillSearch != null) {
                        etSkillSearch.setText("");
                    }
                }
            });
        }
    }

    /**
     * On success the response replaces the cache and the list is redrawn with the current search
     * text.
     */
    private void refreshSkills() {
        client.getSkills(new MonarchHubClient.SkillsCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                cachedSkillsData = result;
                String q = etSkillSearch != null ? etSkillSearch.getText().toString().trim() : "";
                renderFilteredSkills(q);
            }

            @Override
            public void onError(String error) {
                android.widget.Toast.makeText(MainActivity.this, "Failed to load skills: " + error, android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds the skills list grouped by category with counts. Without a cached response it
     * returns without clearing. The "no skills" message appears only for a non-empty query that
     * matched nothing.
     */
    private void renderFilteredSkills(String query) {
        if (cachedSkillsData == null) return;

        // Cleared before the categories check, so a response without categories leaves the list
        // empty.
        layoutSkillsContainer.removeAllViews();
        org.json.JSONObject categories = cachedSkillsData.optJSONObject("categories");
        if (categories == null) return;

        String q = query != null ? query.toLowerCase(java.util.Locale.getDefault()) : "";
        boolean hasAnySkillVisible = false;

        java.util.Iterator<String> keys = categories.keys();
        while (keys.hasNext()) {
            String categoryName = keys.next();
            org.json.JSONArray skillsArray = categories.optJSONArray(categoryName);
            if (skillsArray == null || skillsArray.length() == 0) continue;

            java.util.List<org.json.JSONObject> filteredSkills = new java.util.ArrayList<>();
            for (int i = 0; i < skillsArray.length(); i++) {
                org.json.JSONObject skill = skillsArray.optJSONObject(i);
                if (skill == null) continue;

                String sName = skill.optString("name", "").toLowerCase(java.util.Locale.getDefault());
                String sDesc = skill.optString("description", "").toLowerCase(java.util.Locale.getDefault());

                // A skill matches on its name, description or category name.
                if (q.isEmpty() || sName.contains(q) || sDesc.contains(q) || categoryName.toLowerCase(java.util.Locale.getDefault()).contains(q)) {
                    filteredSkills.add(skill);
                }
            }

            if (filteredSkills.isEmpty()) continue;
            hasAnySkillVisible = true;

            TextView tvCat = new TextView(this);
            // Category headers are upper-cased with the number of visible skills.
            tvCat.setText(categoryName.toUpperCase() + " (" + filteredSkills.size() + ")");
            tvCat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tool_bolt, 0, 0, 0);
            tvCat.setCompoundDrawablePadding(12);
            tvCat.setTextSize(11f);
            tvCat.setTextColor(getResources().getColor(R.color.blue_accent, null));
            tvCat.setTypeface(null, android.graphics.Typeface.BOLD);
            tvCat.setPadding(4, 16, 4, 8);
            layoutSkillsContainer.addView(tvCat);

            for (org.json.JSONObject skill : filteredSkills) {
                View view = LayoutInflater.from(this).inflate(R.layout.item_skill_card, layoutSkillsContainer, false);
                TextView tvName = view.findViewById(R.id.tvSkillName);
                TextView tvCategory = view.findViewById(R.id.tvSkillCategory);
                TextView tvDesc = view.findViewById(R.id.tvSkillDesc);
                Button btnActivate = view.findViewById(R.id.btnActivateSkill);

                String skillName = skill.optString("name", "skill");
                String skillDesc = skill.optString("description", "");

                tvName.setText(skillName);
                tvCategory.setText(categoryName);
                tvDesc.setText(skillDesc);

                // Activate prefills a directive naming the skill, switches to chat and puts the
                // cursor at the end for the user to finish the sentence; it is not sent.
                btnActivate.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        triggerHaptic();
                        etChatInput.setText("Execute sovereign directive using skill '" + skillName + "': ");
                        switchTab(0);
                        etChatInput.requestFocus();
                        etChatInput.setSelection(etChatInput.getText().length());
                        android.widget.Toast.makeText(MainActivity.this, "Activated skill: " + skillName, android.widget.Toast.LENGTH_SHORT).show();
                    }
                });

                // Tapping the card opens a details dialog whose positive button does the same
                // prefill as Activate, without the toast.
                view.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        triggerHaptic();
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("Skill: " + skillName);
                        builder.setIcon(R.drawable.ic_artifact_skills);
                        builder.setMessage("Category: " + categoryName + "\n\nDescription:\n" + skillDesc + "\n\nInvoke this skill to automate workflows, scripts, and sovereign directives.");
                        builder.setPositiveButton("Activate Skill", new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                etChatInput.setText("Execute sovereign directive using skill '" + skillName + "': ");
                                switchTab(0);
                                etChatInput.requestFocus();
                                etChatInput.setSelection(etChatInput.getText().length());
                            }
                        });
                        builder.setNegativeButton("Close", null);
                        builder.show();
                    }
                });

                layoutSkillsContainer.addView(view);
            }
        }

        if (!hasAnySkillVisible && !q.isEmpty()) {
            TextView tvEmpty = new TextView(this);
            tvEmpty.setText("No skills found matching '" + query + "'");
            tvEmpty.setTextColor(getResources().getColor(R.color.text_muted, null));
            tvEmpty.setPadding(16, 32, 16, 16);
            layoutSkillsContainer.addView(tvEmpty);
        }
    }

    /**
     * Wires running, clearing, aborting, history and the preset chips. The run, clear and history
     * buttons plus the input field are used without null checks in the handlers they call.
     */
    private void setupTerminal() {
        btnExecTerminal.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                execTerminalCommand();
            }
        });

        if (etTerminalCmd != null) {
            etTerminalCmd.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(android.widget.TextView v, int actionId, android.view.KeyEvent event) {
                    // Done, Go, or an Enter key-down runs the command; matching only ACTION_DOWN
                    // keeps a key press from running it twice on down and up.
                    if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE ||
                        actionId == android.view.inputmethod.EditorInfo.IME_ACTION_GO ||
                        (event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER && event.getAction() == android.view.KeyEvent.ACTION_DOWN)) {
                        execTerminalCommand();
                        return true;
                    }
                    return false;
                }
            });
        }

        btnClearTerminal.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Clearing resets the console text and marks the status idle; it does not abort a
                // running command.
                tvTerminalConsole.setText("operator@host:~$ Ready for host directives.\n");
                if (tvTermStatus != null) {
                    tvTermStatus.setText("● IDLE");
                    tvTermStatus.setTextColor(getResources().getColor(R.color.text_subtle, null));
                }
            }
        });

        if (btnTermAbort != null) {
            btnTermAbort.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    abortTerminalCommand();
                }
            });
        }

        if (btnTermHistoryPrev != null) {
            btnTermHistoryPrev.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    cycleTerminalHistory(-1);
                }
            });
        }
        if (btnTermHistoryNext != null) {
            btnTermHistoryNext.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    cycleTerminalHistory(1);
                }
            });
        }

        // Each chip runs a fixed command through the same path as typed input, so it is also added
        // to history.
        if (chipTermGit != null) chipTermGit.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                runPresetCommand("git status");
            }
        });
        if (chipTermDaemon != null) chipTermDaemon.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                runPresetCommand("systemctl --user status fleet-command-center.service");
            }
        });
        if (chipTermTailscale != null) chipTermTailscale.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                runPresetCommand("tailscale status");
            }
        });
        if (chipTermMem != null) chipTermMem.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                runPresetCommand("free -h");
            }
        });
        if (chipTermDisk != null) chipTermDisk.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                runPresetCommand("df -h /home/operator");
            }
        });
        if (chipTermDocker != null) chipTermDocker.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                runPresetCommand("docker ps");
            }
        });
        if (chipTermUptime != null) chipTermUptime.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                runPresetCommand("uptime");
            }
        });
    }

    // ── Terminal Tab ──────────────────────────────────────────────────────────

    private void runPresetCommand(String cmd) {
        // Replaces whatever was typed with the preset before running it.
        etTerminalCmd.setText(cmd);
        execTerminalCommand();
    }

    /**
     * Walks the command history. Example with [a, b, c] and the index at 3 after a run: up gives
     * c, up again gives b, down gives c, and down once more moves past the end to a blank line. Up
     * at index 0 stays on the first entry.
     */
    private void cycleTerminalHistory(int dir) {
        if (termHistory.isEmpty()) return;
        if (dir < 0) { // Up
            // From past the end, index equal to size, the first up step lands on the newest entry.
            if (termHistoryIndex > 0) termHistoryIndex--;
            else if (termHistoryIndex == -1) termHistoryIndex = termHistory.size() - 1;
            etTerminalCmd.setText(termHistory.get(termHistoryIndex));
            etTerminalCmd.setSelection(etTerminalCmd.getText().length());
        } else { // Down
            // Down past the newest entry, or from -1, sets the index past the end and clears the
            // input.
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
        // Text without "ESC[" is returned as-is. Otherwise colour and bold spans are built per
        // segment. The state is local to this call, so a colour set near the end of one streamed
        // chunk does not carry into the next chunk.
        if (text == null) return "";
        // This quick check avoids the regex work for plain output, which is most chunks.
        if (!text.contains("\u001B[")) return text;
        
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // This regex matches ANSI SGR (color/style) sequences
        Pattern ansiPattern = Pattern.compile("\u001B\\[([0-9;]*)m");
        // Each SGR match ends the text segment before it; that segment is styled with the state in
        // effect before the match, and the match then updates the state for the following text.
        Matcher matcher = ansiPattern.matcher(text);
        
        int lastEnd = 0;
        Integer activeColor = null;
        boolean activeBold = false;
        
        while (matcher.find()) {
            int start = matcher.start();
            if (start > lastEnd) {
                // Text block since the last tag
                String plainText = text.substring(lastEnd, start);
                
                // Strip other CSI escape codes
                String cleanText = plainText.replaceAll("\u001B\\[[0-9;?]*[A-Za-z]", "");
                
                // The offsets bracket exactly the appended clean text, so spans never cover
                // earlier output.
                int offset = builder.length();
                builder.append(cleanText);
                int newLength = builder.length();
                
                // Spans are added only for non-empty segments; a zero-length span would serve no
                // purpose.
                if (activeColor != null && newLength > offset) {
                    builder.setSpan(new ForegroundColorSpan(activeColor), offset, newLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (activeBold && newLength > offset) {
                    builder.setSpan(new StyleSpan(Typeface.BOLD), offset, newLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            
            String group = matcher.group(1);
            // "ESC[m" and "ESC[0m" both reset colour and bold.
            if (group == null || group.isEmpty() || "0".equals(group)) {
                activeColor = null;
                activeBold = false;
            } else {
                // Parameters apply left to right, so "1;31" turns on bold and red. Codes not
                // listed, such as underline or background colours, are ignored.
                String[] params = group.split(";");
                for (String p : params) {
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
        
        // Text after the last SGR sequence is cleaned and styled with the final state the same
        // way.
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
        // Sends the abort and marks the console idle at once, without waiting for the server to
        // confirm.
        client.abortTerminal();
        tvTerminalConsole.append("\n^C [Stream terminated by user]\n");
        scrollTerminal.post(() -> scrollTerminal.fullScroll(View.FOCUS_DOWN));
        
        if (tvTermStatus != null) {
            tvTermStatus.setText("● IDLE");
            tvTermStatus.setTextColor(getResources().getColor(R.color.text_subtle, null));
        }
    }

    /**
     * Runs the typed command: records it in history, echoes it with a prompt prefix, then streams
     * output into the console and shows the exit code and elapsed time at the end. Empty input
     * does nothing.
     */
    private void execTerminalCommand() {
        String cmd = etTerminalCmd.getText().toString().trim();
        // A blank command is not recorded or sent.
        if (cmd.isEmpty()) return;

        // Add to command history
        if (termHistory.isEmpty() || !termHistory.get(termHistory.size() - 1).equals(cmd)) {
            // The oldest entry is dropped once more than 50 are held.
            termHistory.add(cmd);
            if (termHistory.size() > 50) termHistory.remove(0);
        }
        // Pointing past the last entry means the next up step shows the newest command.
        termHistoryIndex = termHistory.size();
        
        etTerminalCmd.setText("");

        // The echoed line goes into the console before the request starts, so the command appears
        // above its output.
        tvTerminalConsole.append("\ndevuser@host:~$ " + cmd + "\n");
        scrollTerminal.post(() -> scrollTerminal.fullScroll(View.FOCUS_DOWN));
        
        if (tvTermStatus != null) {
            tvTermStatus.setText("● STREAMING...");
            tvTermStatus.setTextColor(getResources().getColor(R.color.emerald_online, null));
        }

        // The command is sent together with the current workspace.
        client.streamTerminal(cmd, currentWorkspace, new MonarchHubClient.TerminalStreamCallback() {
            @Override
            public void onChunk(String chunk) {
                // Chunks are converted one by one, so a colour is not carried from one chunk to
                // the next.
                CharSequence spannedChunk = renderAnsiForMobile(chunk);
                tvTerminalConsole.append(spannedChunk);
                scrollTerminal.post(() -> scrollTerminal.fullScroll(View.FOCUS_DOWN));
            }

            @Override
            public void onDone(int exitCode, long elapsedMs) {
                // Example: exit 0 after 1234 ms prints "[Exit 0 in 1234ms]".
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
                // The error text is printed into the console and the status returns to idle.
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
        // The sessions button is dereferenced without a null check, so it must exist in the
        // layout.
        btnHeaderSessions.setOnClickListener(v -> showSessionsHistorySheet());
    }

    /**
     * Opens the session list. Cached sessions are shown at once, then replaced by the server list
     * when it arrives, which is saved as the new cache. Search filters the in-memory list on each
     * keystroke, and tapping an entry loads that session into the chat.
     */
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
            // The query is read when the runnable runs, so it stays in step with the search field
            // whenever new data arrives.
            String query = etSearch != null ? etSearch.getText().toString().trim().toLowerCase(Locale.getDefault()) : "";
            layoutList.removeAllViews();
            int visibleCount = 0;
            
            for (JSONObject s : fullSessions) {
                // Ids longer than 8 characters are shortened for the default title and preview.
                String cid = s.optString("conversation_id", "");
                String shortCid = cid.length() > 8 ? cid.substring(0, 8) : cid;
                String title = s.optString("title", "");
                // Without a preview the entry shows "Session" and the short id.
                String preview = s.optString("preview", "Session " + shortCid);
                int turns = s.optInt("turns", 1);
                
                // Prefers last_updated, falls back to updated_at, and shows "Recent" when neither
                // formats.
                String timeRaw = s.optString("last_updated", s.optString("updated_at", ""));
                String timeFormatted = formatTimestamp(timeRaw);
                
                // Apply query filter
                if (!query.isEmpty()) {
                    // An entry matches on its id, preview or title.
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
                // Marks the entry that is the current conversation.
                if (tvActiveBadge != null) {
                    tvActiveBadge.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
                }
                
                tvTitle.setText(title.isEmpty() ? "Session [" + shortCid + "]" : title);
                tvPreview.setText(preview);
                tvSteps.setText(turns + " TURNS");
                tvTime.setText(timeFormatted.isEmpty() ? "Recent" : timeFormatted);
                tvStat.setText("READY");
                
                // Closes the sheet and switches to chat before loading, so the restored messages
                // appear on the visible tab.
                item.setOnClickListener(v -> {
                    triggerHaptic();
                    bottomSheet.dismiss();
                    switchTab(0); // Switch to chat tab
                    loadSessionHistory(cid);
                });
                
                layoutList.addView(item);
            }
            
            if (tvCount != null) {
                // The count shows all saved sessions, not just the ones matching the search.
                tvCount.setText(fullSessions.size() + " SAVED");
            }
            
            if (tvEmpty != null) {
                // The empty text differs between "no matches" and "no sessions at all".
                tvEmpty.setVisibility(visibleCount == 0 ? View.VISIBLE : View.GONE);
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
                if (etSearch != null) etSearch.setText("");
            });
        }

        // Show cached sessions before the network result arrives
        List<JSONObject> cached = loadCachedSessions();
        // With cache the spinner is hidden at once; without it the spinner shows until the request
        // ends.
        if (!cached.isEmpty()) {
            fullSessions.clear();
            fullSessions.addAll(cached);
            filterAndRender.run();
            pb.setVisibility(View.GONE);
        } else {
            pb.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        }

        // Asks the server for up to 50 sessions.
        client.getSessions(50, new MonarchHubClient.SessionsCallback() {
            @Override
            public void onSuccess(List<JSONObject> sessions) {
                pb.setVisibility(View.GONE);
                fullSessions.clear();
                fullSessions.addAll(sessions);
                saveCachedSessions(sessions);
                filterAndRender.run();
            }

            @Override
            public void onError(String message) {
                pb.setVisibility(View.GONE);
                // An error message appears only when nothing is shown; with cached entries on
                // screen it just reports how many cached sessions are listed.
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
     * Overwrites the sessions cache file in app-private storage; write errors are ignored.
     */
    private void saveCachedSessions(List<JSONObject> sessions) {
        if (sessions == null) return;
        try {
            JSONArray arr = new JSONArray();
            for (JSONObject s : sessions) {
                arr.put(s);
            }
            // MODE_PRIVATE replaces the file, so the cache holds only the latest list.
            try (FileOutputStream fos = openFileOutput("cached_sessions.json", MODE_PRIVATE)) {
                fos.write(arr.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reads the sessions cache; a missing, unreadable or malformed file gives an empty list, and
     * entries that are not objects are skipped.
     */
    private List<JSONObject> loadCachedSessions() {
        List<JSONObject> list = new ArrayList<>();
        try {
            File file = new File(getFilesDir(), "cached_sessions.json");
            if (!file.exists()) return list;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (FileInputStream fis = openFileInput("cached_sessions.json")) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = fis.read(buffer)) != -1) baos.write(buffer, 0, count);
            }
            String content = baos.toString("UTF-8");
            JSONArray arr = new JSONArray(content);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj != null) list.add(obj);
            }
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * Caches one session's details in a file named after its id, with characters outside letters,
     * digits, "_" and "-" replaced by "_", so "ab/cd:12" becomes "session_detail_ab_cd_12.json".
     */
    private void saveSessionDetailsCache(String conversationId, JSONObject details) {
        if (conversationId == null || details == null) return;
        try {
            String cleanId = conversationId.replaceAll("[^a-zA-Z0-9_-]", "_");
            try (FileOutputStream fos = openFileOutput("session_detail_" + cleanId + ".json", MODE_PRIVATE)) {
                fos.write(details.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Uses the same file name rule as saveSessionDetailsCache; a missing or malformed file returns
     * null.
     */
    private JSONObject loadSessionDetailsCache(String conversationId) {
        if (conversationId == null) return null;
        try {
            String cleanId = conversationId.replaceAll("[^a-zA-Z0-9_-]", "_");
            File file = new File(getFilesDir(), "session_detail_" + cleanId + ".json");
            if (!file.exists()) return null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (FileInputStream fis = openFileInput("session_detail_" + cleanId + ".json")) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = fis.read(buffer)) != -1) baos.write(buffer, 0, count);
            }
            return new JSONObject(baos.toString("UTF-8"));
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Fetches the complete session details and history of previous messages.
     */
    public void loadSessionHistory(String conversationId) {
        // A null or blank id is ignored. Otherwise it becomes the current conversation and is
        // saved at once, so a restart resumes it even before the server answers.
        if (conversationId == null || conversationId.trim().isEmpty()) return;
        currentConversationId = conversationId.trim();
        updateActiveSessionDisplay(currentConversationId);
        getSharedPreferences("antigravity_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("last_conversation_id", currentConversationId)
                .apply();

        // Try instant offline loading of cached session details
        final JSONObject cachedDetails = loadSessionDetailsCache(currentConversationId);
        // Cached details are shown only when the chat area has no children, so cached data never
        // replaces a chat that is already on screen.
        if (cachedDetails != null) {
            if (layoutChatContainer.getChildCount() == 0) {
                renderSessionDetails(cachedDetails, false);
            }
        }

        // Attempt to fetch fresh data from the remote backend
        final String sessionId = currentConversationId;
        // The id is captured so the callback can tell whether the user has since moved to another
        // session.
        client.getSessionDetails(sessionId, new MonarchHubClient.SessionDetailsCallback() {
            @Override
            public void onSuccess(JSONObject details) {
                // Fresh details are cached under the session they belong to. They are rendered,
                // replacing whatever the cache or the current chat showed, only while that session
                // is still the current one.
                saveSessionDetailsCache(sessionId, details);
                if (!sessionId.equals(currentConversationId)) return;
                renderSessionDetails(details, true);
            }

            @Override
            public void onError(String message) {
                // With nothing cached the error is shown; with cached content on screen the toast
                // says it came from the offline cache.
                if (cachedDetails == null) {
                    Toast.makeText(MainActivity.this, "Failed to load session: " + message, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "Loaded session from offline cache", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Replaces the chat with a session's stored messages. An empty or missing message list leaves
     * the chat as it is, and with showToast a short notice names the session by its first 8
     * characters.
     */
    private void renderSessionDetails(JSONObject response, boolean showToast) {
        JSONArray msgs = response.optJSONArray("messages");
        // Returning before the clear keeps what is on screen when the server has no messages.
        if (msgs == null || msgs.length() == 0) {
            if (showToast) {
                // No messages to show; keep the current UI as it is
                Toast.makeText(MainActivity.this, "Session " + currentConversationId.substring(0, Math.min(8, currentConversationId.length())) + " active (ready)", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // The welcome card is hidden because the history replaces it.
        layoutChatContainer.removeAllViews();
        cardWelcome.setVisibility(View.GONE);

        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (m == null) continue;

            // A missing role counts as user, and any role other than "user" is drawn as an
            // assistant card.
            String role = m.optString("role", "user");
            String content = m.optString("content", "");
            String createdAt = m.optString("created_at", "");
            String time = formatTimestamp(createdAt);

            if ("user".equalsIgnoreCase(role)) {
                renderHistoricalUserMessage(content, time);
            } else {
                JSONArray thoughtsArr = m.optJSONArray("thoughts");
                JSONArray toolsArr = m.optJSONArray("tool_calls");

                List<String> thoughts = new ArrayList<>();
                if (thoughtsArr != null) {
                    for (int j = 0; j < thoughtsArr.length(); j++) {
                        // Entries that are not strings are turned into their string form; empty
                        // ones are skipped.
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

                // A positive step index is shown as "STEP #n"; 0 or missing shows "RESTORED".
                int stepIndex = m.optInt("step_index", 0);
                renderHistoricalAssistantMessage(content, time, thoughts, tools, stepIndex);
            }
        }

        scrollChatDown();
        if (showToast) {
            Toast.makeText(MainActivity.this, "Loaded " + msgs.length() + " messages", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws a stored user message with its server time, or the current time when none is given,
     * plus the copy button and long-press copy.
     */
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
        // formatTimestamp returns "" for times it cannot read, so those messages show the time of
        // rendering.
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
        
        llUser.setOnLongClickListener(v -> {
            copyListener.onClick(v);
            return true;
        });
        
        layoutChatContainer.addView(row);
    }

    /**
     * Draws a stored assistant message with the same sections as a live card: Markdown text with
     * dispatch tags stripped, the dispatch card, a step badge, collapsible reasoning and tool
     * lists when present, and copy, speak and share actions.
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
        
        // When stripping empties the text, the raw text is shown instead.
        String cleaned = MessageDispatchAction.stripDispatchTags(text);
        safeRenderMarkdown(tvText, cleaned.isEmpty() ? text : cleaned);
        bindDispatchCard(itemView, text);
        
        // Show actual message time from server
        String msgTime = timestamp;
        if (msgTime == null || msgTime.isEmpty()) {
            msgTime = timeFormat.format(new Date());
        }
        tvTime.setText(msgTime);
        
        // Token badge for historical turns with step info
        if (tvTokenBadge != null) {
            // Historical turns carry no timing, so the badge shows the step number instead.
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

        // Sections without entries are hidden rather than shown empty.
        if (thinkingSteps != null && !thinkingSteps.isEmpty()) {
            layoutThinking.setVisibility(View.VISIBLE);
            tvThinkingHeader.setText("Monarch AI Reasoning (" + thinkingSteps.size() + ") ▾");
            StringBuilder sb = new StringBuilder();
            for (String step : thinkingSteps) {
                sb.append(step).append("\n\n");
            }
            tvThinkingContent.setText(sb.toString().trim());

            View.OnClickListener thinkingToggle = v -> {
                triggerHaptic();
                boolean isVisible = tvThinkingContent.getVisibility() == View.VISIBLE;
                tvThinkingContent.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                String headerText = tvThinkingHeader.getText().toString().replace(" ▾", "").replace(" ▴", "");
                tvThinkingHeader.setText(headerText + (isVisible ? " ▾" : " ▴"));
            };
            tvThinkingHeader.setOnClickListener(thinkingToggle);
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
                // Tool calls are listed one per line with a bullet.
                sb.append("• ").append(tool).append("\n");
            }
            tvToolsContent.setText(sb.toString().trim());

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
            // Unlike a live reply, these actions are bound at once because the message is already
            // complete.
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
            // Long press copies the stored text, including any dispatch tags, rather than the
            // rendered view text.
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

    private String formatTimestamp(String raw) {
        // Inputs shorter than 16 characters, too short to hold a date and an hour and minute, give
        // "".
        if (raw == null || raw.length() < 16) return "";
        try {
            // Normalize the date/time separator and drop a 'Z' suffix
            String cleaned = raw.trim().replace(' ', 'T').replace("Z", "");
            // Remove fractional seconds: find the '.' then the '+' offset
            int dotIdx = cleaned.indexOf('.');
            // Fractional seconds are removed while a following "+" offset is kept; without a "+"
            // everything from the dot on is dropped.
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
                // Keeping 19 characters removes any offset, so the time is always read as UTC
                // whatever offset the server sent, and shown in the device's zone.
                cleaned = cleaned.substring(0, 19);
            }
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // Parsing in UTC and formatting with timeFormat converts server time to the device's
            // local HH:mm.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = sdf.parse(cleaned);
            if (d != null) return timeFormat.format(d);
        } catch (Exception e) {
            // Last resort: try substring to get HH:MM directly
            try {
                // If parsing fails, the five characters after 'T' are taken as HH:mm without any
                // zone conversion.
                String cleaned = raw.trim().replace(' ', 'T');
                int tIdx = cleaned.indexOf('T');
                if (tIdx != -1 && cleaned.length() >= tIdx + 6) {
                    return cleaned.substring(tIdx + 1, tIdx + 6);
                }
            } catch (Exception ignored) {}
        }
        return "";
    }

    /**
     * Saving a non-blank host repoints the client, stores it under server_host, resets the header
     * text and refreshes telemetry against the new host; a blank field is ignored.
     */
    private void setupTelemetry() {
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

    /**
     * Both entry points are optional in the layout.
     */
    private void setupSettingsAndUsage() {
        if (btnHeaderSettings != null) btnHeaderSettings.setOnClickListener(v -> showSettingsMenuDialog());
        if (btnViewFullUsage != null) btnViewFullUsage.setOnClickListener(v -> showUsageEconomicsDialog());
    }

    /**
     * Builds the settings sheet: update check and install, release notes toggle, model, mode and
     * workspace shortcuts, usage and cooldown actions. It opens fully expanded and runs an update
     * check each time it is shown.
     */
    private void showSettingsMenuDialog() {
        triggerHaptic();
        com.google.android.material.bottomsheet.BottomSheetDialog sheetDialog = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        View sl = LayoutInflater.from(this).inflate(R.layout.layout_settings_sheet, null);
        sheetDialog.setContentView(sl);
        // Opens fully expanded and skips the collapsed state, like the other sheets.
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
            // Used both on open and from the check button, so the label, badge and install button
            // reflect the latest check.
            if (tvUpdateStatus != null) tvUpdateStatus.setText("Contacting Sovereign Node for latest release...");
            if (tvUpdateAvailableBadge != null) {
                tvUpdateAvailableBadge.setText("CHECKING");
                tvUpdateAvailableBadge.setBackgroundResource(R.drawable.bg_badge_subtle);
                tvUpdateAvailableBadge.setTextColor(getResources().getColor(R.color.blue_accent, null));
            }

            client.checkAppUpdate(new MonarchHubClient.UpdateCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A missing versionCode reads as 0, which is never newer than the installed
                    // build, so the sheet then offers a re-install.
                    int latestVersionCode = response.optInt("versionCode", 0);
                    String latestVersionName = response.optString("versionName", "Unknown");
                    String downloadUrl = response.optString("downloadUrl", "/monarchai.apk");

                    if (tvServerVersion != null) {
                        tvServerVersion.setText("v" + latestVersionName + " (Build " + latestVersionCode + ")");
                    }

                    // Only a build strictly greater than this one counts as an update. An equal or older
                    // build still shows the install button, labelled as a re-install.
                    if (latestVersionCode > BuildConfig.VERSION_CODE) {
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

                    // The install listener is re-bound on each check, so it downloads the URL from
                    // the latest response.
                    if (btnInstallUpdate != null) {
                        btnInstallUpdate.setOnClickListener(v -> {
                            triggerHaptic();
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

                            // The download goes to a fixed name in the cache directory, replacing
                            // any earlier download.
                            File downloadTarget = new File(getCacheDir(), "monarchai_update.apk");
                            client.downloadApk(downloadUrl, downloadTarget, new MonarchHubClient.DownloadProgressCallback() {
                                @Override
                                public void onProgress(int progress, long downloaded, long total) {
                                    // The progress callback also gives byte counts, shown in MiB
                                    // with one decimal.
                                    if (pbUpdateDownload != null) pbUpdateDownload.setProgress(progress);
                                    if (tvUpdateProgressText != null) {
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
                                    // Both buttons are re-enabled before the installer step, so
                                    // the user can retry if installation is refused.
                                    installApk(file);
                                }

                                @Override
                                public void onError(String error) {
                                    // A failed download hides the progress views and re-enables
                                    // both buttons.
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
                    // A failed check shows an offline badge and leaves the install button as it
                    // was.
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

        // Falls back to the default model id text when currentModel is null.
        if (tvSettingsModelName != null) tvSettingsModelName.setText(currentModel != null ? currentModel : "gemini-3.8-flash-high");
        if (btnSettingsSelectModel != null) btnSettingsSelectModel.setOnClickListener(v -> {
            triggerHaptic();
            showModelSelectionDialog();
            if (tvSettingsModelName != null) tvSettingsModelName.setText(currentModel);
        });
        if (btnSettingsToggleMode != null) {
            // Label follows the same rule as the badge: "plan" means plan only, anything else
            // execute.
            btnSettingsToggleMode.setText("plan".equalsIgnoreCase(currentMode) ? "Mode: Plan Only" : "Mode: Autonomous Execute");
            btnSettingsToggleMode.setOnClickListener(v -> {
                toggleMode();
                btnSettingsToggleMode.setText("plan".equalsIgnoreCase(currentMode) ? "Mode: Plan Only" : "Mode: Autonomous Execute");
            });
        }
        if (btnSettingsSelectWorkspace != null) {
            // Shows only the last path segment of the workspace.
            String ws = currentWorkspace != null ? currentWorkspace : "~";
            String displayWs = ws;
            if (ws.contains("/")) displayWs = ws.substring(ws.lastIndexOf('/') + 1);
            btnSettingsSelectWorkspace.setText("Workspace: " + displayWs);
            btnSettingsSelectWorkspace.setOnClickListener(v -> showWorkspaceDialog());
        }

        Button btnSettingsOpenUsage = sl.findViewById(R.id.btnSettingsOpenUsage);
        Button btnSettingsResetCooldown = sl.findViewById(R.id.btnSettingsResetCooldown);
        if (btnSettingsOpenUsage != null) btnSettingsOpenUsage.setOnClickListener(v -> {
            triggerHaptic();
            sheetDialog.dismiss();
            showUsageEconomicsDialog();
        });
        // Runs the cooldown reset without closing the settings sheet.
        if (btnSettingsResetCooldown != null) btnSettingsResetCooldown.setOnClickListener(v -> resetRateLimitCooldown());

        Button btnSettingsClose = sl.findViewById(R.id.btnSettingsClose);
        if (btnSettingsClose != null) btnSettingsClose.setOnClickListener(v -> {
            triggerHaptic();
            sheetDialog.dismiss();
        });
        sheetDialog.show();
    }

    /**
     * Hands a downloaded APK to the system installer after three checks: the file exists, the app
     * is allowed to install packages, and the package has this app's name and signing certificate.
     * A failed permission check opens the system setting and stops; the user has to start the
     * install again after allowing it.
     */
    private void installApk(File apkFile) {
        // A missing file stops with a toast before any checks run.
        if (apkFile == null || !apkFile.exists()) {
            Toast.makeText(this, "Downloaded APK not found", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Ask for the permission to install unknown apps if it is missing
            if (!getPackageManager().canRequestPackageInstalls()) {
                // Opens the per-app "install unknown apps" screen and returns; nothing is
                // installed on this call.
                Toast.makeText(this, "Please allow Monarch AI to install updates", Toast.LENGTH_LONG).show();
                Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                startActivity(permissionIntent);
                return;
            }

            // Only hand over packages that are this app, signed with the same certificate
            if (!isSignedLikeThisApp(apkFile)) {
                // A package that fails the signature check is deleted so it cannot be installed
                // later from the cache.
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
            // The APK MIME type lets the system package installer handle the intent.
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The installer reads the file through the content URI, so it needs this temporary
            // read grant.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Started as a new task so the installer runs apart from this activity's task.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installIntent);

        } catch (Exception e) {
            Toast.makeText(this, "Installer error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares the archive's package name and signing certificates with the installed app's.
     * Signature arrays are compared element by element in order with Arrays.equals, and an
     * unreadable archive, a different package name, missing signatures or any exception gives
     * false.
     */
    @SuppressWarnings("deprecation")
    private boolean isSignedLikeThisApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // A package with a different name is rejected before signatures are looked at.
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // An archive without signatures is rejected, so an unsigned file never matches.
            if (archive.signatures == null || archive.signatures.length == 0 || installed.signatures == null) return false;
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks the server to clear its rate-limit cooldown and refreshes telemetry on success so the
     * cooldown label updates at once.
     */
    private void resetRateLimitCooldown() {
        triggerHaptic();
        Toast.makeText(this, "Resetting rate-limit cooldown...", Toast.LENGTH_SHORT).show();
        client.resetCooldown(new MonarchHubClient.UsageCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Toast.makeText(MainActivity.this, "Rate-limit cooldown reset! Monarch AI re-enabled.", Toast.LENGTH_LONG).show();
                refreshTelemetry(); // Refresh UI instantly
            }

            @Override
            public void onError(String error) {
                Toast.makeText(MainActivity.this, "Failed to reset cooldown: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the usage sheet expanded and fills it from one usage request; missing groups in the
     * response fall back to zeros or fixed default strings.
     */
    private void showUsageEconomicsDialog() {
        triggerHaptic();
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_usage_sheet, null);
        bottomSheetDialog.setContentView(view);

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

        // The reset button starts the request and closes the sheet right away; the result arrives
        // as a toast.
        if (btnResetCooldown != null) {
            btnResetCooldown.setOnClickListener(v -> {
                resetRateLimitCooldown();
                bottomSheetDialog.dismiss();
            });
        }

        client.getUsageMetrics(new MonarchHubClient.UsageCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Prefers total_tokens_saved; when it is missing, the sum of tokens_saved and
                // cache_read_tokens is used, so 1000 and 500 give 1500.
                long tokensSavedFinal = response.optLong("total_tokens_saved", response.optLong("tokens_saved", 0) + response.optLong("cache_read_tokens", 0));
                String savingsUsd = response.optString("estimated_savings_usd_formatted", "$0.00");

                JSONObject guard = response.optJSONObject("token_guard");
                String gStatus = guard != null ? guard.optString("status", "SECURED") : "SECURED";
                // These defaults are fixed strings shown when the response has no token_guard
                // object.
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

                JSONObject apiUsage = response.optJSONObject("api_usage");
                int totalReqs = apiUsage != null ? apiUsage.optInt("antigravity_requests", 0) : 0;
                int autoReqs = apiUsage != null ? apiUsage.optInt("auto_mode_requests", 0) : 0;
                // Falls back to the locally selected model when the response does not name one.
                String modelUsed = apiUsage != null ? apiUsage.optString("active_model", currentModel) : currentModel;

                JSONObject allCats = apiUsage != null ? apiUsage.optJSONObject("auto_mode_categories") : null;
                StringBuilder catsSb = new StringBuilder();
                if (allCats != null) {
                    Iterator<String> keys = allCats.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        // Category keys become upper case with spaces, so "code_review" with 5
                        // shows "  • CODE REVIEW: 5".
                        catsSb.append("  • ").append(k.replace('_', ' ').toUpperCase()).append(": ").append(allCats.optInt(k)).append("\n");
                    }
                }

                // Only the text before "//" in the guard status is shown, so "SECURED // ok" shows
                // "SECURED".
                if (tvGuardStatus != null) tvGuardStatus.setText(gStatus.contains("//") ? gStatus.split("//")[0].trim() : gStatus);
                if (tvMultiplier != null) tvMultiplier.setText(gMultiplier + " MULTIPLIER");
                if (tvEstSavings != null) tvEstSavings.setText(savingsUsd);
                if (tvCacheHitRate != null) tvCacheHitRate.setText(gCacheRate);
                // %,d adds grouping separators for the locale, so 1234567 shows as "1,234,567" in
                // English.
                if (tvTokensSaved != null) tvTokensSaved.setText(String.format(Locale.getDefault(), "%,d", tokensSavedFinal));
                if (tvTotalTokens != null) tvTotalTokens.setText(String.format(Locale.getDefault(), "%,d", totalTokensCurrent));
                if (tvInputTokens != null) tvInputTokens.setText(String.format(Locale.getDefault(), "%,d", inputTokens));
                if (tvOutputTokens != null) tvOutputTokens.setText(String.format(Locale.getDefault(), "%,d", outputTokens));
                if (tvThinkingTokens != null) tvThinkingTokens.setText(String.format(Locale.getDefault(), "%,d", thinkingTokens));
                if (tvDailyReset != null) tvDailyReset.setText(dailyReset);
                if (tvRateLimitStatus != null) tvRateLimitStatus.setText(coolDown);
                if (tvTotalReqs != null) tvTotalReqs.setText(String.format(Locale.getDefault(), "%d", totalReqs));
                if (tvAutoReqs != null) tvAutoReqs.setText(String.format(Locale.getDefault(), "%d", autoReqs));
                // The breakdown is hidden when there are no categories.
                if (tvCategoriesBreakdown != null) {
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
     * Polls host telemetry: memory, disk, daemon state, uptime, the compact usage card and the
     * unread notification count. It runs from the 12-second loop, the navigation to the system
     * page, a host change and a cooldown reset. Groups missing from the response leave their views
     * as they were.
     */
    private void refreshTelemetry() {
        client.getSystemTelemetry(new MonarchHubClient.TelemetryCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Percentages are appended as doubles, so 42 shows as "42.0%".
                JSONObject mem = response.optJSONObject("memory");
                if (mem != null) {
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
                    // The header status and dot follow daemon_active from the same response.
                    tvStatusText.setText(running ? "DAEMON ONLINE" : "STANDBY");
                    viewStatusDot.setBackgroundColor(running ? getResources().getColor(R.color.emerald_online, null) : getResources().getColor(R.color.gold_dark, null));
                }
                String uptime = response.optString("uptime_formatted", "");
                if (!uptime.isEmpty()) {
                    tvTelemetryUptime.setText("Host Uptime: " + uptime);
                }

                // Read compact usage card extensions
                JSONObject usage = response.optJSONObject("usage");
                if (usage != null) {
                    long tokensSaved = usage.optLong("tokens_saved", 0);
                    String savingsUsd = usage.optString("estimated_savings_usd_formatted", "$0.00");
                    JSONObject u = usage.optJSONObject("usage");
                    long totalTokensCurrent = u != null ? u.optLong("total_tokens", 0) : 0;
                    long cacheHits = u != null ? u.optLong("cache_read_tokens", 0) : 0;

                    JSONObject resetTimer = usage.optJSONObject("reset_timer");
                    String dailyReset = resetTimer != null ? resetTimer.optString("daily_reset_formatted", "--h --m --s") : "--h --m --s";
                    String coolDown = resetTimer != null ? resetTimer.optString("cooldown_formatted", "Ready") : "Ready";

                    // Counts are shown in millions with two decimals, so 1234567 tokens display as
                    // "1.23 M".
                    if (tvUsageTokensSaved != null) tvUsageTokensSaved.setText(String.format(Locale.getDefault(), "%.2f M", tokensSaved / 1000000.0));
                    if (tvUsageSavedUsd != null) tvUsageSavedUsd.setText(savingsUsd + " saved");
                    if (tvUsageTotalTokens != null) tvUsageTotalTokens.setText(String.format(Locale.getDefault(), "%.2f M", totalTokensCurrent / 1000000.0));
                    if (tvUsageCacheHits != null) tvUsageCacheHits.setText(String.format(Locale.getDefault(), "%,d cache hits", cacheHits));
                    if (tvUsageResetTimer != null) tvUsageResetTimer.setText(dailyReset);
                    if (tvUsageCooldown != null) {
                        tvUsageCooldown.setText(coolDown);
                        // The cooldown label is amber while in_cooldown is true, green otherwise.
                        boolean inCooldown = resetTimer != null && resetTimer.optBoolean("in_cooldown", false);
                        tvUsageCooldown.setTextColor(getResources().getColor(inCooldown ? R.color.amber_accent : R.color.emerald_online, null));
                    }
                }

                // Update notifications unread badge
                JSONObject notifs = response.optJSONObject("notifications");
                if (notifs != null) {
                    int unreadTotal = notifs.optInt("unread_total", 0);
                    // The unread count comes from telemetry, so the header badge updates at the
                    // polling rate.
                    updateNotifBadge(unreadTotal);
                }
            }

            @Override
            public void onError(String error) {
                // A failed poll only changes the header status; the other values stay as last
                // shown.
                tvStatusText.setText("OFFLINE");
                viewStatusDot.setBackgroundColor(getResources().getColor(R.color.red_accent, null));
            }
        });
    }

    // ── Notification Interactive Inbox Center ───────────────────────────────
    final void updateNotifBadge(int count) {
        // Counts above 9 show "9+", so 12 displays as "9+"; zero or less hides the badge.
        if (tvNotifBadgeCount == null) return;
        if (count > 0) {
            tvNotifBadgeCount.setVisibility(View.VISIBLE);
            tvNotifBadgeCount.setText(count > 9 ? "9+" : String.valueOf(count));
        } else {
            tvNotifBadgeCount.setVisibility(View.GONE);
        }
    }

    /**
     * Convenience overload with no entry to open.
     */
    private void showNotificationsSheet(String initialCategory) {
        showNotificationsSheet(initialCategory, null);
    }

    /**
     * The notification inbox sheet. Chips set the category filter and reload the list. A non-null
     * scrollTargetTs is a notification id whose detail sheet opens once its row is listed.
     */
    private void showNotificationsSheet(String initialCategory, String scrollTargetTs) {
        // The chip listener and the mark-all handler share the one-element category holder, so a
        // chip tap changes the category that a later mark-all reload uses.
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

        // Colours the chip whose filter matches the active category; the chip and filter arrays
        // are parallel by index and null chips are skipped.
        Runnable refreshChipFlags = () -> {
            TextView[] chips = {chipAll, chipAudit, chipJob, chipTrading, chipResearch, chipSecurity};
            String[] filters = {"all", "audit", "job", "trading", "research", "security"};
            for (int i = 0; i < chips.length; i++) {
                if (chips[i] == null) continue;
                boolean active = filters[i].equalsIgnoreCase(activeCategory[0]);
                chips[i].setTextColor(getResources().getColor(active ? R.color.accent_indigo : R.color.text_muted, null));
            }
        };

        // One listener serves all chips; it receives the shared category holder, the recolouring
        // runnable, the list views and the sheet.
        View.OnClickListener chipClick = new MainActivityDialogClickListener(this, activeCategory, refreshChipFlags, layoutNotifs, pbLoading, tvEmpty, tvSheetUnreadCount, bottomSheetDialog);
        chipAll.setOnClickListener(chipClick);
        chipAudit.setOnClickListener(chipClick);
        chipJob.setOnClickListener(chipClick);
        chipTrading.setOnClickListener(chipClick);
        if (chipResearch != null) {
            chipResearch.setOnClickListener(chipClick);
        }
        chipSecurity.setOnClickListener(chipClick);

        // Acknowledges all notifications: a null id with the all flag. On success it zeroes the
        // header badge, hides the unread label and reloads the current category without an entry
        // to open.
        btnMarkAll.setOnClickListener(v -> {
            client.ackNotifications(null, true, new MonarchHubClient.AckCallback() {
                @Override
                public void onSuccess() {
                    Toast.makeText(MainActivity.this, "Marked all notifications as read", Toast.LENGTH_SHORT).show();
                    updateNotifBadge(0);
                    tvSheetUnreadCount.setText("0 NEW");
                    tvSheetUnreadCount.setVisibility(View.GONE);
                    loadSheetNotifs(activeCategory[0], layoutNotifs, pbLoading, tvEmpty, tvSheetUnreadCount, null, bottomSheetDialog);
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(MainActivity.this, "Failed to mark read: " + error, Toast.LENGTH_SHORT).show();
                }
            });
        });

        // Colours the chips before the first load; only this first load passes the entry to open.
        refreshChipFlags.run();
        loadSheetNotifs(activeCategory[0], layoutNotifs, pbLoading, tvEmpty, tvSheetUnreadCount, scrollTargetTs, bottomSheetDialog);
        bottomSheetDialog.show();
    }

    /**
     * Clears and rebuilds the card list for one category. The progress bar stays visible until the
     * request succeeds or fails. A null parentSheet means tapping "fix" leaves the sheet up.
     */
    private void loadSheetNotifs(String category, LinearLayout layoutNotifs, ProgressBar pb, TextView tvEmpty, TextView tvSheetUnread, String scrollTargetTs, BottomSheetDialog parentSheet) {
        // Clears the list and shows the spinner before the request, so old cards do not stay
        // visible during a reload.
        layoutNotifs.removeAllViews();
        pb.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);

        client.getNotifications(category, new MainActivityNotificationsCallback(this, pb, tvSheetUnread, tvEmpty, layoutNotifs, parentSheet, scrollTargetTs));
    }

    /**
     * A notification category chip: takes the category from the clicked chip's id, recolours the
     * chips and reloads the list for it.
     */
    static void onNotificationChipClick(MainActivity activity, String[] activeCategory, Runnable refreshChipFlags, LinearLayout layoutNotifs, ProgressBar pbLoading, TextView tvEmpty, TextView tvSheetUnreadCount, BottomSheetDialog bottomSheetDialog, View v) {
        // Ids other than the five named chips, including the All chip, select "all".
        int id = v.getId();
        if (id == R.id.chipNotifAudit) {
            activeCategory[0] = "audit";
        } else if (id == R.id.chipNotifJob) {
            activeCategory[0] = "job";
        } else if (id == R.id.chipNotifTrading) {
            activeCategory[0] = "trading";
        } else if (id == R.id.chipNotifResearch) {
            activeCategory[0] = "research";
        } else if (id == R.id.chipNotifSecurity) {
            activeCategory[0] = "security";
        } else {
            activeCategory[0] = "all";
        }
        refreshChipFlags.run();
        // Reloads with no entry to open, since that only applies to the sheet's first load.
        activity.loadSheetNotifs(activeCategory[0], layoutNotifs, pbLoading, tvEmpty, tvSheetUnreadCount, null, bottomSheetDialog);
    }

    /**
     * Shows one notification in full: category badge, subsystem, severity, time and title, the
     * longest available body text as Markdown, metadata rows, and buttons to open a link, view
     * full screen, copy, or prefill a chat prompt about it.
     */
    final void showNotificationDetailSheet(JSONObject notification) {
        if (notification == null) return;
        triggerHaptic();
        
        BottomSheetDialog sheetDialog = new BottomSheetDialog(MainActivity.this);
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View sheetView = inflater.inflate(R.layout.layout_notification_detail_sheet, null);
        sheetDialog.setContentView(sheetView);
        
        sheetDialog.setOnShowListener(dialogInterface -> {
            // Opens expanded at 85 % of the screen height, so 2400 px gives a 2040 px sheet.
            BottomSheetDialog bs = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = bs.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
                ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                if (layoutParams != null) {
                    layoutParams.height = (int) (screenHeight * 0.85);
                    bottomSheet.setLayoutParams(layoutParams);
                }
            }
        });

        // A missing category reads as "audit" and gets the audit badge.
        String category = notification.optString("category", "audit").toLowerCase();
        String subsystem = notification.optString("subsystem", "system").toUpperCase();
        String title = notification.optString("title", "Fleet Notification");
        // The body is the longest of several fields: notes, message, then metadata notes or, when
        // empty, metadata report. Example: a short notes value with a longer message shows the
        // message; a longer metadata report then replaces both.
        String notes = notification.optString("notes", notification.optString("message", ""));
        // An empty notes value, or a message longer than it, switches to the message.
        if (notes.isEmpty() || (notification.has("message") && notification.optString("message").length() > notes.length())) {
            notes = notification.optString("message", "");
        }
        if (notification.has("metadata")) {
            JSONObject metaObj = notification.optJSONObject("metadata");
            if (metaObj != null) {
                String deepNotes = metaObj.optString("notes", "");
                if (deepNotes.isEmpty()) deepNotes = metaObj.optString("report", "");
                // Metadata text replaces the body only when it is longer.
                if (!deepNotes.isEmpty() && deepNotes.length() > notes.length()) notes = deepNotes;
            }
        }
        String timestamp = notification.optString("timestamp", "");
        String severity = notification.optString("severity", "info").toUpperCase();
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

        // Known categories get their own label and colour; anything else uses the audit style.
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
            layoutMetaRows.removeAllViews();
            Iterator<String> keys = metadata.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                String v = metadata.optString(k, "");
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

        if (extractedLink[0] == null && (notes.contains("http://") || notes.contains("https://"))) {
            int start = notes.indexOf("http://");
            int secure = notes.indexOf("https://");
            // Picks the earlier of the two schemes when both appear, for example https at position
            // 10 before http at 40.
            if (start == -1 || (secure != -1 && secure < start)) start = secure;
            int end = notes.indexOf(" ", start);
            int newline = notes.indexOf("\n", start);
            // A newline before the next space ends the link there; with neither, the link runs to
            // the end.
            if (end == -1 || (newline != -1 && newline < end)) end = newline;
            extractedLink[0] = notes.substring(start, end == -1 ? notes.length() : end).trim();
        }

        if (extractedLink[0] != null) {
            btnOpenLink.setVisibility(View.VISIBLE);
            btnOpenLink.setOnClickListener(v -> {
                triggerHaptic();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(extractedLink[0])));
                } catch (Exception e) {
                    Toast.makeText(this, "Could not open link: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Effectively-final copy so the lambdas can capture the text chosen above.
        String finalNotes = notes;
        // The full-screen view receives the badge text as currently shown, along with the chosen
        // body and link.
        if (btnToggleWrap != null) {
            btnToggleWrap.setOnClickListener(v -> {
                triggerHaptic();
                showFullScreenNotesDialog(title, subsystem, tvBadge.getText().toString(), timestamp, finalNotes, extractedLink[0]);
            });
        }

        btnCopy.setOnClickListener(v -> {
            triggerHaptic();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("[").append(tvBadge.getText()).append(" // ").append(subsystem).append("]\n");
                sb.append(title).append("\nTime: ").append(timestamp).append("\n\n");
                sb.append(finalNotes);
                if (extractedLink[0] != null) sb.append("\n\nLink: ").append(extractedLink[0]);
                ClipData clip = ClipData.newPlainText("Monarch Notification", sb.toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "Copied full notification to clipboard", Toast.LENGTH_SHORT).show();
            }
        });

        // Closes the sheet and prefills an investigate prompt with the title and body on the chat
        // tab; it is not sent.
        btnFixIssue.setOnClickListener(v -> {
            triggerHaptic();
            sheetDialog.dismiss();
            switchTab(0);
            String prompt = "Investigate and resolve notification: " + title + "\nDetails: " + finalNotes;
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
     * Builds a full-screen dialog in code: a header row with close, source label and Copy All,
     * then the title, time and a scrolling body with the link appended as a tappable line.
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
        // Width 0 with weight 1 lets the label take the free space and pushes Copy All to the
        // right edge.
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
        // Copy All receives the same values the dialog shows.
        btnCopyAll.setOnClickListener(new MainActivityStringClickListener(this, badge, subsystem, title, timestamp, notes, link));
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
        // Height 0 with weight 1 makes the scroll area fill the space left below the header and
        // title.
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

        // The link line is added only when a link was found; tapping it opens the link and ignores
        // failures.
        if (link != null && !link.isEmpty()) {
            TextView tvBigLink = new TextView(this);
            tvBigLink.setText("\nAssociated URL:\n" + link);
            tvBigLink.setTextColor(0xFF38BDF8);
            tvBigLink.setTextSize(11.5f);
            tvBigLink.setTypeface(Typeface.MONOSPACE);
            tvBigLink.setPadding(0, 12, 0, 0);
            tvBigLink.setOnClickListener(v -> {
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
     * Copy All of the full-screen notes: copies badge, subsystem, title, time, notes and link.
     */
    static void copyFullScreenNotes(MainActivity activity, String badge, String subsystem, String title, String timestamp, String notes, String link, View v) {
        // Copies a plain-text block: "[badge // subsystem]", the title, "Time: " and the
        // timestamp, a blank line, the notes, and "Link: " with the link when present. It matches
        // the layout of the detail sheet's copy button.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("[").append(badge).append(" // ").append(subsystem).append("]\n");
            sb.append(title).append("\nTime: ").append(timestamp).append("\n\n");
            sb.append(notes);
            if (link != null) sb.append("\n\nLink: ").append(link);
            ClipData clip = ClipData.newPlainText("Monarch Work Notes", sb.toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(activity, "Copied all notes to clipboard", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the first recognition result and puts it into the chat input, replacing its text; it
     * does not send.
     */
    private void setupVoiceLauncher() {
        voiceInputLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled or failed recognition leaves the input unchanged.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        ArrayList<String> matches = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if (matches != null && !matches.isEmpty()) {
                            etChatInput.setText(matches.get(0));
                        }
                    }
                }
        );
    }

    /**
     * Asks a system recogniser for free-form speech; when no recogniser is installed the launch
     * throws and the toast reports it.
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

    /**
     * Releases everything the activity started: the speech player, the local engine, the chat
     * stream, the wake lock and the ongoing notification, and empties the handler, which also ends
     * the telemetry loop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is stopped only if it is playing, then always released and nulled.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        // shutdown frees the engine; the field is nulled so nothing uses it afterwards.
        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception ignored) {}
            tts = null;
        }
        // Cancelling the stream keeps its callbacks from touching views of a destroyed activity.
        if (activeEventSource != null) {
            try {
                activeEventSource.cancel();
            } catch (Exception ignored) {}
            activeEventSource = null;
        }
        releaseWakeLock();
        MonarchNotificationHelper.cancelOngoingChatNotification(this);
        // Passing null removes every pending callback and message, including the self-reposting
        // telemetry runnable.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * One staged chat attachment: its source URI, the possibly shrunk bytes that were uploaded,
     * the name and type, the upload outcome and its chip view. It is mutated by
     * handleFileSelected's upload callbacks and read by sendChatMessage and updateStagingHeader.
     */
    public static class StagedAttachment {
        /**
         * A random id per attachment.
         */
        public String id = java.util.UUID.randomUUID().toString();
        public Uri localUri;
        public byte[] fileBytes;
        public String filename;
        public String mimeType;
        /**
         * True from creation until an upload callback arrives; isUploadingAttachment checks it to
         * block sending.
         */
        public boolean isUploading = true;
        public boolean isClean = false;
        public String error = null;
        /**
         * Non-null only after a successful upload, and it is what turns the chip into a line in
         * the prompt; error is set instead on failure.
         */
        public JSONObject uploadResult = null;
        public android.graphics.Bitmap thumbnail = null;
        /**
         * The chip showing this attachment, used to update its status and to remove it.
         */
        public android.view.View chipView = null;
    }

}

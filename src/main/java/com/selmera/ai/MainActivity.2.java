package com.selmera.ai;

import android.content.res.ColorStateList;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    // === HEADERS ===
    private TextView tvServerEndpoint, tvStatusText;
    private View viewStatusDot;
    private ImageButton btnHeaderNewChat, btnHeaderSessions, btnHeaderSettings, btnHeaderNotifications;
    private TextView tvNotifBadgeCount;

    MonarchHubClient client;

    // === BOTTOM TAB NAV ===
    private LinearLayout tabConsoleView, tabProjectsView, tabTerminalView, tabHubView, tabMediaView, tabSkillsView;
    private View tabSystemView;
    private LinearLayout navTabConsole, navTabProjects, navTabTerminal, navTabMore, navTabMedia, navTabSkills, navTabSystem;
    private TextView tvNavConsole, tvNavProjects, tvNavTerminal, tvNavMore, tvNavMedia, tvNavSkills, tvNavSystem;
    private ImageView ivNavConsole, ivNavProjects, ivNavTerminal, ivNavMore;
    /**
     * Index of the hub page (2 Media, 3 Skills, 5 System) that "More" reopens. Any other value
     * falls back to Skills.
     */
    private int lastHubTab = 3; // default to Skills


    // Smart Telemetry & Usage
    private TextView tvUsageTokensSaved, tvUsageSavedUsd, tvUsageTotalTokens, tvUsageCacheHits, tvUsageResetTimer, tvUsageCooldown;
    private Button btnViewFullUsage;

    // Console Tab
    private ScrollView scrollChatView;
    private LinearLayout layoutChatContainer, cardWelcome;
    EditText etChatInput;
    private ImageButton btnSendChat, btnVoiceMic, btnAttachFile, btnCameraCapture, btnPasteInput;
    private LinearLayout layoutModelSelectorBar, btnSelectModel, btnSelectAgent, btnToggleMode, btnStopGeneration, btnSelectWorkspace;
    private TextView tvActiveModelBadge, tvActiveAgentBadge, tvActiveModeBadge, tvActiveWorkspaceBadge;

    // Staging Container
    private LinearLayout layoutAttachmentStaging, layoutStagedAttachmentsContainer;
    private TextView tvStagedHeaderTitle, tvStagedCountBadge, tvStagedScanStatus;
    private ImageButton btnRemoveStagedFile;

    // Quick Starters
    private TextView chipAuditSystem, chipGitStatus, chipCleanCaches, chipResearchProduct, chipNewSession;
    private View chipStarterHealth, chipStarterWorkspaces, chipStarterProducts, chipStarterRfc;

    // Projects Tab
    private LinearLayout layoutProjectsContainer;
    private Button btnRefreshProjects;
    private EditText etProjectSearch;
    private ImageButton btnClearProjectSearch;

    // Media Vault Tab
    private TextView tvMediaHeaderTitle;
    private Button btnUploadMediaVault, btnRefreshMedia;
    private LinearLayout layoutMediaContainer;
    private EditText etMediaSearch;
    private ImageButton btnClearMediaSearch;

    // Skills Tab
    private LinearLayout layoutSkillsContainer;
    private Button btnRefreshSkills;
    private EditText etSkillSearch;
    private ImageButton btnClearSkillSearch;

    // Remote Terminal
    private ScrollView scrollTerminal;
    private TextView tvTerminalConsole;
    private EditText etTerminalCmd;
    private Button btnExecTerminal, btnClearTerminal, btnTermAbort, btnTermHistoryPrev, btnTermHistoryNext;
    private TextView tvTermStatus;
    private TextView chipTermUptime, chipTermMem, chipTermDisk, chipTermDaemon, chipTermGit, chipTermTailscale, chipTermDocker;

    // System Tab
    private TextView tvTelemetryMem, tvTelemetryMemSub, tvTelemetryDisk, tvTelemetryDiskSub, tvTelemetryAgy, tvTelemetryUptime;
    private EditText etServerHost;
    private Button btnSaveServerHost;

    // Lazily loaded tabs — only fetch on first visit
    private boolean projectsLoaded = false;
    private boolean mediaLoaded = false;
    private boolean skillsLoaded = false;

    private void initViews() {
        tvServerEndpoint = findViewById(R.id.tvServerEndpoint);
        tvStatusText = findViewById(R.id.tvStatusText);
        viewStatusDot = findViewById(R.id.viewStatusDot);

        btnHeaderNewChat = findViewById(R.id.btnHeaderNewChat);
        // Header buttons are null-checked because a layout may omit them. The remaining lookups
        // here only store references and are wired elsewhere.
        if (btnHeaderNewChat != null) btnHeaderNewChat.setOnClickListener(v -> startNewSession());
        
        btnHeaderSessions = findViewById(R.id.btnHeaderSessions);
        btnHeaderSettings = findViewById(R.id.btnHeaderSettings);

        btnHeaderNotifications = findViewById(R.id.btnHeaderNotifications);
        tvNotifBadgeCount = findViewById(R.id.tvNotifBadgeCount);
        if (btnHeaderNotifications != null) {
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
        // The host field is masked like a password and pre-filled from the client. client must
        // therefore be assigned before initViews runs, or this line throws.
        if (etServerHost != null) {
            etServerHost.setTransformationMethod(new android.text.method.PasswordTransformationMethod());
            etServerHost.setText(client.getHost());
        }
        // tvServerEndpoint is dereferenced without a null check, so the layout must contain this
        // view.
        tvServerEndpoint.setText("Monarch AI // Sovereign Mesh");
    }

    private void setupNavigation() {
        // Intercept back press
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Any tab other than Console absorbs the first back press and returns to Console.
                // The app is not left from a hub, projects or terminal tab.
                if (currentTab != 0) {
                    switchTab(0);
                } else {
                    // This callback disables itself before re-dispatching so the dispatcher falls
                    // through to the default handler and the activity finishes. Without this line
                    // the re-dispatch would come straight back here and loop. Once disabled, the
                    // callback stays off for the rest of this registration.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        navTabConsole.setOnClickListener(v -> switchTab(0));
        // Projects refresh on every tap of their nav item, not only on first visit.
        navTabProjects.setOnClickListener(v -> {
            switchTab(1);
            refreshProjects();
        });
        // Terminal is index 4 even though it sits third in the bottom bar. Indices follow the
        // switchTab mapping, not visual order.
        navTabTerminal.setOnClickListener(v -> {
            switchTab(4);
        });
        // "More" restores the hub page last shown and refreshes it on every press. Unlike
        // switchTab's lazy load, the System page has no loaded flag and refreshes only through
        // these handlers.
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

        // Setting lastHubTab before switchTab is redundant with the assignment inside switchTab,
        // but it is harmless, and it keeps the choice stored even if switchTab's hub test changes.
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
        // Haptic feedback is best-effort. Any exception is swallowed so a tab switch never fails
        // because vibration is unavailable.
        try {
            if (getWindow() != null && getWindow().getDecorView() != null) {
                getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            }
        } catch (Exception ignored) {}
    }

    private int currentTab = 0;

    /**
     * Shows exactly one content view for index and tints the bottom nav to match. The hub
     * container is visible for any of its three pages. An index outside 0..5 hides every tab view.
     */
    final void switchTab(int index) {
        triggerHaptic();
        currentTab = index;

        // Tab indices are fixed: 0 Console, 1 Projects, 2 Media, 3 Skills, 4 Terminal, 5 System.
        // Only 2, 3 and 5 live inside the hub container behind the "More" nav item, so any new hub
        // tab must be added here, in updateHubSegmented and in the More click handler.
        boolean isHubTab = (index == 2 || index == 3 || index == 5);
        // Remembering the hub page here means reaching a hub tab by any route, not only its
        // segment button, makes "More" reopen that same page next time.
        if (isHubTab) lastHubTab = index;

        // These tab views are not null-checked, so the layout must provide all of them.
        tabConsoleView.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        tabProjectsView.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        tabTerminalView.setVisibility(index == 4 ? View.VISIBLE : View.GONE);
        // The hub wrapper is null-checked, unlike the other tab views. If it is absent, the media,
        // skills and system views are still toggled on their own.
        if (tabHubView != null) tabHubView.setVisibility(isHubTab ? View.VISIBLE : View.GONE);
        tabMediaView.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        tabSkillsView.setVisibility(index == 3 ? View.VISIBLE : View.GONE);
        tabSystemView.setVisibility(index == 5 ? View.VISIBLE : View.GONE);

        // Colors are read on each switch rather than cached, so theme resources stay current.
        int colorActive = getResources().getColor(R.color.accent_indigo, null);
        int colorInactive = getResources().getColor(R.color.text_muted, null);

        if (tvNavConsole != null) tvNavConsole.setTextColor(index == 0 ? colorActive : colorInactive);
        if (ivNavConsole != null) ivNavConsole.setImageTintList(ColorStateList.valueOf(index == 0 ? colorActive : colorInactive));
        if (tvNavProjects != null) tvNavProjects.setTextColor(index == 1 ? colorActive : colorInactive);
        if (ivNavProjects != null) ivNavProjects.setImageTintList(ColorStateList.valueOf(index == 1 ? colorActive : colorInactive));
        if (tvNavTerminal != null) tvNavTerminal.setTextColor(index == 4 ? colorActive : colorInactive);
        if (ivNavTerminal != null) ivNavTerminal.setImageTintList(ColorStateList.valueOf(index == 4 ? colorActive : colorInactive));
        if (tvNavMore != null) tvNavMore.setTextColor(isHubTab ? colorActive : colorInactive);
        if (ivNavMore != null) ivNavMore.setImageTintList(ColorStateList.valueOf(isHubTab ? colorActive : colorInactive));

        if (isHubTab) {
            updateHubSegmented(index, colorActive, colorInactive);
        }

        // Lazy load only when a tab is first opened
        if (index == 1 && !projectsLoaded) { refreshProjects(); projectsLoaded = true; }
        if (index == 2 && !mediaLoaded) { refreshMedia(); mediaLoaded = true; }
        if (index == 3 && !skillsLoaded) { refreshSkills(); skillsLoaded = true; }
    }

    /**
     * Highlights the selected hub segment with a pill background and bold text, and clears the
     * other two. Background resource 0 removes the drawable. Each segment is skipped when its
     * container or label is missing.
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





}

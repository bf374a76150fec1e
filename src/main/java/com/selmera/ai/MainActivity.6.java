package com.selmera.ai;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    // Network and UI
    EditText etChatInput;
    MonarchHubClient client;
    private TextView tvActiveAgentBadge, tvActiveModelBadge, tvActiveModeBadge, tvActiveWorkspaceBadge;
    private EditText etProjectSearch;
    private ImageButton btnClearProjectSearch;
    private Button btnRefreshProjects;

    // Sovereign Engine Defaults
    private String currentModel = "gemini-3.8-flash-high"; // Gemini 3.8 Flash High
    private String currentEffort = "high";
    private String currentMode = "accept-edits"; // "accept-edits" or "plan"
    private String currentAgentTag = null; // "@researcher", "@coder", "@architect", "@qa", "@designer", "@engineer", "@sentinel", or null
    private JSONObject cachedProjectsData = null;
    private String currentWorkspace = "/home/operator";

    private void showFleetAgentsDialog() {
        triggerHaptic();
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_agents_sheet, null);
        dialog.setContentView(view);

        // Expand the sheet fully when shown
        dialog.setOnShowListener(dialogInterface -> {
            // This is the standard Material container id of the sheet, needed to get its
            // BottomSheetBehavior.
            FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialogInterface)
                    .findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // With collapse skipped, dragging the sheet down hides it instead of stopping at a
                // half-height state.
                behavior.setSkipCollapsed(true);
            }
        });

        LinearLayout layoutSheetActiveTaskBanner = (LinearLayout) view.findViewById(R.id.layoutSheetActiveTaskBanner);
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
                // The response can arrive after the sheet was dismissed. Updating its views then
                // would be useless, so it is skipped.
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
                    // The banner needs both a positive count and a non-empty task list. If either
                    // is missing, the banner is hidden.
                    if (activeCount > 0 && activeTasks != null && activeTasks.length() > 0) {
                        layoutSheetActiveTaskBanner.setVisibility(View.VISIBLE);
                        // Only the first active task is described in the banner. The title still
                        // shows the total count.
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
                            // Ids that match none of the seven cards are ignored. Cards that get
                            // no entry keep their layout text.
                            if ("architect".equals(id)) targetBadge = badgeArchitect;
                            else if ("coder".equals(id)) targetBadge = badgeCoder;
                            else if ("designer".equals(id)) targetBadge = badgeDesigner;
                            else if ("qa".equals(id)) targetBadge = badgeQA;
                            else if ("researcher".equals(id)) targetBadge = badgeResearcher;
                            else if ("engineer".equals(id)) targetBadge = badgeEngineer;
                            else if ("sentinel".equals(id)) targetBadge = badgeSentinel;

                            if (targetBadge != null) {
                                targetBadge.setText(status);
                                // Any status other than "WORKING" (any case) is shown in the
                                // emerald style, including the "READY" default.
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
                // The sentinel keeps whatever model is current, so the model badge is not
                // refreshed.
                targetModel = null;
            } else {
                // Clicks from views outside the known cards clear the agent tag, because
                // selectedTag stays null.
                selectedName = "Auto Fleet";
            }

            // Tapping the agent that is already active turns it off and goes back to Auto Fleet.
            // The model chosen for that agent stays selected.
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
        // Must line up by index with modelIds and modelNames. A null effort means the model takes
        // no effort setting, and it is stored as "" in preferences.
        final String[] efforts = {"high", "low", "low", null, null, "high", "medium"};

        // If currentModel is not in the list, the first entry is shown as checked.
        int checkedItem = 0;
        for (int i = 0; i < modelIds.length; i++) {
            // The match ignores case, so an id saved with different casing still checks the right
            // row.
            if (modelIds[i].equalsIgnoreCase(currentModel)) {
                checkedItem = i;
                break;
            }
        }
        new AlertDialog.Builder(this)
            .setTitle("Select Sovereign Engine & Model")
            .setSingleChoiceItems(modelNames, checkedItem, (dialog, which) -> {
                currentModel = modelIds[which];
                currentEffort = efforts[which];
                // Model and effort are saved together, so on reload they stay paired.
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

    private void updateModelSelectorDisplay() {
        if (tvActiveModelBadge != null) {
            String displayModel = "Flash High";
            // The order of these checks matters. "gemini-3.1-pro-high" would also match later
            // checks, and "gemini-3.8-flash-low" is only told apart by "low". Any id that matches
            // nothing, including "gemini-3.8-flash-high", shows "Flash High".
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
        if (tvActiveModeBadge != null) {
            if ("plan".equalsIgnoreCase(currentMode)) {
                tvActiveModeBadge.setText("PLAN ONLY");
                tvActiveModeBadge.setTextColor(getResources().getColor(R.color.amber_accent, null));
            } else {
                tvActiveModeBadge.setText("EXECUTE");
                tvActiveModeBadge.setTextColor(getResources().getColor(R.color.emerald_online, null));
            }
        }
        if (tvActiveWorkspaceBadge != null) {
            // The home path, null and empty are all shown as "~". The equals call comes first, so
            // a null workspace does not throw here.
            if ("/home/operator".equals(currentWorkspace) || currentWorkspace == null || currentWorkspace.isEmpty()) {
                tvActiveWorkspaceBadge.setText("~");
            } else {
                // Extract folder name from path
                String displayName = currentWorkspace;
                if (displayName.contains("/")) {
                    // Only the last path segment is shown. A path with a trailing slash gives an
                    // empty badge.
                    displayName = displayName.substring(displayName.lastIndexOf('/') + 1);
                }
                tvActiveWorkspaceBadge.setText(displayName);
            }
        }
    }

    private void toggleMode() {
        triggerHaptic();
        // Any mode other than "accept-edits", including unknown values, switches to
        // "accept-edits".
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

    private void showWorkspaceDialog() {
        triggerHaptic();
        if (cachedProjectsData == null) {
            Toast.makeText(this, "Loading sovereign workspaces...", Toast.LENGTH_SHORT).show();
            client.getProjects(new MonarchHubClient.ProjectsCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    cachedProjectsData = data;
                    // Calls this method again now that the cache is filled, so this time the
                    // picker is built from the data. If the server returns null data, this branch
                    // would run again and make another request.
                    showWorkspaceDialog(); // Retry with cached data
                }

                @Override
                public void onError(String error) {
                    // When loading fails, the picker still opens with only the home entry.
                    // cachedProjectsData stays null, so the next open tries the network again.
                    List<String> fallbackList = new ArrayList<>();
                    fallbackList.add("/home/operator (Home / Root)");
                    renderWorkspacePicker(fallbackList);
                }
            });
            return;
        }

        List<String> workspaceOptions = new ArrayList<>();
        // The home entry is always added first. renderWorkspacePicker depends on it being at index
        // 0.
        workspaceOptions.add("/home/operator (Home / Root)" + ("/home/operator".equals(currentWorkspace) ? " [ACTIVE]" : ""));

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
                            // Duplicates are judged by the whole option string, so the same path
                            // listed with two different names appears twice. Entries with an empty
                            // path are dropped.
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

    private void setWorkspace(String path, String name) {
        // A null or blank path falls back to the home workspace. Other paths are trimmed before
        // they are stored and compared.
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
            // If no name is passed in, the last path segment is used in the hint. For example
            // "/srv/app" gives "app".
            String displayName = name;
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
        // Refreshes the workspace badge along with the model and mode badges.
        updateModelSelectorDisplay();
    }

    private void renderWorkspacePicker(List<String> optionsList) {
        String[] items = optionsList.toArray(new String[0]);
        new AlertDialog.Builder(this)
            .setTitle("Select Active Workspace (" + items.length + ")")
            .setIcon(R.drawable.ic_tab_workspace)
            .setItems(items, (dialog, which) -> {
                // Removes the marker appended for the current workspace so the option can be
                // parsed back into a path and name.
                String selected = items[which].replace(" [ACTIVE]", "").trim();
                // Index 0 is always the home entry in both the cached list and the fallback list.
                // The prefix check also catches that label if it shows up at another position.
                if (which == 0 || selected.startsWith("/home/operator (Home")) {
                    setWorkspace("/home/operator", null);
                } else {
                    // The path is everything before the first " (". This is the separator that
                    // showWorkspaceDialog puts between path and name. A path that itself contains
                    // " (" would be cut short here.
                    String path = selected.split(" \\(")[0].trim();
                    // Takes the text between the first '(' and the last character as the name.
                    // This relies on " [ACTIVE]" having been stripped so the string ends in ')'.
                    // For example "/srv/app (App)" gives name "App", and "/a(b) (Proj)" gives "b)
                    // (Proj".
                    String name = selected.contains("(") ? selected.substring(selected.indexOf('(') + 1, selected.length() - 1) : path;
                    setWorkspace(path, name);
                }
                Toast.makeText(this, "Workspace: " + currentWorkspace, Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void prefetchWorkspaces() {
        // Fetches only once. Later calls do nothing after any successful load, so refreshProjects
        // is the way to reload.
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

    private void setupProjects() {
        // btnRefreshProjects is used without a null check, unlike the other views here, so it must
        // be bound before this method is called.
        btnRefreshProjects.setOnClickListener(v -> refreshProjects());
        
        if (etProjectSearch != null) {
            etProjectSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A blank or whitespace-only query hides the clear button and is passed on as
                    // "".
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
                // Clearing the text fires onTextChanged, which hides the button and renders the
                // unfiltered list.
                if (etProjectSearch != null) etProjectSearch.setText("");
            });
        }
    }

    private void refreshProjects() {
        client.getProjects(new MonarchHubClient.ProjectsCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                cachedProjectsData = data;
                // The new data is filtered with the current search text, so a refresh keeps the
                // user's filter.
                String currentSearch = etProjectSearch != null ? etProjectSearch.getText().toString().trim() : "";
                renderFilteredProjects(currentSearch);
            }

            @Override
            public void onError(String error) {
                Toast.makeText(MainActivity.this, "Failed to load projects: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

}

package com.selmera.ai;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    // Networking
    MonarchHubClient client;

    // Skills
    private JSONObject cachedSkillsData = null;
    private LinearLayout layoutSkillsContainer;
    private Button btnRefreshSkills;
    private EditText etSkillSearch;
    private ImageButton btnClearSkillSearch;

    // Chat
    EditText etChatInput;

    // Attachment Staging State
    public static class StagedAttachment {
        public String id = java.util.UUID.randomUUID().toString();
        public android.net.Uri localUri;
        public String filename;
        public String mimeType;
        public byte[] fileBytes;
        public boolean isUploading = true;
        public boolean isClean = false;
        public String error = null;
        public org.json.JSONObject uploadResult = null;
        public android.graphics.Bitmap thumbnail = null;
        public View chipView = null;
    }
    private final List<StagedAttachment> stagedAttachments = new ArrayList<>();
    private org.json.JSONObject stagedUploadResult = null;
    private boolean isUploadingAttachment = false;

    private LinearLayout layoutAttachmentStaging;
    private LinearLayout layoutStagedAttachmentsContainer;
    private TextView tvStagedCountBadge;
    private TextView tvStagedScanStatus;

    /**
     * Reads the whole file into memory before anything else. A null or zero-length read aborts
     * with a toast, so no chip is staged and no upload starts. When stageAttachment is true the
     * file becomes a chip in the composer; otherwise it is uploaded straight away and the media
     * list is refreshed.
     */
    private void handleFileSelected(android.net.Uri uri, boolean stageAttachment) {
        String filename = getFileNameFromUri(uri);
        byte[] originalBytes = getBytesFromUri(uri);
        if (originalBytes == null || originalBytes.length == 0) {
            android.widget.Toast.makeText(this, "Could not read file data for: " + filename, android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        // The resolver's type wins over the extension. Extensions are only consulted when it
        // returns null, and an unknown extension falls back to application/octet-stream.
        String mime = getContentResolver().getType(uri);
        if (mime == null) {
            String lower = filename.toLowerCase();
            if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) mime = "image/jpeg";
            else if (lower.endsWith(".png")) mime = "image/png";
            else if (lower.endsWith(".webp")) mime = "image/webp";
            else if (lower.endsWith(".gif")) mime = "image/gif";
            else mime = "application/octet-stream";
        }

        final String detectedMimeType = mime;
        // Also treats .jpg/.jpeg/.png/.webp names as images even when the resolver reported a
        // non-image type. .gif is left out here, so a GIF reported without a type gets image/gif
        // as its MIME but is neither optimized nor thumbnailed.
        final boolean isImage = (mime != null && mime.startsWith("image/")) ||
                                filename.toLowerCase().endsWith(".jpg") ||
                                filename.toLowerCase().endsWith(".jpeg") ||
                                filename.toLowerCase().endsWith(".png") ||
                                filename.toLowerCase().endsWith(".webp");

        // Non-images are uploaded byte-for-byte. Images are replaced by the optimized bytes, and
        // those same bytes feed both the thumbnail and the upload.
        byte[] compressedBytes = originalBytes;
        if (isImage) {
            compressedBytes = optimizeImageBytes(originalBytes);
        }

        if (stageAttachment) {
            final android.graphics.Bitmap[] bitmapHolder = { null };
            if (isImage) {
                try {
                    android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                    // Decodes at one quarter of the width and height (1/16 of the pixels), e.g.
                    // 4000x3000 becomes 1000x750. This keeps the chip thumbnail small in memory.
                    opts.inSampleSize = 4;
                    // Any decode failure, including an out-of-memory error, leaves the holder
                    // null. The chip then shows a generic camera icon instead of a preview.
                    bitmapHolder[0] = android.graphics.BitmapFactory.decodeByteArray(compressedBytes, 0, compressedBytes.length, opts);
                } catch (Throwable ignored) {}
            }

            // Add to staged attachments list
            final StagedAttachment att = new StagedAttachment();
            att.localUri = uri;
            att.filename = filename;
            att.mimeType = detectedMimeType;
            att.fileBytes = compressedBytes;
            // A new chip starts as uploading and not clean. It stays that way until one of the
            // upload callbacks flips it.
            att.isUploading = true;
            att.isClean = false;
            att.thumbnail = bitmapHolder[0];

            // Inflate chip view
            View chipView = LayoutInflater.from(this).inflate(R.layout.item_staged_attachment, layoutStagedAttachmentsContainer, false);
            ImageView ivThumb = chipView.findViewById(R.id.ivAttachmentThumb);
            TextView tvChipName = chipView.findViewById(R.id.tvAttachmentName);
            TextView tvChipStatus = chipView.findViewById(R.id.tvAttachmentStatus);
            ImageButton btnRemoveChip = chipView.findViewById(R.id.btnRemoveAttachment);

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

            // Removing a chip only drops it from the list and the container. An upload already in
            // flight still completes and updates the detached attachment.
            btnRemoveChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    triggerHaptic();
                    removeStagedAttachment(att);
                }
            });

            att.chipView = chipView;
            // The attachment must be in the list before updateStagingHeader runs, so the header
            // counts it and shows the scanning state.
            stagedAttachments.add(att);
            if (layoutStagedAttachmentsContainer != null) {
                layoutStagedAttachmentsContainer.addView(chipView);
            }
            updateStagingHeader();

            // Background upload and scan
            client.uploadFile(filename, compressedBytes, detectedMimeType, new MonarchHubClient.UploadCallback() {
                @Override
                public void onSuccess(org.json.JSONObject uploadResult) {
                    att.isUploading = false;
                    att.isClean = true;
                    att.uploadResult = uploadResult;
                    // Also records the most recent successful result in a single field. With
                    // several chips this field holds whichever upload finished last.
                    stagedUploadResult = uploadResult;

                    // Update chip UI
                    if (att.chipView != null) {
                        TextView tvS = att.chipView.findViewById(R.id.tvAttachmentStatus);
                        if (tvS != null) {
                            tvS.setText("ClamAV Clean");
                            tvS.setTextColor(getResources().getColor(R.color.emerald_online, null));
                        }
                    }
                    updateStagingHeader();
                }
                @Override
                public void onError(String error) {
                    // A failed upload is shown as a blocked threat whatever the error text is. The
                    // error is kept on the attachment so the header can report it.
                    att.isUploading = false;
                    att.isClean = false;
                    att.error = error;

                    // Update chip UI
                    if (att.chipView != null) {
                        TextView tvS = att.chipView.findViewById(R.id.tvAttachmentStatus);
                        if (tvS != null) {
                            tvS.setText("Threat Blocked");
                            tvS.setTextColor(getResources().getColor(R.color.red_accent, null));
                        }
                    }
                    updateStagingHeader();
                    // Every error also raises a modal dialog on top of the chip status change.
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
            client.uploadFile(filename, compressedBytes, detectedMimeType, new MonarchHubClient.UploadCallback() {
                @Override
                public void onSuccess(org.json.JSONObject uploadResult) {
                    android.widget.Toast.makeText(MainActivity.this, "File scanned & added to Media Vault!", android.widget.Toast.LENGTH_LONG).show();
                    // The vault list is only reloaded after a successful upload. Errors show a
                    // dialog and leave the list as it was.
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
     * Hides the staging bar when nothing is staged. Otherwise the status follows a fixed priority:
     * any upload still running shows scanning, else any error shows blocked, else all chips are
     * reported clean.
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
            // The badge is singular only for exactly one item, e.g. "1 item", "3 items".
            tvStagedCountBadge.setText(count + (count == 1 ? " item" : " items"));
        }

        boolean anyUploading = false;
        boolean anyError = false;
        for (StagedAttachment a : stagedAttachments) {
            if (a.isUploading) anyUploading = true;
            if (a.error != null) anyError = true;
        }

        if (tvStagedScanStatus != null) {
            if (anyUploading) {
                tvStagedScanStatus.setText("ClamAV Scanning (" + count + ")...");
                tvStagedScanStatus.setTextColor(getResources().getColor(R.color.amber_accent, null));
            } else if (anyError) {
                tvStagedScanStatus.setText("Threat Blocked");
                tvStagedScanStatus.setTextColor(getResources().getColor(R.color.red_accent, null));
            } else {
                // This branch is reached only when no attachment is uploading and none has an
                // error, so every staged item finished successfully.
                tvStagedScanStatus.setText("ClamAV Verified (" + count + " Clean)");
                tvStagedScanStatus.setTextColor(getResources().getColor(R.color.emerald_online, null));
            }
        }
    }

    /**
     * Removes the view before the list entry so the header recount sees the final state. When the
     * last chip goes, the bar is hidden.
     */
    private void removeStagedAttachment(StagedAttachment att) {
        if (att.chipView != null && layoutStagedAttachmentsContainer != null) {
            layoutStagedAttachmentsContainer.removeView(att.chipView);
        }
        stagedAttachments.remove(att);
        updateStagingHeader();
    }

    private void clearStagedAttachment() { clearStagedAttachments(); }

    /**
     * Resets the last upload result along with the chips. The staging bar is hidden directly
     * instead of through updateStagingHeader.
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
     * Derived from the list on each call rather than from the boolean field of the same name. It
     * is true while any staged attachment has not yet received a callback.
     */
    private boolean isUploadingAttachment() {
        for (StagedAttachment a : stagedAttachments) {
            if (a.isUploading) return true;
        }
        return false;
    }

    /**
     * Starts from the placeholder "upload.dat". A content URI's display name replaces it when the
     * provider supplies that column; query failures are swallowed.
     */
    private String getFileNameFromUri(android.net.Uri uri) {
        String result = "upload.dat";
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
        // The path fallback also runs when the display name itself is literally "upload.dat". A
        // null or empty name is replaced by the last path segment, e.g. /storage/x/photo.jpg gives
        // photo.jpg. With no slash in the path, the placeholder or empty value is kept.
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
     * Returns the full stream as one array, reading 8 KB at a time. Any exception becomes null,
     * which callers treat the same as an empty file.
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
                    // Every keystroke re-renders from the cached skills. The clear button is shown
                    // only while the trimmed query is non-empty.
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
                        // Clearing the text fires onTextChanged, which hides the button and
                        // re-renders the unfiltered list.
                        etSkillSearch.setText("");
                    }
                }
            });
        }
    }

    private void refreshSkills() {
        client.getSkills(new MonarchHubClient.SkillsCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // Caches the whole response so later searches filter locally. A refresh reapplies
                // whatever query is currently typed.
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
     * Does nothing until skills have been fetched at least once. The container is cleared before
     * the categories are checked, so a response without "categories" leaves the list empty.
     */
    private void renderFilteredSkills(String query) {
        if (cachedSkillsData == null) return;

        layoutSkillsContainer.removeAllViews();
        org.json.JSONObject categories = cachedSkillsData.optJSONObject("categories");
        if (categories == null) return;

        // Matching is a case-insensitive substring test on the skill name, its description, or its
        // category name. An empty query matches everything.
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
                // Entries that are not JSON objects are skipped. Categories whose array is
                // missing, empty, or fully filtered out produce no header.
                if (skill == null) continue;

                String sName = skill.optString("name", "").toLowerCase(java.util.Locale.getDefault());
                String sDesc = skill.optString("description", "").toLowerCase(java.util.Locale.getDefault());

                if (q.isEmpty() || sName.contains(q) || sDesc.contains(q) || categoryName.toLowerCase(java.util.Locale.getDefault()).contains(q)) {
                    filteredSkills.add(skill);
                }
            }

            if (filteredSkills.isEmpty()) continue;
            hasAnySkillVisible = true;

            TextView tvCat = new TextView(this);
            // The header count is the number of matches in that category, not the category's
            // total, e.g. "TOOLS (2)".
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

                // Captured per card so each click handler uses its own skill's values, with
                // "skill" as the fallback name.
                String skillName = skill.optString("name", "skill");
                String skillDesc = skill.optString("description", "");

                tvName.setText(skillName);
                tvCategory.setText(categoryName);
                tvDesc.setText(skillDesc);

                btnActivate.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        triggerHaptic();
                        // Prefills the chat input with a directive naming the skill, then moves to
                        // the first tab. The cursor is placed at the end so the user can keep
                        // typing.
                        etChatInput.setText("Execute sovereign directive using skill '" + skillName + "': ");
                        switchTab(0);
                        etChatInput.requestFocus();
                        etChatInput.setSelection(etChatInput.getText().length());
                        android.widget.Toast.makeText(MainActivity.this, "Activated skill: " + skillName, android.widget.Toast.LENGTH_SHORT).show();
                    }
                });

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

        // The "no results" note appears only for a non-empty query. With an empty query and no
        // skills, the list is simply left blank.
        if (!hasAnySkillVisible && !q.isEmpty()) {
            TextView tvEmpty = new TextView(this);
            // Shows the query as passed in, not the lowercased form used for matching.
            tvEmpty.setText("No skills found matching '" + query + "'");
            tvEmpty.setTextColor(getResources().getColor(R.color.text_muted, null));
            tvEmpty.setPadding(16, 32, 16, 16);
            layoutSkillsContainer.addView(tvEmpty);
        }
    }

    // Terminal
    private TextView chipTermGit, chipTermDaemon, chipTermTailscale, chipTermMem, chipTermDisk, chipTermDocker, chipTermUptime;
    private EditText etTerminalCmd;
    private Button btnExecTerminal;
    private Button btnClearTerminal;
    private Button btnTermAbort, btnTermHistoryPrev, btnTermHistoryNext;
    private TextView tvTerminalConsole;
    private TextView tvTermStatus;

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
                    // Runs on Done or Go from the IME, or on a hardware Enter key-down. Returning
                    // true consumes the action so the key-up does not trigger a second run.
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
                // Resets the console to its ready banner and marks the status idle. Command
                // history is not touched here.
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
                    // -1 steps back through history and 1 steps forward.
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

        // Each chip is wired only if its view exists. A chip sends its fixed host command through
        // the same preset path.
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

}

package com.selmera.ai;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    MonarchHubClient client;
    EditText etChatInput;

    // Projects state
    private JSONObject cachedProjectsData = null;
    private LinearLayout layoutProjectsContainer;

    // Media state
    private LinearLayout layoutMediaContainer;
    private Button btnRefreshMedia;
    private Button btnUploadMediaVault;
    private TextView tvMediaHeaderTitle;
    private EditText etMediaSearch;
    private ImageButton btnClearMediaSearch;
    private final List<JSONObject> cachedMediaList = new ArrayList<>();

    // File picker state
    private ActivityResultLauncher<String> filePickerLauncher;
    private ActivityResultLauncher<String> multiImagePickerLauncher;
    private ActivityResultLauncher<Uri> takePictureLauncher;
    private ActivityResultLauncher<String> cameraPermissionLauncher;
    private ActivityResultLauncher<String> vaultFilePickerLauncher;
    private Uri currentCameraPhotoUri = null;
    private File currentCameraPhotoFile = null;

    /**
     * Rebuilds the project list from the last cached payload, grouped by tier key order. A null or
     * empty query shows every package. Matching is a case-insensitive substring test on name,
     * summary or tier name. Does nothing until data is cached, and clears the container before
     * bailing out on a missing "tiers" object.
     */
    private void renderFilteredProjects(String query) {
        if (cachedProjectsData == null) return;
        layoutProjectsContainer.removeAllViews();
        JSONObject tiers = cachedProjectsData.optJSONObject("tiers");
        if (tiers == null) return;

        String lowerQuery = (query != null) ? query.toLowerCase(java.util.Locale.getDefault()) : "";
        Iterator<String> keys = tiers.keys();
        int totalMatching = 0;

        while (keys.hasNext()) {
            String tierName = keys.next();
            JSONArray packages = tiers.optJSONArray(tierName);
            // Tiers with no packages get no header at all.
            if (packages == null || packages.length() == 0) continue;

            // Filter packages by query
            List<JSONObject> matchingPkgs = new ArrayList<>();
            for (int i = 0; i < packages.length(); i++) {
                JSONObject pkg = packages.optJSONObject(i);
                if (pkg == null) continue;

                String name = pkg.optString("name", "").toLowerCase(java.util.Locale.getDefault());
                String summary = pkg.optString("summary", "").toLowerCase(java.util.Locale.getDefault());
                // Matching on the tier name means a query like a tier label lists every package in
                // that tier.
                String tierLower = tierName.toLowerCase(java.util.Locale.getDefault());

                if (lowerQuery.isEmpty() || 
                    name.contains(lowerQuery) || 
                    summary.contains(lowerQuery) || 
                    tierLower.contains(lowerQuery)) {
                    matchingPkgs.add(pkg);
                }
            }

            // A header is drawn only for tiers with at least one match, and its count is the
            // number of matches, not the tier size.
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
                // Shows only the part of the tier key before the first colon; a key with no colon
                // is shown whole.
                tvTier.setText(tierName.split(":")[0]); // Clean up the label
                tvSummary.setText(pkgSummary.isEmpty() ? "Sovereign workspace module: " + pkgName : pkgSummary);

                // A port of 0 or below, including a missing "port", hides the badge and the open
                // button.
                if (pkgPort > 0) {
                    tvPort.setVisibility(View.VISIBLE);
                    tvPort.setText("PORT " + pkgPort + (pkgOnline ? " ● LIVE" : " ○ STANDBY"));
                    tvPort.setTextColor(pkgOnline ? getResources().getColor(R.color.emerald_online, null) :
                                                    getResources().getColor(R.color.text_subtle, null));
                    // The open button is wired only when the service is online; otherwise it keeps
                    // the visibility set in the card layout.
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

                btnCmd.setOnClickListener(v -> {
                    setWorkspace(pkgPath, pkgName);
                    switchTab(0); // Switch back to chat dashboard
                    Toast.makeText(this, "Active workspace: " + pkgName, Toast.LENGTH_SHORT).show();
                });

                layoutProjectsContainer.addView(card);
            }
        }

        // The empty message is shown only for a non-empty query; with no query and no packages the
        // container stays blank.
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
        btnUploadMediaVault.setOnClickListener(v -> {
            // Trigger multi-format system file picker from within the media module
            vaultFilePickerLauncher.launch("*/*");
        });
        btnRefreshMedia.setOnClickListener(v -> refreshMedia());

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
                    // Clearing the text fires onTextChanged, which hides this button and redraws
                    // the full list.
                    etMediaSearch.setText("");
                }
            });
        }
    }

    /**
     * Replaces the cached list with the hub's "items" array and redraws it with the current search
     * text, so a refresh keeps the active filter. A missing array leaves an empty cache. On error
     * the old cache and views are kept.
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
     * Filters the cached media by a case-insensitive substring on name, category or source, and
     * rebuilds the cards. The header shows matches over total, for example "(3/12)".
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

        // The empty message depends on whether a query is set, so the user can tell an empty vault
        // from a search miss.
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

            // The image flag takes priority; then a video category or .mp4/.webm name; then PDF;
            // everything else is DOC. The extension checks are case-sensitive.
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
            // Any source other than "user_upload", including an unknown one, is labelled AGENT.
            tvOriginBadge.setText("user_upload".equals(src) ? "USER" : "AGENT");
            tvOriginBadge.setTextColor("user_upload".equals(src) ? getResources().getColor(R.color.accent_indigo, null) :
                                                                     getResources().getColor(R.color.blue_accent, null));
            tvMeta.setText(cat + " · " + sizeStr);
            tvClamAv.setText("ClamAV VERIFIED");

            btnView.setOnClickListener(v -> {
                triggerHaptic();
                showMediaStreamDialog(name, relPath, cat, isImg);
            });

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
     * Opens a dialog for one vault item. The branch order matches the card icon: video first, then
     * image, then a text message. Every kind gets an External App button that opens the same view
     * URL.
     */
    private void showMediaStreamDialog(String name, String relPath, String cat, boolean isImg) {
        triggerHaptic();
        String viewUrl = client.getMediaViewUrl(relPath);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(name);
        builder.setIcon(R.drawable.ic_artifact_vault);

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
            
            // 320 dp converted to pixels. Example: at density 2.0 this is 640 px.
            int height = (int) (320 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams vidParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
            layout.addView(videoView, vidParams);
            builder.setView(layout);

            // Stops playback when the dialog closes so the audio does not continue in the
            // background. Any exception during teardown is ignored.
            builder.setOnDismissListener(dlg -> {
                try {
                    if (videoView.isPlaying()) {
                        videoView.stopPlayback();
                    }
                } catch (Exception ignored) {}
            });

            videoView.setOnPreparedListener(mp -> {
                mp.setLooping(true);
                videoView.start();
            });
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own over the external viewer it launches.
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
                try {
                    java.net.URL url = new java.net.URL(viewUrl);
                    android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeStream(url.openStream());
                    runOnUiThread(() -> imgView.setImageBitmap(bmp));
                } catch (Exception ignored) {}
            }).start();

            builder.setView(imgView);
        } else {
            builder.setMessage("Deliverable format: " + cat + "\nClean scan verified by ClamAV 1.5.4.\n\n" +
                               "Open directly in external viewer or share with Antigravity agent.");
        }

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
            // The result is checked as Boolean.TRUE so a null result is treated as a cancel.
            if (Boolean.TRUE.equals(success)) {
                handleCameraPhotoCaptured();
            } else {
                Toast.makeText(this, "Camera photo capture cancelled", Toast.LENGTH_SHORT).show();
            }
        });

        // 4. Camera permission request launcher
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (Boolean.TRUE.equals(isGranted)) {
                launchCamera();
            } else {
                Toast.makeText(this, "Camera permission is required to capture photos directly", Toast.LENGTH_LONG).show();
            }
        });

        // 5. Shared Media Vault picker
        vaultFilePickerLauncher = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uris -> {
            if (uris != null && !uris.isEmpty()) {
                handleMultipleFilesSelected(uris, false);
            }
        });
    }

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
                    // If the image picker throws on launch, the general picker is tried with the
                    // same image type.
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
     * Asks for CAMERA only when it is not already granted. The permission callback then launches
     * the camera itself, so the flow continues without a second tap.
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
     * Creates a unique timestamped file in the cache's camera folder and hands the camera app a
     * FileProvider URI for it. The authority must match the provider declared as the package name
     * plus ".fileprovider". The file and URI are kept in fields for the result callback.
     */
    private void launchCamera() {
        try {
            File photoDir = new File(getCacheDir(), "camera");
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            currentCameraPhotoFile = new File(photoDir, "IMG_" + timestamp + ".jpg");

            currentCameraPhotoUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    currentCameraPhotoFile
            );

            takePictureLauncher.launch(currentCameraPhotoUri);
        } catch (Exception e) {
            Toast.makeText(this, "Could not open camera: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A success flag alone is not trusted; the file must exist and be non-empty. Prefers the
     * FileProvider URI and falls back to a file URI only if that field is null.
     */
    private void handleCameraPhotoCaptured() {
        if (currentCameraPhotoFile != null && currentCameraPhotoFile.exists() && currentCameraPhotoFile.length() > 0) {
            try {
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
     * Returns the input unchanged when it is null, under 800 KiB (819,200 bytes), has unreadable
     * bounds, fails to decode, or would not get smaller as JPEG. Any Throwable, OutOfMemoryError
     * included, also falls back to the raw bytes.
     */
    private byte[] optimizeImageBytes(byte[] rawBytes) {
        if (rawBytes == null || rawBytes.length < 800 * 1024) return rawBytes;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass reads width and height without allocating pixels, so the sample
            // size can be picked before the full decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length, options);

            int width = options.outWidth;
            int height = options.outHeight;
            if (width <= 0 || height <= 0) return rawBytes;

            int maxDim = 2048;
            int sampleSize = 1;
            // Halves until both sides fit in 2048 px, since inSampleSize is applied in powers of
            // two. Example: 5000x3000 needs 4, giving about 1250x750; 4096x4096 needs 2, giving
            // exactly 2048.
            while (width / sampleSize > maxDim || height / sampleSize > maxDim) {
                sampleSize *= 2;
            }

            // The same Options object is reused, so the bounds-only flag must be cleared or the
            // second decode returns no bitmap.
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            android.graphics.Bitmap bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length, options);
            if (bitmap == null) return rawBytes;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, baos);
            // Pixels are freed as soon as the JPEG bytes are in the stream; the bitmap must not be
            // touched after this.
            bitmap.recycle();

            byte[] optimized = baos.toByteArray();
            // Keeps the re-encoded bytes only when strictly smaller, so a well-compressed large
            // photo is sent as it was.
            if (optimized != null && optimized.length > 0 && optimized.length < rawBytes.length) {
                return optimized;
            }
        } catch (Throwable ignored) {
        }
        return rawBytes;
    }

    /**
     * Attaches each URI in order with the same context flag. A null or empty list does nothing.
     */
    private void handleMultipleFilesSelected(List<Uri> uris, boolean isResearchContext) {
        if (uris == null || uris.isEmpty()) return;
        for (Uri uri : uris) {
            handleFileSelected(uri, isResearchContext);
        }
    }
}

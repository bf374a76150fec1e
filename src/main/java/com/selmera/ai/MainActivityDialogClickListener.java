package com.selmera.ai;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Click listener that keeps the bottom-sheet dialog, its status and detail views, a layout, a
 * progress bar, a names array and a completion runnable, and hands them to MainActivity on click.
 */
public final class MainActivityDialogClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final TextView finalTvSheetDetail;
    public final TextView finalTvSheetStatus;
    public final LinearLayout layout;
    public final String[] names;
    public final Runnable onComplete;
    public final ProgressBar progressBar;

    public MainActivityDialogClickListener(MainActivity mainActivity, String[] strArr, Runnable runnable, LinearLayout linearLayout, ProgressBar progressBar, TextView textView, TextView textView2, BottomSheetDialog bottomSheetDialog) {
        this.activity = mainActivity;
        this.names = strArr;
        this.onComplete = runnable;
        this.layout = linearLayout;
        this.progressBar = progressBar;
        this.finalTvSheetStatus = textView;
        this.finalTvSheetDetail = textView2;
        this.dialog = bottomSheetDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The argument order differs from the field declaration order and follows the constructor:
        // names, runnable, layout, progress bar, status, detail, dialog, then the view.
        MainActivity.$r8$lambda$HVuWSNhMIU_QhojcZbYeWcxyeTI(this.activity, this.names, this.onComplete, this.layout, this.progressBar, this.finalTvSheetStatus, this.finalTvSheetDetail, this.dialog, view);
    }
}

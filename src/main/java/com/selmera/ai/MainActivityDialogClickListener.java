package com.selmera.ai;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Click listener of the notification category chips: keeps the bottom-sheet dialog, its unread
 * counter and empty text, the list layout, a progress bar, the active category holder and the chip
 * recolouring runnable, and hands them to MainActivity on click.
 */
public final class MainActivityDialogClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final TextView tvSheetUnreadCount;
    public final TextView tvEmpty;
    public final LinearLayout layoutNotifs;
    public final String[] activeCategory;
    public final Runnable refreshChipFlags;
    public final ProgressBar progressBar;

    public MainActivityDialogClickListener(MainActivity activity, String[] activeCategory, Runnable refreshChipFlags, LinearLayout layoutNotifs, ProgressBar progressBar, TextView tvEmpty, TextView tvSheetUnreadCount, BottomSheetDialog dialog) {
        this.activity = activity;
        this.activeCategory = activeCategory;
        this.refreshChipFlags = refreshChipFlags;
        this.layoutNotifs = layoutNotifs;
        this.progressBar = progressBar;
        this.tvEmpty = tvEmpty;
        this.tvSheetUnreadCount = tvSheetUnreadCount;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The argument order differs from the field declaration order and follows the constructor:
        // category, runnable, layout, progress bar, empty text, unread counter, dialog, then the view.
        MainActivity.onNotificationChipClick(this.activity, this.activeCategory, this.refreshChipFlags, this.layoutNotifs, this.progressBar, this.tvEmpty, this.tvSheetUnreadCount, this.dialog, view);
    }
}

package com.selmera.ai;

import android.view.View;

/**
 * Copy All of the full-screen notes: holds an activity and the six strings of the notes; on click it
 * forwards all of them, plus the clicked view, to a static MainActivity method.
 */
public final class MainActivityStringClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String badge;
    public final String subsystem;
    public final String title;
    public final String timestamp;
    public final String notes;
    public final String link;

    public MainActivityStringClickListener(MainActivity activity, String badge, String subsystem, String title, String timestamp, String notes, String link) {
        this.activity = activity;
        this.badge = badge;
        this.subsystem = subsystem;
        this.title = title;
        this.timestamp = timestamp;
        this.notes = notes;
        this.link = link;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Arguments go in constructor order, with the view last.
        MainActivity.copyFullScreenNotes(this.activity, this.badge, this.subsystem, this.title, this.timestamp, this.notes, this.link, view);
    }
}

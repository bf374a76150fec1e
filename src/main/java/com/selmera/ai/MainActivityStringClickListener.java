package com.selmera.ai;

import android.view.View;

/**
 * Click listener holding an activity and six strings; on click it forwards all of them, plus the
 * clicked view, to a static MainActivity method.
 */
public final class MainActivityStringClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String value1;
    public final String value2;
    public final String value3;
    public final String value4;
    public final String value5;
    public final String value6;

    public MainActivityStringClickListener(MainActivity mainActivity, String str, String str2, String str3, String str4, String str5, String str6) {
        this.activity = mainActivity;
        this.value1 = str;
        this.value2 = str2;
        this.value3 = str3;
        this.value4 = str4;
        this.value5 = str5;
        this.value6 = str6;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Arguments go in constructor order, with the view last.
        MainActivity.$r8$lambda$8ScOsUgb_tbd_0QpeyJLjWrZG6k(this.activity, this.value1, this.value2, this.value3, this.value4, this.value5, this.value6, view);
    }
}

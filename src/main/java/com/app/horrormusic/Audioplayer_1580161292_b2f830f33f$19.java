/*
 * Runnable that removes dialog 3 and shows a long toast, without touching the activity's info
 * fields or showing dialog 2.
 */
package com.app.horrormusic;

import android.widget.Toast;

final class Audioplayer_1580161292_b2f830f33f$19 implements Runnable {
    final Audioplayer_1580161292_b2f830f33f activity;

    Audioplayer_1580161292_b2f830f33f$19(Audioplayer_1580161292_b2f830f33f activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

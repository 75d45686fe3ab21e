/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.app.horrormusic;

import android.widget.Toast;

final class Audioplayer_1580161827_c8db7f21bf$19 implements Runnable {
    final Audioplayer_1580161827_c8db7f21bf activity;

    Audioplayer_1580161827_c8db7f21bf$19(Audioplayer_1580161827_c8db7f21bf player) {
        this.activity = player;
    }

    @Override
    public final void run() {
        // The info fields and infoLoaded are left as they were.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

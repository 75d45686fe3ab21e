package com.app.horrormusic;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a toast.
 */
final class Audioplayer_1580161292_b2f830f33f$19 implements Runnable {
    final /* synthetic */ Audioplayer_1580161292_b2f830f33f this$0;

    Audioplayer_1580161292_b2f830f33f$19(Audioplayer_1580161292_b2f830f33f audioplayer_1580161292_b2f830f33f) {
        this.this$0 = audioplayer_1580161292_b2f830f33f;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

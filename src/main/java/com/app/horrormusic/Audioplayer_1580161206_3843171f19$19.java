package com.app.horrormusic;

import android.widget.Toast;

/**
 * Runnable that tells the user the track info could not be loaded.
 *
 */
    final class Audioplayer_1580161206_3843171f19$19 implements Runnable {
 private final Audioplayer_1580161206_3843171f19 activity;

        /**
         * Create a toast runnable.
         */
        Audioplayer_1580161206_3843171f19$19(Audioplayer_1580161206_3843171f19 activity) {
        	this.activity = activity;
   		}

    /**
     * Remove dialog 3 and show the user that the track info could not be
     * loaded.
     */
    @Override
    public final void run() {
               // Dialog 3 is removed before the message appears.
               activity.removeDialog(3);
               // Toast.makeText needs a thread with a Looper, normally the UI thread. The outer
               // object serves as the Context.
               Toast.makeText(activity, R.string.unable_to_get_track_info,
   	        		    Toast.LENGTH_LONG).show();
          }
}

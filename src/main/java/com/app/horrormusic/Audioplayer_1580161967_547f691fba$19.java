/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.app.horrormusic;

import android.widget.Toast;

final class Audioplayer_1580161967_547f691fba$19 implements Runnable {
   final Audioplayer_1580161967_547f691fba audioplayer;

   Audioplayer_1580161967_547f691fba$19(Audioplayer_1580161967_547f691fba activity) {
      audioplayer = activity;
   }

   @Override
   public final void run() {
      audioplayer.removeDialog(3);

      Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

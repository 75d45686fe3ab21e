/*
 * Runnable for one player that closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.app.horrormusic;

import android.widget.Toast;

final class Audioplayer_1580161079_e70ca930b9$19
  implements Runnable
{
  final Audioplayer_1580161079_e70ca930b9 player;

  Audioplayer_1580161079_e70ca930b9$19(Audioplayer_1580161079_e70ca930b9 player)
  {
    this.player = player;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

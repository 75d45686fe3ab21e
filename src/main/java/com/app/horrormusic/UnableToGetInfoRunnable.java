/*
 * Runnable that closes dialog 3 and tells the user, with a long toast, that track info could not
 * be got.
 */
package com.app.horrormusic;

import android.widget.Toast;

final class UnableToGetInfoRunnable
  implements Runnable
{
  final Audioplayer_1580165473_5da8d22c89 activity;
  
  UnableToGetInfoRunnable(Audioplayer_1580165473_5da8d22c89 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The dialog is removed before the toast appears.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

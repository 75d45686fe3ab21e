/*
 * Callback for one track load: a loaded track is passed to the activity's playTrack with the
 * stored item, and errors with codes -3 or -1 record the failing filename on the activity.
 */
package com.app.horrormusic;

final class ItemLoadCallback
  implements TrackInfoLoader.LoadCallback
{
  final Audioplayer_1580165473_5da8d22c89 activity;
  final AudioItem item;
  
  ItemLoadCallback(Audioplayer_1580165473_5da8d22c89 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadedTrack loadedTrack)
  {
    Audioplayer_1580165473_5da8d22c89.playTrack(this.activity, this.item, loadedTrack);
  }
  
  @Override
  public final void onError(String filename, int error_code) {
    // Only these two codes record the filename; any other error code is ignored.
    if ((error_code == -3) || (error_code == -1)) {
      this.activity.failedFilename = filename;
    }
  }
}

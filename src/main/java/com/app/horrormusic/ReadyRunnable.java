/*
 * Runnable that closes dialog 3 and its timeout, fills the activity's details fields from the
 * item's name and path with empty tag fields, composes the text and then shows dialog 2.
 */
package com.app.horrormusic;

final class ReadyRunnable
  implements Runnable
{
  final Audioplayer_1580165473_5da8d22c89 activity;
  final AudioItem item;
  
  ReadyRunnable(Audioplayer_1580165473_5da8d22c89 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audioplayer_1580165473_5da8d22c89.cancelDetailsTimeout(this.activity);
    Audioplayer_1580165473_5da8d22c89.removeDetailsDialog(this.activity);
    this.activity.infoName = this.item.name;
    // Clearing the tag fields keeps values from an earlier track out of the text
    // composeDetailsText builds.
    this.activity.infoTitle = "";
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    
    Audioplayer_1580165473_5da8d22c89.composeDetailsText(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}

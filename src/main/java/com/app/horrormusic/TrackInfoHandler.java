/*
 * Receives track info for one item and shows it in the details dialog: title, artist and album
 * come from the info, or are empty when it is null, while the name and path come from the item and
 * the comment is always empty.
 */
package com.app.horrormusic;

final class TrackInfoHandler
  implements InfoCallback
{
  final Audioplayer_1580165473_5da8d22c89 activity;
  final AudioItem item;
  
  TrackInfoHandler(Audioplayer_1580165473_5da8d22c89 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audioplayer_1580165473_5da8d22c89.cancelDetailsTimeout(this.activity);
    this.activity.infoName = this.item.name;
    
    // A null info still shows the dialog, with name and path only.
    if (info != null) {
      this.activity.infoTitle = info.title;
      this.activity.infoArtist = info.artist;
      this.activity.infoAlbum = info.album;
    } else {
      this.activity.infoTitle = "";
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
    }
    
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    
    Audioplayer_1580165473_5da8d22c89.composeDetailsText(this.activity);
    this.activity.showingTrackInfo = true;
    // Here the old details dialog is removed after the text is composed, just before dialog 2 is
    // shown.
    Audioplayer_1580165473_5da8d22c89.removeDetailsDialog(this.activity);
    this.activity.showDialog(2);
  }
}

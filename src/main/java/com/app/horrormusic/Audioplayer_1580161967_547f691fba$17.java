/*
 * Receives the track info for one AudioItem and shows it: it removes dialog 3 and cancels the
 * details timeout, fills the activity's info fields from the item and the TrackInfo, composes the
 * details text, and then shows dialog 2 in place of the details dialog.
 */
package com.app.horrormusic;

final class Audioplayer_1580161967_547f691fba$17 implements InfoCallback {
   final Audioplayer_1580161967_547f691fba audioplayer;

   final AudioItem item;

   Audioplayer_1580161967_547f691fba$17(Audioplayer_1580161967_547f691fba activity, AudioItem audioItem) {
      audioplayer = activity;
      item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo currentTrackInfo) {
      audioplayer.removeDialog(3);
      Audioplayer_1580161967_547f691fba.cancelDetailsTimeout(audioplayer);
      audioplayer.infoTitle = item.title;
      if (currentTrackInfo != null) {
         audioplayer.infoArtist = currentTrackInfo.artist;
         audioplayer.infoAlbum = currentTrackInfo.album;
         audioplayer.infoGenre = currentTrackInfo.genre;
      }
      else {
         audioplayer.infoArtist = "";
         audioplayer.infoAlbum = "";
         audioplayer.infoGenre = "";
      }


      audioplayer.infoComment = "";
      audioplayer.infoUrl = item.url;
      Audioplayer_1580161967_547f691fba.composeDetailsText(audioplayer);

      // The flag is set before showDialog(2), so the activity already marks track info as shown
      // when the dialog opens.
      audioplayer.showingTrackInfo = true;
      Audioplayer_1580161967_547f691fba.removeDetailsDialog(audioplayer);
      audioplayer.showDialog(2);
   }
}

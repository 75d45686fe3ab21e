/*
 * Shows the details dialog for one AudioItem using only the item's own title and URL: it removes
 * dialog 3, cancels the details timeout, removes the details dialog, clears artist, album, genre
 * and comment, composes the text, and then shows dialog 2.
 */
package com.app.horrormusic;

final class Audioplayer_1580161967_547f691fba$18 implements Runnable {
   final Audioplayer_1580161967_547f691fba audioplayer;

   final AudioItem item;

   Audioplayer_1580161967_547f691fba$18(Audioplayer_1580161967_547f691fba activity, AudioItem audioItem) {
      this.audioplayer = activity;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      audioplayer.removeDialog(3);
      Audioplayer_1580161967_547f691fba.cancelDetailsTimeout(audioplayer);
      Audioplayer_1580161967_547f691fba.removeDetailsDialog(audioplayer);
      audioplayer.infoTitle = item.title;
      audioplayer.infoArtist = "";
      audioplayer.infoAlbum = "";
      audioplayer.infoGenre = "";
      audioplayer.infoComment = "";
      audioplayer.infoUrl = item.url;
      Audioplayer_1580161967_547f691fba.composeDetailsText(audioplayer);

      audioplayer.showingTrackInfo = true;
      audioplayer.showDialog(2);
   }
}

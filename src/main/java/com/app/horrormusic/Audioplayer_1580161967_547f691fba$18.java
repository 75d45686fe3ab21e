package com.app.horrormusic;

final class Audioplayer_1580161967_547f691fba$18 implements Runnable {
   final Audioplayer_1580161967_547f691fba audioplayer;

   final AudioItem paramAsyncTrackInfoLoader;

   Audioplayer_1580161967_547f691fba$18(Audioplayer_1580161967_547f691fba activity, AudioItem asyncTrackInfoLoader) {
      this.audioplayer = activity;
      this.paramAsyncTrackInfoLoader = asyncTrackInfoLoader;
   }

   @Override
   public final void run() {
      // Shows the info dialog with only the item's title and URL. The other fields are cleared so
      // values from an earlier track do not remain.
      audioplayer.removeDialog(3);
      Audioplayer_1580161967_547f691fba.access$5300(audioplayer);
      Audioplayer_1580161967_547f691fba.access$5500(audioplayer);
      audioplayer.infoTitle = paramAsyncTrackInfoLoader.title;
      audioplayer.infoArtist = "";
      audioplayer.infoAlbum = "";
      audioplayer.infoGenre = "";
      audioplayer.infoComment = "";
      audioplayer.infoUrl = paramAsyncTrackInfoLoader.url;
      Audioplayer_1580161967_547f691fba.access$5100(audioplayer);

      audioplayer.showingTrackInfo = true;
      audioplayer.showDialog(2);
   }
}

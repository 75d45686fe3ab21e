/*
 * Callback given to TrackInfoLoader for one AudioItem: on success it hands the item and the loaded
 * metadata to the activity's static playTrack, and on an error with status -3 or -1 it stores the
 * message in the activity's trackInfoError.
 */
package com.app.horrormusic;

final class Audioplayer_1580161967_547f691fba$16 implements TrackInfoLoader.LoadCallback {
   final Audioplayer_1580161967_547f691fba audioplayer;

   final AudioItem item;

   Audioplayer_1580161967_547f691fba$16(Audioplayer_1580161967_547f691fba activity, AudioItem audioItem) {
      audioplayer = activity;
      item = audioItem;
   }

   @Override
   public final void onLoaded(AudioData metadata) {

      Audioplayer_1580161967_547f691fba.playTrack(audioplayer, item, metadata);
   }

   @Override
   public final void onError(String error, int status) {

      // Any other status code leaves trackInfoError as it was.
      if (status == -3 || status == -1) {
         audioplayer.trackInfoError = error;
      }
   }
}

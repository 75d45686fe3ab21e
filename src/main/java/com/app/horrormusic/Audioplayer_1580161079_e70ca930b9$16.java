/*
 * Routes the result of a track-info load for one AudioItem back to its player. A loaded track goes
 * to playTrack together with that item.
 */
package com.app.horrormusic;

final class Audioplayer_1580161079_e70ca930b9$16
  implements TrackInfoLoader.LoadCallback
{
  final Audioplayer_1580161079_e70ca930b9 player;
  final AudioItem item;

  Audioplayer_1580161079_e70ca930b9$16(Audioplayer_1580161079_e70ca930b9 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadedTrack track)
  {
    Audioplayer_1580161079_e70ca930b9.playTrack(this.player, this.item, track);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 record the message; any other code is ignored.
    if ((code == -3) || (code == -1))
      this.player.lastErrorMessage = message;
  }
}

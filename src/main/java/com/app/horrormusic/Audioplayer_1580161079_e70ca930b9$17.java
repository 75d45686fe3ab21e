/*
 * Fills the player's details fields from track info fetched for one AudioItem, then shows dialog
 * 2. Before that it closes dialog 3 and cancels the details timeout.
 */
package com.app.horrormusic;

final class Audioplayer_1580161079_e70ca930b9$17
  implements InfoCallback
{
  final Audioplayer_1580161079_e70ca930b9 player;
  final AudioItem item;

  Audioplayer_1580161079_e70ca930b9$17(Audioplayer_1580161079_e70ca930b9 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onInfo(TrackInfo trackInfo)
  {
    this.player.removeDialog(3);
    Audioplayer_1580161079_e70ca930b9.cancelDetailsTimeout(this.player);
    this.player.infoTitle = this.item.title;
    // With no track info, artist, album and genre are set to empty strings, so values left from an
    // earlier item do not carry over.
    if (trackInfo != null)
    {
      this.player.infoArtist = trackInfo.artist;
      this.player.infoAlbum = trackInfo.album;
      this.player.infoGenre = trackInfo.genre;
    }
    else
    {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoGenre = "";
    }
    // The comment field is blanked on both branches, because track info is never used for it here.
    this.player.infoComment = "";
    this.player.infoDescription = this.item.description;
    Audioplayer_1580161079_e70ca930b9.composeDetailsText(this.player);
    this.player.infoDialogShown = true;
    Audioplayer_1580161079_e70ca930b9.removeDetailsDialog(this.player);
    this.player.showDialog(2);
  }
}

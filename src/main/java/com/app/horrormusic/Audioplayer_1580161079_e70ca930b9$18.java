/*
 * Shows the details dialog for one AudioItem using only the item's title and description. It
 * closes dialog 3, cancels the details timeout and removes the old details dialog before filling
 * the fields.
 */
package com.app.horrormusic;

final class Audioplayer_1580161079_e70ca930b9$18
  implements Runnable
{
  final Audioplayer_1580161079_e70ca930b9 player;
  final AudioItem item;

  Audioplayer_1580161079_e70ca930b9$18(Audioplayer_1580161079_e70ca930b9 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Audioplayer_1580161079_e70ca930b9.cancelDetailsTimeout(this.player);
    Audioplayer_1580161079_e70ca930b9.removeDetailsDialog(this.player);
    // This gives the same field values the info callback sets when track info is null.
    this.player.infoTitle = this.item.title;
    this.player.infoArtist = "";
    this.player.infoAlbum = "";
    this.player.infoGenre = "";
    this.player.infoComment = "";
    this.player.infoDescription = this.item.description;
    Audioplayer_1580161079_e70ca930b9.composeDetailsText(this.player);
    this.player.infoDialogShown = true;
    this.player.showDialog(2);
  }
}

/*
 * Handles track info for one item by filling the activity's info fields, composing the details
 * text and switching from dialog 3 to dialog 2.
 */
package com.app.horrormusic;

final class Audioplayer_1580161827_c8db7f21bf$17 implements InfoCallback {
    final AudioItem item;
    final Audioplayer_1580161827_c8db7f21bf activity;

    Audioplayer_1580161827_c8db7f21bf$17(Audioplayer_1580161827_c8db7f21bf player, AudioItem item) {
        this.activity = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1580161827_c8db7f21bf.cancelDetailsTimeout(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null trackInfo still counts as loaded, with artist, album and genre set to empty
        // strings.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audioplayer_1580161827_c8db7f21bf.composeDetailsText(this.activity);
        // Set only after composeDetailsText has used the fields above.
        this.activity.infoLoaded = true;
        Audioplayer_1580161827_c8db7f21bf.removeDetailsDialog(this.activity);
        this.activity.showDialog(2);
    }
}

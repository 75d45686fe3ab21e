/*
 * Fills the details for one item with only its title and path, leaving the other fields empty. It
 * marks info as loaded and switches from dialog 3 to dialog 2.
 */
package com.app.horrormusic;

final class Audioplayer_1580161827_c8db7f21bf$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1580161827_c8db7f21bf activity;

    Audioplayer_1580161827_c8db7f21bf$18(Audioplayer_1580161827_c8db7f21bf player, AudioItem item) {
        this.activity = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1580161827_c8db7f21bf.cancelDetailsTimeout(this.activity);
        // Unlike the track info callback, the details dialog is removed before the text is
        // composed.
        Audioplayer_1580161827_c8db7f21bf.removeDetailsDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audioplayer_1580161827_c8db7f21bf.composeDetailsText(this.activity);
        this.activity.infoLoaded = true;
        this.activity.showDialog(2);
    }
}

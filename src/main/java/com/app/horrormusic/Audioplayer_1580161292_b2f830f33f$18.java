/*
 * Fallback that uses only the item: it sets title and path from the item, leaves artist, album,
 * genre and comment empty, and still shows dialog 2.
 */
package com.app.horrormusic;

final class Audioplayer_1580161292_b2f830f33f$18 implements Runnable {
    final Audioplayer_1580161292_b2f830f33f activity;
    final AudioItem item;

    Audioplayer_1580161292_b2f830f33f$18(Audioplayer_1580161292_b2f830f33f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1580161292_b2f830f33f.cancelDetailsTimeout(this.activity);
        // Unlike the track-info callback, removeDetailsDialog runs here before any info field is
        // assigned.
        Audioplayer_1580161292_b2f830f33f.removeDetailsDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audioplayer_1580161292_b2f830f33f.composeDetailsText(this.activity);
        this.activity.infoDialogShown = true;
        this.activity.showDialog(2);
    }
}

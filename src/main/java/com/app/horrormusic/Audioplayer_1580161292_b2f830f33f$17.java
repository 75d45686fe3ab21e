/*
 * Receives track info for one item, fills the activity's info fields from it and from the item,
 * then shows dialog 2 with the composed details text.
 */
package com.app.horrormusic;

final class Audioplayer_1580161292_b2f830f33f$17 implements InfoCallback {
    final Audioplayer_1580161292_b2f830f33f activity;
    final AudioItem item;

    Audioplayer_1580161292_b2f830f33f$17(Audioplayer_1580161292_b2f830f33f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1580161292_b2f830f33f.cancelDetailsTimeout(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null trackInfo is not treated as an error: artist, album and genre become empty
        // strings, so the dialog still opens with the item's title and path.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment field is always cleared here, even when track info is present.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audioplayer_1580161292_b2f830f33f.composeDetailsText(this.activity);
        this.activity.infoDialogShown = true;
        // Here removeDetailsDialog runs after all fields are set and infoDialogShown is true, just
        // before dialog 2 is shown.
        Audioplayer_1580161292_b2f830f33f.removeDetailsDialog(this.activity);
        this.activity.showDialog(2);
    }
}

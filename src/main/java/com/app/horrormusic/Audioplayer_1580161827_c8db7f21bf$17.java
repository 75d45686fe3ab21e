package com.app.horrormusic;

final class Audioplayer_1580161827_c8db7f21bf$17 implements InfoCallback {
    final AudioItem val$a;
    final Audioplayer_1580161827_c8db7f21bf this$0;

    Audioplayer_1580161827_c8db7f21bf$17(Audioplayer_1580161827_c8db7f21bf player, AudioItem item) {
        this.this$0 = player;
        this.val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audioplayer_1580161827_c8db7f21bf.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment is always cleared; TrackInfo supplies none.
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$a.path;
        Audioplayer_1580161827_c8db7f21bf.access$5100(this.this$0);
        // Set after every info field is filled and before the dialog is shown.
        this.this$0.infoLoaded = true;
        Audioplayer_1580161827_c8db7f21bf.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}

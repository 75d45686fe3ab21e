package com.app.horrormusic;

/**
 * Fills the outer instance's info fields from the track info, then removes dialog 3 and shows
 * dialog 2.
 */
final class Audioplayer_1580161292_b2f830f33f$17 implements InfoCallback {
    final /* synthetic */ Audioplayer_1580161292_b2f830f33f this$0;
    final /* synthetic */ AudioItem val$a;

    Audioplayer_1580161292_b2f830f33f$17(Audioplayer_1580161292_b2f830f33f audioplayer_1580161292_b2f830f33f, AudioItem audioItem) {
        this.this$0 = audioplayer_1580161292_b2f830f33f;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1580161292_b2f830f33f.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        // A null result blanks artist, album and genre so values from an earlier item do not
        // remain. The comment is always blanked.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$a.path;
        Audioplayer_1580161292_b2f830f33f.access$5100(this.this$0);
        this.this$0.infoDialogShown = true;
        Audioplayer_1580161292_b2f830f33f.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}

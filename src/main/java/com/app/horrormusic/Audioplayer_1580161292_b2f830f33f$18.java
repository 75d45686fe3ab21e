package com.app.horrormusic;

/**
 * Fallback that shows dialog 2 with only title and path set. Artist, album, genre and comment are
 * always blanked.
 */
final class Audioplayer_1580161292_b2f830f33f$18 implements Runnable {
    final /* synthetic */ Audioplayer_1580161292_b2f830f33f this$0;
    final /* synthetic */ AudioItem val$a;

    Audioplayer_1580161292_b2f830f33f$18(Audioplayer_1580161292_b2f830f33f audioplayer_1580161292_b2f830f33f, AudioItem audioItem) {
        this.this$0 = audioplayer_1580161292_b2f830f33f;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1580161292_b2f830f33f.access$5300(this.this$0);
        Audioplayer_1580161292_b2f830f33f.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$a.path;
        Audioplayer_1580161292_b2f830f33f.access$5100(this.this$0);
        this.this$0.infoDialogShown = true;
        this.this$0.showDialog(2);
    }
}

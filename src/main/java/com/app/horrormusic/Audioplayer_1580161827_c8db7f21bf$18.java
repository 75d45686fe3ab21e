package com.app.horrormusic;

final class Audioplayer_1580161827_c8db7f21bf$18 implements Runnable {
    final AudioItem val$a;
    final Audioplayer_1580161827_c8db7f21bf this$0;

    Audioplayer_1580161827_c8db7f21bf$18(Audioplayer_1580161827_c8db7f21bf player, AudioItem item) {
        this.this$0 = player;
        this.val$a = item;
    }

    @Override
    public final void run() {
        // The no-info path fills only the title and path, clearing the other fields so that none
        // are left over from an earlier track.
        this.this$0.removeDialog(3);
        Audioplayer_1580161827_c8db7f21bf.access$5300(this.this$0);
        Audioplayer_1580161827_c8db7f21bf.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$a.path;
        Audioplayer_1580161827_c8db7f21bf.access$5100(this.this$0);
        // Marked loaded even though only the title and path are known.
        this.this$0.infoLoaded = true;
        this.this$0.showDialog(2);
    }
}

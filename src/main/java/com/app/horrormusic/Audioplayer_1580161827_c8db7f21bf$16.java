package com.app.horrormusic;

final class Audioplayer_1580161827_c8db7f21bf$16 implements TrackInfoLoader.LoadCallback {
    final AudioItem val$a;
    final Audioplayer_1580161827_c8db7f21bf this$0;

    Audioplayer_1580161827_c8db7f21bf$16(Audioplayer_1580161827_c8db7f21bf player, AudioItem item) {
        this.this$0 = player;
        this.val$a = item;
    }

    @Override
    public final void onLoaded(LoadedTrack track) {
        Audioplayer_1580161827_c8db7f21bf.access$3300(this.this$0, this.val$a, track);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record a message. Any other code leaves lastErrorMessage unchanged.
        if ((code == -3) || (code == -1))
            this.this$0.lastErrorMessage = message;
    }
}

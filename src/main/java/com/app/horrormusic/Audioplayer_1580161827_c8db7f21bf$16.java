/*
 * Receives the result of a track info load for one item: a loaded track is passed to playTrack,
 * and an error message is kept only for some codes.
 */
package com.app.horrormusic;

final class Audioplayer_1580161827_c8db7f21bf$16 implements TrackInfoLoader.LoadCallback {
    final AudioItem item;
    final Audioplayer_1580161827_c8db7f21bf activity;

    Audioplayer_1580161827_c8db7f21bf$16(Audioplayer_1580161827_c8db7f21bf player, AudioItem item) {
        this.activity = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedTrack track) {
        Audioplayer_1580161827_c8db7f21bf.playTrack(this.activity, this.item, track);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message, and every other error code is ignored.
        if ((code == -3) || (code == -1))
            this.activity.lastErrorMessage = message;
    }
}

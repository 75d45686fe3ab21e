/*
 * Callback for loading one item: on success it hands the activity, the item and the loaded audio
 * data to playTrack; on failure it keeps the message in the activity's lastError.
 */
package com.app.horrormusic;

final class Audioplayer_1580161292_b2f830f33f$16 implements ItemLoader.LoadCallback {
    final Audioplayer_1580161292_b2f830f33f activity;
    final AudioItem item;

    Audioplayer_1580161292_b2f830f33f$16(Audioplayer_1580161292_b2f830f33f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioData audioData) {
        Audioplayer_1580161292_b2f830f33f.playTrack(this.activity, this.item, audioData);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 are recorded; any other error code leaves lastError unchanged and
        // is otherwise dropped.
        if (code == -3 || code == -1) {
            this.activity.lastError = message;
        }
    }
}

package com.app.horrormusic;

/**
 * Forwards a loaded item to the outer instance and records some load errors.
 */
final class Audioplayer_1580161292_b2f830f33f$16 implements ItemLoader.LoadCallback {
    final /* synthetic */ Audioplayer_1580161292_b2f830f33f this$0;
    final /* synthetic */ AudioItem val$a;

    Audioplayer_1580161292_b2f830f33f$16(Audioplayer_1580161292_b2f830f33f audioplayer_1580161292_b2f830f33f, AudioItem audioItem) {
        this.this$0 = audioplayer_1580161292_b2f830f33f;
        this.val$a = audioItem;
    }

    @Override
    public final void onLoaded(AudioData audioData) {
        Audioplayer_1580161292_b2f830f33f.access$3300(this.this$0, this.val$a, audioData);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 store the message in lastError. Other codes leave the previous
        // value unchanged.
        if (i == -3 || i == -1) {
            this.this$0.lastError = str;
        }
    }
}

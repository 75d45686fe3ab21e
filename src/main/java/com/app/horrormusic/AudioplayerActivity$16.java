package com.app.horrormusic;

final class AudioplayerActivity$16 implements ItemLoader.LoadCallback {

	final AudioplayerActivity this$0;
	final AudioItem val$a;

	AudioplayerActivity$16(final AudioplayerActivity this$0, AudioItem item) {
		super();
		this.this$0 = this$0;
		this.val$a = item;
	}

	@Override
	public final void onTrackResolved(AudioData audioData) {

		AudioplayerActivity.access$3300(this$0, val$a, audioData);
	}

	@Override
	public final void onTrackError(String itemId, int errorCode) {
		// Only codes -3 and -1 record the item as failed; other error codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this$0.failedItemId = itemId;
		}
	}
}

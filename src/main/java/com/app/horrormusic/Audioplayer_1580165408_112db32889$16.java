/*
 * Relays an item load back to the owning player: once the audio data arrives, the held item is
 * played with it.
 */
package com.app.horrormusic;

final class Audioplayer_1580165408_112db32889$16 implements ItemLoader.LoadCallback {

	final Audioplayer_1580165408_112db32889 owner;

	final AudioItem item;

	Audioplayer_1580165408_112db32889$16(Audioplayer_1580165408_112db32889 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioData audioData) {
		Audioplayer_1580165408_112db32889.playTrack(owner, item, audioData);
	}

	@Override
	public final void onLoadStatus(String fileName, int status) {
		// Only statuses -3 and -1 record the file name; any other status leaves lastErrorFileName
		// as it was.
		if (status == -3 || status == -1) {
			// Remember the file name for these two statuses
			owner.lastErrorFileName = fileName;
		}
	}
	
}

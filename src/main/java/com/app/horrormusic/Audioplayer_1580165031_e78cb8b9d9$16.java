/*
 * Callback given to TrackInfoLoader for one AudioItem: when loading succeeds, it passes the owner,
 * the item and the loaded track to playTrack; when it fails, it records the detail text, but only
 * for two error codes.
 */
package com.app.horrormusic;

final class Audioplayer_1580165031_e78cb8b9d9$16 implements TrackInfoLoader.LoadCallback {
	final Audioplayer_1580165031_e78cb8b9d9 owner;
	final AudioItem item;

	Audioplayer_1580165031_e78cb8b9d9$16(
			Audioplayer_1580165031_e78cb8b9d9 host, final AudioItem item) {
		this.owner = host;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack loadedTrack) {
		Audioplayer_1580165031_e78cb8b9d9.playTrack(owner,
				item, loadedTrack);
	}

	@Override
	public final void onLoadFailed(String detail, int errorCode) {
		// only error codes -3 and -1 are remembered
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			// Any other code leaves loadErrorDetail as it was, so an earlier detail stays.
			owner.loadErrorDetail = detail;
		}
	}
}

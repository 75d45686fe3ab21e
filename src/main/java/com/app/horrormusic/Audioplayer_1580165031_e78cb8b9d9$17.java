/*
 * Runs when track info for one item arrives. It removes dialog 3 and cancels the details timeout.
 * It fills the owner's info fields from the item and the TrackInfo, leaving them blank when that
 * is null, then composes the details text and shows dialog 2.
 */
package com.app.horrormusic;

final class Audioplayer_1580165031_e78cb8b9d9$17 implements InfoCallback {
	final Audioplayer_1580165031_e78cb8b9d9 owner;
	final AudioItem item;

	Audioplayer_1580165031_e78cb8b9d9$17(
			Audioplayer_1580165031_e78cb8b9d9 host, AudioItem item) {
		this.owner = host;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1580165031_e78cb8b9d9.cancelDetailsTimeout(owner);
		owner.infoTitle = item.title;

		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}

		// Genre is blank on both paths.
		owner.infoGenre = "";
		owner.infoDescription = item.description;
		// Called only after every info field is set, because it builds the text from them.
		Audioplayer_1580165031_e78cb8b9d9.composeDetailsText(owner);
		owner.trackInfoShown = true;
		Audioplayer_1580165031_e78cb8b9d9.removeDetailsDialog(owner);
		owner.showDialog(2);
	}
}

/*
 * Fills the owner's track-detail fields when track info arrives, then replaces dialog 3 and the
 * details dialog with dialog 2.
 */
package com.app.horrormusic;

final class Audioplayer_1580165408_112db32889$17 implements InfoCallback {

	final Audioplayer_1580165408_112db32889 owner;

	final AudioItem item;

	Audioplayer_1580165408_112db32889$17(Audioplayer_1580165408_112db32889 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1580165408_112db32889.cancelDetailsTimeout(owner);
		owner.infoTitle = item.title;
		// A null result still leads to dialog 2: title and URL come from the item, while artist,
		// album and genre become empty strings.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoNotes = "";
		owner.infoUrl = item.url;
		// composeDetailsText is called only after every info field has been assigned for this
		// item.
		Audioplayer_1580165408_112db32889.composeDetailsText(owner);
		// Now actually show information
		owner.showTrackInfo = true;
		Audioplayer_1580165408_112db32889.removeDetailsDialog(owner);					
		owner.showDialog(2);
		return;
	}
	
}

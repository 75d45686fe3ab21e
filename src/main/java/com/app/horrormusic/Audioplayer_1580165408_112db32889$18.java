/*
 * Shows dialog 2 for an item using only its title and URL, with artist, album, genre and notes
 * cleared, following the same steps as the track-info callback without any info source.
 */
package com.app.horrormusic;

final class Audioplayer_1580165408_112db32889$18 implements Runnable {

	final Audioplayer_1580165408_112db32889 owner;

	final AudioItem item;

	Audioplayer_1580165408_112db32889$18(Audioplayer_1580165408_112db32889 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1580165408_112db32889.cancelDetailsTimeout(owner);
		// Here the details dialog is removed before the fields are filled, not just before dialog
		// 2 is shown.
		Audioplayer_1580165408_112db32889.removeDetailsDialog(owner);					
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoNotes = "";
		owner.infoUrl = item.url;
		Audioplayer_1580165408_112db32889.composeDetailsText(owner);
		// Now actually show information
		owner.showTrackInfo = true;
		owner.showDialog(2);
	}
	
}

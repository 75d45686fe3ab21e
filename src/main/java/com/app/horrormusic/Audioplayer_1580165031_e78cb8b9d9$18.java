/*
 * Runnable that shows details from the item alone: the title and description are kept and the
 * other info fields are blanked. Unlike $17, it cancels the timeout and removes the details dialog
 * before filling fields, then composes the text and shows dialog 2.
 */
package com.app.horrormusic;

final class Audioplayer_1580165031_e78cb8b9d9$18 implements
		Runnable {
	final Audioplayer_1580165031_e78cb8b9d9 owner;
	final AudioItem item;

	Audioplayer_1580165031_e78cb8b9d9$18(
			Audioplayer_1580165031_e78cb8b9d9 host, final AudioItem item) {
		this.owner = host;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1580165031_e78cb8b9d9.cancelDetailsTimeout(owner);
		Audioplayer_1580165031_e78cb8b9d9.removeDetailsDialog(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoGenre = "";
		owner.infoDescription = item.description;
		Audioplayer_1580165031_e78cb8b9d9.composeDetailsText(owner);
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}

package com.app.horrormusic;

final class AudioplayerActivity$17 implements InfoCallback {

	final AudioplayerActivity this$0;
	final AudioItem val$a;

	AudioplayerActivity$17(final AudioplayerActivity this$0, AudioItem item) {
		super();
		this.this$0 = this$0;
		this.val$a = item;
	}

	@Override
	public final void onTrackTags(TrackInfo trackInfo) {

		this$0.removeDialog(3);

		AudioplayerActivity.access$5300(this$0);

		this$0.detailsTitle = val$a.title;
		// Without tag data, artist, album and year become empty strings. The comment is cleared
		// either way.
		if (trackInfo != null) {
			this$0.detailsArtist = trackInfo.artist;
			this$0.detailsAlbum = trackInfo.album;
			this$0.detailsYear = trackInfo.year;
		} else {
			this$0.detailsArtist = "";
			this$0.detailsAlbum = "";
			this$0.detailsYear = "";
		}
		this$0.detailsComment = "";
		this$0.detailsDescription = val$a.description;
		AudioplayerActivity.access$5100(this$0);
		// detailsReady is set before dialog 2 is shown.
		this$0.detailsReady = true;
		AudioplayerActivity.access$5500(this$0);
		this$0.showDialog(2);
	}
}

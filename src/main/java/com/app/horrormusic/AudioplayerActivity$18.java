package com.app.horrormusic;

final class AudioplayerActivity$18 implements Runnable {

	final AudioplayerActivity this$0;
	final AudioItem val$a;

	AudioplayerActivity$18(final AudioplayerActivity this$0, AudioItem item) {
		super();
		this.this$0 = this$0;
		this.val$a = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);

		AudioplayerActivity.access$5300(this$0);

		AudioplayerActivity.access$5500(this$0);
		// Fills the details like the tag callback but with no tag data, so only title and
		// description come from the item.
		this$0.detailsTitle = val$a.title;
		this$0.detailsArtist = "";
		this$0.detailsAlbum = "";
		this$0.detailsYear = "";
		this$0.detailsComment = "";
		this$0.detailsDescription = val$a.description;
		AudioplayerActivity.access$5100(this$0);
		this$0.detailsReady = true;
		this$0.showDialog(2);
	}
}

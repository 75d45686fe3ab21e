package com.app.horrormusic;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {

	final AudioplayerActivity this$0;

	AudioplayerActivity$19(final AudioplayerActivity this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the details dialog.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.app.horrormusic;

import android.widget.Toast;

final class Audioplayer_1580165031_e78cb8b9d9$19 implements Runnable {
	final Audioplayer_1580165031_e78cb8b9d9 owner;

	Audioplayer_1580165031_e78cb8b9d9$19(
			Audioplayer_1580165031_e78cb8b9d9 host) {
		this.owner = host;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

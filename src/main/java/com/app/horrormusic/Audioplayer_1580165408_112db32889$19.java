/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; unlike the
 * sibling runnable, it opens no dialog.
 */
package com.app.horrormusic;

import android.widget.Toast;

final class Audioplayer_1580165408_112db32889$19 implements Runnable {

	final Audioplayer_1580165408_112db32889 owner;

	Audioplayer_1580165408_112db32889$19(Audioplayer_1580165408_112db32889 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}		
	
}

package com.app.horrormusic;

/**
 * InfoCallback implementation.
 *
 */
    final class Audioplayer_1580161206_3843171f19$17 implements InfoCallback {
        final Audioplayer_1580161206_3843171f19 outerThis;
        final AudioItem item;
        /**
         * Create a new info callback.
         *
         * @param item the track.
         */
        Audioplayer_1580161206_3843171f19$17(final Audioplayer_1580161206_3843171f19 outerparam, final AudioItem item) {
            outerThis = outerparam;
            this.item = item;
        }

    /**
     * Store the details of the track and its info, then show dialog 2.
     *
     * @param info
     *            the track info, or null if there is none.
     */
    @Override
    public final void onInfo(TrackInfo info) {
							// removeDialog forgets the managed dialog, so a later showDialog(3)
							// builds it anew.
							outerThis.removeDialog(3);
							Audioplayer_1580161206_3843171f19.access$5300(outerThis);
							/* Update the song information. */
							outerThis.trackTitle = item.title;
							// Without info the fields are reset to empty, so nothing from the
							// previous track remains.
							if (info != null) {
					   		 	outerThis.trackArtist = info.artist;
								outerThis.trackAlbum = info.album;
								outerThis.trackYear = info.year;
							} else {
								outerThis.trackArtist = "";
								outerThis.trackAlbum = "";
								outerThis.trackYear = "";
							}
							// Cleared in both cases, since no comment is taken from TrackInfo.
							outerThis.trackComment = "";
							outerThis.trackSource = item.source;
							Audioplayer_1580161206_3843171f19.access$5100(outerThis);
							// Set only after every field is filled, just before dialog 2 is shown.
							outerThis.hasTrackInfo = true;
							Audioplayer_1580161206_3843171f19.access$5500(outerThis);
							outerThis.showDialog(2);
                        }
}

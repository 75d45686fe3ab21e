package com.app.horrormusic;

/**
 * InfoCallback implementation.
 *
 */
    final class Audioplayer_1580161206_3843171f19$17 implements InfoCallback {
        final Audioplayer_1580161206_3843171f19 activity;
        final AudioItem item;
        /**
         * Create a new info callback.
         *
         * @param item the track.
         */
        Audioplayer_1580161206_3843171f19$17(final Audioplayer_1580161206_3843171f19 activity, final AudioItem item) {
            this.activity = activity;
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
							activity.removeDialog(3);
							Audioplayer_1580161206_3843171f19.cancelDetailsTimeout(activity);
							/* Update the song information. */
							activity.trackTitle = item.title;
							// Without info the fields are reset to empty, so nothing from the
							// previous track remains.
							if (info != null) {
					   		 	activity.trackArtist = info.artist;
								activity.trackAlbum = info.album;
								activity.trackYear = info.year;
							} else {
								activity.trackArtist = "";
								activity.trackAlbum = "";
								activity.trackYear = "";
							}
							// Cleared in both cases, since no comment is taken from TrackInfo.
							activity.trackComment = "";
							activity.trackSource = item.source;
							Audioplayer_1580161206_3843171f19.composeDetailsText(activity);
							// Set only after every field is filled, just before dialog 2 is shown.
							activity.hasTrackInfo = true;
							Audioplayer_1580161206_3843171f19.removeDetailsDialog(activity);
							activity.showDialog(2);
                        }
}

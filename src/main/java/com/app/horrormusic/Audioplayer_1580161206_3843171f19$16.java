package com.app.horrormusic;

/**
 * The track load callback implementation.
 *
 */
    final class Audioplayer_1580161206_3843171f19$16 implements TrackInfoLoader.LoadCallback {
        /**
         * Outer object whose track fields and error message these callbacks update.
         */
        final Audioplayer_1580161206_3843171f19 activity;
        final AudioItem item;
        /**
         * Create a new track load callback.
         *
         * @param item the track to load.
         */
        Audioplayer_1580161206_3843171f19$16(final Audioplayer_1580161206_3843171f19 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

    /**
     * Hand the loaded track to the activity.
     *
     * @param track
     *            the loaded track.
     */
    @Override
    public final void onTrackLoaded(LoadedTrack track) {
        // Passes both the requested item and the loaded track on to the outer class.
        Audioplayer_1580161206_3843171f19.playTrack(activity, item, track);
    }

    @Override
    public final void onError(final String message, final int code) {
			// Only codes -3 and -1 keep the message. Any other error code is dropped here.
			if (code == -3 || code == -1) {
        	    activity.errorMessage = message;
        	}
        }
    }

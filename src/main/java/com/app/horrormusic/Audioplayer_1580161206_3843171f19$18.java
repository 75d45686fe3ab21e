package com.app.horrormusic;

/**
 * Apply a track for which no info is available.
 *
 */
    final class Audioplayer_1580161206_3843171f19$18 implements Runnable {
        final Audioplayer_1580161206_3843171f19 activity;
        final AudioItem item;
        /**
         * Create the runnable.
         *
         * @param activity the outer object.
         * @param item the track.
         */
        Audioplayer_1580161206_3843171f19$18(final Audioplayer_1580161206_3843171f19 activity, final AudioItem item) {
        	this.activity = activity;
            this.item = item;
        }

    /**
     * Store the details of the track with empty info, then show dialog 2.
     */
    @Override
    public final void run() {
   				// Same steps as the info callback for a track without info, except that
   				// removeDetailsDialog runs before the fields are filled.
   				activity.removeDialog(3);
  	    	    Audioplayer_1580161206_3843171f19.cancelDetailsTimeout(activity);
  	    	    Audioplayer_1580161206_3843171f19.removeDetailsDialog(activity);
  	    	    /* Update the song information. */
  	    	    activity.trackTitle = item.title;
  	    	    // All info fields are cleared, so values from an earlier track do not remain.
  	    	    activity.trackArtist = "";
  	    	    activity.trackAlbum = "";
  	    	    activity.trackYear = "";
  	    	    activity.trackComment = "";
  	    	    activity.trackSource = item.source;
  	    	    Audioplayer_1580161206_3843171f19.composeDetailsText(activity);
  	    	    // Marked only after every field is stored, so dialog 2 is shown with a complete
  	    	    // set.
  	    	    activity.hasTrackInfo = true;
  	    	    activity.showDialog(2);
                        }
}

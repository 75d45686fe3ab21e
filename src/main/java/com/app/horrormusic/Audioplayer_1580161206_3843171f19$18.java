package com.app.horrormusic;

/**
 * Apply a track for which no info is available.
 *
 */
    final class Audioplayer_1580161206_3843171f19$18 implements Runnable {
        final Audioplayer_1580161206_3843171f19 outerThis;
        final AudioItem item;
        /**
         * Create the runnable.
         *
         * @param outerparam the outer object.
         * @param param the track.
         */
        Audioplayer_1580161206_3843171f19$18(final Audioplayer_1580161206_3843171f19 outerparam, final AudioItem param) {
        	outerThis = outerparam;
            item = param;
        }

    /**
     * Store the details of the track with empty info, then show dialog 2.
     */
    @Override
    public final void run() {
   				// Same steps as the info callback for a track without info, except that
   				// access$5500 runs before the fields are filled.
   				outerThis.removeDialog(3);
  	    	    Audioplayer_1580161206_3843171f19.access$5300(outerThis);
  	    	    Audioplayer_1580161206_3843171f19.access$5500(outerThis);
  	    	    /* Update the song information. */
  	    	    outerThis.trackTitle = item.title;
  	    	    // All info fields are cleared, so values from an earlier track do not remain.
  	    	    outerThis.trackArtist = "";
  	    	    outerThis.trackAlbum = "";
  	    	    outerThis.trackYear = "";
  	    	    outerThis.trackComment = "";
  	    	    outerThis.trackSource = item.source;
  	    	    Audioplayer_1580161206_3843171f19.access$5100(outerThis);
  	    	    // Marked only after every field is stored, so dialog 2 is shown with a complete
  	    	    // set.
  	    	    outerThis.hasTrackInfo = true;
  	    	    outerThis.showDialog(2);
                        }
}

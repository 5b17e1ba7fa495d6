package com.welsaria.bangezi;

/**
 * Receives the load result for the item captured at construction and passes both back to the
 * player.
 */
final class Audioplayer_1602656157_bdbfff9782$16 implements TrackLoader.Listener {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onLoaded(final TrackResult track) {

        Audioplayer_1602656157_bdbfff9782.access$3300(audioplayer, item, track);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onError(final String message, final int responseCode) {

    	// Only response codes -3 and -1 store the message; every other code is ignored.
    	if (responseCode == -3 || responseCode == -1) {
    		audioplayer.trackErrorMessage = message;
    	}
    }

	final Audioplayer_1602656157_bdbfff9782 audioplayer;

	final AudioItem item;

    Audioplayer_1602656157_bdbfff9782$16(final Audioplayer_1602656157_bdbfff9782 audioplayer, final AudioItem item) {

    	this.audioplayer = audioplayer;
    	this.item = item;
	}
}

package com.welsaria.bangezi;

/**
 * Fills the player's track info fields from the fetched page, then closes dialog 3 and shows
 * dialog 2.
 */
final class Audioplayer_1602656157_bdbfff9782$17 implements TrackInfoListener {

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onTrackInfo(final TrackInfo audioPage) {

        audioplayer.removeDialog(3);
    	Audioplayer_1602656157_bdbfff9782.access$5300(audioplayer);

        audioplayer.trackTitle = item.title;
        // A null page clears all three fields, so text from a previous track is never shown.
        if (audioPage != null) {
        	audioplayer.trackInfoPrimary = audioPage.primaryText;
	        audioplayer.trackInfoSecondary = audioPage.secondaryText;
	        audioplayer.trackInfoDetail = audioPage.detailText;
        } else {
        	audioplayer.trackInfoPrimary = "";
	        audioplayer.trackInfoSecondary = "";
	        audioplayer.trackInfoDetail = "";
        }
        audioplayer.trackInfoExtra = "";
        audioplayer.trackLocation = item.location;

        Audioplayer_1602656157_bdbfff9782.access$5100(audioplayer);

    	audioplayer.showingTrackInfo = true;
    	Audioplayer_1602656157_bdbfff9782.access$5500(audioplayer);
    	audioplayer.showDialog(2);
	}

	final Audioplayer_1602656157_bdbfff9782 audioplayer;

	final AudioItem item;

    Audioplayer_1602656157_bdbfff9782$17(final Audioplayer_1602656157_bdbfff9782 audioplayer, final AudioItem item) {

    	this.audioplayer = audioplayer;
    	this.item = item;
	}
}

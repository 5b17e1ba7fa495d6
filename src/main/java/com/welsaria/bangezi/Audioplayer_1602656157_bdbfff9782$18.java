package com.welsaria.bangezi;

/**
 * Shows dialog 2 for the item with only the title and location and every info field blank. Unlike
 * the info listener, access$5500 runs here before the fields are filled.
 */
final class Audioplayer_1602656157_bdbfff9782$18 implements Runnable {

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {

    	audioplayer.removeDialog(3);
    	Audioplayer_1602656157_bdbfff9782.access$5300(audioplayer);

    	Audioplayer_1602656157_bdbfff9782.access$5500(audioplayer);

        audioplayer.trackTitle = item.title;
        audioplayer.trackInfoPrimary = "";
        audioplayer.trackInfoSecondary = "";
        audioplayer.trackInfoDetail = "";
        audioplayer.trackInfoExtra = "";
        audioplayer.trackLocation = item.location;

        Audioplayer_1602656157_bdbfff9782.access$5100(audioplayer);

    	audioplayer.showingTrackInfo = true;
    	audioplayer.showDialog(2);
	}

	final Audioplayer_1602656157_bdbfff9782 audioplayer;

	final AudioItem item;

    Audioplayer_1602656157_bdbfff9782$18(final Audioplayer_1602656157_bdbfff9782 audioplayer, final AudioItem item) {

    	this.audioplayer = audioplayer;
    	this.item = item;
	}
}

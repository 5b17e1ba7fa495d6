package com.welsaria.bangezi;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, using the player itself as the toast's Context.
 */
final class Audioplayer_1602656157_bdbfff9782$19 implements Runnable {

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {

        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1602656157_bdbfff9782 audioplayer;

    Audioplayer_1602656157_bdbfff9782$19(final Audioplayer_1602656157_bdbfff9782 audioplayer) {

    	this.audioplayer = audioplayer;
    }
}

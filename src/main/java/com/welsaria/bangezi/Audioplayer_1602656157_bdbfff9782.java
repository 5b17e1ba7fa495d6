/*
 * Builds an AudioItem from the launch intent's URI, starts TrackLoader, and plays the loaded track
 * with a MediaPlayer. The Track info menu shows a progress dialog and reads metadata on a worker
 * thread. The answer is posted back to the main thread only if that worker is still current. The
 * nested classes are the answers: they fill the shared trackInfo fields, drop and rebuild the info
 * dialog, or show a toast.
 */
package com.welsaria.bangezi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

/**
 * The player: opened with an audio URL, it loads the track and plays it; its options menu shows
 * the track's info. Its callbacks are the nested classes at its end.
 */
public class Audioplayer_1602656157_bdbfff9782 extends Activity {

	/** The track info, built anew for each track (see dropTrackInfoDialog). */
	static final int DIALOG_TRACK_INFO = 2;

	/** Shown while the track info is fetched. */
	static final int DIALOG_PROGRESS = 3;

	private static final int MENU_TRACK_INFO = 1;

	/**
	 * Set by playTrack or by the load listener. It stays set across info requests and is shown as
	 * the info dialog's extra line.
	 */
	String trackErrorMessage;

	String trackTitle;

	String trackInfoPrimary;

	String trackInfoSecondary;

	String trackInfoDetail;

	String trackInfoExtra;

	String trackLocation;

	boolean showingTrackInfo;

	/**
	 * The one live player. It is released before being replaced and again in onDestroy.
	 */
	MediaPlayer mediaPlayer;

	private AudioItem item;

	/**
	 * The worker of the pending info request, or null; a worker that is no longer this one posts
	 * nothing.
	 */
	private volatile Thread infoWorker;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkUtils.setContext(this);
		final TextView titleView = new TextView(this);
		setContentView(titleView);
		// Without a data URI, item stays null, nothing is loaded, and the info menu item is passed
		// to super.
		final Uri data = getIntent().getData();
		if (data != null) {
			item = new AudioItem(data.getLastPathSegment(), data.toString());
			titleView.setText(item.title);
			new TrackLoader(item, new TrackLoadListener(this, item)).load();
		}
	}

	@Override
	protected void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.track_info);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// The item is captured so the worker uses the track the user asked about.
		if (menuItem.getItemId() != MENU_TRACK_INFO || item == null) {
			return super.onOptionsItemSelected(menuItem);
		}
		final AudioItem current = item;
		showDialog(DIALOG_PROGRESS);
		// Each tap starts a new worker and replaces infoWorker. The answer of an earlier worker is
		// then discarded when it reaches the main thread.
		infoWorker = new Thread(() -> fetchTrackInfo(current), "TrackInfo");
		infoWorker.start();
		return true;
	}

	/**
	 * Reads the track's metadata on the worker thread and answers with TrackInfoDialogListener,
	 * OfflineTrackInfoDialog offline, or TrackInfoErrorToast when reading fails, on the main thread.
	 */
	private void fetchTrackInfo(final AudioItem current) {
		Runnable answer;
		// Offline, no metadata is read and the dialog shows only the title and location.
		if (!NetworkUtils.isConnected()) {
			answer = new OfflineTrackInfoDialog(this, current);
		} else {
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(current.location, new HashMap<String, String>());
				// extractMetadata returns null for a missing key, and onTrackInfo may later copy
				// that null into the info fields.
				final TrackInfo info = new TrackInfo(
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
				answer = () -> new TrackInfoDialogListener(this, current).onTrackInfo(info);
			} catch (final RuntimeException e) {
				answer = new TrackInfoErrorToast(this);
			} finally {
				try {
					retriever.release();
				} catch (final IOException e) {
					// nothing is left to free
				}
			}
		}
		// The check runs on the main thread, where infoWorker is also set and cleared. A stale
		// worker therefore never closes the current progress dialog.
		final Thread worker = Thread.currentThread();
		final Runnable result = answer;
		runOnUiThread(() -> {
			if (infoWorker == worker) {
				result.run();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == DIALOG_TRACK_INFO) {
			final StringBuilder text = new StringBuilder();
			// Blank lines are skipped and the rest are joined by newlines. For example, primary
			// "A", secondary null, empty detail and extra, and location "u" give "A\nu".
			for (String line : new String[] {trackInfoPrimary, trackInfoSecondary, trackInfoDetail, trackInfoExtra, trackLocation}) {
				if (line != null && line.length() > 0) {
					text.append(text.length() > 0 ? "\n" : "").append(line);
				}
			}
			// An Activity builds a managed dialog only once per id until removeDialog, so this
			// text stays fixed until dropTrackInfoDialog runs.
			return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(text.toString()).create();
		}
		if (id == DIALOG_PROGRESS) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.track_info));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Plays the loaded track.
	 */
	void playTrack(final AudioItem item, final TrackResult track) {
		// Only one player is kept. A new track releases the old player first.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(track.location);
			// prepareAsync does not block the main thread, and playback starts from the prepared
			// callback.
			mediaPlayer.setOnPreparedListener(MediaPlayer::start);
			mediaPlayer.prepareAsync();
		} catch (final IOException e) {
			// A failing setDataSource leaves the player unprepared. Its message is then shown in
			// the info dialog.
			trackErrorMessage = e.toString();
		}
	}

	/**
	 * Puts the last load error, when there is one, into the info's extra line.
	 */
	void putTrackErrorInInfo() {
		// An empty or missing error keeps the extra line the caller set.
		if (trackErrorMessage != null && trackErrorMessage.length() > 0) {
			trackInfoExtra = trackErrorMessage;
		}
	}

	/**
	 * Ends the pending info request.
	 */
	void endInfoRequest() {
		infoWorker = null;
	}

	/**
	 * Drops the info dialog, so that the next showDialog builds it with the current fields.
	 */
	void dropTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Receives the load result for the item captured at construction and passes both back to the
	 * player.
	 */
	static final class TrackLoadListener implements TrackLoader.Listener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onLoaded(final TrackResult track) {

			// The item captured when loading started is passed on, not the activity's current one.
			audioplayer.playTrack(item, track);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onError(final String message, final int responseCode) {

			// Only NOT_AUDIO and NO_RESPONSE store the message; every other code is ignored.
			if (responseCode == TrackLoader.NOT_AUDIO || responseCode == TrackLoader.NO_RESPONSE) {
				audioplayer.trackErrorMessage = message;
			}
		}

		final Audioplayer_1602656157_bdbfff9782 audioplayer;

		final AudioItem item;

		TrackLoadListener(final Audioplayer_1602656157_bdbfff9782 audioplayer, final AudioItem item) {

			this.audioplayer = audioplayer;
			this.item = item;
		}
	}

	/**
	 * Fills the player's track info fields from the fetched info, then closes the progress dialog
	 * and shows the info dialog.
	 */
	static final class TrackInfoDialogListener implements TrackInfoListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {

			// The progress dialog is closed and the request ended first, so a later answer from
			// the same worker would be dropped.
			audioplayer.removeDialog(DIALOG_PROGRESS);
			audioplayer.endInfoRequest();

			audioplayer.trackTitle = item.title;
			// A null info clears all three fields, so text from a previous track is never shown.
			if (trackInfo != null) {
				audioplayer.trackInfoPrimary = trackInfo.primaryText;
				audioplayer.trackInfoSecondary = trackInfo.secondaryText;
				audioplayer.trackInfoDetail = trackInfo.detailText;
			} else {
				audioplayer.trackInfoPrimary = "";
				audioplayer.trackInfoSecondary = "";
				audioplayer.trackInfoDetail = "";
			}
			// The extra line is cleared so that only this player's stored load error, added by the
			// next call, can fill it.
			audioplayer.trackInfoExtra = "";
			audioplayer.trackLocation = item.location;

			audioplayer.putTrackErrorInInfo();

			audioplayer.showingTrackInfo = true;
			// The dialog is dropped after the fields are set and before it is shown, so it is
			// rebuilt with the new text.
			audioplayer.dropTrackInfoDialog();
			audioplayer.showDialog(DIALOG_TRACK_INFO);
		}

		final Audioplayer_1602656157_bdbfff9782 audioplayer;

		final AudioItem item;

		TrackInfoDialogListener(final Audioplayer_1602656157_bdbfff9782 audioplayer, final AudioItem item) {

			this.audioplayer = audioplayer;
			this.item = item;
		}
	}

	/**
	 * Shows the info dialog for the item with only the title and location and every info field
	 * blank. Unlike the info listener, dropTrackInfoDialog runs here before the fields are filled.
	 */
	static final class OfflineTrackInfoDialog implements Runnable {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void run() {

			audioplayer.removeDialog(DIALOG_PROGRESS);
			audioplayer.endInfoRequest();

			audioplayer.dropTrackInfoDialog();

			audioplayer.trackTitle = item.title;
			audioplayer.trackInfoPrimary = "";
			audioplayer.trackInfoSecondary = "";
			audioplayer.trackInfoDetail = "";
			audioplayer.trackInfoExtra = "";
			audioplayer.trackLocation = item.location;

			// The load error still appears offline.
			audioplayer.putTrackErrorInInfo();

			audioplayer.showingTrackInfo = true;
			audioplayer.showDialog(DIALOG_TRACK_INFO);
		}

		final Audioplayer_1602656157_bdbfff9782 audioplayer;

		final AudioItem item;

		OfflineTrackInfoDialog(final Audioplayer_1602656157_bdbfff9782 audioplayer, final AudioItem item) {

			this.audioplayer = audioplayer;
			this.item = item;
		}
	}

	/**
	 * Closes the progress dialog and shows a long toast, using the player itself as the toast's
	 * Context.
	 */
	static final class TrackInfoErrorToast implements Runnable {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void run() {

			// This path does not call endInfoRequest.
			audioplayer.removeDialog(DIALOG_PROGRESS);
			Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audioplayer_1602656157_bdbfff9782 audioplayer;

		TrackInfoErrorToast(final Audioplayer_1602656157_bdbfff9782 audioplayer) {

			this.audioplayer = audioplayer;
		}
	}
}

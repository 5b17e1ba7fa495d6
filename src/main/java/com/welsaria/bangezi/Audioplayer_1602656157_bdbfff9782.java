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

import java.io.IOException;
import java.util.HashMap;

/**
 * The player: opened with an audio URL, it loads the track and plays it; its options menu shows
 * the track's info. Its callbacks are the classes $16 to $19 beside it, so it declares no
 * anonymous class of its own.
 */
public class Audioplayer_1602656157_bdbfff9782 extends Activity {

	/** The track info, built anew for each track (see access$5500). */
	static final int DIALOG_TRACK_INFO = 2;

	/** Shown while the track info is fetched. */
	static final int DIALOG_PROGRESS = 3;

	private static final int MENU_TRACK_INFO = 1;

	String trackErrorMessage;

	String trackTitle;

	String trackInfoPrimary;

	String trackInfoSecondary;

	String trackInfoDetail;

	String trackInfoExtra;

	String trackLocation;

	boolean showingTrackInfo;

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
		final Uri data = getIntent().getData();
		if (data != null) {
			item = new AudioItem(data.getLastPathSegment(), data.toString());
			titleView.setText(item.title);
			new TrackLoader(item, new Audioplayer_1602656157_bdbfff9782$16(this, item)).load();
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
		if (menuItem.getItemId() != MENU_TRACK_INFO || item == null) {
			return super.onOptionsItemSelected(menuItem);
		}
		final AudioItem current = item;
		showDialog(DIALOG_PROGRESS);
		infoWorker = new Thread(() -> fetchTrackInfo(current), "TrackInfo");
		infoWorker.start();
		return true;
	}

	/**
	 * Reads the track's metadata on the worker thread and answers with $17, $18 offline, or $19
	 * when reading fails, on the main thread.
	 */
	private void fetchTrackInfo(final AudioItem current) {
		Runnable answer;
		if (!NetworkUtils.isConnected()) {
			answer = new Audioplayer_1602656157_bdbfff9782$18(this, current);
		} else {
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(current.location, new HashMap<String, String>());
				final TrackInfo info = new TrackInfo(
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
				answer = () -> new Audioplayer_1602656157_bdbfff9782$17(this, current).onTrackInfo(info);
			} catch (final RuntimeException e) {
				answer = new Audioplayer_1602656157_bdbfff9782$19(this);
			} finally {
				try {
					retriever.release();
				} catch (final IOException e) {
					// nothing is left to free
				}
			}
		}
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
			for (String line : new String[] {trackInfoPrimary, trackInfoSecondary, trackInfoDetail, trackInfoExtra, trackLocation}) {
				if (line != null && line.length() > 0) {
					text.append(text.length() > 0 ? "\n" : "").append(line);
				}
			}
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
	static void access$3300(final Audioplayer_1602656157_bdbfff9782 player, final AudioItem item, final TrackResult track) {
		if (player.mediaPlayer != null) {
			player.mediaPlayer.release();
		}
		player.mediaPlayer = new MediaPlayer();
		try {
			player.mediaPlayer.setDataSource(track.location);
			player.mediaPlayer.setOnPreparedListener(MediaPlayer::start);
			player.mediaPlayer.prepareAsync();
		} catch (final IOException e) {
			player.trackErrorMessage = e.toString();
		}
	}

	/**
	 * Puts the last load error, when there is one, into the info's extra line.
	 */
	static void access$5100(final Audioplayer_1602656157_bdbfff9782 player) {
		if (player.trackErrorMessage != null && player.trackErrorMessage.length() > 0) {
			player.trackInfoExtra = player.trackErrorMessage;
		}
	}

	/**
	 * Ends the pending info request.
	 */
	static void access$5300(final Audioplayer_1602656157_bdbfff9782 player) {
		player.infoWorker = null;
	}

	/**
	 * Drops the info dialog, so that the next showDialog builds it with the current fields.
	 */
	static void access$5500(final Audioplayer_1602656157_bdbfff9782 player) {
		player.removeDialog(DIALOG_TRACK_INFO);
	}
}

package com.elnobex.stonebwoy.songs;

import android.os.AsyncTask;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * Reads the tags of a song's file off the main thread. On the main thread, hands them to the
 * listener, or runs onError when the file can't be read.
 */
class TrackInfoReader extends AsyncTask<String, Void, TrackInfo> {
	private final OnTrackInfoListener listener;
	private final Runnable onError;
	private volatile boolean failed;

	TrackInfoReader(OnTrackInfoListener listener, Runnable onError) {
		this.listener = listener;
		this.onError = onError;
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		try {
			Mp3File file = new Mp3File(paths[0]);
			// ID3v2 wins when both are present. In mp3agic, ID3v2 extends ID3v1, so one variable
			// holds either.
			ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.getId3v1Tag();
			// A file with no tag gives null, which still reaches the listener rather than onError.
			return (tag != null ? new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription()) : null);
		} catch (IOException | UnsupportedTagException | InvalidDataException | RuntimeException e) {
			// mp3agic throws runtime exceptions too on some damaged files.
			failed = true;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		// The flag, not a null result, separates an unreadable file from an untagged one.
		if (failed) {
			onError.run();
		} else {
			listener.onTrackInfo(trackInfo);
		}
	}
}

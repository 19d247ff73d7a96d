/*
 * Fetches a playlist as UTF-8 text on the background thread and turns M3U lines and PLS
 * FileN/TitleN pairs into PlaylistItem objects, with URLs resolved against the playlist's own URL.
 * Entries are collected in one list and published together only after the whole file is read, so
 * the listener gets onPlaylistItem for each of them on the main thread. A failure instead sets
 * message and status, which onPostExecute reports once the background work has returned.
 */
package com.elnobex.stonebwoy.songs;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an M3U or PLS playlist file from its URL off the main thread. On the main thread, hands
 * each entry to the listener, or a status: -1 when the file can't be read, -3 when it has no
 * entries.
 */
class PlaylistItemLoader extends AsyncTask<String, PlaylistItem, Void> {
	interface OnPlaylistListener {
		void onPlaylistItem(PlaylistItem playlistItem);

		void onStatus(String message, int status);
	}

	private final OnPlaylistListener listener;
	/**
	 * Written on the background thread and read in onPostExecute on the main thread; status stays
	 * 0 on success, so only negative values reach onStatus.
	 */
	private volatile String message;
	private volatile int status;

	PlaylistItemLoader(OnPlaylistListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... urls) {
		List<PlaylistItem> entries = new ArrayList<>();
		try {
			URL base = new URL(urls[0]);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), StandardCharsets.UTF_8))) {
				String title = null;
				for (String line; (line = reader.readLine()) != null; ) {
					line = line.trim();
					// For a line without '=', indexOf gives -1 and value is the whole line;
					// "File1=a.mp3" gives "a.mp3".
					String value = line.substring(line.indexOf('=') + 1);
					if (line.startsWith("#EXTINF:")) {
						title = line.substring(line.indexOf(',') + 1);
					} else if (line.matches("(?i)file\\d+=.*")) {
						entries.add(new PlaylistItem(new URL(base, value).toString(), value));
					} else if (line.matches("(?i)title\\d+=.*") && !entries.isEmpty()) {
						// TitleN renames the last entry added, whatever its number.
						entries.get(entries.size() - 1).title = value;
					} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
						entries.add(new PlaylistItem(new URL(base, line).toString(), (title != null ? title : line)));
						// An #EXTINF title applies only to the next URL line.
						title = null;
					}
				}
			}
		} catch (IOException e) {
			message = e.toString();
			status = -1;
			return null;
		}
		if (entries.isEmpty()) {
			message = "No entries in " + urls[0];
			status = -3;
		} else {
			publishProgress(entries.toArray(new PlaylistItem[0]));
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(PlaylistItem... playlistItems) {
		for (PlaylistItem playlistItem : playlistItems) {
			listener.onPlaylistItem(playlistItem);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		if (status < 0) {
			listener.onStatus(message, status);
		}
	}
}

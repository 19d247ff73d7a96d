package com.elnobex.stonebwoy.songs;

/**
 * Keeps the playlist that the playlist manager last loaded or expanded. There is no playback.
 */
final class AudioService {
	/**
	 * Volatile, so a playlist set on one thread is seen on any other.
	 */
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}

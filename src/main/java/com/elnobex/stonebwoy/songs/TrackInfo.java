package com.elnobex.stonebwoy.songs;

/**
 * The tags read from a song's file; a missing tag is an empty string.
 */
class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre) {
		// Empty rather than null, so callers can print a tag without checks.
		this.artist = (artist != null ? artist : "");
		this.album = (album != null ? album : "");
		this.genre = (genre != null ? genre : "");
	}
}

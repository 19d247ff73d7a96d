package com.elnobex.stonebwoy.songs;

/**
 * One entry of an M3U or PLS playlist file.
 */
class PlaylistItem {
	final String url;
	/**
	 * Not final: a PLS titleN line after its fileN entry replaces this title.
	 */
	String title;

	PlaylistItem(String url, String title) {
		this.url = url;
		this.title = title;
	}
}

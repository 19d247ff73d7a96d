package com.elnobex.stonebwoy.songs;

/**
 * One track of a playlist: a song, or a playlist file whose entries join the list.
 */
class AudioItem {
	/**
	 * Compared with equals. Other types, such as "audio", are treated as songs.
	 */
	static final String TYPE_PLAYLIST = "playlist";

	final String title;
	final String path;
	final String description;
	final String type;

	AudioItem(String title, String path, String description, String type) {
		this.title = title;
		this.path = path;
		this.description = description;
		this.type = type;
	}
}

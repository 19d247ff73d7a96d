package com.elnobex.stonebwoy.songs;

/**
 * TrackInfoDialogOpener treats a null trackInfo as an empty artist, album and genre.
 */
interface OnTrackInfoListener {
	/** trackInfo is null when the file has no tags. */
	void onTrackInfo(TrackInfo trackInfo);
}

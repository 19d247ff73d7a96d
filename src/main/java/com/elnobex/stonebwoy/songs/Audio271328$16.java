package com.elnobex.stonebwoy.songs;

/**
 * Forwards loaded playlist items to the activity and records the message of failing statuses as
 * its load error.
 */
final class Audio271328$16 implements PlaylistItemLoader.OnPlaylistListener {
	@Override
	public final void onPlaylistItem(PlaylistItem playlistItem) {
		Audio271328.access$3300(audio, audioItem, playlistItem);
	}

	@Override
	public final void onStatus(String message, int status) {
		switch (status) {
			// Statuses -3 and -1 both store the message; any other status leaves loadError
			// unchanged.
			case -3:
				audio.loadError = message;
				break;
			case -1:
				audio.loadError = message;
				break;
			default:
				break;
		}
	}
	final Audio271328 audio;
	final AudioItem audioItem;

	Audio271328$16(Audio271328 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}
}

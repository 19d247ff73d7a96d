package com.elnobex.stonebwoy.songs;

/**
 * On success, fills the activity's track fields, using empty strings when no track info came back,
 * then swaps dialog 3 for dialog 2.
 */
final class Audio271328$17 implements OnTrackInfoListener {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio271328.access$5300(audio);
		audio.title = audioItem.title;
		if (trackInfo != null) {
			audio.artist = trackInfo.artist;
			audio.album = trackInfo.album;
			audio.genre = trackInfo.genre;
		} else {
			audio.artist = "";
			audio.album = "";
			audio.genre = "";
		}
		audio.extra = "";
		audio.path = audioItem.path;
		Audio271328.access$5100(audio);
		// The flag is set only after every field above is filled, so code that checks it sees a
		// complete set.
		audio.trackInfoLoaded = Boolean.valueOf(true);
		Audio271328.access$5500(audio);
		audio.showDialog(2);
	}

	final Audio271328 audio;
	final AudioItem audioItem;

	Audio271328$17(Audio271328 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}
}

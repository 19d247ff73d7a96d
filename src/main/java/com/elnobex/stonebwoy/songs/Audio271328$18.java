package com.elnobex.stonebwoy.songs;

/**
 * Runs when track info cannot be fetched but dialog 2 is still shown, with only the title and path
 * filled.
 */
final class Audio271328$18 implements Runnable {
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio271328.access$5300(audio);
		Audio271328.access$5500(audio);
		audio.title = audioItem.title;
		audio.artist = "";
		audio.album = "";
		audio.genre = "";
		audio.extra = "";
		audio.path = audioItem.path;
		Audio271328.access$5100(audio);
		audio.trackInfoLoaded = Boolean.valueOf( true);
		audio.showDialog(2);
	}
	final Audio271328 audio;
	final AudioItem audioItem;

	Audio271328$18(Audio271328 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}
}

package com.elnobex.stonebwoy.songs;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be read.
 */
final class Audio271328$19 implements Runnable {
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio271328 audio;

	Audio271328$19(Audio271328 audio) {
		this.audio = audio;
	}
}

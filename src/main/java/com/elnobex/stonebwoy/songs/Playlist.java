package com.elnobex.stonebwoy.songs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistFile reads and writes one in the app's files; PlaylistExpander
 * builds one from the app's string arrays.
 */
class Playlist {
	final String id;
	final String name;
	String description = "";
	String artwork = "";
	String category = "";
	String tags = "";
	/**
	 * The order of this list is the order saved and shown.
	 */
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The playlist that file loaded. */
	Playlist(PlaylistFile file, Context context) {
		this(file.playlist.id, file.playlist.name);
		description = file.playlist.description;
		artwork = file.playlist.artwork;
		category = file.playlist.category;
		tags = file.playlist.tags;
		tracks.addAll(file.playlist.tracks);
	}

	/**
	 * A saved playlist: its save time, then the playlist with its tracks, through a Data stream.
	 */
	static class PlaylistFile {
		/**
		 * CANCELLED is set from outside and is never overwritten by load().
		 */
		enum PlaylistFileState { NEW, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

		volatile PlaylistFileState state = PlaylistFileState.NEW;
		long savedTime;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		/** Throws FileNotFoundException when the file is absent, IOException on bad data. */
		void load(Context context, String filename) throws IOException {
			state = PlaylistFileState.LOADING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				savedTime = in.readLong();
				Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
				loaded.description = in.readUTF();
				loaded.artwork = in.readUTF();
				loaded.category = in.readUTF();
				loaded.tags = in.readUTF();
				// A cancel stops reading early. The playlist keeps the tracks read so far and the
				// state stays CANCELLED.
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
					// AudioItem takes title, path, description and type, the same order write()
					// uses.
					loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				playlist = loaded;
			} catch (IOException e) {
				// FileNotFoundException also lands here, so a missing file leaves the state at
				// ERROR.
				state = PlaylistFileState.ERROR;
				throw e;
			}
			if (!isCancelled()) {
				state = PlaylistFileState.LOADED;
			}
		}

		/**
		 * Format: savedTime, id, name, description, artwork, category, tags, a count, then title,
		 * path, description and type per track. load() reads them in this order.
		 */
		void write(DataOutputStream out) throws IOException {
			savedTime = System.currentTimeMillis();
			out.writeLong(savedTime);
			out.writeUTF(playlist.id);
			out.writeUTF(playlist.name);
			out.writeUTF(playlist.description);
			out.writeUTF(playlist.artwork);
			out.writeUTF(playlist.category);
			out.writeUTF(playlist.tags);
			out.writeInt(playlist.tracks.size());
			for (AudioItem track : playlist.tracks) {
				out.writeUTF(track.title);
				out.writeUTF(track.path);
				out.writeUTF(track.description);
				out.writeUTF(track.type);
			}
		}
	}

	/**
	 * Builds a playlist with one track per entry of the given arrays; title, description and type
	 * come from the same index as the file.
	 */
	static class PlaylistExpander {
		enum ExpanderState { PENDING, EXPANDING, EXPANDED, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING;
		String description = "";
		String artwork = "";
		String category = "";
		String tags = "";
		private final Playlist playlist;

		PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * Index i of each array forms one track. Every array needs at least files.length entries,
		 * or the lookup throws ArrayIndexOutOfBoundsException.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (!isCancelled()) {
				state = ExpanderState.EXPANDING;
			}
			// A cancel stops adding tracks, and the state stays CANCELLED.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = ExpanderState.EXPANDED;
			}
			return this;
		}

		/**
		 * The description, artwork, category and tags come from the expander's own fields. Each
		 * call makes a new track list, but the AudioItems in it are shared.
		 */
		Playlist build() {
			Playlist built = new Playlist(playlist.id, playlist.name);
			built.description = description;
			built.artwork = artwork;
			built.category = category;
			built.tags = tags;
			built.tracks.addAll(playlist.tracks);
			return built;
		}
	}
}

/*
 * Drives the song list screen. At creation it registers for playlist and cache broadcasts, starts
 * and binds the cache service, and asks the playlist manager to load the saved playlist. Playlist
 * broadcasts replace the list's items, and playlist-file entries add to them. refresh() rebuilds
 * the adapter's labels from items in the same order, so a list position indexes items directly. A
 * tap either expands a playlist entry or shows track info through the small static listener
 * classes at the end, which fill the activity's fields and open dialog 2; the long-press menu
 * sends download or delete intents to the cache service.
 */
package com.elnobex.stonebwoy.songs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs list. It shows the saved playlist, or on a first run the app's own songs, marks the
 * songs that are in the cache, downloads and deletes them through AudioCacheService (a song's
 * long-press menu), shows a song's track info (a tap), and adds a playlist file's entries to the
 * list (a tap on a playlist entry).
 */
public class Audio271328 extends Activity {
	/**
	 * Name of the app file holding the cache map; it is selected on connect and saved on stop.
	 */
	static final String CACHE_FILE = "audio_cache";
	static final String PLAYLIST_FILE = "playlist";
	/**
	 * Prefix for the extras that the playlist manager's EXPAND action reads.
	 */
	private static final String EXTRA = "com.elnobex.stonebwoy.songs.PlaylistManager.extra.";

	/**
	 * Set by PlaylistEntryListener while a playlist file loads, and read once the loader finishes;
	 * null means no error to show.
	 */
	String loadError;
	/**
	 * These track fields are written by the track-info openers and formatted into trackInfoText by
	 * fillTrackInfoText.
	 */
	String title;
	String artist;
	String album;
	String genre;
	String extra;
	String path;
	boolean trackInfoLoaded;
	private String trackInfoText = "";
	/**
	 * Non-null only while a cached file's tags are being read, so that onDestroy has something to
	 * cancel.
	 */
	private TrackInfoReader trackInfoReader;

	/**
	 * Kept in the same order as the adapter's labels, so a click or menu position can index this
	 * list.
	 */
	private final List<AudioItem> items = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private ListView list;
	/**
	 * Null until the service connects and again after it disconnects; every use checks for null
	 * first.
	 */
	private AudioCacheService cache;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cache = ((ServiceBinder<AudioCacheService>) binder).getService();
			cache.selectCache(CACHE_FILE, true);
			// Item states may change on a worker thread (AudioCacheUpdater).
			cache.setOnItemStateChangeListener((key, state) -> runOnUiThread(() -> refresh()));
			// Runs once the cache is known, so songs already cached get their marked label; before
			// this, refresh shows plain titles.
			refresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The actions carry the playlist manager's prefix, so only their suffix is matched
			// here.
			if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
				// First run: the app's own songs become the playlist, saved for the next start.
				Audio271328_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
				startService(new Intent(Audio271328_PlaylistManager.getPrefix() + "action.EXPAND", null, Audio271328.this, Audio271328_PlaylistManager.class)
						.putExtra(EXTRA + "FILES_RES_ID", R.array.song_files)
						.putExtra(EXTRA + "TITLES_RES_ID", R.array.song_titles)
						.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.song_descriptions)
						.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.song_track_types)
						.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
						.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			} else if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
				// Clearing first keeps a repeated load from doubling the list, but it also drops
				// any entries added from playlist files.
				items.clear();
				items.addAll(Audio271328_PlaylistManager.getCurrentPlaylist().tracks);
				refresh();
			} else {
				// The cache file was loaded.
				refresh();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The adapter starts empty and is filled only by refresh().
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		// Each position maps to items.get(position) because refresh() adds one label per item, in
		// order.
		list.setOnItemClickListener((parent, view, position, id) -> open(items.get(position)));
		registerForContextMenu(list);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Audio271328_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio271328_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(Audio271328_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.elnobex.stonebwoy.songs.AudioCache.broadcast.LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before any service starts, so a load that finishes quickly
		// still reaches it.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// The service is started as well as bound, so it keeps running after unbindService in
		// onDestroy.
		startService(new Intent("com.elnobex.stonebwoy.songs.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
		// The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers the
		// first-run expansion in the receiver.
		startService(Audio271328_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onStop() {
		// Keeps the cache's state for the next start.
		startService(new Intent("com.elnobex.stonebwoy.songs.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class)
				.putExtra("com.elnobex.stonebwoy.songs.extra.FILENAME", CACHE_FILE)
				.putExtra("com.elnobex.stonebwoy.songs.extra.ONLY_IF_CHANGED", true));
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (trackInfoReader != null) {
			// Stops a tag read still running, so its callbacks don't touch a destroyed activity.
			trackInfoReader.cancel(true);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		if (cache != null) {
			// Worker threads could otherwise keep posting refreshes to this activity after it is
			// gone.
			cache.setOnItemStateChangeListener(null);
		}
		unbindService(connection);
		super.onDestroy();
	}

	/**
	 * For example, with items [A, B] where only B is cached, the labels become "A" and the cached
	 * string formatted with "B".
	 */
	private void refresh() {
		adapter.clear();
		for (AudioItem item : items) {
			boolean cached = (cache != null && cache.isInCache(item.path));
			adapter.add(cached ? getString(R.string.cached, item.title) : item.title);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// The string resource ids double as menu item ids, which onContextItemSelected compares
		// against.
		menu.add(0, R.string.download, 0, R.string.download);
		menu.add(0, R.string.delete, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item = items.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
		// Any item other than download maps to DELETE.
		String action = (menuItem.getItemId() == R.string.download ? "DOWNLOAD" : "DELETE");
		startService(new Intent("com.elnobex.stonebwoy.songs.AudioCache.action." + action, null, this, AudioCacheService.class)
				.putExtra("com.elnobex.stonebwoy.songs.extra.FROM_URI", item.path));
		return true;
	}

	/** A playlist entry adds its songs to the list; a song shows its track info. */
	private void open(AudioItem audioItem) {
		if (AudioItem.TYPE_PLAYLIST.equals(audioItem.type)) {
			// Cleared first, so an error left from an earlier load is not shown again.
			loadError = null;
			new PlaylistItemLoader(new PlaylistEntryListener(this, audioItem)) {
				@Override
				protected void onPostExecute(Void result) {
					// The error is read only after the superclass finishes, by which time onStatus
					// has had its chance to set it.
					super.onPostExecute(result);
					if (loadError != null) {
						Toast.makeText(Audio271328.this, loadError, Toast.LENGTH_LONG).show();
					}
				}
			}.execute(audioItem.path);
			return;
		}
		trackInfoLoaded = false;
		// Dialog 3 is the progress dialog; whichever path runs below removes it.
		showDialog(3);
		if (cache != null && cache.isInCache(audioItem.path)) {
			trackInfoReader = new TrackInfoReader(new TrackInfoDialogOpener(this, audioItem), new TrackInfoErrorToast(this));
			// Tags are read from the cached local file, not from the song's URL.
			trackInfoReader.execute(cache.getItemPath(audioItem.path));
		} else {
			// Posting runs the opener after this call returns, so the progress dialog is shown
			// before it is removed.
			list.post(new UncachedTrackInfoDialogOpener(this, audioItem));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id until removed, so this reads title and
		// trackInfoText at creation only.
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		// This is why each opener calls removeTrackInfoDialog before showDialog(2): otherwise the
		// previous track's text would reappear.
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(title).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	/** Adds a playlist file's entry to the list, unless the list has that song already. */
	static void addPlaylistEntry(Audio271328 audio, AudioItem audioItem, PlaylistItem playlistItem) {
		// A linear search by URL: an entry whose URL is already in the list is skipped.
		for (AudioItem item : audio.items) {
			if (item.path.equals(playlistItem.url)) return;
		}
		// The entry becomes a plain song, with the parent playlist's title as its description.
		audio.items.add(new AudioItem(playlistItem.title, playlistItem.url, audioItem.title, "audio"));
		audio.refresh();
	}

	/** Drops the last track's info dialog, so that dialog 2 is built anew for this track. */
	static void removeTrackInfoDialog(Audio271328 audio) {
		audio.removeDialog(2);
	}

	/** Puts the track's fields into the text that dialog 2 shows. */
	static void fillTrackInfoText(Audio271328 audio) {
		// The format's arguments are in the order title, artist, album, genre, extra, path.
		audio.trackInfoText = audio.getString(R.string.track_info, audio.title, audio.artist, audio.album, audio.genre, audio.extra, audio.path);
	}

	/** The read is over: nothing is left to cancel when the activity goes. */
	static void clearTrackInfoReader(Audio271328 audio) {
		audio.trackInfoReader = null;
	}

	static final class PlaylistEntryListener implements PlaylistItemLoader.OnPlaylistListener {
		@Override
		public final void onPlaylistItem(PlaylistItem playlistItem) {
			addPlaylistEntry(audio, audioItem, playlistItem);
		}

		@Override
		public final void onStatus(String message, int status) {
			switch (status) {
				// Only statuses -3 and -1 store their message as the load error; all others are
				// ignored.
				case -3:
				case -1:
					audio.loadError = message;
					break;
				default:
					break;
			}
		}
		final Audio271328 audio;
		final AudioItem audioItem;

		PlaylistEntryListener(Audio271328 audio, AudioItem audioItem) {
			this.audio = audio;
			this.audioItem = audioItem;
		}
	}

	static final class TrackInfoDialogOpener implements OnTrackInfoListener {
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Closes the progress dialog before the info dialog replaces it.
			audio.removeDialog(3);
			removeTrackInfoDialog(audio);
			audio.title = audioItem.title;
			// A file without tags yields null, which leaves the artist, album and genre blank.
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
			fillTrackInfoText(audio);
			audio.trackInfoLoaded = true;
			clearTrackInfoReader(audio);
			// Built anew by onCreateDialog from the fields just set.
			audio.showDialog(2);
		}

		final Audio271328 audio;
		final AudioItem audioItem;

		TrackInfoDialogOpener(Audio271328 audio, AudioItem audioItem) {
			this.audio = audio;
			this.audioItem = audioItem;
		}
	}

	static final class UncachedTrackInfoDialogOpener implements Runnable {
		@Override
		public final void run() {
			// Follows the same steps as TrackInfoDialogOpener, except that an uncached song has no
			// file to read tags from.
			audio.removeDialog(3);
			removeTrackInfoDialog(audio);
			clearTrackInfoReader(audio);
			audio.title = audioItem.title;
			audio.artist = "";
			audio.album = "";
			audio.genre = "";
			audio.extra = "";
			audio.path = audioItem.path;
			fillTrackInfoText(audio);
			audio.trackInfoLoaded = true;
			audio.showDialog(2);
		}
		final Audio271328 audio;
		final AudioItem audioItem;

		UncachedTrackInfoDialogOpener(Audio271328 audio, AudioItem audioItem) {
			this.audio = audio;
			this.audioItem = audioItem;
		}
	}

	static final class TrackInfoErrorToast implements Runnable {
		@Override
		public final void run() {
			// Only the progress dialog is removed; no info dialog is shown on failure.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		final Audio271328 audio;

		TrackInfoErrorToast(Audio271328 audio) {
			this.audio = audio;
		}
	}
}

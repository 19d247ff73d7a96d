/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts. The static currentPlaylist is shared state: a successful LOAD or
 * EXPAND replaces it, and EXPAND and SAVE read it, so those two only have a playlist to work on
 * after a load or a call to setCurrentPlaylist. Progress is stored as a PlaylistStatus in private
 * shared preferences, which the static readStatus helpers read back from other components. A
 * CANCEL intent is handled in onStartCommand on the calling thread, where it sets flags that the
 * running job checks after loading or expanding.
 */
package com.elnobex.stonebwoy.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271328_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is visible to the static accessors at the
	 * end of the class.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The max age is 0, which loadPlaylist treats as no age limit, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.elnobex.stonebwoy.songs.Audio271328.PlaylistManager.action.LOAD",null,context,Audio271328_PlaylistManager.class);
		intent.putExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.FILENAME",fileName);
		intent.putExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
		return intent;
	}

	/**
	 * The action and broadcast names all start with this prefix; adding "action.LOAD" gives the
	 * LOAD action. The extra keys use a different prefix.
	 */
	public static String getPrefix() {
		return "com.elnobex.stonebwoy.songs.Audio271328.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every outcome in onHandleIntent is sent through this manager, so it must exist before
		// any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An unfinished load or save is marked cancelled on shutdown, unless the stored status is
		// SAVING, in which case the file state is left as it is.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING
					|| playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING)
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (expander != null) {
			if (expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING
					|| expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.elnobex.stonebwoy.songs.Audio271328.PlaylistManager.action.LOAD".equals(action)) {
				String filename;
				// LOADING is stored first so that isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.FILENAME");
				// When the extra is missing the age limit defaults to a day.
				long duration = intent.getLongExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and is reported straight away as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
				    Playlist loaded = loadPlaylist(filename, duration);
				    // Cancellation is checked before the result, so a playlist that finished
				    // loading before a CANCEL arrived is not stored in currentPlaylist and is
				    // reported as an error with status CANCELLED_LOADING.
				    if ((cancelled) || (((playlistFile != null) && (playlistFile.isCancelled())) || ((expander != null) && (expander.isCancelled())))) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
				    } else if (loaded != null) {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction("com.elnobex.stonebwoy.songs.Audio271328.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    currentPlaylist = loaded;
	                    broadcastIntent.putExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.FILENAME", filename);
	                    broadcastIntent.putExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
	                    localBroadcastManager.sendBroadcast(broadcastIntent);
				    } else {
			            // The status comes from loadPlaylist, for example STALE or NOT_FOUND; it
			            // is still LOADING when the file ended in its ERROR state without
			            // throwing.
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction("com.elnobex.stonebwoy.songs.Audio271328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            broadcastIntent.putExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.STATUS", status.name());
			            broadcastIntent.putExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.FILENAME", filename);
			            localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else {
				if ("com.elnobex.stonebwoy.songs.Audio271328.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist expanded = null;
					// A local copy keeps the whole expansion working on one playlist even if
					// currentPlaylist is replaced meanwhile.
					Playlist playlist = currentPlaylist;
					if (playlist != null) {
						String originalId = playlist.id;
						// Each of the four ids defaults to 0 when missing, so the caller must
						// supply all of them as string array ids.
						int filesResId = intent.getIntExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesResId = intent.getIntExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descResId = intent.getIntExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int typeResId = intent.getIntExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						String filename = intent.getStringExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.FILENAME");
						// A null filename passes this check; savePlaylist then rejects it with
						// ERROR_SAVING.
						boolean save = (!"".equals(filename)) && (intent.getBooleanExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
						if (cancelled) {
		                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                    broadcastError(null, playlist.id);
		                } else {
		                    Resources resources = getResources();
		                    if (resources != null) {
		                        // Stored in a field so that onStartCommand and onDestroy can
		                        // cancel it from the main thread.
		                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		                        String[] fileNames = resources.getStringArray(filesResId);
		                        String[] titles = resources.getStringArray(titlesResId);
		                        String[] descriptions = resources.getStringArray(descResId);
		                        String[] trackTypes = resources.getStringArray(typeResId);
		                        expander.description = playlist.description;
		                        expander.artwork = playlist.artwork;
		                        expander.category = playlist.category;
		                        expander.tags = playlist.tags;
		                        // The four arrays are passed in this order; description, artwork,
		                        // category and tags are copied from the source playlist.
		                        expanded = expander.expand(fileNames, titles, descriptions, trackTypes).build();
		                    }
		                }
		                // A cancel during expansion takes precedence over any result, and the
		                // error carries the source playlist's id.
		                if ((expander != null) && (expander.isCancelled())) {
	                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        broadcastError(null, originalId);
						} else {
	                        if (expanded != null) {
	                            setStatus(PlaylistStatus.EXPANDED);
	                            // AudioService is given the source playlist, before
	                            // currentPlaylist is replaced by the expanded one.
	                            AudioService.onPlaylistExpanded(playlist);
	                            Intent expandIntent = new Intent();
	                            expandIntent.setAction("com.elnobex.stonebwoy.songs.Audio271328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            currentPlaylist = expanded;
	                            expandIntent.putExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
	                            localBroadcastManager.sendBroadcast(expandIntent);
	                            // Without a save the status stays EXPANDED.
	                            if (!save) return;
	                            savePlaylist(expanded, filename);
	                        } else {
	                            setStatus(PlaylistStatus.ERROR_EXPANDING);
	                            broadcastError(null, originalId);
	                        }
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else {
					// Saves whatever currentPlaylist holds; with none set, savePlaylist reports
					// ERROR_SAVING.
					if ("com.elnobex.stonebwoy.songs.Audio271328.PlaylistManager.action.SAVE".equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						savePlaylist(currentPlaylist, intent.getStringExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.FILENAME"));
					} else {
						// Nothing is left to do here, because onStartCommand already acted on
						// CANCEL when the intent was first delivered.
						if ("com.elnobex.stonebwoy.songs.Audio271328.PlaylistManager.action.CANCEL".equals(action)) {
						}
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs as soon as the intent is delivered, while onHandleIntent waits in the queue
		// behind the current job, which is what lets CANCEL reach a running load or expansion. The
		// cancelled flag is never reset in this class, so it stays true for this instance.
		if ((intent != null) && ( "com.elnobex.stonebwoy.songs.Audio271328.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
	        cancelled = true;
	        if (playlistFile != null) {
	        	playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
	        }
	        if (expander != null) {
	        	expander.cancel();
	        }
	        stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value; the stored string is always an enum name
	 * written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.elnobex.stonebwoy.songs.Audio271328.PlaylistManager", MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS")))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio271328_PlaylistManager() {
		super("Audio271328_PlaylistManager");
	}

	/**
	 * The age is counted from before the read. With maxAge set to a day (86,400,000 ms), a file
	 * saved 90,000,000 ms earlier is STALE and null is returned; a savedTime in the future also
	 * counts as stale. A maxAge of 0 turns off both checks.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		// Stored in the field before reading so a CANCEL can set its state to CANCELLED during the
		// load.
		playlistFile = new Playlist.PlaylistFile();
		try {
			long currentTime = System.currentTimeMillis();
			playlistFile.load(this,filename);
			if (!playlistFile.isCancelled()) {
				// An ERROR state without an exception sets no status, so it stays LOADING and null
				// is returned.
				boolean haveError = playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.ERROR;
				if (!haveError) {
					long timeSinceLoad = currentTime - playlistFile.savedTime;
					if ((maxAgeMilliseconds > 0L) && ((timeSinceLoad < 0L) || (timeSinceLoad > maxAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = new Playlist(playlistFile,this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// be reported as NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ( "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a later onDestroy or CANCEL sees this save's file instead of
			// the last load's.
			playlistFile = new Playlist.PlaylistFile(playlist);
			DataOutputStream dos = null;
			try {
				// The inner catch marks the file ERROR and rethrows; the finally block flushes and
				// then closes even when writing fails. Any IOException, including one from flush
				// or close, skips the success broadcast and ends at ERROR_SAVING.
				try {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
					// MODE_PRIVATE replaces any existing file with this name.
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					playlistFile.write(dos);
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVED;
				} catch (IOException e) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.ERROR;
					throw e;
				} finally {
					if (dos != null) {
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.elnobex.stonebwoy.songs.Audio271328.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field copy is what broadcastError and the NOT_LOADED broadcast report; commit() writes
	 * before returning, on the caller's thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.elnobex.stonebwoy.songs.Audio271328.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS",status.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS is always present, while FILENAME and PLAYLIST_ID are added only when non-null, so
	 * receivers must allow either to be missing.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.elnobex.stonebwoy.songs.Audio271328.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.STATUS",status.name());
		if (filename != null) {
			intent.putExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.elnobex.stonebwoy.songs.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Lets other components set the playlist that a later EXPAND or SAVE will use, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Both helpers read the persisted status, so they work from any component without a running
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = false;
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
			result = true;
		return result;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = false;
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
			result = true;
		return result;
	}
}

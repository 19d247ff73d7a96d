/*
 * Drives Audio271328_PlaylistManager through Host: each test delivers intents, idles, and checks
 * the broadcast action names, their status extras and the status readStatus reports. The current
 * playlist is static, so setUp clears it and tearDown destroys the host.
 */
package com.elnobex.stonebwoy.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key; for example, FILENAME becomes this prefix plus "FILENAME".
     */
    private static final String EXTRA="com.elnobex.stonebwoy.songs.PlaylistManager.extra.";
    private Host host;

    @Before
    public void setUp() {
        host=new Host();
        Audio271328_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    /**
     * The action is getPrefix() + "action." + name, for example "SAVE". The filename may be null,
     * as for CANCEL.
     */
    private Intent intent(String action,String filename) {
        return new Intent(Audio271328_PlaylistManager.getPrefix()+"action."+action,null,host.app,Audio271328_PlaylistManager.class)
                .putExtra(EXTRA+"FILENAME",filename);
    }

    /**
     * Passes the four song array resource ids and asks for a save after expanding, so one intent
     * yields two broadcasts.
     */
    private Intent expand(String filename) {
        return intent("EXPAND",filename)
                .putExtra(EXTRA+"FILES_RES_ID",R.array.song_files)
                .putExtra(EXTRA+"TITLES_RES_ID",R.array.song_titles)
                .putExtra(EXTRA+"DESCRIPTIONS_RES_ID",R.array.song_descriptions)
                .putExtra(EXTRA+"TRACK_TYPES_RES_ID",R.array.song_track_types)
                .putExtra(EXTRA+"SAVE_AFTER_EXPANDING",true);
    }

    /**
     * Clearing first makes the result hold only this intent's actions.
     * "Audio271328.PlaylistManager.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED", joined by commas in
     * broadcast order.
     */
    private String handle(Intent intent) {
        host.broadcasts.clear();
        host.deliver(intent);
        host.idle();
        return String.join(",",host.actions()).replace("Audio271328.PlaylistManager.","");
    }

    private PlaylistStatus status() {
        return Audio271328_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void expandedPlaylistIsSavedThenLoadedBack() {
        // Expanding fills an existing current playlist.
        Audio271328_PlaylistManager.setCurrentPlaylist(new Playlist("songs","Songs"));
        assertEquals("PLAYLIST_EXPANDED,PLAYLIST_SAVED",handle(expand("playlist")));
        assertEquals(PlaylistStatus.SAVED,status());

        // Cleared so the loaded playlist can only come from the saved file.
        Audio271328_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED",handle(Audio271328_PlaylistManager.createLoadIntent(host.app,"playlist")));

        assertEquals("songs",host.last("PLAYLIST_LOADED").getStringExtra(EXTRA+"PLAYLIST_ID"));
        // Loading moves the status from SAVED to FRESH.
        assertEquals(PlaylistStatus.FRESH,status());
        List<AudioItem> tracks=Audio271328_PlaylistManager.getCurrentPlaylist().tracks;
        String[] files=host.app.getResources().getStringArray(R.array.song_files);
        // Tracks must match the resource arrays one to one, by index.
        assertEquals(files.length,tracks.size());
        for (int i=0; i<files.length; i++) {
            assertEquals(files[i],tracks.get(i).path);
            assertEquals(host.app.getResources().getStringArray(R.array.song_titles)[i],tracks.get(i).title);
            assertEquals(host.app.getResources().getStringArray(R.array.song_track_types)[i],tracks.get(i).type);
        }
    }

    @Test
    public void staleMissingOrDamagedPlaylistIsNotLoaded() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED",handle(Audio271328_PlaylistManager.createLoadIntent(host.app,"missing")));
        assertEquals("NOT_FOUND",host.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA+"STATUS"));

        // The file exists but is not a playlist, so the status is ERROR_LOADING rather than
        // NOT_FOUND.
        Files.write(host.app.getFileStreamPath("damaged").toPath(),new byte[] {1,2,3,4,5,6,7,8,0,9});
        handle(Audio271328_PlaylistManager.createLoadIntent(host.app,"damaged"));
        assertEquals("ERROR_LOADING",host.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA+"STATUS"));

        Audio271328_PlaylistManager.setCurrentPlaylist(new Playlist("songs","Songs"));
        handle(intent("SAVE","old"));
        // 20 ms of sleep exceeds the 10 ms max age below, making the file stale.
        Thread.sleep(20);
        handle(intent("LOAD","old").putExtra(EXTRA+"MAX_AGE_MILLISECS",10L));
        assertEquals("STALE",host.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA+"STATUS"));
        // Without a max age the default of a day applies.
        assertEquals("PLAYLIST_LOADED",handle(intent("LOAD","old")));
    }

    @Test
    public void saveWithoutPlaylistOrFilenameIsAnError() {
        // setUp left no current playlist, so saving fails.
        assertEquals("ERROR",handle(intent("SAVE","playlist")));
        assertEquals("ERROR_SAVING",host.last("ERROR").getStringExtra(EXTRA+"STATUS"));

        Audio271328_PlaylistManager.setCurrentPlaylist(new Playlist("songs","Songs"));
        // An empty filename fails even with a playlist.
        assertEquals("ERROR",handle(intent("SAVE","")));
        assertEquals(PlaylistStatus.ERROR_SAVING,status());

        assertEquals("PLAYLIST_SAVED",handle(intent("SAVE","playlist")));
        assertTrue(host.app.getFileStreamPath("playlist").exists());
        // A completed save clears the saving flag.
        assertFalse(Audio271328_PlaylistManager.isSavingOrExpanding(host.app));
    }

    @Test
    public void cancelStopsExpandingAndLoading() {
        Audio271328_PlaylistManager.setCurrentPlaylist(new Playlist("songs","Songs"));
        // Created but not yet handled, so the expand intent is still queued.
        IntentServiceController<Audio271328_PlaylistManager> controller=
                Robolectric.buildIntentService(Audio271328_PlaylistManager.class,expand("playlist")).create();
        // CANCEL arrives through onStartCommand before the queued expand runs. The expand then
        // sees it and neither expands nor saves.
        controller.get().onStartCommand(intent("CANCEL",null),0,1);
        controller.handleIntent();
        host.idle();

        assertEquals("CANCELLED_EXPANDING",host.broadcasts.get(0).getStringExtra(EXTRA+"STATUS"));
        assertFalse(host.actions().contains("Audio271328.PlaylistManager.PLAYLIST_EXPANDED"));
        assertFalse(host.app.getFileStreamPath("playlist").exists());
        assertFalse(Audio271328_PlaylistManager.isLoadingOrExpanding(host.app));

        // The same instance stays cancelled, so a direct load also stops, with CANCELLED_LOADING.
        controller.get().onHandleIntent(Audio271328_PlaylistManager.createLoadIntent(host.app,"playlist"));
        host.idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING,status());
        assertFalse(Audio271328_PlaylistManager.isExpanding(host.app));
    }
}

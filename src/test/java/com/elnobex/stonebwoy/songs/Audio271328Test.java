/*
 * Drives the Audio271328 activity under Robolectric against a SongServer on port 8000 serving
 * stubs/songs, with Host playing the device and recording local broadcasts. Each test begins as a
 * first run: the current playlist and the registered cache are cleared, so the activity loads,
 * expands and saves its playlist. restart() tears the activity and Host down but keeps the files
 * on the test's storage, so the second start must read back what the first one saved. Rows are
 * compared as their text, where a downloaded song shows " (cached)".
 */
package com.elnobex.stonebwoy.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import songserver.SongServer;

@RunWith(RobolectricTestRunner.class)
public class Audio271328Test {
    /**
     * Rows 0 to 3 in order; tapping row 3 loads more_songs.m3u, and the other three rows are
     * songs.
     */
    private static final String SONGS="Morning Light,River Road,Night Drive,More Songs";
    @Rule public TemporaryFolder folder=new TemporaryFolder();
    private HttpServer server;
    private Host host;
    private ActivityController<Audio271328> controller;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // The port is fixed because the app's song URLs point at localhost:8000, as the cache
        // paths asked for below show.
        server=SongServer.start(8000,new File("stubs/songs"));
        Audio271328_PlaylistManager.setCurrentPlaylist(null);
        start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The activity goes first, so anything it sends while stopping still reaches the live
        // cache service and the recorder.
        controller.pause().stop().destroy();
        host.destroy();
        // Drops the cache held in AudioCacheService's static registry, which would otherwise
        // outlive this test.
        AudioCacheService.registerCache(Audio271328.CACHE_FILE,null);
    }

    /** A start of the app in a new process: nothing kept in memory, only what is on the device. */
    private void start() {
        host=new Host();
        controller=Robolectric.buildActivity(Audio271328.class).setup();
        // Drains the looper and the started services, so the playlist load, expansion and save
        // have finished before any assertion.
        host.run();
        list=controller.get().findViewById(R.id.list);
    }

    private void restart() {
        controller.pause().stop().destroy();
        // Handles intents started while the activity shut down before the cache service they go to
        // is destroyed.
        host.run();
        host.destroy();
        AudioCacheService.registerCache(Audio271328.CACHE_FILE,null);
        // Both static holders are cleared, so the next start has to read the saved cache and
        // playlist back from storage.
        Audio271328_PlaylistManager.setCurrentPlaylist(null);
        start();
    }

    private String rows() {
        List<String> rows=new ArrayList<>();
        for (int row=0; row<list.getCount(); row++) rows.add(String.valueOf(list.getItemAtPosition(row)));
        return String.join(",",rows);
    }

    private String dialogText() {
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void firstRunShowsTheAppsSongsAndTheNextStartLoadsThemSaved() {
        assertEquals(SONGS,rows());
        assertTrue(host.actions().contains("Audio271328.PlaylistManager.PLAYLIST_SAVED"));

        restart();

        assertEquals(SONGS,rows());
        assertTrue(host.actions().contains("Audio271328.PlaylistManager.PLAYLIST_LOADED"));
        // A saved playlist is loaded as it is and not expanded again.
        assertFalse(host.actions().contains("Audio271328.PlaylistManager.PLAYLIST_EXPANDED"));
    }

    @Test
    public void songIsDownloadedAndDeletedThroughItsMenu() {
        // Menu item 0 downloads the song of row 2; item 1 deletes it.
        host.longPress(list,2,0);
        assertEquals("Morning Light,River Road,Night Drive (cached),More Songs",rows());
        File file=new File(host.cache.getItemPath("http://localhost:8000/night_drive.mp3"));
        assertTrue(file.exists());

        host.longPress(list,2,1);
        assertEquals(SONGS,rows());
        assertFalse(file.exists());
    }

    @Test
    public void cachedSongStaysCachedAfterARestart() {
        host.longPress(list,1,0);

        restart();

        assertEquals("Morning Light,River Road (cached),Night Drive,More Songs",rows());
    }

    @Test
    public void artworkKeepsItsAspectRatio() {
        View artwork=controller.get().findViewById(R.id.artwork);
        assertEquals(list.getWidth(),artwork.getWidth());
        // With its default attributes the artwork fills the list's width at half that height.
        assertEquals(artwork.getWidth()/2,artwork.getHeight());

        // Bounded by a named ancestor's height, scaled by heightRatio: 0.5 * 300 high gives 300 wide.
        FrameLayout parent=new FrameLayout(host.app);
        // This id lets the parentViewId attribute "@id/list" find the frame as the bounding
        // ancestor.
        parent.setId(R.id.list);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400,300));
        AspectRatioImageView view=new AspectRatioImageView(host.app,Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust,"height").addAttribute(R.attr.heightRatio,"0.5")
                .addAttribute(R.attr.parentViewId,"@id/list").build());
        view.setImageResource(R.drawable.artwork);
        parent.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(400,View.MeasureSpec.AT_MOST),View.MeasureSpec.makeMeasureSpec(300,View.MeasureSpec.AT_MOST));
        assertEquals(300,view.getMeasuredWidth());
    }

    @Test
    public void trackInfoShowsTheTagsOfACachedSong() {
        host.longPress(list,2,0);

        host.tap(list,2);

        // Dialog 3 was shown while the tags were read, and is gone.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        assertNull(shadowOf(controller.get()).getDialogById(3));
        assertTrue(dialogText().startsWith("Title: Night Drive\nArtist: Kofi Mensah\nAlbum: After Dark\nGenre: Dancehall\n"));
        assertTrue(controller.get().trackInfoLoaded);
    }

    @Test
    public void trackInfoOfASongNotCachedOrUnreadable() throws Exception {
        // A song not downloaded has no file to read, so its tags are empty and its URL closes the
        // text.
        host.tap(list,0);
        assertEquals("Title: Morning Light\nArtist: \nAlbum: \nGenre: \nhttp://localhost:8000/morning_light.mp3",dialogText());

        host.longPress(list,1,0);
        // The cached file now holds text, so reading its tags fails and the toast replaces the
        // dialog.
        Files.write(new File(host.cache.getItemPath("http://localhost:8000/river_road.mp3")).toPath(),"not a song".getBytes());
        host.tap(list,1);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info),ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    @Test
    public void playlistEntryAddsItsSongsToTheList() {
        host.tap(list,3);
        // Row 3's playlist appends Open Sky and Last Dance, which then sit at rows 4 and 5.
        assertEquals(SONGS+",Open Sky,Last Dance",rows());

        host.longPress(list,4,0);
        assertTrue(rows().contains("Open Sky (cached)"));
    }

    @Test
    public void missingOrEmptyPlaylistFileShowsTheError() throws Exception {
        server.stop(0);
        // The same port is reused on an empty folder, so the playlist request fails and the loader
        // reports status -1 with the exception text.
        server=SongServer.start(8000,folder.getRoot());
        host.tap(list,3);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("more_songs.m3u"));
        assertEquals(ShadowToast.getTextOfLatestToast(),controller.get().loadError);

        // A header-only M3U gives no entries, so the loader reports -3 and the list keeps its
        // first-run rows.
        Files.write(new File(folder.getRoot(),"more_songs.m3u").toPath(),"#EXTM3U\n".getBytes());
        host.tap(list,3);
        assertEquals("No entries in http://localhost:8000/more_songs.m3u",ShadowToast.getTextOfLatestToast());
        assertEquals(SONGS,rows());
    }
}

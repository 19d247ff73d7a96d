/*
 * Exercises AudioCacheService through the intents it is started with and through its bound API,
 * against a SongServer on a free port serving a temporary folder that holds a 40000-byte song and
 * an HTML page. Host hands each started service intent to its service synchronously and records
 * the local broadcasts, so a test starts an action, drains with host.run() and then checks short
 * action names, broadcast extras, the cache's items and the files on disk. Cases cover download,
 * repeat download, delete, saving and reloading by a fresh service, failed loads, a download that
 * finishes after the selected cache file changed, merging an old cache file, and refused, failed
 * and cancelled downloads, along with the foreground notification a download must remove.
 */
package com.elnobex.stonebwoy.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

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
import org.robolectric.android.controller.ServiceController;

import songserver.SongServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA="com.elnobex.stonebwoy.songs.extra.";
    @Rule public TemporaryFolder folder=new TemporaryFolder();
    private HttpServer server;
    private String base;
    private Host host;
    private final byte[] song=new byte[40000];

    @Before
    public void setUp() throws Exception {
        // Casting the index wraps at 256, giving a repeating but order-sensitive pattern, so a
        // truncated or shuffled copy fails assertArrayEquals.
        for (int i=0; i<song.length; i++) song[i]=(byte) i;
        Files.write(new File(folder.getRoot(),"song.mp3").toPath(),song);
        Files.write(new File(folder.getRoot(),"page.html").toPath(),"<html></html>".getBytes());
        // Port 0 lets the system pick a free port; base is built from the one it got.
        server=SongServer.start(0,folder.getRoot());
        base="http://localhost:"+server.getAddress().getPort()+"/";
        host=new Host();
    }

    @After
    public void tearDown() {
        server.stop(0);
        host.destroy();
        // Every cache name the tests select is dropped from the static registry, so none leaks
        // into the next test.
        for (String name : new String[] {"cache","a","b","old"}) AudioCacheService.registerCache(name,null);
    }

    private void start(String action,String extra,String value) {
        // The action is "com.elnobex.stonebwoy.songs.AudioCache.action." plus the short name, with
        // one extra under EXTRA, e.g. start("DOWNLOAD","FROM_URI",url).
        host.app.startService(new Intent("com.elnobex.stonebwoy.songs.AudioCache.action."+action,null,host.app,AudioCacheService.class)
                .putExtra(EXTRA+extra,value));
        // Runs until the service and every IntentService it started have finished and the looper
        // is empty.
        host.run();
    }

    private int notifications() {
        // Counts notifications still posted; 0 means the download's foreground notification was
        // taken down as well.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void downloadLandsTheFileAndEndsTheForeground() throws Exception {
        start("DOWNLOAD","FROM_URI",base+"song.mp3");

        String path=host.cache.getItemPath(base+"song.mp3");
        assertArrayEquals(song,Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(host.cache.cacheMap.getDirectory()));
        assertTrue(host.cache.isInCache(base+"song.mp3"));
        assertEquals(CacheItem.State.DOWNLOADED,host.cache.getItem(base+"song.mp3").state);
        assertTrue(host.actions().contains("FileDownloader.PROGRESS"));
        // The DOWNLOADED broadcast carries the same path the cache reports for the URL.
        assertEquals(path,host.last("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA+"TO_PATH"));
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        assertEquals(0,notifications());
    }

    @Test
    public void downloadOfACachedSongLeavesNoDownloadOrNotificationBehind() {
        start("DOWNLOAD","FROM_URI",base+"song.mp3");
        // Only the second request's broadcasts remain to be checked.
        host.broadcasts.clear();

        start("DOWNLOAD","FROM_URI",base+"song.mp3");

        assertTrue(host.actions().contains("AudioCache.ALREADY_IN_CACHE"));
        // An already cached song gets ALREADY_IN_CACHE and no downloader run.
        assertFalse(host.actions().contains("FileDownloader.DOWNLOADING"));
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        assertEquals(0,notifications());
        // A real download afterwards still leaves the foreground when it ends.
        start("DOWNLOAD","FROM_URI",base+"page.html");
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        assertEquals(0,notifications());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        start("DOWNLOAD","FROM_URI",base+"song.mp3");
        String path=host.cache.getItemPath(base+"song.mp3");

        start("DELETE","FROM_URI",base+"song.mp3");

        assertFalse(new File(path).exists());
        assertFalse(host.cache.isInCache(base+"song.mp3"));
        // Delete resets the item to READY rather than dropping it.
        assertEquals(CacheItem.State.READY,host.cache.getItem(base+"song.mp3").state);
        assertEquals(path,host.last("AudioCache.broadcast.DELETED").getStringExtra(EXTRA+"TO_PATH"));
    }

    @Test
    public void savedCacheIsSelectedBackByAFreshService() throws Exception {
        // Selecting a named cache file gives SAVE_CACHE a file to write to.
        host.cache.selectCache("cache",false);
        start("DOWNLOAD","FROM_URI",base+"song.mp3");
        start("SAVE_CACHE","FILENAME","");
        assertNotNull(host.last("AudioCache.broadcast.SAVED"));

        // Nothing changed since: ONLY_IF_CHANGED saves nothing.
        host.broadcasts.clear();
        host.app.startService(new Intent("com.elnobex.stonebwoy.songs.AudioCache.action.SAVE_CACHE",null,host.app,AudioCacheService.class)
                .putExtra(EXTRA+"ONLY_IF_CHANGED",true));
        host.run();
        assertFalse(host.actions().contains("AudioCacheSaver.SAVED"));

        // A change made while a save runs is still unsaved when that save is confirmed.
        host.deliver(new Intent("com.elnobex.stonebwoy.songs.AudioCache.action.SAVE_CACHE",null,host.app,AudioCacheService.class));
        // The sleeps keep the change apart in time from the save's start and from its
        // confirmation.
        Thread.sleep(2);
        host.cache.setItemState(base+"other.mp3",CacheItem.State.QUEUED);
        Thread.sleep(2);
        host.run();
        host.broadcasts.clear();
        host.app.startService(new Intent("com.elnobex.stonebwoy.songs.AudioCache.action.SAVE_CACHE",null,host.app,AudioCacheService.class)
                .putExtra(EXTRA+"ONLY_IF_CHANGED",true));
        host.run();
        // The later change still counts as unsaved, so ONLY_IF_CHANGED saves again.
        assertTrue(host.actions().contains("AudioCacheSaver.SAVED"));

        String path=host.cache.getItemPath(base+"song.mp3");
        // The first service is destroyed and its map dropped from the registry, so the fresh
        // service can only get its items from the saved file.
        host.cacheController.destroy();
        AudioCacheService.registerCache("cache",null);
        ServiceController<AudioCacheService> freshController=Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService fresh=freshController.get();
        fresh.selectCache("cache",true);
        // Delivers the loader the fresh service started; LOADED then confirms it.
        host.run();

        assertTrue(fresh.isInCache(base+"song.mp3"));
        assertEquals(path,fresh.getItemPath(base+"song.mp3"));
        assertEquals(CacheItem.State.DOWNLOADED,fresh.getItem(base+"song.mp3").state);
        assertNotNull(host.last("AudioCache.broadcast.LOADED"));
        freshController.destroy();
    }

    @Test
    public void loadingAMissingOrDamagedCacheFileIsAnError() throws Exception {
        start("LOAD_CACHE","FILENAME","cache");
        // With no file yet, the loader's FILE_NOT_FOUND comes first, then the service's own ERROR,
        // and nothing else.
        assertEquals(List.of("AudioCacheLoader.FILE_NOT_FOUND","AudioCache.ERROR"),host.actions());

        host.broadcasts.clear();
        // A short file that does not parse as a cache.
        Files.write(host.app.getFileStreamPath("cache").toPath(),new byte[] {0,0,0,2,0});
        start("LOAD_CACHE","FILENAME","cache");
        assertEquals(List.of("AudioCacheLoader.ERROR","AudioCache.ERROR"),host.actions());
        // A failed load leaves nothing registered under the name.
        assertNull(AudioCacheService.getCache("cache"));
    }

    @Test
    public void downloadOfAnotherCacheFileIsWrittenThereByTheUpdater() throws Exception {
        host.cache.selectCache("a",false);
        host.run();
        // The download is queued while "a" is selected; switching to "b" before host.run() means
        // the downloader finishes after the cache changed.
        assertTrue(host.cache.startDownload(base+"song.mp3"));
        host.cache.selectCache("b",false);
        host.run();

        // The updater writes the result into file "a", so "b" stays without the song while the
        // saved "a" has it DOWNLOADED.
        assertTrue(host.actions().contains("AudioCacheUpdater.SAVED"));
        assertNotNull(host.last("AudioCache.broadcast.DOWNLOADED"));
        assertFalse(host.cache.isInCache(base+"song.mp3"));
        AudioCacheMap saved=AudioCacheMap.load(host.app,"a");
        assertTrue(saved.isInCache(base+"song.mp3"));
        assertEquals(CacheItem.State.DOWNLOADED,saved.getItem(base+"song.mp3").state);
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void oldCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        AudioCacheMap old=new AudioCacheMap(null);
        // The old file holds one entry that only it knows, marked as in cache.
        old.setPath("old-song","/somewhere/old.mp3");
        old.setInCache("old-song",true);
        old.save(host.app,"old");
        host.cache.selectCache("cache",false);
        host.run();
        // setItemFlag is what isInCache reads back, as the API test below also shows.
        host.cache.setItemFlag("new-song",true);

        // AudioCacheLoader is started directly with MERGE_AND_DELETE, so its entries join the
        // selected cache and the file "old" is removed.
        host.app.startService(new Intent(host.app,AudioCacheLoader.class).putExtra(EXTRA+"FILENAME","old")
                .putExtra(EXTRA+"MERGE_AND_DELETE",true));
        host.run();

        assertTrue(host.cache.isInCache("old-song"));
        assertTrue(host.cache.isInCache("new-song"));
        // The merged map is the one registered under "cache".
        assertEquals(host.cache.cacheMap,AudioCacheService.getCache("cache"));
        assertFalse(host.app.getFileStreamPath("old").exists());
        // Removing the file also makes isNotFound true for "old".
        assertTrue(AudioCacheService.isNotFound(host.app,"old"));
    }

    @Test
    public void refusedOrFailedOrCancelledDownloadsEndTheForeground() {
        start("DOWNLOAD","FROM_URI",base+"page.html");
        assertEquals(CacheItem.State.ERROR,host.cache.getItem(base+"page.html").state);
        // An HTML response is refused, and the error names its content type and the file's URL.
        assertTrue(host.last("AudioCache.broadcast.ERROR").getStringExtra(EXTRA+"ERROR_MESSAGE").contains("text/html"));
        assertEquals(base+"page.html",host.last("AudioCache.broadcast.ERROR").getStringExtra(EXTRA+"FILE"));

        start("DOWNLOAD","FROM_URI",base+"missing.mp3");
        assertEquals(CacheItem.State.ERROR,host.cache.getItem(base+"missing.mp3").state);
        // A 404 also marks the item ERROR and leaves it out of the cache.
        assertTrue(host.last("AudioCache.broadcast.ERROR").getStringExtra(EXTRA+"ERROR_MESSAGE").contains("404"));
        assertFalse(host.cache.isInCache(base+"missing.mp3"));

        host.cache.startDownload(base+"song.mp3");
        // The downloader intent is taken by hand instead of through host.run(), so the test can
        // destroy the FileDownloader before it handles the intent.
        Intent downloader=shadowOf(host.app).getNextStartedService();
        // Destroyed before handleIntent, the download ends as CANCELLED, leaving no partial file
        // and no foreground behind.
        Robolectric.buildIntentService(FileDownloader.class,downloader).create().destroy().handleIntent();
        host.run();
        assertEquals(CacheItem.State.CANCELLED,host.cache.getItem(base+"song.mp3").state);
        assertFalse(new File(host.cache.getItemPath(base+"song.mp3")).exists());
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        assertEquals(0,notifications());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundApiSetsAndReadsItemsAndTellsTheListener() {
        // The binder holds the service itself, which the test uses through AudioCacheApi.
        AudioCacheApi api=((ServiceBinder<AudioCacheService>) host.cache.onBind(null)).getService();
        List<String> changes=new ArrayList<>();
        // Records each state change the listener is told of.
        api.setOnItemStateChangeListener((key,state) -> changes.add(key+"="+state));

        api.setItemValue("k",7);
        api.setItemFlag("k",true);
        api.setItemState("k",CacheItem.State.QUEUED);
        // Setting the same state twice notifies once, as changes shows.
        api.setItemState("k",CacheItem.State.QUEUED);

        assertTrue(api.isItemPresent("k"));
        assertTrue(api.isInCache("k"));
        assertEquals(7,api.getItem("k").value);
        assertEquals("",api.getItemPath("k"));
        assertFalse(api.isItemPresent("other"));
        // An unknown key still yields an item in state READY, though isItemPresent stays false.
        assertEquals(CacheItem.State.READY,api.getItem("other").state);
        assertEquals(List.of("k=QUEUED"),changes);
        // The STATUS_CHANGE broadcast goes through LocalBroadcastManager, which delivers on the
        // main looper, so it is recorded only after idling.
        host.idle();
        assertEquals("QUEUED",host.last("STATUS_CHANGE").getStringExtra(EXTRA+"STATUS"));
    }
}

package com.elnobex.stonebwoy.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The device's and the system's part under Robolectric: mounted storage, one AudioCacheService
 * that clients bind to, each started service intent handed to its service, and the main looper
 * idled. It also records the app's local broadcasts.
 */
class Host {
    final Application app=RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> cacheController;
    final AudioCacheService cache;
    final List<Intent> broadcasts=new ArrayList<>();
    private final BroadcastReceiver recorder=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private int startId;

    Host() {
        // Mounted storage, so StorageUtils.isWritable() is true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // doInBackground runs at once on the caller. Results still arrive through the main looper,
        // which idle() drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder,filterOfAll());
        cacheController=Robolectric.buildService(AudioCacheService.class).create();
        cache=cacheController.get();
        // Every bindService to AudioCacheService gets this one instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app,AudioCacheService.class),cache.onBind(null));
    }

    private static IntentFilter filterOfAll() {
        IntentFilter filter=new IntentFilter();
        // Intents carrying CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every service name crossed with every broadcast name. Pairs that are never sent do no
        // harm.
        for (String service : new String[] {"AudioCache","FileDownloader","AudioCacheSaver","AudioCacheLoader","AudioCacheUpdater"}) {
            for (String name : new String[] {"DOWNLOADING","PROGRESS","DOWNLOADED","ALREADY_IN_CACHE","DELETED","SAVED","LOADED",
                    "FILE_NOT_FOUND","CANCELLED","ERROR","STATUS_CHANGE"}) {
                filter.addAction("com.elnobex.stonebwoy.songs."+service+".broadcast."+name);
            }
        }
        for (String name : new String[] {"PLAYLIST_LOADED","PLAYLIST_NOT_LOADED","PLAYLIST_EXPANDED","PLAYLIST_SAVED","ERROR"}) {
            filter.addAction("com.elnobex.stonebwoy.songs.Audio271328.PlaylistManager.broadcast."+name);
        }
        return filter;
    }

    /** Local broadcasts outlive a test, so the receivers of its services go with it. */
    void destroy() {
        cacheController.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** Idles the main looper and hands on started services until nothing is left to do. */
    void run() {
        idle();
        // A delivered service may start others, so this idles and repeats until none are queued.
        for (Intent intent; (intent=shadowOf(app).getNextStartedService())!=null; idle()) {
            deliver(intent);
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        String name=intent.getComponent().getClassName();
        if (name.equals(AudioCacheService.class.getName())) {
            // Robolectric records a bindService() intent (no action) as started too: it is bound already.
            if (intent.getAction()!=null) {
                // A new startId for each start, as the system gives.
                cache.onStartCommand(intent,0,++startId);
            }
            return;
        }
        try {
            Class<? extends IntentService> type=(Class<? extends IntentService>) Class.forName(name);
            // A fresh IntentService instance handles just this one intent.
            Robolectric.buildIntentService(type,intent).create().handleIntent();
        } catch (ClassNotFoundException e) {
            // An unknown class fails the test.
            throw new AssertionError(e);
        }
    }

    /** A tap on a row of the list. */
    void tap(ListView list,int row) {
        // performItemClick needs a row view, so the adapter builds one.
        list.performItemClick(list.getAdapter().getView(row,null,list),row,row);
        run();
    }

    /** A long press on a row of the list, then the given item of its menu. */
    void longPress(ListView list,int row,int menuItem) {
        // getChildAt counts visible rows only, hence the offset.
        list.showContextMenuForChild(list.getChildAt(row-list.getFirstVisiblePosition()));
        // The context menu shows as a dialog, and the index picks its entry.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(menuItem);
        run();
    }

    /** The actions of the recorded broadcasts, short names only ("FileDownloader.DOWNLOADED"). */
    List<String> actions() {
        List<String> actions=new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().replace("com.elnobex.stonebwoy.songs.","").replace("broadcast.",""));
        }
        return actions;
    }

    Intent last(String action) {
        // Searched from the end, so the latest match wins; null when none matches.
        for (int i=broadcasts.size()-1; i>=0; i--) {
            if (broadcasts.get(i).getAction().endsWith(action)) return broadcasts.get(i);
        }
        return null;
    }
}

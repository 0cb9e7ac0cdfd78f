/*
 * Runs the same tests against five playlist IntentServices, one per screen name. The services
 * differ in class name, in the names of their static methods and in their action prefix, so the
 * test loads each class by name and finds methods by any of several names. Each job is started by
 * an intent and run through Host. It is then checked through the broadcasts carrying that
 * service's prefix and through the static current playlist. Expansion reads its track data from
 * array resources named after the screen.
 */
package com.dalravik.djmatamematameoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The jobs of the five playlist services, each through its own code.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistServicesTest {

    /**
     * Extras use this one prefix for all five services, while actions and broadcasts use each
     * service's own prefix.
     */
    private static final String X = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The screen names are used as they stand to build class, resource and preference names.
        return Arrays.asList(new Object[][]{
                {"Audioplayer_1597301585_ebcd1cc06f"}, {"Audioplayer_1597302560_9ea4d2a0f4"},
                {"Audioplayer_1597303438_dd082cb6a7"}, {"Audioplayer_1597304338_053667db79"},
                {"Audioplayer_1597304984_dff20d67ae"}});
    }

    private final String screen;
    private Class<? extends IntentService> service;
    private String prefix;
    private Application app;
    private List<Intent> received;

    public PlaylistServicesTest(String screen) {
        this.screen = screen;
    }

    /** The first of the service's static methods that exists under one of the names. */
    private Method method(String... names) {
        // Matches on name alone, and getDeclaredMethods has no fixed order; it is invoked with a
        // null receiver, so the method must be static.
        for (Method method : service.getDeclaredMethods()) {
            if (Arrays.asList(names).contains(method.getName())) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError(Arrays.toString(names));
    }

    private Playlist current() throws Exception {
        return (Playlist) method("getCurrentPlaylist", "getSharedPlaylist", "getLoadedPlaylist").invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        method("setCurrentPlaylist", "setSharedPlaylist", "setLoadedPlaylist").invoke(null, playlist);
    }

    private boolean query(String... names) throws Exception {
        return (Boolean) method(names).invoke(null, (ContextWrapper) app);
    }

    @Before
    public void setUp() throws Exception {
        // One screen's service is named PlaylistManager without the screen prefix.
        String name = screen.equals("Audioplayer_1597303438_dd082cb6a7") ? "PlaylistManager" : screen + "_PlaylistManager";
        service = Class.forName("com.dalravik.djmatamematameoffline." + name).asSubclass(IntentService.class);
        prefix = (String) method("getPrefix", "getActionPrefix").invoke(null);
        app = RuntimeEnvironment.getApplication();
        received = Host.listen(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR");
        // The current playlist is static and outlives a test, so it is cleared first.
        setCurrent(null);
    }

    private Intent action(String action, String fileName) {
        // CANCEL intents pass a null file name.
        return new Intent(prefix + "action." + action, null, app, service).putExtra(X + "FILENAME", fileName);
    }

    private Intent load(String fileName) throws Exception {
        return (Intent) method("createLoadIntent").invoke(null, app, fileName);
    }

    private int array(String kind) {
        // getIdentifier gives 0 when the screen has no such array.
        return app.getResources().getIdentifier(screen + "_" + kind, "array", app.getPackageName());
    }

    /** Sets a base playlist and expands it from the screen's arrays. */
    private Playlist expand(boolean save) throws Exception {
        Playlist base = new Playlist("Base");
        base.description = "about";
        base.category = "music";
        base.origin = "me";
        base.tags = "dj";
        setCurrent(base);
        expandCurrent(save);
        return base;
    }

    private void expandCurrent(boolean save) throws Exception {
        app.startService(action("EXPAND", "test.playlist")
                .putExtra(X + "FILES_RES_ID", array("files")).putExtra(X + "TITLES_RES_ID", array("titles"))
                .putExtra(X + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(X + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(X + "SAVE_AFTER_EXPANDING", save));
        Host.run();
    }

    private String last(String extra) {
        // Reads from the newest broadcast; with none received, get throws.
        return received.get(received.size() - 1).getStringExtra(X + extra);
    }

    @Test
    public void expandsFromTheArraysAndSaves() throws Exception {
        Playlist base = expand(true);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(received));
        Playlist expanded = current();
        assertEquals(base.id, expanded.id);
        // The titles array must hold exactly two entries, since it is compared with items 0 and 1.
        assertEquals(Arrays.asList(app.getResources().getStringArray(array("titles"))),
                Arrays.asList(expanded.items.get(0).title, expanded.items.get(1).title));
        assertEquals(app.getResources().getStringArray(array("files"))[1], expanded.items.get(1).location);
        assertEquals("audio", expanded.items.get(0).type);
        assertTrue(app.getFileStreamPath("test.playlist").exists());

        // With the expanded playlist playing, a second expansion without saving must create a new
        // object and hand that same object to AudioService's static playlist.
        AudioService.play(app, null, expanded, 0, new LoadedTrack(expanded.items.get(0), "unplayable"));
        expandCurrent(false);
        assertNotSame(expanded, current());
        assertSame(current(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    }

    @Test
    public void loadsTheSavedFile() throws Exception {
        // Saves first and then clears the current playlist, so the load has to read the file.
        Playlist base = expand(true);
        setCurrent(null);
        app.startService(load("test.playlist"));
        Host.run();

        // Index 2 comes after EXPANDED and SAVED from expand(true).
        assertEquals("PLAYLIST_LOADED", Host.actions(received).get(2));
        Playlist loaded = current();
        assertEquals(base.id, loaded.id);
        assertEquals(Arrays.asList("Base", "about", "music", "me", "dj"),
                Arrays.asList(loaded.title, loaded.description, loaded.category, loaded.origin, loaded.tags));
        assertEquals(app.getResources().getStringArray(array("descriptions"))[1], loaded.items.get(1).description);
    }

    @Test
    public void aFileThatCannotBeUsedIsNotLoaded() throws Exception {
        app.startService(load("missing.playlist"));
        Host.run();
        assertEquals("NOT_FOUND", last("STATUS"));

        FileOutputStream out = app.openFileOutput("old.playlist", 0);
        // The file has only a timestamp of 1000 ms, far more than the 60000 ms max age before now,
        // so it is STALE.
        out.write("{\"timestamp\": 1000}".getBytes());
        out.close();
        app.startService(load("old.playlist").putExtra(X + "MAX_AGE_MILLISECS", 60000L));
        Host.run();
        assertEquals("STALE", last("STATUS"));

        out = app.openFileOutput("broken.playlist", 0);
        out.write("not a playlist".getBytes());
        out.close();
        app.startService(load("broken.playlist"));
        Host.run();
        assertEquals("broken.playlist", last("FILENAME"));
        assertEquals("ERROR_LOADING", last("STATUS"));

        // An empty file name gives an ERROR broadcast instead of PLAYLIST_NOT_LOADED, with status
        // ERROR_LOADING.
        app.startService(load(""));
        Host.run();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), Host.actions(received));
        assertEquals("ERROR_LOADING", last("STATUS"));
        // None of the failed loads sets a current playlist.
        assertEquals(null, current());
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        // Saving with no current playlist fails with ERROR_SAVING.
        app.startService(action("SAVE", "none.playlist"));
        Host.run();
        assertEquals("ERROR_SAVING", last("STATUS"));

        expand(false);
        app.startService(action("SAVE", "saved.playlist"));
        Host.run();

        assertEquals(Arrays.asList("ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(received));
        assertTrue(app.getFileStreamPath("saved.playlist").exists());
        // Expanding without saving wrote no test.playlist.
        assertFalse(app.getFileStreamPath("test.playlist").exists());
    }

    /** Hands the request to a service that has just been told to cancel. */
    private void cancelled(Intent request) throws Exception {
        // The request is attached to the controller but not yet handled; CANCEL reaches
        // onStartCommand first, so handleIntent processes the request after the cancel.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(service, request).create();
        controller.get().onStartCommand(action("CANCEL", null), 0, 1);
        controller.handleIntent();
        Host.run();
    }

    @Test
    public void aCancelStopsALoadOrAnExpansion() throws Exception {
        expand(true);
        cancelled(load("test.playlist"));
        assertEquals("CANCELLED_LOADING", last("STATUS"));

        cancelled(action("EXPAND", "test.playlist"));
        // Index 3 follows EXPANDED and SAVED from expand(true) and the cancelled load at index 2.
        Intent expandCancelled = received.get(3);
        assertEquals("CANCELLED_EXPANDING", expandCancelled.getStringExtra(X + "STATUS"));
        // A cancelled expansion reports the id of the current playlist.
        assertEquals(current().id, expandCancelled.getStringExtra(X + "PLAYLIST_ID"));
    }

    @Test
    public void theStatusQueriesReadTheStoredStatus() throws Exception {
        // Each screen keeps its STATUS in its own shared preferences, which the queries read.
        String prefs = "com.dalravik.djmatamematameoffline." + screen + ".PlaylistManager";
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "LOADING").commit();
        assertTrue(query("isLoading", "isLoadingOrExpanding"));
        assertFalse(query("isSaving", "isSavingOrExpanding"));

        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as both loading and saving for the queries.
        assertTrue(query("isLoading", "isLoadingOrExpanding") && query("isSaving", "isSavingOrExpanding") && query("isExpanding"));

        expand(true);
        // After a finished expand and save, the stored status matches none of the queries.
        assertFalse(query("isLoading", "isLoadingOrExpanding") || query("isSaving", "isSavingOrExpanding") || query("isExpanding"));
    }
}

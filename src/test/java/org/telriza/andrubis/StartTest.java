/*
 * Robolectric tests of start-up. The first test installs three fake apps through TestSupport,
 * seeds the database with a row for one of them, runs SplashActivity until it starts another
 * activity or finishes, and then checks what AppsCache holds. The second test fills AppsCache by
 * hand and checks the order and row text of MainActivity's list. AppsCache and AppDatasource come
 * from TestSupport.inject, so the assertions see the launcher's results only if the injector hands
 * back the same instances the activities used.
 */
package org.telriza.andrubis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telriza.andrubis.cache.AppsCache;
import org.telriza.andrubis.db.AppDatasource;
import org.telriza.andrubis.model.App;
import org.telriza.andrubis.model.SubmissionStat;
import org.telriza.andrubis.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** JOBS 1: the launcher loads the installed apps into AppsCache, then opens MainActivity. */
    @Test
    public void launcherLoadsAppsAndOpensMainActivity() throws Exception {
        // Copies a real sample apk so the launcher can hash it; the size argument is ignored when
        // a file is given, and the test expects this app under its computed MD5 with status
        // CHECKING.
        File notes = TestSupport.installApp("org.example.notes", "Notes", TestSupport.sample("notes.apk"), 0);
        // No file is given, so a 9 MiB file (9 × 1024 × 1024 = 9,437,184 bytes) with undefined
        // contents is made; the long literal keeps the product in long arithmetic. The test
        // expects this app marked FILE_TOO_BIG, with an md5Hash that starts with FAKE_MD5_HASH_
        // rather than a real hash.
        TestSupport.installApp("org.example.game", "Big Game", null, 9L * 1024 * 1024);
        File flashlight = TestSupport.installApp("org.example.flashlight", "Flashlight",
                TestSupport.sample("flashlight.apk"), 0);
        // a stored md5 for an unchanged footprint is reused instead of hashing the apk
        App stored = new App();
        stored.applicationLabel = "Flashlight";
        stored.publicSourceDir = flashlight.getPath();
        // Label, path, size and modification time copy the installed file so generateFootprint
        // yields the footprint the launcher will compute for it. Size is in whole KB by integer
        // division, so 5,000 bytes gives 4.
        stored.fileSizeInKB = flashlight.length() / 1024;
        stored.lastModified = flashlight.lastModified();
        stored.generateFootprint();
        // This is not the file's real MD5, so finding the app under this key shows the stored
        // value was reused.
        stored.md5Hash = "11111111111111111111111111111111";
        stored.setStatus(SubmissionStat.GOOD);
        AppDatasource datasource = TestSupport.inject(AppDatasource.class);
        // The datasource is opened before the insert, so the row exists before the splash screen
        // starts reading.
        datasource.open();
        datasource.insert(stored);

        // setupActivity drives create, start and resume. The loading then runs while idleUntil
        // pumps the main looper, stopping at the first started activity or at finish, or failing
        // after 30 seconds.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        TestSupport.idleUntil(() -> shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());

        assertTrue(splash.isFinishing());
        Map<String, App> apps = TestSupport.inject(AppsCache.class).getCache();
        // The cache is keyed by MD5, so the notes entry is found by hashing the installed copy.
        App notesApp = apps.get(Utils.getMD5Hash(notes));
        assertEquals("Notes", notesApp.applicationLabel);
        assertEquals(SubmissionStat.CHECKING.name(), notesApp.getStatus());
        assertEquals("Flashlight", apps.get("11111111111111111111111111111111").applicationLabel);
        App game = TestSupport.inject(AppsCache.class).getAppByName("Big Game");
        assertEquals(SubmissionStat.FILE_TOO_BIG.name(), game.getStatus());
        assertTrue(game.md5Hash.startsWith("FAKE_MD5_HASH_"));
        // The test expects an entry labelled Andrubis although it installs no package with that
        // label.
        assertTrue(TestSupport.inject(AppsCache.class).getAppByName("Andrubis") != null);
    }

    /** JOBS 2: MainActivity lists the cached apps sorted by label, ignoring case. */
    @Test
    public void mainListIsSortedByLabel() {
        // The cache is filled directly, so no launcher runs; each app's md5Hash and map key are
        // its label.
        AppsCache cache = TestSupport.inject(AppsCache.class);
        java.util.HashMap<String, App> map = new java.util.HashMap<String, App>();
        for (String label : new String[] { "zebra", "Apple", "mango" }) {
            App app = new App();
            app.applicationLabel = label;
            app.md5Hash = label;
            app.setStatus(SubmissionStat.SUBMIT);
            map.put(label, app);
        }
        cache.updateCache(map);
        // Driving the lifecycle up to visible lays out the list, so the adapter and its row views
        // can be read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Apple", ((App) list.getAdapter().getItem(0)).applicationLabel);
        assertEquals("mango", ((App) list.getAdapter().getItem(1)).applicationLabel);
        assertEquals("zebra", ((App) list.getAdapter().getItem(2)).applicationLabel);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Apple", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        // The SUBMIT status is expected to show as the text Submit in the row's status view.
        assertEquals("Submit", ((TextView) row.findViewById(R.id.list_app_status_text)).getText().toString());
    }
}

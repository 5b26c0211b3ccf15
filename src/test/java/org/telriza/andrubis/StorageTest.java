/*
 * Robolectric tests of the storage layer. One test writes, replaces, updates and deletes App rows
 * through AppDatasource, then reads them back as a list, as a space-joined hash string and as a
 * footprint-to-MD5 map. The other two drive TestManager: importing XML reports into AppsCache,
 * dumping the app map to a text file, deleting the database and files, and loading installed apps
 * when no import was made. The app helper gives each row a task ID derived from its MD5, so round
 * trips can be checked row by row.
 */
package org.telriza.andrubis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telriza.andrubis.cache.AppsCache;
import org.telriza.andrubis.db.AppDatasource;
import org.telriza.andrubis.fragment.TestManager;
import org.telriza.andrubis.model.App;
import org.telriza.andrubis.model.SubmissionStat;

/** AppDatasource and TestManager (JOBS 24 and 25). */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * The footprint may be null, as it is for rows that are only updated or deleted.
     */
    private static App app(String md5, String footprint, SubmissionStat stat) {
        App app = new App();
        app.md5Hash = md5;
        app.footPrint = footprint;
        app.taskID = "task" + md5;
        app.setStatus(stat);
        return app;
    }

    /** JOBS 24: rows are kept, replaced by md5, updated, deleted, listed and mapped. */
    @Test
    public void datasourceKeepsRows() {
        AppDatasource datasource = TestSupport.inject(AppDatasource.class);
        datasource.open();
        datasource.insert(app("b2", "B#/b.apk#1#2", SubmissionStat.SUBMIT));
        datasource.insert(app("a1", "A#/a.apk#1#2", SubmissionStat.SUBMIT));
        // This second insert of a1 is expected to replace the first row rather than add one: the
        // list ends with two rows, and a1 reads GOOD.
        datasource.insert(app("a1", "A#/a.apk#1#2", SubmissionStat.GOOD));
        App changed = app("b2", "B#/b.apk#1#2", SubmissionStat.MALICIOUS);
        changed.xmlReport = "<?xml version=\"1.0\"?><analysis/>";
        // update matches rows by md5 and returns the number changed: 1 for the stored b2, and 0
        // for zz, which was never inserted.
        assertEquals(1, datasource.update(changed));
        assertEquals(0, datasource.update(app("zz", null, SubmissionStat.GOOD)));
        datasource.insert(app("c3", null, SubmissionStat.RETRY));
        // delete also reports one row removed, which leaves a1 and b2.
        assertEquals(1, datasource.delete(app("c3", null, SubmissionStat.RETRY)));

        List<App> apps = datasource.getAllApps();
        assertEquals(2, apps.size());
        for (App app : apps) {
            // a1 carries GOOD from the replacing insert, and b2 carries MALICIOUS from the update.
            assertEquals(app.md5Hash.equals("a1") ? "GOOD" : "MALICIOUS", app.getStatus());
            assertEquals("task" + app.md5Hash, app.taskID);
        }
        // The stored hashes are expected joined by one space, with a1 first although b2 was
        // inserted earlier.
        assertEquals("a1 b2", datasource.getMD5Hashes());
        Map<String, String> footprints = datasource.getFootprintToMD5Map();
        assertEquals("a1", footprints.get("A#/a.apk#1#2"));
        assertEquals("b2", footprints.get("B#/b.apk#1#2"));
    }

    /** JOBS 25: raw reports become apps with statuses from their scores; files and DB are cleared. */
    @Test
    public void testManagerImportsDumpsAndClears() throws Exception {
        TestManager manager = TestSupport.inject(TestManager.class);
        // The test expects two apps in AppsCache after the import.
        manager.importXMLReports();
        AppsCache cache = TestSupport.inject(AppsCache.class);
        assertEquals(2, cache.getCache().size());
        // The trailing space is part of the expected label, so the lookup is expected to match the
        // imported label untrimmed.
        App quick = cache.getAppByName("Index Dot Me Quick ");
        // The status is expected to follow from the report's score (OBTRUSIVE here), with the md5
        // and a size of 512 KB taken from the report.
        assertEquals(SubmissionStat.OBTRUSIVE.name(), quick.getStatus());
        assertEquals("0cc175b9c0f1b6a831c399e269772661", quick.md5Hash);
        assertEquals(512, quick.fileSizeInKB);
        assertEquals(SubmissionStat.GOOD.name(), cache.getAppByName("Notes").getStatus());
        // After an import, getLoadedApps is expected to hand back a map equal to the cache.
        assertEquals(cache.getCache(), manager.getLoadedApps());

        manager.dumpAppMap(cache.getCache());
        // The dump goes to logs/apps.txt under the app's files directory.
        File dump = new File(TestSupport.context().getFilesDir(), "logs/apps.txt");
        List<String> lines = Files.readAllLines(dump.toPath());
        assertEquals("MD5 Hash;Application Label;Public Source Dir;Target SDK Verion;File Size in KB", lines.get(0));
        // The file holds one header line plus one line per cached app: 1 + 2 = 3.
        assertEquals(3, lines.size());

        // Opening the datasource first makes the database exist, so deleteDB can report true.
        TestSupport.inject(AppDatasource.class).open();
        assertTrue(manager.deleteDB());
        manager.deleteFilesDir();
        // The logs folder is removed, but the files directory itself still lists; listFiles is
        // non-null only for an existing directory.
        assertFalse(new File(TestSupport.context().getFilesDir(), "logs").exists());
        assertNotNull(TestSupport.context().getFilesDir().listFiles());
    }

    /** JOBS 25: without a cache, the installed apps are loaded, system apps included; an import replaces them. */
    @Test
    public void testManagerLoadsInstalledApps() throws Exception {
        TestSupport.installApp("org.example.notes", "Notes", TestSupport.sample("notes.apk"), 0);
        // 9 << 20 is 9,437,184 bytes, the same 9 MiB used for the too-big app in the start-up
        // test.
        TestSupport.installApp("org.example.maps", "Maps", null, 9 << 20);
        TestSupport.installApp("org.example.game", "Game", null, 9 << 20);
        TestManager manager = TestSupport.inject(TestManager.class);
        // With no import yet, the loaded apps come from the installed packages, and the same map
        // is expected to end up in the cache.
        Map<String, App> apps = manager.getLoadedApps();
        AppsCache cache = TestSupport.inject(AppsCache.class);
        // The notes app is keyed by the MD5 of the copied sample apk.
        assertEquals("Notes", apps.get("65b8f13b58e62d94604911d518fa1364").applicationLabel);
        assertEquals(apps, cache.getCache());
        assertEquals(SubmissionStat.FILE_TOO_BIG.name(), cache.getAppByName("Maps").getStatus());
        assertEquals(SubmissionStat.FILE_TOO_BIG.name(), cache.getAppByName("Game").getStatus());

        // An import is expected to replace the installed entries rather than merge with them: two
        // apps remain and Maps is gone.
        manager.importXMLReports();
        assertEquals(2, cache.getCache().size());
        assertNull(cache.getAppByName("Maps"));
    }
}

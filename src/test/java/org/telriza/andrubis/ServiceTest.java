/*
 * Runs AndrubisService under Robolectric against StandInServer, an HTTPS server on port 443 that
 * answers from stubs/data, with three sample APKs installed before each test. startService fills
 * AppsCache through SplashActivity the first time, then builds and creates a service whose
 * start-up hash query sets each app's status. Tests drive the service with onStartCommand intents,
 * switch the server's mode or upload score to force answers, and check the results in the cache,
 * in the SQLite file andrubis.db, in sent broadcasts and in started activities. Most checks wait
 * with TestSupport.idleUntil because the service's work finishes asynchronously.
 */
package org.telriza.andrubis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telriza.andrubis.cache.AppsCache;
import org.telriza.andrubis.db.AppDatasource;
import org.telriza.andrubis.model.App;
import org.telriza.andrubis.model.SubmissionStat;
import org.telriza.andrubis.security.SSLUtils;
import org.telriza.andrubis.service.AndrubisService;
import org.telriza.andrubis.utils.Utils;
import org.telriza.andrubis.xml.XMLParser;
import org.telriza.andrubis.model.report.Report;
import android.widget.TextView;

import standin.StandInServer;

/** The service's jobs against the analysis stand-in (JOBS 11 to 16). */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Tests set its mode and uploadScore to steer its answers, and read its received list to see
     * which requests came in.
     */
    private StandInServer server;
    private AppsCache cache;
    private String notesMd5;
    private String flashlightMd5;
    private String wallpaperMd5;

    /** Started in the sandbox, so that its SSLContext comes from the sandbox's providers. */
    @Before
    public void startStandIn() throws Exception {
        // Answers are served from files under stubs/data, on 443, the HTTPS port.
        server = new StandInServer(new File("stubs/data").toPath());
        server.start(443);
    }

    @Before
    public void installApps() throws Exception {
        // Each md5 is computed from what installApp returns, and it is then that app's key in both
        // the cache and the App table.
        notesMd5 = Utils.getMD5Hash(TestSupport.installApp("org.example.notes", "Notes",
                TestSupport.sample("notes.apk"), 0));
        flashlightMd5 = Utils.getMD5Hash(TestSupport.installApp("org.example.flashlight", "Flashlight",
                TestSupport.sample("flashlight.apk"), 0));
        wallpaperMd5 = Utils.getMD5Hash(TestSupport.installApp("org.example.wallpaper", "Wallpaper",
                TestSupport.sample("wallpaper.apk"), 0));
        // Injected after the installs; its cache stays null until the splash screen has loaded the
        // apps, which startService checks.
        cache = TestSupport.inject(AppsCache.class);
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** Loads the apps through the launcher, then starts the service as MainActivity does. */
    private AndrubisService startService() {
        // Only the first call loads the apps; later calls reuse the filled cache and just create a
        // new service instance.
        if (cache.getCache() == null) {
            SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
            TestSupport.idleUntil(splash::isFinishing);
            // Takes the splash screen's activity start off the queue so that it does not show up
            // in a test's own started-activity checks.
            shadowOf(splash).getNextStartedActivity();
        }
        return Robolectric.buildService(AndrubisService.class).create().get();
    }

    private String status(String md5) {
        return cache.getCache().get(md5).getStatus();
    }

    private Map<String, String> dbRows() {
        return dbRows("STATUS");
    }

    private Map<String, String> dbRows(String column) {
        Map<String, String> rows = new HashMap<String, String>();
        File path = TestSupport.context().getDatabasePath("andrubis.db");
        // Opens the app's database file read-only, and try-with-resources closes both the cursor
        // and the database after each read; column names the second selected column, such as
        // STATUS or TASKID.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor c = db.rawQuery("SELECT MD5, " + column + " FROM App", null)) {
            while (c.moveToNext()) {
                rows.put(c.getString(0), c.getString(1));
            }
        }
        return rows;
    }

    private boolean broadcastSent(String action) {
        // Scans every broadcast sent from the context so far, not only new ones, which is why one
        // test clears the list before a fresh check.
        for (Intent intent : shadowOf(TestSupport.context()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private void command(AndrubisService service, String command, String key, String value) {
        Intent intent = new Intent(TestSupport.context(), AndrubisService.class);
        intent.putExtra("COMMAND", command);
        if (key != null) {
            intent.putExtra(key, value);
        }
        // Calls onStartCommand on this instance directly instead of going through the context, so
        // the command runs on the service the test holds; the extra is skipped when key is null.
        service.onStartCommand(intent, 0, 2);
    }

    /** JOBS 11: statuses synced from the DB, verdicts of known apps, SUBMIT for unknown ones. */
    @Test
    public void startUpSyncsFromDbAndQueriesHashes() throws Exception {
        // The apps are loaded first so that the database exists, and then two rows are written:
        // one for an installed app with a stored report and OBTRUSIVE, and one for a hash that no
        // installed app has.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        TestSupport.idleUntil(splash::isFinishing);
        AppDatasource datasource = TestSupport.inject(AppDatasource.class);
        App stored = new App();
        stored.md5Hash = flashlightMd5;
        stored.xmlReport = new String(java.nio.file.Files.readAllBytes(
                new File("src/main/res/raw/report__index_dot_me_quick.xml").toPath()));
        stored.setStatus(SubmissionStat.OBTRUSIVE);
        datasource.insert(stored);
        App gone = new App();
        gone.md5Hash = "deadbeefdeadbeefdeadbeefdeadbeef";
        gone.setStatus(SubmissionStat.GOOD);
        datasource.insert(gone);

        startService();
        // Waits until the app unknown to the server has been written to the database as SUBMIT.
        TestSupport.idleUntil(() -> SubmissionStat.SUBMIT.name().equals(dbRows().get(wallpaperMd5)));

        // Notes gets NOTICEABLE from the hash query, flashlight keeps its stored OBTRUSIVE, and
        // the row of the uninstalled hash is removed from the database.
        assertEquals(SubmissionStat.NOTICEABLE.name(), status(notesMd5));
        assertEquals(SubmissionStat.OBTRUSIVE.name(), status(flashlightMd5));
        Map<String, String> rows = dbRows();
        assertEquals(SubmissionStat.NOTICEABLE.name(), rows.get(notesMd5));
        assertEquals(SubmissionStat.SUBMIT.name(), rows.get(wallpaperMd5));
        assertFalse(rows.containsKey("deadbeefdeadbeefdeadbeefdeadbeef"));
    }

    /** A refused login gives the invalid-credentials broadcast and RETRY rows. */
    @Test
    public void refusedLoginMarksAppsRetry() {
        // Every login is refused from the start, so the start-up query fails and the apps become
        // RETRY.
        server.mode = StandInServer.Mode.REFUSE_LOGIN;
        startService();
        TestSupport.idleUntil(() -> SubmissionStat.RETRY.name().equals(status(notesMd5)));
        assertTrue(broadcastSent("org.telriza.andrubis.INVALID_CREDENTIALS"));
    }

    /** JOBS 12: an uploaded APK ends with the verdict of its report, a non-APK with an error. */
    @Test
    public void submitStoresTheVerdictOfTheUpload() {
        // With an upload score of 6.0, the flashlight upload must end SUSPICIOUS, while the
        // wallpaper sample ends INCOMPATIBLE_API_LEVEL.
        server.uploadScore = 6.0;
        AndrubisService service = startService();
        // Submits only after the start-up query has marked flashlight SUBMIT, so that the query's
        // status does not overwrite the submission's.
        TestSupport.idleUntil(() -> SubmissionStat.SUBMIT.name().equals(status(flashlightMd5)));

        command(service, "COMMAND_SUBMIT", "KEY_MD5_HASH", flashlightMd5);
        command(service, "COMMAND_SUBMIT", "KEY_MD5_HASH", wallpaperMd5);
        TestSupport.idleUntil(() -> SubmissionStat.SUSPICIOUS.name().equals(status(flashlightMd5))
                && SubmissionStat.INCOMPATIBLE_API_LEVEL.name().equals(status(wallpaperMd5)));
        // The database is checked in a wait of its own, since it may be updated after the cache.
        TestSupport.idleUntil(() -> SubmissionStat.SUSPICIOUS.name().equals(dbRows().get(flashlightMd5)));
        assertTrue(cache.getCache().get(flashlightMd5).xmlReport.contains(flashlightMd5));
        // the stand-in's task id is "1" + md5
        assertEquals(flashlightMd5, cache.getCache().get(flashlightMd5).taskID);
        // The TASKID column holds the same value as the cache, which is the id without its leading
        // "1".
        assertEquals(flashlightMd5, dbRows("TASKID").get(flashlightMd5));
    }

    /** JOBS 12: a refused upload gives the invalid-credentials broadcast and RETRY. */
    @Test
    public void refusedUploadIsRetried() {
        AndrubisService service = startService();
        TestSupport.idleUntil(() -> SubmissionStat.SUBMIT.name().equals(status(flashlightMd5)));
        // The mode is switched only after start-up, so the hash query still succeeds and only the
        // upload is refused.
        server.mode = StandInServer.Mode.REFUSE_SUBMIT;
        command(service, "COMMAND_SUBMIT", "KEY_MD5_HASH", flashlightMd5);
        TestSupport.idleUntil(() -> SubmissionStat.RETRY.name().equals(status(flashlightMd5)));
        assertTrue(broadcastSent("org.telriza.andrubis.INVALID_CREDENTIALS"));
    }

    /** JOBS 12: a maintenance answer to an upload gives the maintenance broadcast and RETRY. */
    @Test
    public void maintenanceUploadIsRetried() {
        AndrubisService service = startService();
        TestSupport.idleUntil(() -> SubmissionStat.SUBMIT.name().equals(status(flashlightMd5)));
        // A maintenance answer must be reported as maintenance only, without a submission-error
        // broadcast as well.
        server.mode = StandInServer.Mode.MAINTENANCE;
        command(service, "COMMAND_SUBMIT", "KEY_MD5_HASH", flashlightMd5);
        TestSupport.idleUntil(() -> SubmissionStat.RETRY.name().equals(status(flashlightMd5)));
        assertTrue(broadcastSent("org.telriza.andrubis.MAINTENANCE"));
        assertFalse(broadcastSent("org.telriza.andrubis.SUBMISSION_ERROR"));
    }

    /** JOBS 11: excessive usage during the hash query gives its broadcast and RETRY rows. */
    @Test
    public void excessiveUsageRetriesTheQuery() {
        // Here the failure hits the start-up hash query, so every app, including one the server
        // knows, ends RETRY.
        server.mode = StandInServer.Mode.EXCESSIVE_USAGE;
        startService();
        TestSupport.idleUntil(() -> SubmissionStat.RETRY.name().equals(status(wallpaperMd5)));
        assertTrue(broadcastSent("org.telriza.andrubis.EXCESSIVE_USAGE_INTENT"));
        assertEquals(SubmissionStat.RETRY.name(), status(notesMd5));
    }

    /** JOBS 13: submit-all submits every SUBMIT and RETRY app. */
    @Test
    public void submitAllSubmitsEveryOpenApp() {
        // A score of 9.5 gives MALICIOUS; wallpaper is moved to RETRY so that submit-all covers
        // both SUBMIT and RETRY apps, while the NOTICEABLE notes app is left as it was.
        server.uploadScore = 9.5;
        AndrubisService service = startService();
        TestSupport.idleUntil(() -> SubmissionStat.SUBMIT.name().equals(status(flashlightMd5)));
        cache.getCache().get(wallpaperMd5).setStatus(SubmissionStat.RETRY);

        command(service, "COMMAND_SUBMIT_ALL", null, null);
        TestSupport.idleUntil(() -> SubmissionStat.MALICIOUS.name().equals(status(flashlightMd5))
                && SubmissionStat.INCOMPATIBLE_API_LEVEL.name().equals(status(wallpaperMd5)));
        assertEquals(SubmissionStat.NOTICEABLE.name(), status(notesMd5));
    }

    /** JOBS 14: opening the web report logs in and sends a VIEW intent for the task's page. */
    @Test
    public void openWebReportLogsInAndOpensTheBrowser() {
        AndrubisService service = startService();
        TestSupport.idleUntil(() -> SubmissionStat.NOTICEABLE.name().equals(status(notesMd5)));
        String taskId = cache.getCache().get(notesMd5).taskID;
        assertEquals(notesMd5, taskId);
        // Clears the request log so that the login check below sees only requests made for this
        // command.
        server.received.clear();

        command(service, "COMMAND_OPEN_WEB_REPORT", "KEY_TASK_ID", taskId);
        TestSupport.idleUntil(() -> shadowOf(TestSupport.context()).peekNextStartedActivity() != null);
        Intent view = shadowOf(TestSupport.context()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The browser URL carries the full id with its leading "1", unlike the taskID kept in the
        // cache.
        assertEquals("https://sandbox.example?action=result&task_id=1" + notesMd5, view.getDataString());
        assertTrue(server.received.contains("login"));
    }

    /** JOBS 15 and 16: the certificate and the client id are stored on first use and reused. */
    @Test
    public void certificateAndClientIdAreKeptAcrossStarts() throws Exception {
        startService();
        TestSupport.idleUntil(() -> SubmissionStat.NOTICEABLE.name().equals(status(notesMd5)));
        // After the first connection, the certificates file exists and config.properties holds a
        // client id with the app's prefix.
        File certificates = TestSupport.context().getFileStreamPath(SSLUtils.CERTIFICATES_FILE);
        assertTrue(certificates.exists());
        String id = clientId();
        assertTrue(id.startsWith("Andrubis+"));
        server.received.clear();
        // A second start on the same cache creates a new service without reloading the apps.
        startService();
        // the query's own report and the main query are answered, and it has set its statuses
        TestSupport.idleUntil(() -> server.received.stream().filter("hashquery"::equals).count() == 2
                && SubmissionStat.SUBMIT.name().equals(status(flashlightMd5)));

        // a second start uses the stored certificate: here it is replaced with one the
        // stand-in does not hold, so the connection is refused and the apps are retried
        java.security.KeyStore cacerts = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        // The first entry of the JDK's default trust store serves as the unrelated certificate and
        // is saved through SSLUtils in place of the one stored earlier.
        try (FileInputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            cacerts.load(in, null);
        }
        java.security.cert.X509Certificate other = (java.security.cert.X509Certificate) cacerts
                .getCertificate(cacerts.aliases().nextElement());
        SSLUtils.storeCertificates(TestSupport.context(), java.util.Collections.singletonList(other));
        // Earlier broadcasts are cleared so that the connection-aborted check sees only what this
        // start sends.
        shadowOf(TestSupport.context()).clearBroadcastIntents();
        startService();
        // Flashlight is put in CHECKING so that the failed connection can be seen turning it
        // RETRY.
        cache.getCache().get(flashlightMd5).setStatus(SubmissionStat.CHECKING);
        TestSupport.idleUntil(() -> SubmissionStat.RETRY.name().equals(status(flashlightMd5)));
        assertTrue(broadcastSent("org.telriza.andrubis.CONNECTION_ABORTED_INTENT"));
        // The client id is the same after all three starts.
        assertEquals(id, clientId());
    }

    /** Opens the URL tab of a report and hands its safe-browsing request to the service. */
    private String urlTab(AndrubisService service, java.util.List<String> urls, int checkedUrl, int[] color) {
        // Builds a report from notes.xml with its URL list replaced, opens the details screen, and
        // hands the lookup start made by the URL tab straight to the given service; it returns the
        // status text once it no longer ends in "request sent", and passes the checked row's
        // colour back through color[0].
        Report report = XMLParser.getReport(readFile("stubs/data/reports/notes.xml"));
        report.staticAnalysis.urls = urls;
        Intent intent = new Intent(TestSupport.context(), DetailsFragmentActivity.class).putExtra("KEY_REPORT", report);
        DetailsFragmentActivity activity = Robolectric.buildActivity(DetailsFragmentActivity.class, intent).setup().get();
        // Tab index 3 is the URL tab, and selecting it starts the lookup command.
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(3));
        TestSupport.idleUntil(() -> shadowOf(TestSupport.context()).peekNextStartedService() != null);
        Intent lookup = shadowOf(TestSupport.context()).getNextStartedService();
        assertEquals("COMMAND_GOOGLE_SAFE_BROWSING", lookup.getStringExtra("COMMAND"));
        service.onStartCommand(lookup, 0, 3);
        TextView status = (TextView) activity.findViewById(R.id.google_safe_browsing_status);
        TestSupport.idleUntil(() -> !status.getText().toString().endsWith("request sent"));
        android.view.ViewGroup rows = (android.view.ViewGroup) activity.findViewById(R.id.url_lin_layout);
        // The rows of url_lin_layout follow the order of urls, so checkedUrl picks the URL whose
        // colour is read.
        color[0] = ((TextView) rows.getChildAt(checkedUrl)).getCurrentTextColor();
        return status.getText().toString();
    }

    /** JOBS 20: listed URLs are coloured by verdict; the status line follows the answer. */
    @Test
    public void urlTabColoursListedUrls() {
        AndrubisService service = startService();
        TestSupport.idleUntil(() -> SubmissionStat.NOTICEABLE.name().equals(status(notesMd5)));
        int[] color = new int[1];
        // Only the second URL is listed, so the status reports listed URLs and that row is red; a
        // list holding only the first URL gives the no-URL status and a colour other than red.
        String status = urlTab(service, java.util.Arrays.asList("http://notes.example.org/sync",
                "http://malware.example.net/payload"), 1, color);
        assertEquals("Status: some URLs are listed", status);
        assertEquals(TestSupport.context().getResources().getColor(R.color.red), color[0]);
        status = urlTab(service, java.util.Arrays.asList("http://notes.example.org/sync"), 0, color);
        assertEquals("Status: no URL is listed", status);
        assertNotEquals(TestSupport.context().getResources().getColor(R.color.red), color[0]);
    }

    /**
     * Turns an IOException into an AssertionError so that callers need no throws clause.
     */
    private static String readFile(String path) {
        try {
            return new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private String clientId() throws Exception {
        Properties properties = new Properties();
        // Reads the id property from the app's private config.properties file.
        try (FileInputStream in = TestSupport.context().openFileInput("config.properties")) {
            properties.load(in);
        }
        return properties.getProperty("id");
    }
}

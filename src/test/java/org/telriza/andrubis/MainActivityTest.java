/*
 * Drives MainActivity under Robolectric against an AppsCache that is filled with four apps before
 * each test, then checks the list rows, the options menu, the dialogs raised by broadcasts and the
 * service commands the screen starts. fillCache seeds one SUBMIT app, one ANALYZING app and two
 * GOOD apps, and the two GOOD apps share a report with score 2.5; start must run after it so the
 * list is built from those entries. Service commands are read back by draining the shadow
 * context's started-service queue, so a test calls lastCommand once to clear older starts before
 * the action it checks. Connectivity is switched through ConnectivityManager's shadow, and dialogs
 * are read from the latest shadowed AlertDialog.
 */
package org.telriza.andrubis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.widget.SearchView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.telriza.andrubis.cache.AppsCache;
import org.telriza.andrubis.model.App;
import org.telriza.andrubis.model.SubmissionStat;
import org.telriza.andrubis.model.report.Report;

/** The main list's jobs (JOBS 3 to 10) through MainActivity, its adapter and its receivers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The instance returned by TestSupport.inject; tests read and change app statuses through it
     * and expect the activity to see the same entries.
     */
    private AppsCache cache;
    private MainActivity activity;
    private ListView list;

    @Before
    public void fillCache() {
        // Keys in the map are the md5 strings, so later lookups such as get("md5mango") use the
        // same text.
        cache = TestSupport.inject(AppsCache.class);
        Map<String, App> apps = new HashMap<String, App>();
        apps.put("md5mango", app("Mango", "md5mango", SubmissionStat.SUBMIT, null));
        apps.put("md5melon", app("Melon", "md5melon", SubmissionStat.ANALYZING, null));
        // A minimal report holds an analysis element with md5 and file size plus one rating;
        // because both GOOD rows carry it, any report opened from them has md5 md5kiwi and score
        // 2.5.
        String xml = "<?xml version=\"1.0\"?><analysis md5=\"md5kiwi\" file-size=\"2048\">"
                + "<rating score=\"2.5\" model_version=\"2014-01-15\"/></analysis>";
        apps.put("md5kiwi", app("Kiwi", "md5kiwi", SubmissionStat.GOOD, xml));
        // Labelled with the app's own name, which the easter-egg test expects to open
        // EasterEggLiteActivity instead of the report.
        apps.put("md5own", app("Andrubis", "md5own", SubmissionStat.GOOD, xml));
        cache.updateCache(apps);
    }

    /**
     * The status goes in through setStatus, and getStatus later returns it as the enum's name
     * string, which is why the tests compare against SubmissionStat.X.name().
     */
    private static App app(String label, String md5, SubmissionStat stat, String xml) {
        App app = new App();
        app.applicationLabel = label;
        app.md5Hash = md5;
        app.xmlReport = xml;
        app.setStatus(stat);
        return app;
    }

    private void start() {
        // Runs the full create, start, resume and visible lifecycle so the list view and its
        // adapter exist before any row is looked up.
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        list = (ListView) activity.findViewById(R.id.list);
        // The condition is true from the start, so this only gives already queued main-thread work
        // a chance to run.
        TestSupport.idleUntil(() -> true);
    }

    /**
     * A fresh MenuBuilder is filled by the activity on each call; the tests rely on item order,
     * with 0 as the search box, 1 as submit all and 2 as about.
     */
    private MenuBuilder menu() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Finds the position by label and inflates a new row view with no recycled view, so the texts
     * reflect the adapter's current data and clicks reach whatever listener getView set; if no row
     * has the label, the test fails.
     */
    private View row(String label) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (label.equals(((App) adapter.getItem(i)).applicationLabel)) {
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The last service command sent, or null. */
    private Intent lastCommand() {
        Intent command = null;
        // Drains the whole queue and keeps only the last intent that carries a COMMAND extra;
        // because draining empties the queue, a second call right after returns null unless
        // something new was started.
        for (Intent i; (i = shadowOf(TestSupport.context()).getNextStartedService()) != null;) {
            if (i.hasExtra("COMMAND")) {
                command = i;
            }
        }
        return command;
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) TestSupport.context()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // One NetworkInfo, either connected or disconnected, is used for both the mobile entry and
        // the active network, so code that asks either question gets the same answer.
        NetworkInfo info = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        // Titles and messages are looked up inside the dialog through ids from
        // org.telriza.external.R.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** JOBS 3: typing in the SearchView filters the rows by label. */
    @Test
    public void searchFiltersRowsByLabel() {
        start();
        // Item 0's action view is the search box; setQuery with submit false filters as the user
        // types, without a submit.
        SearchView searchView = (SearchView) menu().getItem(0).getActionView();
        searchView.setQuery("ME", false);
        // Filtering finishes asynchronously, so the test waits for the count; "ME" leaves only
        // Melon, which shows that matching ignores case.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Melon", ((App) list.getAdapter().getItem(0)).applicationLabel);
        searchView.setQuery("", false);
        // An empty query brings all four rows back.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 4);
    }

    /** JOBS 4: the submit-all dialog's left button sends COMMAND_SUBMIT_ALL; offline, the not-online dialog. */
    @Test
    public void submitAllDialogStartsTheService() {
        start();
        ((MenuItemImpl) menu().getItem(1)).invoke();
        AlertDialog dialog = latestDialog();
        assertEquals("Submit all", text(dialog, org.telriza.external.R.id.alertTitle));
        // Clears earlier service starts so that the read after the click sees only the dialog's
        // command.
        lastCommand();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleUntil(() -> true);
        assertEquals("COMMAND_SUBMIT_ALL", lastCommand().getStringExtra("COMMAND"));

        // Offline, the same button leads to the mass-submission Wi-Fi message dialog, and no
        // command is started.
        setOnline(false);
        ((MenuItemImpl) menu().getItem(1)).invoke();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleUntil(() -> text(latestDialog(), org.telriza.external.R.id.message)
                .equals(activity.getString(R.string.alert_dialog_wifi_mass_submission_message)));
        assertNull(lastCommand());
    }

    /** JOBS 5: the About item opens AboutActivity. */
    @Test
    public void aboutItemOpensAboutActivity() {
        start();
        ((MenuItemImpl) menu().getItem(2)).invoke();
        // The menu item's start is read from the queue without idling first.
        Intent intent = shadowOf(TestSupport.context()).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** JOBS 6: clicking a SUBMIT row marks it ANALYZING and submits it; offline, a dialog instead. */
    @Test
    public void submitRowClickSubmitsTheApp() {
        start();
        // Empties the started-service queue before the click.
        lastCommand();
        row("Mango").performClick();
        // The click changes Mango's cached status to ANALYZING; the test waits for that before it
        // reads the command.
        TestSupport.idleUntil(() -> SubmissionStat.ANALYZING.name().equals(cache.getCache().get("md5mango").getStatus()));
        Intent command = lastCommand();
        assertEquals("COMMAND_SUBMIT", command.getStringExtra("COMMAND"));
        assertEquals("md5mango", command.getStringExtra("KEY_MD5_HASH"));

        // Set to RETRY directly so that the row takes the submit path again, this time offline.
        cache.getCache().get("md5mango").setStatus(SubmissionStat.RETRY);
        setOnline(false);
        row("Mango").performClick();
        TestSupport.idleUntil(() -> latestDialog() != null && latestDialog().isShowing()
                && text(latestDialog(), org.telriza.external.R.id.message)
                        .equals(activity.getString(R.string.alert_dialog_wifi_submission_message)));
        // Offline, the status stays as it was and no service command is started.
        assertEquals(SubmissionStat.RETRY.name(), cache.getCache().get("md5mango").getStatus());
        assertNull(lastCommand());
    }

    /** JOBS 7: a verdict row opens the report; the app's own row opens the easter egg. */
    @Test
    public void verdictRowOpensDetailsAndOwnRowOpensEasterEgg() {
        start();
        row("Kiwi").performClick();
        // Peeks until an activity start shows up, without taking it off the queue, then takes it
        // on the next line.
        TestSupport.idleUntil(() -> shadowOf(TestSupport.context()).peekNextStartedActivity() != null);
        Intent details = shadowOf(TestSupport.context()).getNextStartedActivity();
        assertEquals(DetailsFragmentActivity.class.getName(), details.getComponent().getClassName());
        // The report arrives as a parcelable extra, and its md5 and score match the XML given in
        // fillCache.
        Report report = details.getParcelableExtra("KEY_REPORT");
        assertEquals("md5kiwi", report.analysis.md5);
        assertEquals(2.5, report.rating.score, 0);

        row("Andrubis").performClick();
        TestSupport.idleUntil(() -> shadowOf(TestSupport.context()).peekNextStartedActivity() != null);
        assertEquals(EasterEggLiteActivity.class.getName(),
                shadowOf(TestSupport.context()).getNextStartedActivity().getComponent().getClassName());
    }

    /** JOBS 8: each broadcast action shows its dialog, whose buttons work. */
    @Test
    public void broadcastsShowTheirDialogs() {
        start();
        // Each pair holds a broadcast action and the title its dialog must show.
        String[][] expected = {
            { "org.telriza.andrubis.INVALID_CERTIFICATE_INTENT", "Invalid certificate" },
            { "org.telriza.andrubis.CONNECTION_ABORTED_INTENT", "Connection aborted" },
            { "org.telriza.andrubis.NO_CONNECTION_INTENT", "No connection" },
            { "org.telriza.andrubis.EXCESSIVE_USAGE_INTENT", "Excessive usage" },
            { "org.telriza.andrubis.INVALID_CREDENTIALS", "Invalid credentials" },
            { "org.telriza.andrubis.MAINTENANCE", "Maintenance" },
            { "org.telriza.andrubis.NO_WIFI_AVAILABLE", "Wi-Fi disabled" },
            { "org.telriza.andrubis.SUBMISSION_ERROR", "Submission error" } };
        for (String[] pair : expected) {
            activity.sendBroadcast(new Intent(pair[0]));
            TestSupport.idleUntil(() -> latestDialog() != null && latestDialog().isShowing());
            AlertDialog dialog = latestDialog();
            assertEquals(pair[1], text(dialog, org.telriza.external.R.id.alertTitle));
            // The positive button must act and then close the dialog before the next broadcast, so
            // latestDialog always refers to the dialog just raised.
            assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
            TestSupport.idleUntil(() -> !dialog.isShowing());
        }

        // With Wi-Fi switched off, the negative button of the Wi-Fi dialog must turn it back on.
        WifiManager wifi = (WifiManager) TestSupport.context().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        activity.sendBroadcast(new Intent("org.telriza.andrubis.NO_WIFI_AVAILABLE"));
        TestSupport.idleUntil(() -> latestDialog().isShowing());
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleUntil(wifi::isWifiEnabled);

        // The negative button of the invalid-certificate dialog starts a chooser around a mail
        // intent; the test checks only the first recipient.
        activity.sendBroadcast(new Intent("org.telriza.andrubis.INVALID_CERTIFICATE_INTENT"));
        TestSupport.idleUntil(() -> latestDialog().isShowing());
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleUntil(() -> shadowOf(TestSupport.context()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(TestSupport.context()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** JOBS 8: after the first main screen is gone, the invalid-credentials dialog belongs to the new one. */
    @Test
    public void credentialsDialogBelongsToTheCurrentScreen() {
        // A first activity is run through its whole lifecycle and destroyed before the one under
        // test is started.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        start();
        activity.sendBroadcast(new Intent("org.telriza.andrubis.INVALID_CREDENTIALS"));
        TestSupport.idleUntil(() -> latestDialog() != null && latestDialog().isShowing());
        Context context = latestDialog().getContext();
        // A dialog's context can wrap the activity, for example in a theme wrapper, so the loop
        // unwraps base contexts until it reaches the current activity or something that is not a
        // wrapper.
        while (context != activity && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        assertSame(activity, context);
    }

    /** JOBS 9: back online starts a hash query; going offline turns ANALYZING rows RETRY. */
    @Test
    public void networkChangesQueryOrRetry() {
        start();
        lastCommand();
        // With the network left as Robolectric provides it, a connectivity change starts a hash
        // query.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idleUntil(() -> true);
        assertEquals("COMMAND_HASH_QUERY", lastCommand().getStringExtra("COMMAND"));

        // Offline, only the ANALYZING row, Melon, turns RETRY, while the SUBMIT row Mango keeps
        // its status.
        setOnline(false);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idleUntil(() -> SubmissionStat.RETRY.name().equals(cache.getCache().get("md5melon").getStatus()));
        assertEquals(SubmissionStat.SUBMIT.name(), cache.getCache().get("md5mango").getStatus());
    }

    /** JOBS 9: resuming offline shows the offline dialog once and retries rows in progress. */
    @Test
    public void resumeOfflineShowsDialogOnceAndRetries() {
        // Offline, with Mango in CHECKING before the activity exists; on resume, both the CHECKING
        // row and the ANALYZING row must become RETRY, and the offline dialog shows.
        setOnline(false);
        cache.getCache().get("md5mango").setStatus(SubmissionStat.CHECKING);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(SubmissionStat.RETRY.name(), cache.getCache().get("md5mango").getStatus());
        assertEquals(SubmissionStat.RETRY.name(), cache.getCache().get("md5melon").getStatus());
        dialog.dismiss();
        // A second pause and resume must not raise a new dialog: latestDialog is still the
        // dismissed one, and it stays hidden.
        controller.pause().resume();
        assertEquals(dialog, latestDialog());
        assertFalse(dialog.isShowing());
    }

    /** JOBS 10: a tracking broadcast shows queue length and time left on its row. */
    @Test
    public void trackingBroadcastShowsQueueOnTheRow() {
        start();
        Intent tracking = new Intent("org.telriza.andrubis.SUBMISSION_TRACKING_INTENT");
        // INFO_AVAILABLE with 3 jobs and 150000 ms, which is 2.5 minutes, must read "~3 minutes (3
        // jobs in queue)" on Melon's row.
        tracking.putExtra("KEY_SUBMISSION_TRACKING_STATE", "INFO_AVAILABLE");
        tracking.putExtra("KEY_MD5_HASH", "md5melon");
        tracking.putExtra("KEY_JOBS_IN_QUEUE", 3);
        tracking.putExtra("KEY_ESTIMATED_TIME_IN_MS", 150000L);
        activity.sendBroadcast(tracking);
        TestSupport.idleUntil(() -> true);
        TextView info = (TextView) row("Melon").findViewById(R.id.app_jobs_in_queue);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("~3 minutes (3 jobs in queue)", info.getText().toString());

        // The same intent sent again with state TIMEOUT replaces the row text with Timeout.
        tracking.putExtra("KEY_SUBMISSION_TRACKING_STATE", "TIMEOUT");
        activity.sendBroadcast(tracking);
        TestSupport.idleUntil(() -> true);
        assertEquals("Timeout", ((TextView) row("Melon").findViewById(R.id.app_jobs_in_queue)).getText().toString());
    }
}

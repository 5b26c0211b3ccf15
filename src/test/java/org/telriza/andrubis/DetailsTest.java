/*
 * Robolectric tests open DetailsFragmentActivity with a report extra, select tabs by index and
 * inspect the views and adapters each fragment built. Reports come either from XML imported
 * through TestManager and looked up in AppsCache by label, or from a bare Report with a NaN score
 * whose md5 matches an App cached as incompatible. The helpers flatten a view tree into
 * newline-joined text, so a whole row can be compared as one string, and read the HTML last loaded
 * into the overview WebView. The URL tab is tested for a verdict that arrives after its view was
 * rebuilt and for the offline path.
 */
package org.telriza.andrubis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telriza.andrubis.cache.AppsCache;
import org.telriza.andrubis.fragment.TestManager;
import org.telriza.andrubis.model.App;
import org.telriza.andrubis.model.SubmissionStat;
import org.telriza.andrubis.model.report.Report;
import org.telriza.andrubis.model.report.dyn.FileOperation;
import org.telriza.andrubis.model.report.stat.BroadcastReceiver;
import org.telriza.andrubis.xml.XMLParser;

/** The report screen's tabs (JOBS 17 to 19). */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    private DetailsFragmentActivity open(Report report) {
        Intent intent = new Intent(TestSupport.context(), DetailsFragmentActivity.class);
        // The literal has to match AndrubisIntent.CommandKey.KEY_REPORT, which the activity reads.
        intent.putExtra("KEY_REPORT", report);
        // setup() takes the activity through create, start and resume until it is visible, so the
        // first tab's fragment already exists.
        DetailsFragmentActivity activity = Robolectric.buildActivity(DetailsFragmentActivity.class, intent)
                .setup().get();
        // The condition passed is already true.
        TestSupport.idleUntil(() -> true);
        return activity;
    }

    private static void selectTab(DetailsFragmentActivity activity, int index) {
        // Selecting a tab goes through TabListener, which detaches the fragment that was showing
        // and attaches or adds the chosen one.
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(index));
        TestSupport.idleUntil(() -> true);
    }

    private static String loaded(DetailsFragmentActivity activity) {
        WebView result = (WebView) activity.findViewById(R.id.overview_result_text);
        // This works only if the overview fills its WebView with loadDataWithBaseURL, because that
        // is the call the shadow records.
        return shadowOf(result).getLastLoadDataWithBaseURL().data;
    }

    /**
     * A TextView gives its text with no newline, a ViewGroup gives each child's text followed by a
     * newline, and any other view gives "". A row of TextViews "a" and "b" gives "a\nb\n", while a
     * group header that is a single TextView gives its text with no newline.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        // The type check sits in the loop condition, so views that are not groups skip the loop
        // and give "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
        }
        return sb.toString();
    }

    private Report importedReport(String label) {
        TestSupport.inject(TestManager.class).importXMLReports();
        // getAppByName must find the label among the imported apps; otherwise app is null and the
        // next line throws.
        App app = TestSupport.inject(AppsCache.class).getAppByName(label);
        return XMLParser.getReport(app.xmlReport);
    }

    /** JOBS 17, 18, 19: overview verdict and bar, static and dynamic groups with their rows. */
    @Test
    public void tabsShowTheReport() {
        Report report = importedReport("Index Dot Me Quick ");
        BroadcastReceiver receiver = new BroadcastReceiver();
        receiver.name = "org.example.SmsReceiver";
        // The extra receiver is added after parsing, so group 2 shows the parsed receiver at row 0
        // and this one at row 1.
        report.staticAnalysis.broadcastReceivers.add(receiver);
        FileOperation write = new FileOperation();
        write.type = FileOperation.OperationType.WRITE;
        write.path = "/sdcard/cache.bin";
        report.dynamicAnalysis.fileOperations.add(write);
        DetailsFragmentActivity activity = open(report);

        assertEquals("Index Dot Me Quick ", ((TextView) activity.findViewById(R.id.overview_app_name)).getText().toString());
        assertTrue(loaded(activity).contains("The app is obtrusive, with a score of 8.5."));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.overview_seekbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A score of 8.5 shows as progress 85, so the bar is the score multiplied by 10.
        assertEquals(85, bar.getProgress());
        assertTrue(((TextView) activity.findViewById(R.id.overview_additional_info_filesize)).getText().toString()
                .endsWith("512 kB"));

        selectTab(activity, 1);
        ExpandableListView staticList = (ExpandableListView) activity.findViewById(R.id.stat_exp_list);
        ExpandableListAdapter adapter = staticList.getExpandableListAdapter();
        // There are three static groups: permissions at index 0 and broadcast receivers at index
        // 2.
        assertEquals(3, adapter.getGroupCount());
        assertEquals("Required permissions", texts(adapter.getGroupView(0, false, null, staticList)));
        assertEquals("android.permission.INTERNET\n", texts(adapter.getChildView(0, 0, false, null, staticList)));
        View receiverRow = adapter.getChildView(2, 0, false, null, staticList);
        assertEquals("org.example.BootReceiver\nandroid.intent.action.BOOT_COMPLETED\n", texts(receiverRow));
        // receiverRow is passed back as the recycled view. The second receiver has no filter, so
        // the check makes sure no filter text from the first row remains.
        assertEquals("org.example.SmsReceiver\n", texts(adapter.getChildView(2, 1, false, receiverRow, staticList)));

        selectTab(activity, 2);
        ExpandableListView dynamicList = (ExpandableListView) activity.findViewById(R.id.dyn_exp_list);
        adapter = dynamicList.getExpandableListAdapter();
        // There are seven dynamic groups; file operations are at index 0, SMS at 2, and the group
        // holding the leaked host at 3.
        assertEquals(7, adapter.getGroupCount());
        assertEquals("SMS", texts(adapter.getGroupView(2, false, null, dynamicList)));
        assertTrue(texts(adapter.getChildView(2, 0, false, null, dynamicList)).contains("90090"));
        assertTrue(texts(adapter.getChildView(3, 0, false, null, dynamicList)).contains("leak.example.com"));
        View writeRow = adapter.getChildView(0, 0, false, null, dynamicList);
        // This is the same check for a recycled row, this time with the file-operation row.
        assertEquals("/sdcard/cache.bin\n", texts(adapter.getChildView(0, 1, false, writeRow, dynamicList)));
    }

    /** JOBS 17, 18, 19: a report without a score shows the error texts. */
    @Test
    public void reportWithoutScoreShowsErrors() {
        App app = new App();
        app.applicationLabel = "Wallpaper";
        app.md5Hash = "f0a86393028eec6bc4a93b7dfed85333";
        app.xmlReport = "Error - No Executable File";
        app.setStatus(SubmissionStat.INCOMPATIBLE_API_LEVEL);
        TestSupport.inject(AppsCache.class).updateCache(Collections.singletonMap(app.md5Hash, app));
        Report report = new Report();
        // A NaN score takes the no-rating path, which hides the seek bar and shows error texts.
        report.rating.score = Double.NaN;
        report.analysis.md5 = app.md5Hash;

        DetailsFragmentActivity activity = open(report);
        assertEquals("The app could not be analyzed. The file is not a compatible APK.", loaded(activity)
                .replaceAll(".*<body[^>]*>(.*)</body>.*", "$1"));
        assertEquals(View.GONE, activity.findViewById(R.id.overview_seekbar).getVisibility());
        selectTab(activity, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stat_exp_error).getVisibility());
        selectTab(activity, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dyn_exp_error).getVisibility());
    }

    /** JOBS 20: a verdict that arrives after the tab's view was rebuilt colours the shown URL. */
    @Test
    public void urlTabColoursRebuiltRows() {
        DetailsFragmentActivity activity = open(importedReport("Index Dot Me Quick "));
        // Selecting 3, 0 and then 3 detaches and re-attaches the URL fragment, so its view is
        // rebuilt before the verdict arrives.
        selectTab(activity, 3);
        selectTab(activity, 0);
        selectTab(activity, 3);
        Intent verdict = new Intent("org.telriza.andrubis.GOOGLE_SAFE_BROWSING_INTENT");
        verdict.putExtra("KEY_URL_LIST_STATUS_CODE", 200);
        // The three lines match the three URL rows in order, so only the second row, at index 1,
        // should turn red.
        verdict.putExtra("KEY_URL_LIST_ANALYSIS", "ok\nmalware\nok");
        activity.sendBroadcast(verdict);
        TestSupport.idleUntil(() -> true);
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.url_lin_layout);
        assertEquals("http://malware.example.net/payload", ((TextView) rows.getChildAt(1)).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.red), ((TextView) rows.getChildAt(1)).getCurrentTextColor());
    }

    /** JOBS 20: offline, the URL tab says so and sends the not-online broadcast instead of a lookup. */
    @Test
    public void urlTabOffline() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) TestSupport.context()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Removing the mobile network entry leaves the app's connectivity check with no
        // connection.
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, null);
        DetailsFragmentActivity activity = open(importedReport("Index Dot Me Quick "));
        selectTab(activity, 3);
        assertEquals("Status: offline, the URLs cannot be checked",
                ((TextView) activity.findViewById(R.id.google_safe_browsing_status)).getText().toString());
        // All three URL rows are still listed even though none can be checked.
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.url_lin_layout)).getChildCount());
        Intent broadcast = shadowOf(TestSupport.context()).getBroadcastIntents().get(0);
        assertEquals("GOOGLE_SAFE_BROWSING", broadcast.getStringExtra("KEY_ONLINE_OPERATION"));
        // No service was started, which shows that no lookup was attempted.
        assertEquals(null, shadowOf(TestSupport.context()).getNextStartedService());
    }
}

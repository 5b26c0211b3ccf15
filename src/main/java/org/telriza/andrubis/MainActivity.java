/*
 * Shows the apps held by the injected cache as a sorted, searchable list and turns background
 * broadcasts into dialogs. onCreate copies the cache into the adapter, attaches a cache listener
 * and registers three broadcast receivers; onPostCreate then starts AndrubisService. The online
 * and dialogShown flags are shared by onResume and the receivers. They decide whether an offline
 * or aborted-connection dialog appears and when apps still in progress are set to RETRY. The
 * action bar filters the list through the adapter and also opens a submit-all dialog and the About
 * provider.
 */
package org.telriza.andrubis;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telriza.andrubis.actionprovider.AboutActionProvider;
import org.telriza.andrubis.adapter.ListViewAdapter;
import org.telriza.andrubis.cache.AppsCache;
import org.telriza.andrubis.cache.AppsCacheListener;
import org.telriza.andrubis.dialog.DialogManager;
import org.telriza.andrubis.intent.AndrubisIntent;
import org.telriza.andrubis.model.App;
import org.telriza.andrubis.model.SubmissionStat;
import org.telriza.andrubis.service.AndrubisService;
import org.telriza.andrubis.utils.UIUtils;
import org.telriza.andrubis.utils.Utils;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_main)
public class MainActivity extends RoboSherlockActivity implements SearchView.OnQueryTextListener {

    @InjectView(R.id.list)
    private ListView list;
    @InjectResource(R.string.menu_search_text)
    private String queryHintTxt;
    @Inject
    private ListViewAdapter adapter;
    @Inject
    private AppsCache cache;
    @Inject
    private DialogManager dialogManager;

    /**
     * True when the last check, in onResume or NetworkStateChangedReceiver, found a connection
     * usable for hash queries.
     */
    private AtomicBoolean online = new AtomicBoolean(false);
    /**
     * Set once an offline or aborted-connection dialog has been shown, so onResume does not show
     * the offline dialog again. Only NetworkStateChangedReceiver resets it, when a connection
     * comes back.
     */
    private AtomicBoolean dialogShown = new AtomicBoolean(false);

    private BroadcastReceiver alarmBroadcastReceiver;
    private BroadcastReceiver networkStateChangedReceiver;
    private BroadcastReceiver submissionTrackingBroadcastReceiver;

    private AppComparator comparator;
    private AppsCacheListener listener;
    private AndrubisApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (AndrubisApplication) getApplicationContext();
        application.setCurrentActivity(this);

        comparator = new AppComparator();
        listener = new AppsCacheListenerImpl();

        // Setup the list adapter and listview
        cache.setAppsCacheListener(listener);
        // The listener is attached before this snapshot is taken. values() is copied through an
        // array into a LinkedList, so sorting reorders only the copy and not the cache's map.
        Collection<App> values = cache.getCache().values();
        List<App> asList = new LinkedList<App>(Arrays.asList(values.toArray(new App[values.size()])));
        // Sorted by label with AppComparator before the adapter receives the apps, so the list
        // starts in alphabetical order.
        Collections.sort(asList, comparator);
        adapter.addObjects(asList);
        list.setAdapter(adapter);

        // Each of the three receivers registered here is unregistered in onDestroy, so a new
        // receiver needs a matching unregisterReceiver there. Any action added to this filter also
        // needs a branch in AlarmBroadcastReceiver, or it is ignored.
        alarmBroadcastReceiver = new AlarmBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AndrubisIntent.InvalidCertificate.ACTION);
        filter.addAction(AndrubisIntent.ConnectionAborted.ACTION);
        filter.addAction(AndrubisIntent.NoConnection.ACTION);
        filter.addAction(AndrubisIntent.ExcessiveUsage.ACTION);
        filter.addAction(AndrubisIntent.InvalidCredentials.ACTION);
        filter.addAction(AndrubisIntent.AndrubisMaintenance.ACTION);
        filter.addAction(AndrubisIntent.WifiWarning.ACTION);
        filter.addAction(AndrubisIntent.SubmissionError.ACTION);
        registerReceiver(alarmBroadcastReceiver, filter);

        networkStateChangedReceiver = new NetworkStateChangedReceiver();
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter1.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(networkStateChangedReceiver, filter1);

        // Created as an inner object of this adapter instance, so tracking broadcasts update the
        // same adapter the list shows.
        submissionTrackingBroadcastReceiver = adapter.new SubmissionTrackingBroadcastReceiver();
        registerReceiver(submissionTrackingBroadcastReceiver, new IntentFilter(
                AndrubisIntent.SubmissionTracking.ACTION));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Start the background service once the activity is set up
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                // Runs from a Handler post, not directly, so the service starts only after the
                // current onPostCreate call has returned.
                Intent i = new Intent(MainActivity.this, AndrubisService.class);
                startService(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.setCurrentActivity(this);

        online.set(Utils.isOnline(this, Utils.OnlineAction.HASH_QUERY));
        // The offline dialog appears at most once until connectivity returns. For example, on two
        // resumes while offline it shows the first time; dialogShown is then true, so the second
        // resume skips the whole block, including the retry marking.
        if (!(online.get()) && !(dialogShown.get())) {
            dialogManager.getNotOnlineAlertDialog(this, null).show();
            dialogShown.set(true);
            // mark apps which were being checked or analyzed for retry
            for (App app : cache.getCache().values()) {
                // Statuses are stored as enum names and compared as strings. Both CHECKING and
                // ANALYZING become RETRY here, whereas the network receiver resets only ANALYZING.
                if (SubmissionStat.CHECKING.name().equals(app.getStatus())
                        || SubmissionStat.ANALYZING.name().equals(app.getStatus())) {
                    app.setStatus(SubmissionStat.RETRY);
                }
            }
            // Asks the cache to redraw the list so the changed statuses appear.
            cache.triggerListRedraw();
        }
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        unregisterReceiver(alarmBroadcastReceiver);
        unregisterReceiver(networkStateChangedReceiver);
        unregisterReceiver(submissionTrackingBroadcastReceiver);
        super.onDestroy();
    }

    private void clearReferences() {
        Activity currActivity = application.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this)) {
            application.setCurrentActivity(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SearchView
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(queryHintTxt);
        searchView.setOnQueryTextListener(this);
        Point size = UIUtils.getDisplaySize(this);
        int width = size.x;
        searchView.setMaxWidth(width);
        // Adjust paddings
        final float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels, rounded by adding 0.5 before truncating. At a density of 1.5, 2dp
        // gives 2*1.5+0.5 = 3.5, truncated to 3 pixels, and 5dp gives 8.
        int pixels2dp = (int) (2 * scale + 0.5f);
        int pixels4dp = (int) (4 * scale + 0.5f);
        int pixels5dp = (int) (5 * scale + 0.5f);
        // Background of the input text field
        View searchPlate = searchView.findViewById(R.id.abs__search_plate);
        // Restyles ActionBarSherlock's own search-plate and close-button views, found by their
        // ids.
        searchPlate.setBackgroundResource(R.drawable.textfield_activated_holo_light);
        searchPlate.setPadding(searchPlate.getPaddingLeft(), searchPlate.getPaddingTop(),
                searchPlate.getPaddingRight(), pixels2dp);
        // Cross to close the search view
        ImageView crossView = (ImageView) searchPlate.findViewById(R.id.abs__search_close_btn);
        crossView.setBackgroundColor(Color.TRANSPARENT);
        crossView.setPadding(crossView.getPaddingLeft(), pixels5dp, pixels4dp, pixels2dp);

        menu.add(R.string.menu_search)
            .setIcon(R.drawable.action_bar_search_selector)
            .setActionView(searchView)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Submit All which results in a popup
        menu.add(R.string.menu_submit_text)
            .setIcon(R.drawable.action_bar_submit_all_selector)
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    dialogManager.getSubmitAllAlertDialog(MainActivity.this).show();
                    return true;
                }
            })
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The About action
        menu.add(R.string.menu_about)
            .setIcon(R.drawable.action_bar_info_selector)
            .setActionProvider(new AboutActionProvider(getSupportActionBar().getThemedContext()))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting consumes the event and does nothing more, since onQueryTextChange already
        // filters on every keystroke.
        return true;
    }

    /**
     * Each change passes the whole current text to the adapter's filter, and returning true marks
     * the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Filter the list
        adapter.getFilter().filter(newText);
        return true;
    }

    /**
     * Shows the dialog that matches the broadcast's action. It uses the application's current
     * activity as the dialog context rather than the receiver's context, so when no activity is
     * current the broadcast ends without a dialog.
     */
    public class AlarmBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Context tmpContext = application.getCurrentActivity();
            if (tmpContext != null) {
                if (AndrubisIntent.NoConnection.ACTION.equals(intent.getAction())) {
                    String operation = intent.getStringExtra(AndrubisIntent.NoConnection.KEY_ONLINE_OPERATION);
                    // The optional operation extra is passed on when present, and null otherwise.
                    if (operation != null) {
                        dialogManager.getNotOnlineAlertDialog(tmpContext, operation).show();
                    } else {
                        dialogManager.getNotOnlineAlertDialog(tmpContext, null).show();
                    }

                } else if (AndrubisIntent.InvalidCertificate.ACTION.equals(intent.getAction())) {
                    dialogManager.getCertificateAlertDialog(tmpContext).show();
                } else if (AndrubisIntent.ConnectionAborted.ACTION.equals(intent.getAction())) {
                    // Skip the dialog if the offline dialog has already been shown
                    if (online.get() || !dialogShown.get()) {
                        // Shown when online or when no dialog has been shown yet, and it then sets
                        // dialogShown. For example, offline with the offline dialog already shown
                        // gives false || false, so nothing more appears.
                        dialogManager.getConnectionAbortionAlertDialog(tmpContext).show();
                        dialogShown.set(true);
                    }
                } else if (AndrubisIntent.ExcessiveUsage.ACTION.equals(intent.getAction())) {
                    dialogManager.getExcessiveUsageAlertDialog(tmpContext).show();
                } else if (AndrubisIntent.InvalidCredentials.ACTION.equals(intent.getAction())) {
                    dialogManager.getInvalidCredentialsAlertDialog(tmpContext).show();
                } else if (AndrubisIntent.AndrubisMaintenance.ACTION.equals(intent.getAction())) {
                    dialogManager.getMaintenanceDialog(tmpContext).show();
                } else if (AndrubisIntent.WifiWarning.ACTION.equals(intent.getAction())) {
                    dialogManager.getWifiWarningDialog(tmpContext).show();
                } else if (AndrubisIntent.SubmissionError.ACTION.equals(intent.getAction())) {
                    dialogManager.getSubmissionErrorDialog(tmpContext).show();
                }
            }
        }
    }

    /**
     * Reacts to connectivity and Wi-Fi state broadcasts. While connected, every such broadcast
     * resets dialogShown and asks the service for a hash query. Losing the connection marks
     * analyzing apps for retry, but only on the change from online, so repeated offline broadcasts
     * do nothing.
     */
    public class NetworkStateChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.isOnline(context, Utils.OnlineAction.HASH_QUERY)) {
                online.set(true);
                dialogShown.set(false);
                Intent i = new Intent(context, AndrubisService.class);
                i.putExtra(AndrubisIntent.ServiceCommand.KEY_COMMAND, AndrubisIntent.ServiceCommand.COMMAND_HASH_QUERY);
                context.startService(i);
            } else if (online.get()) {
                online.set(false);
                // mark apps which were being analyzed for retry
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Walks the adapter's items rather than the cache, and resets only ANALYZING.
                    App app = adapter.getItem(i);
                    if (SubmissionStat.ANALYZING.name().equals(app.getStatus())) {
                        app.setStatus(SubmissionStat.RETRY);
                    }
                }
                // Tells the list its data is no longer valid, so it rebuilds its rows with the new
                // statuses.
                adapter.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Passes cache notifications on to the list. Both methods post their work through
     * runOnUiThread, so the view calls run on the UI thread whichever thread the cache calls from.
     */
    private class AppsCacheListenerImpl implements AppsCacheListener {

        @Override
        public void update() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void redraw() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Only redraws the existing rows, while update's notifyDataSetChanged reports
                    // that the item data itself changed.
                    list.invalidateViews();
                }
            });
        }
    }

    /**
     * Orders apps by label ignoring case and breaks ties with the case-sensitive compareTo, so
     * labels that differ only in case still get a fixed order. For example, "Apple" and "apple"
     * tie at first, then 'A' (65) sorts before 'a' (97). Both labels must be non-null.
     */
    private class AppComparator implements Comparator<App> {

        @Override
        public int compare(App lhs, App rhs) {
            int res = String.CASE_INSENSITIVE_ORDER.compare(lhs.applicationLabel,
                    rhs.applicationLabel);

            if (res == 0) {
                res = lhs.applicationLabel.compareTo(rhs.applicationLabel);
            }

            return res;
        }
    }
}

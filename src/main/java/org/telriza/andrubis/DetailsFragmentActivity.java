/*
 * Splits one parcelled Report into four argument bundles, each holding only the part its tab
 * reads, and gives each bundle to a TabListener that creates that tab's fragment inside the
 * details container. The dynamic URL list is built here from every request of every HTTP
 * conversation, while the static URLs are copied as they are. The screen records itself as the
 * application's current activity on create and resume. On pause and destroy it clears that record,
 * but only while the record still points to this screen, so a newer screen's registration is kept.
 */
package org.telriza.andrubis;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;

import java.util.ArrayList;

import org.telriza.andrubis.fragment.report.OverviewFragment;
import org.telriza.andrubis.fragment.report.UrlAnalysisFragment;
import org.telriza.andrubis.fragment.report.expandable.DynamicAnalysisFragmentExp;
import org.telriza.andrubis.fragment.report.expandable.StaticAnalysisFragmentExp;
import org.telriza.andrubis.intent.AndrubisIntent;
import org.telriza.andrubis.model.report.Report;
import org.telriza.andrubis.model.report.dyn.HttpConversation;
import org.telriza.andrubis.model.report.dyn.HttpRequest;
import org.telriza.andrubis.utils.Utils;

import roboguice.inject.ContentView;

/**
 * Shows the report passed as "KEY_REPORT" in four action-bar tabs: overview, static and dynamic
 * analysis, and the URLs found.
 */
@ContentView(R.layout.activity_details)
public class DetailsFragmentActivity extends RoboSherlockFragmentActivity {

    private AndrubisApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast works only if the manifest declares AndrubisApplication as the application
        // class; any other Application subclass throws ClassCastException here.
        application = (AndrubisApplication) getApplicationContext();
        application.setCurrentActivity(this);

        // Nothing below checks for null, so the intent must carry a Report under KEY_REPORT;
        // without it the first field access throws NullPointerException.
        Report report = getIntent().getParcelableExtra(AndrubisIntent.CommandKey.KEY_REPORT);

        Bundle overviewArgs = new Bundle();
        // The overview tab gets the analysis part and the score alone, not the whole Rating
        // object.
        overviewArgs.putParcelable(AndrubisIntent.CommandKey.KEY_ANALSYIS, report.analysis);
        overviewArgs.putDouble(AndrubisIntent.CommandKey.KEY_SCORE, report.rating.score);

        Bundle staticArgs = new Bundle();
        staticArgs.putParcelable(AndrubisIntent.CommandKey.KEY_STATIC_ANALSYIS, report.staticAnalysis);

        Bundle dynamicArgs = new Bundle();
        dynamicArgs.putParcelable(AndrubisIntent.CommandKey.KEY_DYNAMIC_ANALSYIS, report.dynamicAnalysis);

        ArrayList<String> dynamicURLs = new ArrayList<String>();
        // Each request adds one sanitised entry, in conversation order; two conversations with two
        // and one requests give three URLs. The nta and httpTraffic values must be non-null.
        for (HttpConversation conversation : report.dynamicAnalysis.nta.httpTraffic) {
            for (HttpRequest request : conversation.requests) {
                dynamicURLs.add(Utils.getSanitaziedRequest(request.request));
            }
        }
        Bundle urlArgs = new Bundle();
        // The static URLs are wrapped in a new ArrayList because putStringArrayList accepts only
        // an ArrayList.
        urlArgs.putStringArrayList(AndrubisIntent.CommandKey.KEY_STATIC_URLS, new ArrayList<String>(report.staticAnalysis.urls));
        urlArgs.putStringArrayList(AndrubisIntent.CommandKey.KEY_DYNAMIC_URLS, dynamicURLs);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The order of these calls fixes the tab indices 0 to 3 that code and tests select by.
        addTab(actionBar, R.string.tab_overview, OverviewFragment.class, overviewArgs);
        addTab(actionBar, R.string.tab_static, StaticAnalysisFragmentExp.class, staticArgs);
        addTab(actionBar, R.string.tab_dynamic, DynamicAnalysisFragmentExp.class, dynamicArgs);
        addTab(actionBar, R.string.tab_urls, UrlAnalysisFragment.class, urlArgs);
    }

    private void addTab(ActionBar actionBar, int titleId, Class<? extends Fragment> fragmentClass,
            Bundle args) {
        // The title string is also the fragment tag, so after the activity is recreated the
        // listener can find the fragment that the manager restored under that tag.
        actionBar.addTab(actionBar.newTab().setText(titleId)
                .setTabListener(new TabListener(getString(titleId), fragmentClass, args)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves like Back and returns to the screen that opened this one.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        // The record is also cleared on pause, so a screen that is paused but not destroyed is no
        // longer the target for dialogs.
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    private void clearReferences() {
        Activity currActivity = application.getCurrentActivity();
        // The equality check matters when screens change. If B has resumed and registered before A
        // is destroyed, A must not clear B's entry.
        if (currActivity != null && currActivity.equals(this)) {
            application.setCurrentActivity(null);
        }
    }

    /**
     * Adds its fragment to the container when its tab is first selected, and detaches and
     * re-attaches it afterwards.
     */
    private class TabListener implements ActionBar.TabListener {
        private final String tag;
        private final Class<? extends Fragment> fragmentClass;
        private final Bundle args;
        /**
         * This field holds null until the tab is first selected. After that it keeps the same
         * instance across detach and attach.
         */
        private Fragment fragment;

        TabListener(String tag, Class<? extends Fragment> fragmentClass, Bundle args) {
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (fragment == null) {
                // The listener first takes over a fragment the manager re-created under this tag,
                // so a recreated activity does not add a second copy.
                fragment = getSupportFragmentManager().findFragmentByTag(tag);
            }
            if (fragment == null) {
                fragment = Fragment.instantiate(DetailsFragmentActivity.this,
                        fragmentClass.getName(), args);
                // The fragment is added with its tag so that the lookup above finds it later.
                ft.add(R.id.details_container, fragment, tag);
            } else if (fragment.isDetached()) {
                // Attaching again rebuilds the view of the same fragment instance, which still
                // holds its arguments and fields.
                ft.attach(fragment);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (fragment != null) {
                // Detaching tears down the view but leaves the fragment in the manager, so the
                // next selection only needs an attach.
                ft.detach(fragment);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}

/*
 * Connects the launcher screen to a retained DataLoaderFragment. The fragment is found by tag or
 * added once, and this activity registers as its progress listener. Percent updates move the
 * progress bar, and completion starts MainActivity and finishes the splash. If loading finished
 * while no activity was attached, onCreate handles the stored result at once instead of waiting
 * for a callback.
 */
package org.telriza.andrubis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.ProgressBar;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;

import org.telriza.andrubis.fragment.DataLoaderFragment;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * The launcher: loads the installed apps through the retained DataLoaderFragment, shows its
 * progress and opens MainActivity when loading completes.
 */
@ContentView(R.layout.activity_launcher)
public class SplashActivity extends RoboSherlockFragmentActivity implements
        DataLoaderFragment.ProgressListener {

    /**
     * A recreated activity can find the running loader only through this tag.
     */
    private static final String TAG_DATA_LOADER = "DATA_LOADER";

    @InjectView(R.id.launcher_progress)
    private ProgressBar progressBar;
    private DataLoaderFragment dataLoader;
    private AndrubisApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (AndrubisApplication) getApplicationContext();
        application.setCurrentActivity(this);

        // The fragment is retained, so a recreated activity finds the running one again
        FragmentManager fm = getSupportFragmentManager();
        dataLoader = (DataLoaderFragment) fm.findFragmentByTag(TAG_DATA_LOADER);
        if (dataLoader == null) {
            dataLoader = new DataLoaderFragment();
            // The commit is asynchronous, but the listener is set on the held reference at once,
            // so the fragment does not need to be attached yet.
            fm.beginTransaction().add(dataLoader, TAG_DATA_LOADER).commit();
        }
        dataLoader.setProgressListener(this);
        // This covers the case where loading completed during a configuration change, when no
        // listener was attached to hear it.
        if (dataLoader.hasResult()) {
            onCompletion(dataLoader.getResult());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The listener is detached so that the retained fragment stops calling back into, and
        // holding, a destroyed activity.
        dataLoader.removeProgressListener();
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onProgressUpdate(int percent) {
        // The value is taken as a percentage of the ProgressBar's default maximum, which is 100.
        progressBar.setProgress(percent);
    }

    @Override
    public void onCompletion(Double result) {
        // The loader's result value is not used. Calling finish removes the splash, so Back from
        // MainActivity does not return to it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void clearReferences() {
        Activity currActivity = application.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this)) {
            application.setCurrentActivity(null);
        }
    }
}

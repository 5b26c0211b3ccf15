/*
 * Starts the andrubis_animation frame animation as soon as the activity is created, and offers Up
 * navigation and the About action in the action bar. A MediaPlayer field is started, paused and
 * released along with the lifecycle, each time only when it is non-null. setOnCompletionListener
 * makes the end of playback act like Back. As in the other activities, the application's
 * current-activity reference points here while the activity is resumed.
 */
package org.telriza.andrubis;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

import org.telriza.andrubis.actionprovider.AboutActionProvider;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_easter_egg_lite)
public class EasterEggLiteActivity extends RoboSherlockActivity {

    @InjectView(R.id.easter_egg_animation)
    private ImageView imageView;
    /**
     * Optional player: each use is null-checked, and onDestroy sets it back to null after
     * releasing it.
     */
    private MediaPlayer mp;
    private AndrubisApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (AndrubisApplication) getApplicationContext();
        application.setCurrentActivity(this);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dance();
    }

    /**
     * When playback finishes, the activity closes itself as if Back had been pressed; mp must be
     * non-null when this is called.
     */
    private void setOnCompletionListener() {
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.setCurrentActivity(this);
        if (mp != null) {
            mp.start();
        }
    }

    @Override
    protected void onPause() {
        clearReferences();
        if (mp != null) {
            // Pausing keeps the playback position, so the start() call in onResume continues from
            // the same point.
            mp.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        if (mp != null) {
            // reset then release frees the player; setting the field to null makes the null checks
            // elsewhere skip it afterwards.
            mp.reset();
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(R.string.menu_about)
                .setIcon(R.drawable.action_bar_info_selector)
                .setActionProvider(new AboutActionProvider(getSupportActionBar().getThemedContext()))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    
    private void clearReferences() {
        Activity currActivity = application.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this)) {
            application.setCurrentActivity(null);
        }
    }

    private void dance() {
        imageView.setVisibility(View.VISIBLE);
        // Clearing the foreground image lets the background show. getBackground is cast to
        // AnimationDrawable, so the resource must be a frame-animation list or the cast fails.
        imageView.setImageDrawable(null);
        imageView.setBackgroundResource(R.drawable.andrubis_animation);
        AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
        frameAnimation.start();
    }
}

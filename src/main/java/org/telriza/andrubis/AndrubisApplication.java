package org.telriza.andrubis;

import android.app.Activity;
import android.app.Application;

/**
 * Keeps the activity in the foreground, so that broadcast receivers can show their dialogs on
 * whichever screen is visible. Each screen registers itself on create and resume.
 */
public class AndrubisApplication extends Application {

    private Activity currentActivity;

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
}

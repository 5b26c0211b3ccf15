/*
 * Checks the About and easter-egg activities built with Robolectric: what they show, the intents
 * their clicks start, and that the Up item finishes them. Up is simulated by passing a menu item
 * with android.R.id.home, built by home(), straight to onOptionsItemSelected.
 */
package org.telriza.andrubis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About and easter-egg screens (JOBS 21 and 22). */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * Builds a single item with android.R.id.home, the id the Up button reports; the title is only
     * a label.
     */
    private static MenuItem home() {
        com.actionbarsherlock.internal.view.menu.MenuBuilder menu = new MenuBuilder(TestSupport.context());
        return menu.add(0, android.R.id.home, 0, "Up");
    }

    /** JOBS 21: texts, the mail link, the logo links and Up. */
    @Test
    public void aboutShowsTextsAndLinks() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        // The about text is loaded into a WebView together with a base URL; the shadow keeps the
        // last data loaded, so the test checks that it contains the about string.
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.about)).getLastLoadDataWithBaseURL().data
                .contains(activity.getString(R.string.about)));
        TextView mail = (TextView) activity.findViewById(R.id.more_info_mail);
        assertEquals("info@example.org", mail.getText().toString());

        // Clicking the address starts a chooser that wraps a mail intent, and the subject is read
        // from the wrapped intent.
        mail.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("More information",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));

        // The logo ids and URL strings are parallel arrays, so clicking logos[i] must open the
        // string urls[i].
        int[] logos = { R.id.telriza_logo, R.id.syssec_logo, R.id.sba_logo, R.id.usmile_logo };
        int[] urls = { R.string.telriza_logo_url, R.string.syssec_logo_url, R.string.sba_logo_url, R.string.usmile_logo_url };
        for (int i = 0; i < logos.length; i++) {
            activity.findViewById(logos[i]).performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(activity.getString(urls[i]), view.getDataString());
        }

        assertTrue(activity.onOptionsItemSelected(home()));
        assertTrue(activity.isFinishing());
    }

    /** JOBS 22: the animation runs, the About item opens AboutActivity, Up goes back. */
    @Test
    public void easterEggAnimatesAndOffersAbout() {
        EasterEggLiteActivity activity = Robolectric.setupActivity(EasterEggLiteActivity.class);
        ImageView image = (ImageView) activity.findViewById(R.id.easter_egg_animation);
        // The animation is the image's background and must already be running right after setup.
        assertTrue(((AnimationDrawable) image.getBackground()).isRunning());

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // The options menu holds About as its first item.
        assertEquals("About", menu.getItem(0).getTitle().toString());
        ((MenuItemImpl) menu.getItem(0)).invoke();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(TestSupport.context()).getNextStartedActivity().getComponent().getClassName());

        assertTrue(activity.onOptionsItemSelected(home()));
        assertTrue(activity.isFinishing());
    }
}

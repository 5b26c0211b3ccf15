/*
 * The start command's program (see README): runs the app in its host, Robolectric, against the
 * stand-in servers. It installs the sample apps of stubs/apps on the Robolectric device, launches
 * the launcher activity, lets loading and the service's first hash query finish, prints what the
 * main screen shows and saves a picture of it to target/main-screen.png.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telriza.andrubis.MainActivity;
import org.telriza.andrubis.R;
import org.telriza.andrubis.SplashActivity;
import org.telriza.andrubis.TestSupport;
import org.telriza.andrubis.cache.AppsCache;
import org.telriza.andrubis.model.App;
import org.telriza.andrubis.service.AndrubisService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/data").toPath());
        server.start(443);
        try {
            TestSupport.installApp("org.example.notes", "Notes", TestSupport.sample("notes.apk"), 0);
            TestSupport.installApp("org.example.flashlight", "Flashlight", TestSupport.sample("flashlight.apk"), 0);
            TestSupport.installApp("org.example.wallpaper", "Wallpaper", TestSupport.sample("wallpaper.apk"), 0);

            Activity splash = Robolectric.setupActivity(SplashActivity.class);
            TestSupport.idleUntil(splash::isFinishing);
            Intent main = shadowOf(splash).getNextStartedActivity();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
            TestSupport.idleUntil(() -> shadowOf(TestSupport.context()).peekNextStartedService() != null);
            Robolectric.buildService(AndrubisService.class,
                    shadowOf(TestSupport.context()).getNextStartedService()).create();
            AppsCache cache = TestSupport.inject(AppsCache.class);
            TestSupport.idleUntil(() -> cache.getCache().values().stream().noneMatch(app -> "CHECKING".equals(app.getStatus())));

            ListView list = (ListView) activity.findViewById(R.id.list);
            System.out.println("Main screen:");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                TextView status = (TextView) row.findViewById(R.id.list_app_status_text);
                TextView info = (TextView) row.findViewById(R.id.app_jobs_in_queue);
                System.out.printf("  %-12s %s%n", ((App) list.getAdapter().getItem(i)).applicationLabel,
                        status.getVisibility() == View.VISIBLE ? status.getText() : info.getText());
            }

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File picture = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the main screen: " + picture.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}

/*
 * Helpers the Robolectric tests share: the running Application, RoboGuice lookups through that
 * application's injector, fake installed packages registered with Robolectric's shadow package
 * manager, sample apk paths, and a loop that pumps the main looper until a condition holds.
 */
package org.telriza.andrubis;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** Helpers shared by the tests: device state, injection and waiting for background work. */
public final class TestSupport {

    private TestSupport() {
    }

    public static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each call asks the application's injector, so whether two calls return the same object
     * depends on that type's binding scope.
     */
    public static <T> T inject(Class<T> type) {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(type);
    }

    /** Installs a non-system app whose apk is a copy of the given file (or of size bytes). */
    public static File installApp(String packageName, String label, File apk, long size)
            throws IOException {
        // A fresh temp directory per call keeps the copy's path new, so Files.copy never meets an
        // existing target, which would make it throw.
        File dir = Files.createTempDirectory("apps").toFile();
        File copy = new File(dir, packageName + ".apk");
        if (apk != null) {
            Files.copy(apk.toPath(), copy.toPath());
        } else {
            // setLength grows the empty file to size bytes without writing any; the added bytes
            // are unspecified, so only the length is meaningful.
            try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(copy, "rw")) {
                f.setLength(size);
            }
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = copy.getPath();
        info.applicationInfo.publicSourceDir = copy.getPath();
        // nonLocalizedLabel lets the label load without a string resource; flags stay 0, so the
        // package is not a system app.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).installPackage(info);
        return copy;
    }

    public static File sample(String name) {
        // The path is relative and resolves against the working directory the tests run from.
        return new File("stubs/apps/" + name);
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is 30 seconds. The condition is checked after each idle pass, and the 20 ms
        // sleep gives background threads time between passes.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

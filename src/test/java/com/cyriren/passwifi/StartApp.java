package com.cyriren.passwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

/**
 * Starts the app as the phone's launcher would and shows its main screen. Only the host's part is
 * here (launch, run the main looper, show the next activity); the app's own classes do the rest.
 * Run it with: mvn -B test -Dtest=StartApp  (its name keeps it out of the plain mvn test run).
 * It prints the texts visible on the main screen and saves a picture of it as screen.png in the
 * build directory.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    private static final long TIMEOUT_MS = 60000;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // the launcher's intent, resolved through the package manager as the launcher does
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals("launcher activities", 1, launchers.size());
        launch.setComponent(new ComponentName(app.getPackageName(), launchers.get(0).activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("start: " + launch.getComponent().getClassName());
        ActivityController<Activity> splash = start(launch);

        // let the splash's threads and the main looper run until it starts the next screen
        ShadowApplication shadowApp = shadowOf(app);
        Intent next = null;
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowApp.getNextStartedActivity();
            if (next == null) {
                next = shadowOf(splash.get()).getNextStartedActivity();
            }
            if (next == null) {
                Thread.sleep(100);
            }
        }
        assertNotNull("the splash started no activity", next);
        System.out.println("started: " + next.getComponent().getClassName());

        ActivityController<Activity> main = start(next);
        runFor(3000);
        System.out.println("splash finishing: " + splash.get().isFinishing());

        View decor = main.get().getWindow().getDecorView();
        System.out.println("texts on screen of " + main.get().getClass().getSimpleName() + ":");
        printTexts(decor);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(buildDir(), "screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + png.getAbsolutePath()
                + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (ActivityController<Activity>) Robolectric.buildActivity(type, intent).setup().visible();
    }

    /** Runs the main looper in real time, so that the app's threads can post to it. */
    private static void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /** The build directory: where the build put the app's resource package (test_config.properties). */
    private static File buildDir() throws Exception {
        Properties config = new Properties();
        try (InputStream in = StartApp.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }
}

/*
 * Drives the whole app under Robolectric as a manual preview. run prepares the device and a Host,
 * then passes the launcher intent to show. show builds that activity, runs the host for two
 * seconds, prints the visible texts through print and saves a PNG of the decor view. For -Dopen,
 * find locates the matching text, its clickable ancestor is tapped, and the intent that tap
 * started goes through show again.
 */
package com.lordezo.nabulsi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Runs the app in its host, Robolectric: starts the launcher activity, prints the texts on its
 * screen and writes a picture of it under target/run/; with -Dopen=<title> it then taps the cell
 * with that title and shows the screen that opens. The services the app starts run, and the
 * content server serves its remote tracks. Not part of the test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppRun {

    /**
     * Created in run before any activity, because show uses it to keep the app running.
     */
    private Host host;

    @Test
    public void run() throws Exception {
        // The device: mounted storage, media that plays (10 s each), the content server, and the
        // system's part in services.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 10000 ms duration and no preparation delay, so players
        // become ready at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ContentServer.start();
        host = new Host();
        // Lists the services the screens bind to, each with the actions it is started with.
        host.bindable(AudioService.class, "com.lordezo.nabulsi.audio.action.START", "com.lordezo.nabulsi.audio.action.PLAY");
        host.bindable(AudioCacheService.class, "com.lordezo.nabulsi.AudioCache.action.START");
        Context context = RuntimeEnvironment.getApplication();
        // Starts from the launcher intent, as the system does when the app's icon is tapped.
        Activity activity = show(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        String open = System.getProperty("open");
        if (open != null && !open.isEmpty()) {
            View target = find(activity.getWindow().getDecorView(), open);
            if (target == null) throw new AssertionError("nothing on the screen reads \"" + open + "\"");
            while (!target.isClickable()) target = (View) target.getParent();
            target.performClick();
            // The click only records the started intent in the shadow; show is what builds that
            // activity.
            show(shadowOf(activity).getNextStartedActivity());
        }
    }

    private Activity show(Intent intent) throws Exception {
        // The class is loaded by name from the intent's component, so the intent must be explicit
        // and name an Activity subclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        final long end = System.currentTimeMillis() + 2000;
        // Lets the host run for two seconds of wall time so loaders and services can fill the
        // screen before it is captured.
        host.runUntil(() -> System.currentTimeMillis() > end);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName());
        print(root);
        // Drawn at the decor view's laid-out size, which comes from the w360dp-h640dp qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // One picture per activity class, so a later screen of the same class overwrites the
        // earlier picture.
        File file = new File("target/run/" + type.getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
        return activity;
    }

    private static void print(View view) {
        // Hidden subtrees are skipped whole, so only what the user would see is printed.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    private static View find(View view, String text) {
        // A depth-first search where the first match wins; contentEquals compares the text
        // character by character, whether it is styled or not.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}

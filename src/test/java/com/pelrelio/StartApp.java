/*
 * Launches the app the way a device would and reports what ends up in front: its visible texts go
 * to standard output and a picture of it goes to a PNG file. launch builds each activity on the
 * main thread, then lets time pass on the main looper until that activity starts another, and
 * follows the chain. visibleTexts and screenshot are static, so other tests can use them.
 */
package com.pelrelio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.stub.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part only. Points the app at the config-server stand-in, launches the manifest's
 * launcher activity, follows to the activity in front, prints its visible texts and writes target/screen.png.
 * Run with {@code mvn -q -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // launch must finish before anything is read, because the activity in front is only known
        // at the end of the chain.
        Activity front = launch();
        System.out.println("Activity in front: " + front.getClass().getName());
        for (String text : visibleTexts(front.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        screenshot(front, new File("target/screen.png"));
    }

    /** Starts the launcher activity and follows the activities it starts until one stays in front. */
    public static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the emulated wall clock to the host's time, so timestamps the app compares with
        // real time agree.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Registers "/" with 1 << 20 = 1,048,576 blocks in total, free and available, so storage
        // checks find space.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        ConfigServer.start();
        ConfigServer.pointApp(app);
        // The launcher intent comes from the manifest. If it is null the loop never runs and null
        // is returned.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity front = null;
        // Follows at most five activities, and stops as soon as one starts nothing within the
        // wait.
        for (int i = 0; intent != null && i < 5; i++) {
            final Intent next = intent;
            final Activity[] built = new Activity[1];
            // The activity is built on the main thread, and the array carries it out of the
            // lambda.
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> built[0] = Robolectric
                    .buildActivity(resolve(app, next), next).setup().get());
            front = built[0];
            intent = waitForNextActivity(front);
        }
        return front;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Context app, Intent intent) {
        // A relative name is prefixed with the package name, so ".Main" becomes the package name
        // followed by ".Main".
        String name = intent.getComponent().getClassName();
        try {
            return (Class<? extends Activity>) Class.forName(name.startsWith(".") ? app.getPackageName() + name : name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        // Makes up to 50 rounds, each advancing the main looper clock 100 ms and sleeping 100 ms.
        // That gives about 5 s of emulated time before null is returned.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            InstrumentationRegistry.getInstrumentation().waitForIdleSync();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An intent with no component names no class to build, so it is not followed.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // INVISIBLE and GONE views are skipped along with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Buttons and EditTexts are TextViews too, so their text is collected. Texts are listed
        // depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        final Bitmap[] shot = new Bitmap[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            View decor = activity.getWindow().getDecorView();
            // A view that has not been laid out has width and height 0, so 480 x 800 is used
            // instead.
            int w = decor.getWidth() > 0 ? decor.getWidth() : 480;
            int h = decor.getHeight() > 0 ? decor.getHeight() : 800;
            // Measures and lays out the view at the fallback size, so it draws something rather
            // than an empty bitmap.
            if (decor.getWidth() == 0) {
                decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, w, h);
            }
            shot[0] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot[0]));
        });
        // Creates the parent directory, such as target, when it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            shot[0].compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}

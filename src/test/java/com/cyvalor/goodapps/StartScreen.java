/*
 * Renders one app screen off-device and reports what it shows. The activity class is picked by the
 * screen system property, which defaults to Audio290762. The host is started with the app's two
 * audio services, and the HTTP answers are set before the activity is created so that its first
 * loads find them. After Host runs the pending work, the window is laid out at 480 by 800, its
 * visible texts are printed and it is drawn into a PNG under target/screens.
 */
package com.cyvalor.goodapps;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example, run by the README's start command and not by the test run: it starts one
 * screen as the launcher does, plays the host's part, prints the visible texts and saves a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio290762");
        // The name must be a simple class name in com.cyvalor.goodapps. An unknown name throws
        // ClassNotFoundException, and the unchecked cast does not check that the class is an
        // Activity.
        Class<? extends Activity> screenClass =
                (Class<? extends Activity>) Class.forName("com.cyvalor.goodapps." + screen);
        Host.start((Class<? extends Service>) Class.forName("com.cyvalor.goodapps.AudioService"),
                (Class<? extends Service>) Class.forName("com.cyvalor.goodapps.AudioCacheService"));
        // The feed and the remote lists that the screens' playlists name, answered on this machine.
        Host.http("/harbour-podcast.rss", 200, "application/rss+xml", ("<rss><channel><title>Harbour</title>"
                + "<item><title>Harbour Episode 1</title><description>First</description>"
                + "<enclosure url=\"http://feeds.example.org/harbour-1.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes("UTF-8"));
        Host.http("/coast-radio.m3u", 200, "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,Coast FM\nhttp://coast.example.org:8000/fm\n".getBytes("UTF-8"));
        Host.http("/valley-radio.pls", 200, "audio/x-scpls", ("[playlist]\nFile1=http://valley.example.org:8000/fm\n"
                + "Title1=Valley FM\nLength1=-1\nNumberOfEntries=1\nVersion=2\n").getBytes("UTF-8"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), screenClass);
        // setup() takes the activity through create, start, postCreate, resume and visible, as a
        // launch does.
        Activity activity = Robolectric.buildActivity(screenClass, launch).setup().get();
        Host.run();

        View root = activity.getWindow().getDecorView();
        // Exact specs give the decor view the bitmap's own 480 by 800 size, so the drawing fills
        // the image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen " + screen + ":");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
        Host.stopHttp();
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their texts print; empty texts are left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

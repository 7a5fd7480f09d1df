/*
 * Launches the app the way the home screen would, under Robolectric with native graphics so that
 * drawing yields real pixels. The launcher activity is looked up from the manifest instead of
 * being named in the code, and it is built with that same intent. Its decor view is drawn into a
 * bitmap and written as a PNG. The local station server is stopped in finally, so a failed launch
 * still releases the port.
 */
package com.belnono;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import station.StationServer;

/**
 * The start command (README): starts the station stand-in on port 8000, launches the activity that
 * the manifest's MAIN/LAUNCHER intent names, and saves a screenshot to target/app-start.png.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StationServer station = StationServer.start(8000);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage("com.belnono");
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0);
            // found.get(0) throws when the manifest declares no launcher activity, and takes the
            // first one when there are several. An explicit component makes the intent name that
            // same class.
            launch.setClassName("com.belnono", found.get(0).activityInfo.name);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch)
                    .setup().get();
            View root = activity.getWindow().getDecorView();
            // The size comes from the layout pass that setup() ran. Bitmap.createBitmap throws if
            // either side is 0.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // A relative path, resolved against the working directory. FileOutputStream fails if
            // target/ does not exist there.
            try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + activity.getClass().getName() + "; screenshot: target/app-start.png");
        } finally {
            station.stop();
        }
    }
}

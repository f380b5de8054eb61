package com.torsano.visitor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (not a test: run it with mvn -q test -Dtest=AppStart). The phone of VisitorHost with
 * the server stand-in and one BLE door in range; the launcher activity is launched as Android
 * launches it, each screen runs and the activity it starts is followed until the home screen.
 * A screenshot of each screen reached is written under target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends VisitorHost {

    @Test
    public void start() throws IOException {
        door("C0:11:22:33:55:03", 3);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        for (int screen = 1; intent != null && intent.getComponent() != null; screen++) {
            activity = launch(activityClass(intent), intent);
            final Activity running = activity;
            run(() -> running.isFinishing(), 2000);
            screenshot(activity, screen);
            intent = started(activity);
        }
        System.out.println("AppStart: reached " + activity.getClass().getSimpleName() + "; screenshots in target/screens");
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void screenshot(Activity activity, int screen) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

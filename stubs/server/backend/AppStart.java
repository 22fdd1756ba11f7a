/*
 * The app's start as its users see it, in its host: brings up the backend stand-in with its MQTT
 * broker, launches LauncherActivity under Robolectric and reports the screen it reaches, the
 * activity and a screenshot drawn with Robolectric's native graphics (target/start.png).
 * Run: bash test.sh -Dtest=AppStart
 */
package backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quavomex.brid.windows.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend.start();
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).peekNextStartedActivity();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // a dialog (the agreement popup) has a window of its own: draw it centred on top
            View popup = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - popup.getWidth()) / 2f, (screen.getHeight() - popup.getHeight()) / 2f);
            popup.draw(canvas);
        }
        File png = new File("target", "start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Backend at " + Backend.baseUrl() + ", broker on port " + Backend.brokerPort());
        System.out.println("Screen reached: " + activity.getClass().getName()
                + (next == null ? "" : ", starting " + next.getComponent().getClassName())
                + (dialog != null && dialog.isShowing() ? ", showing " + dialog.getClass().getName() : ""));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}

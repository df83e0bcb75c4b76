/*
 * Starts from SplashActivity and, while the current activity has a started intent waiting,
 * launches the class that intent names, passing the intent along. The chain therefore follows the
 * app's own startActivity calls. launch takes each activity through the lifecycle as far as
 * Android would, then drains the main looper so posted work runs. The last screen's decor view is
 * drawn into a bitmap of its size and written as a PNG.
 */
package dralatec.hiddenchatforwhatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import dralatec.hiddenchatforwhatsapp.Splash_exit.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app (README's start command), with Robolectric as Android:
 * launches the launcher activity, follows each activity it starts until the app waits for the
 * user, prints that screen and saves its picture to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        Activity screen = launch(SplashActivity.class, null);
        Intent next;
        // getNextStartedActivity removes the intent it returns, so each one is followed once; the
        // loop stops at an activity that starts nothing.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null)
        {
            screen = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        System.out.println("Screen reached: " + screen.getClass().getName());
        View decor = screen.getWindow().getDecorView();
        // Native graphics mode gives the decor a real layout size; a width or height of zero would
        // make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(file))
        {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    /** As Android does: an activity that finishes in onCreate is not started or shown. */
    private static Activity launch(Class<? extends Activity> type, Intent intent)
    {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // A finishing activity is left at create, which is what happens to SplashActivity.
        if (!controller.get().isFinishing())
        {
            controller.start().postCreate(null).resume().visible();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}

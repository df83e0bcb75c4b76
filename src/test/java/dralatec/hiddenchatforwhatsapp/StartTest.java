/*
 * Drives the app's start-up under Robolectric. launch builds SplashActivity, follows the intent it
 * started to IntroActivity, and brings that activity up only as far as Android would; opensMain
 * then follows the next intent to MainActivity and checks that it stays open. Whether
 * IntroActivity shows its two slides or finishes at once depends on whether the secure listener
 * setting names this app's NotifyListener, which each test sets before launching. The main looper
 * is idled after each step, so posted work has run before anything is asserted.
 */
package dralatec.hiddenchatforwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import dralatec.hiddenchatforwhatsapp.Splash_exit.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starting the app: launcher -> IntroActivity (slides until notification access is on)
 * -> MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /**
     * Launches the launcher activity and opens the activity it starts, which must be IntroActivity.
     * As Android does, an activity that finishes in onCreate goes no further (AppIntro's
     * onPostCreate would fail on an empty slide list).
     */
    private static IntroActivity launch()
    {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash finishes itself during setup.
        assertTrue(splash.isFinishing());
        // getNextStartedActivity removes the intent it returns, so a later call sees only newer
        // starts.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        // Built from the splash's own intent so any extras carry over.
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class, next).create();
        IntroActivity intro = controller.get();
        if (!intro.isFinishing())
        {
            controller.start().postCreate(null).resume().visible();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return intro;
    }

    /** The activity that from started next must be MainActivity, and it must come up. */
    private static void opensMain(Activity from)
    {
        // null means the previous activity started nothing more.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started after " + from.getClass().getSimpleName(), next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        // setup runs create, start, postCreate, resume and visible in turn.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
    }

    @Test
    public void withoutAccessTwoSlidesAskForAccessAndDoneOpensMain()
    {
        IntroActivity intro = launch();
        assertFalse(intro.isFinishing());
        assertEquals(2, intro.getSlides().size());
        assertTrue(intro.getSlides().get(0) instanceof WelcomeIntroFragment);
        assertTrue(intro.getSlides().get(1) instanceof NotificationFragment);
        // Without access nothing has been started yet.
        assertNull(shadowOf(intro).getNextStartedActivity());

        // Pages to the second slide and idles so its view is attached before it is looked up.
        intro.getPager().setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View slide = intro.getSlides().get(1).getView();
        assertNotNull("second slide not shown", slide);
        slide.findViewById(R.id.btn_notification_access).performClick();
        Intent settings = shadowOf(intro).getNextStartedActivity();
        // The button opens the system listener settings while the intro stays open.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());
        assertFalse(intro.isFinishing());

        // AppIntro's done button shows on the last slide; pressing it opens MainActivity even
        // though access is still off.
        View done = intro.findViewById(com.github.paolorotolo.appintro.R.id.done);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        opensMain(intro);
    }

    @Test
    public void withAccessLauncherGoesStraightToMain()
    {
        Posts.grantAccess();
        IntroActivity intro = launch();
        // With access no slides are added, and launch skipped the later lifecycle calls because
        // the intro was already finishing.
        assertTrue(intro.getSlides().isEmpty());
        opensMain(intro);
    }

    @Test
    public void accessOfAnotherListenerStillShowsTheSlides()
    {
        // Another app's listener is enabled, not this one; access must be checked against this
        // app's own component.
        Settings.Secure.putString(Posts.app().getContentResolver(), "enabled_notification_listeners",
                "com.example.other/com.example.other.Listener");
        IntroActivity intro = launch();
        assertFalse(intro.isFinishing());
        assertEquals(2, intro.getSlides().size());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    /** ChatHeadService's foreground notification goes to this channel; without it startForeground fails. */
    @Test
    public void appStartCreatesTheChatHeadChannel()
    {
        NotificationManager manager = Posts.app().getSystemService(NotificationManager.class);
        // No activity was launched, so the channel is created when the application starts.
        assertNotNull(manager.getNotificationChannel("invisible_chat"));
    }
}

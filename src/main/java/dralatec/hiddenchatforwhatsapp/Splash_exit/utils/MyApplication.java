/*
 * onCreate runs before any activity or service of the process, which is why the shared adModel and
 * the notification channel are set up here. showAdBanner is a static helper that any activity can
 * call with a container frame.
 */
package dralatec.hiddenchatforwhatsapp.Splash_exit.utils;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import dralatec.hiddenchatforwhatsapp.R;
import dralatec.hiddenchatforwhatsapp.Splash_exit.activity.SplashActivity;
import dralatec.hiddenchatforwhatsapp.Splash_exit.model.AdModel;

/**
 * The app's Application. Fills SplashActivity.adModel at every start of the process, also when
 * Android starts it for NotifyListener without the launcher; creates the "invisible_chat" channel
 * that ChatHeadService posts its foreground notification to, and puts banner ads into the screens
 * that ask.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SplashActivity.adModel = new AdModel(getString(R.string.admob_inter));
        // Channels exist from API 26 on. Creating the same id again at each start only updates the
        // existing channel's name and description, if they differ.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("invisible_chat",
                    getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * The AdView is added to the frame before loadAd, so it already has a parent when the ad
     * arrives. Each call adds one more view to the frame.
     */
    public static void showAdBanner(Activity activity, FrameLayout frame) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(activity.getString(R.string.admob_banner));
        adView.setAdSize(AdSize.BANNER);
        frame.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}

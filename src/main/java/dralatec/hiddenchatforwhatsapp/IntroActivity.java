/*
 * Runs a first-use intro of slides and then hands off to MainActivity. onCreate first sets up
 * analytics and an interstitial ad whose unit id comes from SplashActivity.adModel, and starts
 * loading the ad. If notification listener access is already on, it goes straight to MainActivity;
 * otherwise it shows a welcome slide and a notification slide. Pressing Done opens MainActivity
 * and shows the ad only if it has finished loading. Ad loading, loaded and show events are logged
 * to analytics with the unit id.
 */
package dralatec.hiddenchatforwhatsapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import dralatec.hiddenchatforwhatsapp.Splash_exit.activity.SplashActivity;

public class IntroActivity extends AppIntro2
{

    /**
     * Each onCreate makes a new one; its listener refers to this activity.
     */
    private InterstitialAd mInterstitialAdMob;
    /**
     * Assigned in onCreate before initAdmobFullAd and loadAdmobAd, both of which log through it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onDonePressed(Fragment currentFragment)
    {
        super.onDonePressed(currentFragment);
        // MainActivity is started, then the ad is shown if ready, and finish removes the intro so
        // Back does not return to it.
        startActivity(new Intent(this, MainActivity.class));
        showAdmobInterstitial();
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        initAdmobFullAd(this);
        loadAdmobAd();
        CheckPermission permission = new CheckPermission(this);
        // Access is already granted, so the slides are skipped entirely.
        if (permission.isNotificationListenerEnabled())
        {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        else
        {
            // Make sure you don't call setContentView!
            // Instead, call addSlide(Fragment) or addSlide(Fragment, Context) for each fragment you want to add.
            // These will be displayed automatically based on number you added
            setFadeAnimation();
            setGoBackLock(false);// Lock of going back before current slide,Turn it on to lock between slides
            showSkipButton(false);  // Whether skip button is shown, Turn it off will Hide skip button
            addSlide(new WelcomeIntroFragment());

            // Reached only after the same check returned false above, so the slide is added unless
            // access was granted between the two calls.
            if (!permission.isNotificationListenerEnabled())
            {
                addSlide(new NotificationFragment());
            }
        }
    }

    private void initAdmobFullAd(final Context context) {
        mInterstitialAdMob = new InterstitialAd(context);
        // SplashActivity.adModel must already be set before this activity is created.
        mInterstitialAdMob.setAdUnitId(SplashActivity.adModel.getAdMobInter());
        mInterstitialAdMob.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Bundle params = new Bundle();
                params.putString("adid", ""+ SplashActivity.adModel.getAdMobInter());
                mFirebaseAnalytics.logEvent("AdMobInterLoaded", params);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdClosed() {
                // Loading starts again after the ad closes so that a later show has an ad ready.
                loadAdmobAd();
            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    private void loadAdmobAd() {
        if (mInterstitialAdMob != null) {
            // Skips a new request when an ad is already loaded; the null check covers calls made
            // before initAdmobFullAd.
            if (!mInterstitialAdMob.isLoaded()) {
                Bundle params = new Bundle();
                params.putString("adid", ""+ SplashActivity.adModel.getAdMobInter());
                mFirebaseAnalytics.logEvent("AdMobInterLoading", params);
                mInterstitialAdMob.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    private void showAdmobInterstitial() {
        // If the ad is not loaded yet, nothing is shown and no show event is logged, and
        // onDonePressed still continues to MainActivity.
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            Bundle params = new Bundle();
            params.putString("adid", ""+ SplashActivity.adModel.getAdMobInter());
            mFirebaseAnalytics.logEvent("AdMobInterShow", params);
            mInterstitialAdMob.show();
        }
    }

}

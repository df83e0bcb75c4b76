/*
 * Holds the interstitial ad unit id, set once in the constructor and never changed.
 */
package dralatec.hiddenchatforwhatsapp.Splash_exit.model;

/**
 * The ad unit ids the screens read through SplashActivity.adModel.
 */
public class AdModel {

    private final String adMobInter;

    public AdModel(String adMobInter) {
        this.adMobInter = adMobInter;
    }

    public String getAdMobInter() {
        return adMobInter;
    }
}

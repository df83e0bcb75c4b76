// Stand-in for com.google.android.gms.ads.AdRequest (ads library not served here): an empty
// request built by new AdRequest.Builder().build().
package com.google.android.gms.ads;

public class AdRequest {

    /** Error code passed to onAdFailedToLoad: no ad server here, so never an ad to fill. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

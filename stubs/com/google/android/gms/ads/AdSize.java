// Stand-in for com.google.android.gms.ads.AdSize (ads library not served here): only BANNER.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}

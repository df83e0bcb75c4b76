// Stand-in for com.flipkart.circularImageView.BitmapDrawer (library not served here): only the
// public bitmap field our callers set.
package com.flipkart.circularImageView;

import android.graphics.Bitmap;

public class BitmapDrawer {
    public Bitmap bitmap;
}

// Stand-in for com.flipkart.chatheads.ChatHeadUtils (library not served here): only dpToPx, which
// our callers use.
package com.flipkart.chatheads;

import android.content.Context;

public class ChatHeadUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

package dralatec.hiddenchatforwhatsapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.flipkart.chatheads.ChatHeadUtils;
import com.flipkart.chatheads.ui.ChatHeadDefaultConfig;

public class CustomChatHeadConfig extends ChatHeadDefaultConfig {

    public CustomChatHeadConfig(Context context, int lastX, int lastY){
        super(context);
        // The head size in dp is bubbles_size when key_bubble is on (both default on/50) and is
        // never below 30. For example, 20 becomes 30. With key_bubble off it stays 50.
        int bubsize = 50;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean customSize = settings.getBoolean("key_bubble", true);
        if (customSize) {
            bubsize = settings.getInt("bubbles_size", 50);
            if (bubsize <= 30)
                bubsize = 30;

        }
        setHeadHorizontalSpacing(ChatHeadUtils.dpToPx(context, 2)); // Set the horizontal spacing between heads
        setHeadVerticalSpacing(ChatHeadUtils.dpToPx(context,2)); // Set vertical spacing between heads

        setHeadWidth(ChatHeadUtils.dpToPx(context, bubsize)); // Head height and width
        setHeadHeight(ChatHeadUtils.dpToPx(context,bubsize));

        setInitialPosition(new Point(lastX, lastY)); // Starting position on screen

        setCloseButtonHeight(ChatHeadUtils.dpToPx(context, 50)); // Close button dimensions
        setCloseButtonWidth(ChatHeadUtils.dpToPx(context, 50));
        setCloseButtonBottomMargin(ChatHeadUtils.dpToPx(context, 100)); // Close button margin to bottom of screen

        // Set the height and width for touch ring.
        setCircularRingWidth(ChatHeadUtils.dpToPx(context, 53));
        setCircularRingHeight(ChatHeadUtils.dpToPx(context, 53));
    }


    @Override
    public int getMaxChatHeads(int width, int height) {
        // For example, width 1080 px with 150 px heads and 6 px spacing gives 1080/156 = 6, minus
        // 1, which is 5 heads.
        return width / (getHeadWidth() + getHeadHorizontalSpacing(width, height)) - 1;
    }
}

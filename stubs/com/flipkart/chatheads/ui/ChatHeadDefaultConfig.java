// Stand-in for com.flipkart.chatheads.ui.ChatHeadDefaultConfig (library not served here): the
// head size, spacing and first position that DefaultChatHeadManager reads; the close button and
// touch ring setters are kept for our callers but this stand-in draws neither.
package com.flipkart.chatheads.ui;

import android.content.Context;
import android.graphics.Point;

public class ChatHeadDefaultConfig {
    private int headWidth;
    private int headHeight;
    private int headHorizontalSpacing;
    private int headVerticalSpacing;
    private Point initialPosition = new Point(0, 0);

    public ChatHeadDefaultConfig(Context context) {
    }

    public int getHeadWidth() {
        return headWidth;
    }

    public void setHeadWidth(int headWidth) {
        this.headWidth = headWidth;
    }

    public int getHeadHeight() {
        return headHeight;
    }

    public void setHeadHeight(int headHeight) {
        this.headHeight = headHeight;
    }

    public int getHeadHorizontalSpacing(int maxWidth, int maxHeight) {
        return headHorizontalSpacing;
    }

    public void setHeadHorizontalSpacing(int headHorizontalSpacing) {
        this.headHorizontalSpacing = headHorizontalSpacing;
    }

    public int getHeadVerticalSpacing(int maxWidth, int maxHeight) {
        return headVerticalSpacing;
    }

    public void setHeadVerticalSpacing(int headVerticalSpacing) {
        this.headVerticalSpacing = headVerticalSpacing;
    }

    public Point getInitialPosition() {
        return initialPosition;
    }

    public void setInitialPosition(Point initialPosition) {
        this.initialPosition = initialPosition;
    }

    // Our caller overrides this; the stand-in manager sets no limit on the heads.
    public int getMaxChatHeads(int maxWidth, int maxHeight) {
        return Integer.MAX_VALUE;
    }

    public void setCloseButtonWidth(int closeButtonWidth) {
    }

    public void setCloseButtonHeight(int closeButtonHeight) {
    }

    public void setCloseButtonBottomMargin(int closeButtonBottomMargin) {
    }

    public void setCircularRingWidth(int circularRingWidth) {
    }

    public void setCircularRingHeight(int circularRingHeight) {
    }
}

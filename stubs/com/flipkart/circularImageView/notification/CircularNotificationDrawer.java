// Stand-in for com.flipkart.circularImageView.notification.CircularNotificationDrawer (library
// not served here): a round badge with a text, drawn inside the edge of a CircularDrawable at an
// angle in degrees (counter-clockwise from the right, so 90 is the top).
package com.flipkart.circularImageView.notification;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class CircularNotificationDrawer {
    private String text = "";
    private int angle;
    private int textColor = Color.WHITE;
    private int backgroundColor = Color.RED;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void setNotificationText(String text) {
        this.text = text;
    }

    public void setNotificationAngle(int angle) {
        this.angle = angle;
    }

    public void setNotificationColor(int textColor, int backgroundColor) {
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public void draw(Canvas canvas, float centerX, float centerY, float radius) {
        float badgeRadius = radius / 3;
        double radians = Math.toRadians(angle);
        float x = centerX + (float) ((radius - badgeRadius) * Math.cos(radians));
        float y = centerY - (float) ((radius - badgeRadius) * Math.sin(radians));
        paint.setColor(backgroundColor);
        canvas.drawCircle(x, y, badgeRadius, paint);
        paint.setColor(textColor);
        paint.setTextSize(badgeRadius);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, y - (paint.descent() + paint.ascent()) / 2, paint);
    }
}

// Stand-in for com.flipkart.circularImageView.CircularDrawable (library not served here): a round
// avatar: the photo (a Bitmap or PNG bytes) or a TextDrawer's letter on its colour, a border of
// the given colour and width (px), and the badge of a CircularNotificationDrawer on top.
package com.flipkart.circularImageView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.flipkart.circularImageView.notification.CircularNotificationDrawer;

public class CircularDrawable extends Drawable {
    private Bitmap bitmap;
    private TextDrawer textDrawer;
    private int borderColor;
    private int borderWidth;
    private CircularNotificationDrawer notificationDrawer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Takes one source, so this stub always fills the circle with a single photo or letter, unlike
     * the library's CircularDrawable, which accepts several sources and divides the circle among
     * them.
     */
    public void setBitmapOrTextOrIcon(Object source) {
        bitmap = null;
        textDrawer = null;
        if (source instanceof byte[]) {
            byte[] bytes = (byte[]) source;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else if (source instanceof Bitmap) {
            bitmap = (Bitmap) source;
        } else if (source instanceof TextDrawer) {
            textDrawer = (TextDrawer) source;
        }
        invalidateSelf();
    }

    public void setBorder(int borderColor, int borderWidth) {
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
        invalidateSelf();
    }

    public void setNotificationDrawer(CircularNotificationDrawer notificationDrawer) {
        this.notificationDrawer = notificationDrawer;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float centerX = bounds.exactCenterX();
        float centerY = bounds.exactCenterY();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float inner = radius - borderWidth;
        paint.setStyle(Paint.Style.FILL);
        if (bitmap != null) {
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            float scale = 2 * inner / Math.min(bitmap.getWidth(), bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(centerX - bitmap.getWidth() * scale / 2, centerY - bitmap.getHeight() * scale / 2);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(centerX, centerY, inner, paint);
            paint.setShader(null);
        } else if (textDrawer != null) {
            paint.setColor(textDrawer.backgroundColor);
            canvas.drawCircle(centerX, centerY, inner, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(inner);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(textDrawer.text, centerX, centerY - (paint.descent() + paint.ascent()) / 2, paint);
        }
        if (borderWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            canvas.drawCircle(centerX, centerY, radius - borderWidth / 2f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        if (notificationDrawer != null) {
            notificationDrawer.draw(canvas, centerX, centerY, radius);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

/*
 * Turns a bitmap into a rounded-rectangle avatar, with the corner radius and border width read
 * from configuration when the object is built. It can also stroke a coloured border. transform
 * draws into a new bitmap and recycles the input. key() returns a string built from both settings.
 */
package im.getsocial.sdk.core.util;

import a.b.a.a.t;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.configuration.Configuration;

public class AvatarTransformation implements t {
    private final Paint fillPaint;
    private final Paint transferPaint;
    private final int borderSize;
    private int cornerRadius;
    /**
     * Created only when borderSize > 0. Every use sits behind the same check.
     */
    private Paint borderPaint;
    /**
     * Reused between calls and reset at the start of each transform.
     */
    private Rect rect = new Rect();
    private RectF rectF = new RectF();

    public AvatarTransformation() {
        Configuration configuration = GetSocial.getConfiguration();

        cornerRadius = configuration.getDimension("avatar.radius");
        borderSize = configuration.getDimension("avatar.border-size");

        if (borderSize > 0) {
            borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(configuration.getColor("avatar.border-color"));
            borderPaint.setStrokeWidth(borderSize);
        }

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        transferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps source pixels only where the destination already has alpha. Drawing the
        // bitmap over the filled shape therefore clips it to that shape.
        transferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    public String key() {
        return "AvatarTransformation:borderSize=" + borderSize + ":cornerRadius=" + cornerRadius;
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        rect.set(0, 0, w, h);
        rectF.set(0, 0, w, h);
        Bitmap output = Bitmap.createBitmap(w, h, bitmap.getConfig());
        Canvas canvas = new Canvas(output);

        // Clears the canvas to fully transparent before the mask is drawn.
        canvas.drawARGB(0, 0, 0, 0);

        // A zero radius gives a plain rectangle mask, so the image keeps square corners.
        if (cornerRadius == 0) {
            canvas.drawRect(rect, fillPaint);
        } else {
            canvas.drawRoundRect(new RectF(rect), cornerRadius, cornerRadius, fillPaint);
        }
        canvas.drawBitmap(bitmap, rect, rect, transferPaint);

        if (borderSize > 0) {
            // The stroke is centred on its path, so the rectangle is inset by half the stroke
            // width to keep the border inside the bitmap. Example: a border of 4 on a 100x100
            // bitmap strokes from 2 to 98.
            rectF.left += borderPaint.getStrokeWidth() / 2f;
            rectF.top += borderPaint.getStrokeWidth() / 2f;
            rectF.right -= borderPaint.getStrokeWidth() / 2f;
            rectF.bottom -= borderPaint.getStrokeWidth() / 2f;
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, borderPaint);
        }

        // The input is recycled, so callers must not use it after transform returns.
        if (bitmap != null && bitmap != output) {
            bitmap.recycle();
        }

        return output;
    }

}

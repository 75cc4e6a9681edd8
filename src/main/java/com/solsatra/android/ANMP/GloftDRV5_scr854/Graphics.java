package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Drawing on an image (J2ME Graphics) through an Android Canvas and Paint. Colours are RGB and
 * opaque, outlines cover one pixel more than the width and height as in J2ME, and anchors are
 * the J2ME ones: HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 32, and TOP|LEFT 20 (also 0).
 */
public class Graphics
{
    Canvas canvas;
    private final Paint paint = new Paint();
    private int color;
    private final Rect clip = new Rect();

    Graphics(final Bitmap bitmap)
    {
        canvas = new Canvas(bitmap);
        paint.setColor(0xFF000000);
        paint.setAntiAlias(false);
    }

    void setColor(final int rgb)
    {
        color = rgb & 0xFFFFFF;
        paint.setColor(0xFF000000 | color);
    }

    int getColor()
    {
        return color;
    }

    // Replaces the clip; the first save keeps what was done to the canvas before it.
    void setClip(final int x, final int y, final int width, final int height)
    {
        canvas.restoreToCount(1);
        canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
    }

    // Narrows the clip to its intersection with the rectangle, above the first save so that
    // setClip can widen it again.
    void clipRect(final int x, final int y, final int width, final int height)
    {
        if (canvas.getSaveCount() == 1)
            canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
    }

    int getClipX()
    {
        canvas.getClipBounds(clip);
        return clip.left;
    }

    int getClipY()
    {
        canvas.getClipBounds(clip);
        return clip.top;
    }

    int getClipWidth()
    {
        canvas.getClipBounds(clip);
        return clip.width();
    }

    int getClipHeight()
    {
        canvas.getClipBounds(clip);
        return clip.height();
    }

    void fillRect(final int x, final int y, final int width, final int height)
    {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    void drawRect(final int x, final int y, final int width, final int height)
    {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, paint);
    }

    // Both end points are drawn.
    void drawLine(final int x1, final int y1, final int x2, final int y2)
    {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1, y1, x2, y2, paint);
        canvas.drawPoint(x2 + 0.5f, y2 + 0.5f, paint);
    }

    void drawRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight)
    {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(new RectF(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f), arcWidth / 2f, arcHeight / 2f, paint);
    }

    // J2ME angles are in degrees counter-clockwise from 3 o'clock, Android's clockwise.
    void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle)
    {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, true, paint);
    }

    void drawArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle)
    {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(new RectF(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f), -startAngle, -arcAngle, false, paint);
    }

    void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3)
    {
        final Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    void drawString(final String text, final int x, final int y, final int anchor)
    {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, anchorX(x, (int) paint.measureText(text), anchor), anchorY(y, (int) (paint.descent() - paint.ascent()), anchor) - paint.ascent(), paint);
    }

    void drawImage(final GameImage image, final int x, final int y, final int anchor)
    {
        canvas.drawBitmap(image.bitmap, anchorX(x, image.getWidth(), anchor), anchorY(y, image.getHeight(), anchor), null);
    }

    /**
     * Draws a region of the image turned by one of the J2ME transforms: 0 none, 1 mirror and
     * rotate 180 (upside down), 2 mirror, 3 rotate 180, 4 mirror and rotate 270, 5 rotate 90,
     * 6 rotate 270, 7 mirror and rotate 90 (rotations clockwise). 4 to 7 swap width and height.
     */
    void drawRegion(final GameImage image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y, final int anchor)
    {
        final boolean swap = transform >= 4;
        final int drawWidth = swap ? height : width;
        final int drawHeight = swap ? width : height;
        // Maps a point (u, v) of the region to (a u + b v + c, d u + e v + f) of the drawn area.
        final float[][] maps = {
            { 1, 0, 0, 0, 1, 0 },
            { 1, 0, 0, 0, -1, height },
            { -1, 0, width, 0, 1, 0 },
            { -1, 0, width, 0, -1, height },
            { 0, 1, 0, 1, 0, 0 },
            { 0, -1, height, 1, 0, 0 },
            { 0, 1, 0, -1, 0, width },
            { 0, -1, height, -1, 0, width } };
        final float[] m = maps[transform];
        final Matrix matrix = new Matrix();
        matrix.setValues(new float[] { m[0], m[1], m[2], m[3], m[4], m[5], 0, 0, 1 });
        canvas.save();
        canvas.translate(anchorX(x, drawWidth, anchor), anchorY(y, drawHeight, anchor));
        canvas.concat(matrix);
        canvas.drawBitmap(image.bitmap, new Rect(srcX, srcY, srcX + width, srcY + height), new Rect(0, 0, width, height), null);
        canvas.restore();
    }

    // Without processAlpha every pixel is drawn opaque.
    void drawRGB(final int[] rgb, final int offset, final int scanLength, final int x, final int y, final int width, final int height, final boolean processAlpha)
    {
        if (width <= 0 || height <= 0)
            return;
        final int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
                pixels[row * width + col] = processAlpha ? rgb[offset + row * scanLength + col] : rgb[offset + row * scanLength + col] | 0xFF000000;
        canvas.drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), x, y, null);
    }

    private static int anchorX(final int x, final int width, final int anchor)
    {
        if ((anchor & 1) != 0)
            return x - width / 2;
        return (anchor & 8) != 0 ? x - width : x;
    }

    private static int anchorY(final int y, final int height, final int anchor)
    {
        if ((anchor & 2) != 0)
            return y - height / 2;
        return (anchor & 32) != 0 ? y - height : y;
    }
}

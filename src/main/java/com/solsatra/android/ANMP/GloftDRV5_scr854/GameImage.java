package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An image (J2ME Image) over an Android Bitmap.
 */
public class GameImage
{
    Bitmap bitmap;
    private Graphics graphics;

    private GameImage(final Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    // A mutable image, white all over
    static GameImage createImage(final int width, final int height)
    {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        return new GameImage(bitmap);
    }

    // Decodes an image file, such as a PNG
    static GameImage createImage(final byte[] data, final int offset, final int length)
    {
        return new GameImage(BitmapFactory.decodeByteArray(data, offset, length));
    }

    // Without processAlpha every pixel is opaque.
    static GameImage createRGBImage(final int[] rgb, final int width, final int height, final boolean processAlpha)
    {
        int[] pixels = rgb;
        if (!processAlpha)
        {
            pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = rgb[i] | 0xFF000000;
        }
        return new GameImage(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
    }

    // One Graphics per image, so its colour and clip carry over between calls
    Graphics getGraphics()
    {
        if (graphics == null)
            graphics = new Graphics(bitmap);
        return graphics;
    }

    int getWidth()
    {
        return bitmap.getWidth();
    }

    int getHeight()
    {
        return bitmap.getHeight();
    }

    void getRGB(final int[] rgb, final int offset, final int scanLength, final int x, final int y, final int width, final int height)
    {
        bitmap.getPixels(rgb, offset, scanLength, x, y, width, height);
    }
}

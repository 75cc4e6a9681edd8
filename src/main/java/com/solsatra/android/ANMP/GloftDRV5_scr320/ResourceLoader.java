/*
 * Keeps the Android Context and the screen layout in static fields. setContext must come before
 * configure or getResourceAsStream, since both dereference the stored context. configure centers a
 * design area on the display and records offsets. getResourceAsStream maps a file path to a
 * packaged raw resource or, failing that, an asset.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

public class ResourceLoader {
    private static Context mContext = null;
    private static int orientation = -1;
    /**
     * Set once the display is larger than the design area on either axis; nothing here sets it
     * back to false.
     */
    private static boolean scaled = false;
    /**
     * Half the extra display space on each axis; left unchanged when the display is not larger.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static String basePath = "";
    public static int designWidth = 800;
    public static int designHeight = 480;
    public static int displayWidth = -1;
    public static int displayHeight = -1;

    public static boolean isScaled() {
        return scaled;
    }

    // Centers the design area on the display and records the display size
    public static void configure(int width, int height) {
        designWidth = width;
        designHeight = height;
        // "window" is the window service name, used here to reach the default display.
        Display display = ((WindowManager)ResourceLoader.getContext().getSystemService("window")).getDefaultDisplay();
        orientation = display.getOrientation();
        int screenWidth;
        int screenHeight;
        // Orientation 0 compares the display width with the design width, and orientation 1 swaps
        // the design sides. Any other value records a display size of 0 by 0 and leaves the
        // offsets as they were.
        if (orientation == 0) {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
            if (screenWidth > width) {
                // Subtraction binds tighter than the shift, so this is half the difference: an
                // 854-wide display with an 800 design width gives offsetX 27.
                offsetX = screenWidth - width >> 1;
                scaled = true;
            }
            if (screenHeight > height) {
                offsetY = screenHeight - height >> 1;
                scaled = true;
            }
        } else if (orientation == 1) {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
            if (screenWidth > height) {
                offsetX = screenWidth - height >> 1;
                scaled = true;
            }
            if (screenHeight > width) {
                offsetY = screenHeight - width >> 1;
                scaled = true;
            }
        } else {
            screenHeight = 0;
            screenWidth = 0;
        }
        displayWidth = screenWidth;
        displayHeight = screenHeight;
    }

    public static Context getContext() {
        return mContext;
    }

    // Looks for a raw resource named "res_" plus the file name without extension, then falls back to the assets
    public static final InputStream getResourceAsStream(String name) {
        // For basePath "" and name "/data/Map01.bin", the path is "data/Map01.bin" and the
        // resource looked up is "data/res_map01" of type drawable. Only the file name is
        // lowercased and cut at its first dot.
        String path = basePath + name;
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // 47 is the '/' character. With no '/', lastIndexOf gives -1 and the whole path is the
        // file name.
        String fileName = path.substring(path.lastIndexOf(47) + 1).toLowerCase();
        int dotIndex = fileName.indexOf(46);
        String baseName = dotIndex != -1 ? fileName.substring(0, dotIndex) : fileName;
        String resourceName = path.substring(0, path.lastIndexOf(47) + 1) + "res_" + baseName;
        int identifier = mContext.getResources().getIdentifier(resourceName, "drawable", mContext.getPackageName());
        InputStream stream;
        // getIdentifier returns 0 when no such resource exists, which sends the lookup on to the
        // assets.
        if (identifier != 0) {
            stream = mContext.getResources().openRawResource(identifier);
            if (stream != null) {
                return stream;
            }
        }
        AssetManager assets = mContext.getAssets();
        // The asset path keeps its original case, and a failed open returns null instead of
        // throwing.
        try {
            return assets.open(path);
        }
        catch (IOException e) {
            return null;
        }
    }

    public static void setContext(Context context) {
        mContext = context;
    }
}

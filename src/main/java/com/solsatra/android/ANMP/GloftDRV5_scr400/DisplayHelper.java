/*
 * Holds the shared Android Context and screen metrics, and maps resource paths to streams.
 * setContext must be called first. setDesignSize reads the display through the context to compute
 * centring offsets, and getResourceAsStream uses it to look for a packaged resource before falling
 * back to assets.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

public class DisplayHelper
{
    private static Context mContext;
    private static int orientation;
    private static boolean offsetApplied;
    public static int offsetX;
    public static int offsetY;
    public static String assetBasePath;
    public static int designWidth;
    public static int designHeight;
    public static int screenWidth;
    public static int screenHeight;
    
    static {
        DisplayHelper.mContext = null;
        DisplayHelper.orientation = -1;
        DisplayHelper.offsetApplied = false;
        DisplayHelper.offsetX = 0;
        DisplayHelper.offsetY = 0;
        DisplayHelper.assetBasePath = "";
        DisplayHelper.designWidth = 800;
        DisplayHelper.designHeight = 480;
        DisplayHelper.screenWidth = -1;
        DisplayHelper.screenHeight = -1;
    }
    
    /**
     * For orientation 0, each offset is half the extra pixels when the display is larger than the
     * design, e.g. 854 wide for 800 gives 27. For orientation 1, width is compared with the design
     * height and height with the design width. Offsets change only when the display is larger, and
     * any other orientation leaves screenWidth and screenHeight at 0.
     */
    public static void setDesignSize(final int designWidth, final int designHeight) {
        DisplayHelper.designWidth = designWidth;
        DisplayHelper.designHeight = designHeight;
        int width = 0;
        int height = 0;
        final Display defaultDisplay = ((WindowManager)getContext().getSystemService("window")).getDefaultDisplay();
        DisplayHelper.orientation = defaultDisplay.getOrientation();
        if (DisplayHelper.orientation == 0) {
            width = defaultDisplay.getWidth();
            height = defaultDisplay.getHeight();
            if (width > designWidth) {
                // Subtraction binds tighter than the shift, so this is (width - designWidth) / 2
                // rounded down.
                DisplayHelper.offsetX = width - designWidth >> 1;
                DisplayHelper.offsetApplied = true;
            }
            if (height > designHeight) {
                DisplayHelper.offsetY = height - designHeight >> 1;
                DisplayHelper.offsetApplied = true;
            }
        }
        else if (DisplayHelper.orientation == 1) {
            width = defaultDisplay.getWidth();
            height = defaultDisplay.getHeight();
            if (width > designHeight) {
                DisplayHelper.offsetX = width - designHeight >> 1;
                DisplayHelper.offsetApplied = true;
            }
            if (height > designWidth) {
                DisplayHelper.offsetY = height - designWidth >> 1;
                DisplayHelper.offsetApplied = true;
            }
        }
        DisplayHelper.screenWidth = width;
        DisplayHelper.screenHeight = height;
    }
    
    public static boolean hasOffset() {
        return DisplayHelper.offsetApplied;
    }
    
    public static Context getContext() {
        return DisplayHelper.mContext;
    }
    
    /**
     * Base "/scr400" and "/img/Font.PNG" give path "scr400/img/Font.PNG" and resource name
     * "scr400/img/res_font". A matching drawable id is opened as a raw resource; otherwise the
     * asset at the unchanged path is opened, and the result is null when that fails.
     */
    public static final InputStream getResourceAsStream(final String s) {
        String path = DisplayHelper.assetBasePath + s;
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // 47 and 46 are the character codes of '/' and '.'. The base name ends at the first dot,
        // so "a.b.png" gives "a".
        final String fileName = path.substring(path.lastIndexOf(47) + 1).toLowerCase();
        final int index = fileName.indexOf(46);
        final String baseName;
        if (index != -1) {
            baseName = fileName.substring(0, index);
        }
        else {
            baseName = fileName;
        }
        // Packaged resources are named "res_" + file name without extension
        final String resourceName = path.substring(0, path.lastIndexOf(47) + 1) + "res_" + baseName;
        final int identifier = DisplayHelper.mContext.getResources().getIdentifier(resourceName, "drawable", DisplayHelper.mContext.getPackageName());
        InputStream input_stream;
        if (identifier != 0) {
            input_stream = DisplayHelper.mContext.getResources().openRawResource(identifier);
            if (input_stream != null) {
                return input_stream;
            }
        }
        final AssetManager assets = DisplayHelper.mContext.getAssets();
        input_stream = null;
        try {
            input_stream = assets.open(path);
        }
        catch (IOException ex) {
        }
        return input_stream;
    }
    
    public static void setContext(final Context mContext) {
        DisplayHelper.mContext = mContext;
    }
}

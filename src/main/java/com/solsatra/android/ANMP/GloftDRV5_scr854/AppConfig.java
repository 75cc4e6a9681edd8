/*
 * Holds process-wide static display and resource settings: the Android Context, the design
 * resolution, the offsets that center the design on the display, and the measured view size.
 * setContext must come before applyScreenSize and getResourceAsStream, because both use the stored
 * Context without a null check.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

public class AppConfig 
{
    private static Context mContext = null;
    /**
     * Set to true once any centering offset is written, and never reset here.
     */
    private static boolean offsetApplied = false;
    /**
     * Half of the spare display space on each axis; it keeps its earlier value when the display is
     * not larger than the design.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Prepended to every name in getResourceAsStream before any leading slash is removed.
     */
    public static String resourcePrefix = "";
    public static int designWidth = 800;
    public static int designHeight = 480;
    /**
     * These stay -1 until applyScreenSize runs; an orientation other than 0 or 1 stores 0 for
     * both.
     */
    public static int viewWidth = -1;
    public static int viewHeight = -1;
    private static int orientation = -1;
    
    public static boolean isOffsetApplied() 
    {
        return AppConfig.offsetApplied;
    }
    
    // Centers the design area on the display, swapping the sides in landscape orientation
    public static void applyScreenSize(final int width, final int height) 
    {
        AppConfig.designWidth = width;
        AppConfig.designHeight = height;
        int displayHeight = 0;
        int displayWidth = 0;
        
        final Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Orientations other than 0 and 1 change no offset.
        orientation = display.getOrientation();
        
        if (orientation == 0) 
        {
            displayWidth = display.getWidth();
            displayHeight = display.getHeight();
            
            if (displayWidth > width) 
            {
                // The subtraction binds before the shift: an 854-pixel-wide display and an
                // 800-pixel design give offsetX 27.
                AppConfig.offsetX = displayWidth - width >> 1;
                AppConfig.offsetApplied = true;
            }
            if (displayHeight > height) 
            {
                AppConfig.offsetY = displayHeight - height >> 1;
                AppConfig.offsetApplied = true;
            }
        }
        else if (orientation == 1) 
        {
            displayWidth = display.getWidth();
            displayHeight = display.getHeight();
            
            // The design width is matched against the display height: a 480 by 854 display with an
            // 800 by 480 design leaves offsetX alone and sets offsetY to 27.
            if (displayWidth > height) 
            {
                AppConfig.offsetX = displayWidth - height >> 1;
                AppConfig.offsetApplied = true;
            }
            if (displayHeight > width) 
            {
                AppConfig.offsetY = displayHeight - width >> 1;
                AppConfig.offsetApplied = true;
            }
        }
        
        AppConfig.viewWidth = displayWidth;
        AppConfig.viewHeight = displayHeight;
    }
    
    
    public static Context getContext() 
    {
        return AppConfig.mContext;
    }
    
    // Looks for a "res_" drawable first, then falls back to the assets
    public static final InputStream getResourceAsStream(final String assetName) 
    {
        String path = AppConfig.resourcePrefix + assetName;
        if (path.startsWith("/")) 
        {
            path = path.substring(1);
        }
        // Only the file name is lowercased and cut at its first dot: "/img/Logo.png" with an empty
        // prefix looks up "img/res_logo".
        final String fileName = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
        final int index = fileName.indexOf('.');
        String baseName;
        if (index != -1) 
        {
            baseName = fileName.substring(0, index);
        }
        else 
        {
            baseName = fileName;
        }
        final String resourceName = path.substring(0, path.lastIndexOf('/') + 1) + "res_" + baseName;
        // getIdentifier gives 0 when no such drawable exists, which sends the lookup on to the
        // assets.
        final int identifier = AppConfig.mContext.getResources().getIdentifier(resourceName, "drawable", AppConfig.mContext.getPackageName());
        if (identifier != 0) 
        {
            final InputStream rawStream = AppConfig.mContext.getResources().openRawResource(identifier);
            if (rawStream != null)
            {
                return rawStream;
            }
        }
        
        // A missing asset throws IOException, which is dropped, so callers receive null.
        InputStream stream = null;
        try 
        {
            stream = AppConfig.mContext.getAssets().open(path);
        }
        catch (IOException ex) 
        {}
        return stream;
    }
    
    public static void setContext(final Context mContext) 
    {
        AppConfig.mContext = mContext;
    }
}

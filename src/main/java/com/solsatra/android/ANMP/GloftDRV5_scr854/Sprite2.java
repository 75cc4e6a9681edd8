package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.content.Context;

/**
 * Stand-in for the promotional overlay ("more games", ads): its online service is not rebuilt.
 * It has nothing to show: it never loads and offers no extra menu entries, and should the game
 * still open it, it reports itself ready, closed and done at once, so every caller goes on.
 */
final class Sprite2
{
    static void init(GameImage screen, Context context, int width, int height)
    {
    }

    static boolean isLoaded()
    {
        return false;
    }

    static boolean hasExtraMenu()
    {
        return false;
    }

    static boolean hasExtraSubmenu()
    {
        return false;
    }

    static boolean isReady()
    {
        return true;
    }

    static void setText(String text, int language)
    {
    }

    static void setGraphics(Graphics graphics)
    {
    }

    static boolean isUnlocked(int key)
    {
        return true;
    }

    static boolean isDone()
    {
        return true;
    }

    static void release()
    {
    }

    static void pointerPressed(int x, int y)
    {
    }

    static void pointerDragged(int x, int y)
    {
    }

    static void pointerReleased(int x, int y)
    {
    }
}

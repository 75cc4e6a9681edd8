/*
 * Mutable record for one slot: bounds, position, size, sprite, ranges, counters and a table,
 * filled in by package code. init and setRange each store their two arguments in ascending order.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class LevelSlot
{
    public static int nextId;
    int low;
    int high;
    int fixedLow;
    int fixedHigh;
    int x;
    int y;
    int w;
    int h;
    SpriteSheetRenderer sprite;
    int rangeLow;
    int rangeHigh;
    int step;
    int repeat;
    boolean flagA;
    int phase;
    int extraA;
    int extraB;
    int[][] table;
    boolean active;
    int slotIndex;
    
    LevelSlot() 
    {
        this.table = null;
        this.active = false;
    }
    
    /**
     * init(9, 3, 0, 0, 0) gives low 3, high 9 and step 1, because a zero step is replaced by 1;
     * both fixed values restart at toFixed(0).
     */
    final void init(final int first, final int second, final int reserved1, final int reserved2, final int step) 
    {
        if (first > second) {
            this.low = second;
            this.high = first;
        }
        else {
            this.low = first;
            this.high = second;
        }
        this.fixedLow = GameLoop.toFixed(0);
        this.fixedHigh = GameLoop.toFixed(0);
        if (step == 0) {
            this.step = 1;
        }
        else {
            this.step = step;
        }
    }
    
    final void setBounds(final int x, final int y, final int w, final int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
    
    /**
     * setRange(7, 2) gives rangeLow 2 and rangeHigh 7.
     */
    final void setRange(final int first, final int second) 
    {
        if (first > second) 
        {
            this.rangeLow = second;
            this.rangeHigh = first;
        }
        else 
        {
            this.rangeLow = first;
            this.rangeHigh = second;
        }
    }
}

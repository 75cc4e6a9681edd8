/*
 * Mutable record of a rectangle, an X range, a Y range, a step and scratch fields; the range
 * setters store each pair in ascending order.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

public final class Rect
{
  public static int sharedIndex;
  int left, top, right, bottom, minX, maxX, minY, maxY, seedA, seedB, step, tempA, tempB, tempC, tempD, tempE;
  int[][] table = null;
  SpriteSheetRenderer target; boolean active, visible;

  Rect() {
    visible = false;
  }

  final void setRect(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  /**
   * Reversed bounds are swapped, so (9, 3) stores minX 3 and maxX 9; a step of 0 is stored as 1,
   * and both seeds are set to the converted zero.
   */
  final void setRange(int minX, int maxX, int seedA, int seedB, int step) {
    if (minX > maxX) {
      this.minX = maxX;
      this.maxX = minX;
    } else {
      this.minX = minX;
      this.maxX = maxX;
    }
    this.seedA = GameCanvas.toFixed(0);
    this.seedB = GameCanvas.toFixed(0);
    if (step == 0) {
      this.step = 1;
    } else {
      this.step = step;
    }
  }

  final void setRangeY(int minY, int maxY) {
    if (minY > maxY) {
      this.minY = maxY;
      this.maxY = minY;
    } else {
      this.minY = minY;
      this.maxY = maxY;
    }
  }
}

/*
 * Stand-in for the phone maker's DirectGraphics, which no registry serves. Written from the
 * game's calls and the API's public documentation, drawing through MIDP 2.0's Graphics.drawRegion.
 * A manipulation is FLIP_HORIZONTAL and FLIP_VERTICAL OR-ed with 0, 90, 180 or 270 degrees
 * counter-clockwise; a combined one rotates first, then flips vertically, then horizontally.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
   private static final int FLIP_HORIZONTAL = 0x2000;
   private static final int FLIP_VERTICAL = 0x4000;

   private final Graphics graphics;

   DirectGraphics(Graphics graphics) {
      this.graphics = graphics;
   }

   public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y,
            anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
   }

   /** Draws 4444 ARGB pixels, the one format the game uses; only what falls inside the clip reaches the target. */
   public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
         int height, int manipulation, int format) {
      int[] argb = new int[width * height];
      for (int row = 0; row < height; row++) {
         for (int col = 0; col < width; col++) {
            int p = pixels[offset + row * scanlength + col] & 0xFFFF;
            int alpha = transparency ? (p >> 12) * 17 : 255;
            argb[row * width + col] = alpha << 24 | ((p >> 8) & 15) * 0x110000 | ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
         }
      }
      drawImage(Image.createRGBImage(argb, width, height, true), x, y, 0, manipulation);
   }

   /**
    * A flip followed by a counter-clockwise turn of a degrees is the mirror followed by a
    * clockwise turn of a; a vertical flip is a horizontal one after a half turn.
    */
   private static int transform(int manipulation) {
      boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
      boolean mirror = ((manipulation & FLIP_HORIZONTAL) != 0) != flipV;
      int degrees = ((manipulation & 0x1FFF) + (flipV ? 180 : 0)) % 360;
      switch (degrees) {
      case 0:
         return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
      case 90:
         return mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
      case 180:
         return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
      case 270:
         return mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
      default:
         throw new IllegalArgumentException("manipulation " + manipulation);
      }
   }
}

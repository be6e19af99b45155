/*
 * Stand-in for the phone maker's DirectUtils, which no registry serves. Written from the game's
 * calls on MicroEmulator's MIDP 2.0 images. MicroEmulator's mutable images carry no alpha
 * channel, so a colour's alpha is dropped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
   public static DirectGraphics getDirectGraphics(Graphics graphics) {
      return new DirectGraphics(graphics);
   }

   /** A mutable image of the given size filled with the ARGB colour. */
   public static Image createImage(int width, int height, int argb) {
      Image image = Image.createImage(width, height);
      int[] row = new int[width];
      for (int i = 0; i < width; i++) {
         row[i] = argb;
      }
      image.getGraphics().drawRGB(row, 0, 0, 0, 0, width, height, true);
      return image;
   }
}

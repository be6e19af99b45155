/*
 * Stand-in for the phone maker's full-screen canvas, which no registry serves. Written from the
 * game's calls: a MIDP 2.0 Canvas in full-screen mode, so that MicroEmulator hands the soft keys
 * to keyPressed as raw key codes (-6 left, -7 right) instead of running commands.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      setFullScreenMode(true);
   }
}

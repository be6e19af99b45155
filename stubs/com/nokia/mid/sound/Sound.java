/*
 * Stand-in for the phone maker's Sound, which no registry serves. There is no audio device here,
 * so it plays nothing and keeps the state the game reads: stopped when made and after stop,
 * playing after play, uninitialized after release.
 */
package com.nokia.mid.sound;

public class Sound {
   private static final int SOUND_PLAYING = 0;
   private static final int SOUND_STOPPED = 1;
   private static final int SOUND_UNINITIALIZED = 3;

   private int state = SOUND_STOPPED;

   public Sound(byte[] data, int type) {
   }

   public void play(int loop) {
      state = SOUND_PLAYING;
   }

   public void stop() {
      state = SOUND_STOPPED;
   }

   public void release() {
      state = SOUND_UNINITIALIZED;
   }

   public int getState() {
      return state;
   }
}

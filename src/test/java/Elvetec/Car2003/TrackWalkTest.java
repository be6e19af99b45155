/*
 * Replaces the first two stages' course codes with short marker lists and watches a one-player
 * game. In stage 1 the markers must spin the car and end the stage early. In stage 2 a marker must
 * send PlayerCar.trackPos back to 0.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackWalkTest {
   /**
    * The high bit marks a code as a y threshold and the low bits hold the y, so ABOVE | 7900 means
    * above y 7900.
    */
   private static final short ABOVE = (short) 0x8000;
   private boolean spun, finishedEarly, leftStart, walkedBack;

   @Test
   public void markersSpinFinishAndRestartTheWalk() {
      Phone phone = Phone.start();
      short[][] courses = (short[][]) phone.get("RaceCanvas.courseCodes");
      // Stage 1: a crash spin above y 7900, the finish above y 7800.
      courses[0] = new short[] {(short) (ABOVE | 7900), 0x0508, (short) (ABOVE | 7800), 0x0700, 0, 0};
      // Stage 2: a plain marker above y 7990, then one that sends the walk back to its start.
      courses[1] = new short[] {(short) (ABOVE | 7990), 0x0900, (short) (ABOVE | 7950), 0x6000, 0, 0};
      phone.everyTick(() -> {
         int stage = phone.number("RaceCanvas.trackIndex");
         int walk = phone.number("PlayerCar.trackPos");
         if (stage == 0) {
            spun |= (Boolean) phone.get("RaceCanvas.player.spinning");
            // posY keeps the map y in its upper 16 bits, so a finish while y >> 16 is still above
            // 7700 counts as early.
            finishedEarly |= phone.state() == 5 && phone.number("RaceCanvas.player.posY") >> 16 > 7700;
         } else if (phone.state() == 7) {
            leftStart |= walk == 2;
            // The walk must first reach position 2, so a 0 seen after that shows it went back
            // rather than never moved.
            walkedBack |= leftStart && walk == 0;
         }
         return !walkedBack;
      });
      phone.startGame("WLK");
      Phone.await("stage 2's walk restarts", () -> phone.onEvent(() -> walkedBack));
      assertTrue("the crash marker spins the car", spun);
      assertTrue("the finish marker ends the stage", finishedEarly);
   }
}

/*
 * Drives a one-player race through six key steps from a probe that runs once a tick, then checks
 * three things: steering moved the displayed heading below 14 and above 18, the brake held the
 * lowest speed at 7168, and the race clock ran. The probe runs on the emulator's event thread and
 * writes the fields. The test thread waits for step 6 or for the race to leave state 7 before it
 * reads them.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrivingTest {
   private int step;
   /**
    * Both heading extremes start at 16, the heading steps 2 and 4 wait to see again, so they move
    * only once steering changes it. lowestBraked starts at Integer.MAX_VALUE so the first braked
    * tick always sets it.
    */
   private int lowestHeading = 16, highestHeading = 16, lowestBraked = Integer.MAX_VALUE, brakedTicks, clockAtStart, clockAtEnd;

   @Test
   public void keysSteerAndBrakeWhileTheClockRuns() {
      Phone phone = Phone.start();
      phone.startGame("DRV");
      // Each tick the driver looks at the car and then holds or lets go a key, as a player would.
      phone.everyTick(() -> {
         int heading = phone.number("RaceCanvas.player.displayHeading");
         int speed = phone.number("RaceCanvas.player.speed");
         lowestHeading = Math.min(lowestHeading, heading);
         highestHeading = Math.max(highestHeading, heading);
         // Steering waits until speed passes 20000. The clock read here starts the span that the
         // last assertion times.
         if (step == 0 && speed > 20000) {
            clockAtStart = phone.clock();
            phone.press(Phone.KEY_RIGHT);
            step = 1;
         } else if (step == 1 && heading < 14) {
            phone.release(Phone.KEY_RIGHT);
            step = 2;
         } else if (step == 2 && heading == 16) {
            phone.press(Phone.KEY_LEFT);
            step = 3;
         } else if (step == 3 && heading > 18) {
            phone.release(Phone.KEY_LEFT);
            step = 4;
         } else if (step == 4 && heading == 16) {
            phone.press(Phone.KEY_BRAKE);
            step = 5;
         } else if (step == 5) {
            lowestBraked = Math.min(lowestBraked, speed);
            // The brake is held for exactly 60 ticks, and the lowest speed seen over them must be
            // 7168.
            if (++brakedTicks == 60) {
               phone.release(Phone.KEY_BRAKE);
               clockAtEnd = phone.clock();
               step = 6;
            }
         }
         // Returning false stops the probe, either when all steps are done or when the race leaves
         // state 7 early; in the early case the step assertion fails.
         return step < 6 && phone.state() == 7;
      });
      Phone.await("the driver is done", () -> step == 6 || phone.onEvent(() -> phone.state()) != 7);

      assertEquals("all steps were driven before the finish", 6, step);
      assertTrue("6 turns to lower headings", lowestHeading < 14);
      assertTrue("4 turns to higher headings", highestHeading > 18);
      assertEquals("the brake holds the speed at 7168", 7168, lowestBraked);
      // clock() is in milliseconds, so the span must exceed one second.
      assertTrue("the clock runs", clockAtEnd > clockAtStart + 1000);
   }
}

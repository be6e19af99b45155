/*
 * Starts a one-player game and holds the brake from the first race tick. It then checks that the
 * clock stops at 70 seconds, the time-up message shows, and the player is eliminated. No record
 * screen may appear, and the record table must keep its defaults.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeLimitTest {
   private boolean braking, timeUp, eliminated, recordScreen;
   private int seconds;

   @Test
   public void brakingThroughTheFirstStageRunsOutOfTime() {
      Phone phone = Phone.start();
      phone.everyTick(() -> {
         // The probe is queued before the game starts, so it waits for state 7 and presses the
         // brake only once.
         if (!braking && phone.state() == 7) {
            phone.press(Phone.KEY_BRAKE);
            braking = true;
         }
         seconds = Math.max(seconds, ((byte[]) phone.get("RaceCanvas.secondsElapsed"))[0]);
         timeUp |= "tiempo agotado".equals(phone.get("RaceCanvas.message")) && phone.number("RaceCanvas.messageKind") == 2;
         eliminated |= phone.state() == 3 && ((boolean[]) phone.get("RaceCanvas.playerEliminated"))[0];
         recordScreen |= phone.number("MainClass.currentScreen") == 5;
         // The probe runs until screen 6 follows braking, the same condition the test thread
         // awaits.
         return !braking || phone.number("MainClass.currentScreen") != 6;
      });
      phone.select(0);
      phone.awaitForm(0);
      phone.command(Phone.CANCEL);
      Phone.await("the game ends", () -> braking && phone.number("MainClass.currentScreen") == 6);
      phone.awaitMenu();

      assertEquals("the clock stops at the limit", 70, seconds);
      assertTrue("tiempo agotado is shown", timeUp);
      assertTrue("the player is out", eliminated);
      assertTrue("no new record screen", !recordScreen);
      assertArrayEquals(new String[] {"###", "###", "###"}, (String[]) phone.get("MainClass.recordNames"));
      assertEquals("only stage 1 was driven", 1, phone.number("RaceCanvas.trackIndex"));
   }
}

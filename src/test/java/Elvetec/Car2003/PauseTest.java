/*
 * Pauses a race with the left soft key and has the emulator pause and resume the MIDlet. It checks
 * that the same race canvas comes back and that clock and car height stay still while paused.
 * Continuing must move the clock 93 ms past the paused value, and a new game after leaving must
 * advance 93 ms each tick.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
   /** Presses the keys, then returns the clock and the car's height at each of the next ticks, in pairs. */
   private List<Integer> watch(Phone phone, int ticks, int... keys) {
      List<Integer> seen = new ArrayList<>();
      // The keys are pressed and the probe is queued in one event-thread call, so no tick runs
      // between the presses and the first sample.
      phone.onEvent(() -> {
         for (int key : keys) {
            phone.press(key);
         }
         phone.everyTick(() -> {
            seen.add(phone.clock());
            seen.add(phone.number("RaceCanvas.player.posY"));
            return seen.size() < ticks * 2;
         });
         return null;
      });
      Phone.await(ticks + " ticks", () -> phone.onEvent(() -> seen.size() == ticks * 2));
      return seen;
   }

   @Test
   public void softKeyHoldsTheRaceUntilSeguirAndNuevaPartidaLeaves() throws Exception {
      Phone phone = Phone.start();
      Object race = phone.pausedRace();
      // A call comes in: the phone pauses the app and later resumes it.
      MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
      access.pauseApp();
      access.startApp();
      assertSame("the resumed app keeps its race", race, phone.current());
      List<Integer> paused = watch(phone, 30);
      // Equal first and last pairs show that 30 paused ticks moved neither the clock nor posY.
      assertEquals("clock and car hold still", paused.subList(0, 2), paused.subList(paused.size() - 2, paused.size()));

      List<Integer> resumed = watch(phone, 30, Phone.SOFT_LEFT);
      // The first sample after SOFT_LEFT may still equal the paused one; in that case the next
      // pair is used, and that clock must read exactly 93 ms past the paused value.
      int next = resumed.get(0).equals(paused.get(0)) ? 2 : 0;
      assertEquals("seguir goes on from where it stopped", paused.get(0) + 93, (int) resumed.get(next));
      assertEquals(7, phone.state());

      phone.leaveRace();

      phone.startGame("TWO");
      List<Integer> second = watch(phone, 20);
      for (int i = 2; i < second.size(); i += 2) {
         // Taking the difference modulo 1000, with 1000 added so it stays non-negative, compares
         // only the millisecond step: clocks 5980 and 6073 give 1093 % 1000 = 93.
         assertEquals("a second game runs each tick once", 93, (second.get(i) - second.get(i - 2) + 1000) % 1000);
      }
   }
}

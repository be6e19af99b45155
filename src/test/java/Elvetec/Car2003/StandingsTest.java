/*
 * Sets two players' stage times directly on a paused race, runs computeRaceResults, and checks the
 * first seven standing names and playerPlaces. Equal times keep player one first, and a difference
 * of one tenth swaps the two. A slow time puts a player behind all five named drivers.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StandingsTest {
   private Phone phone;
   private Object race;

   /** Stage 1's results of two players with these times, given in tenths. */
   private String[] results(int first, int second) {
      return phone.onEvent(() -> {
         phone.set("RaceCanvas.playerCount", (byte) 2);
         // Times in tenths are split into the seconds and milliseconds arrays the race keeps: 101
         // becomes 10 seconds and 100 ms.
         phone.set("RaceCanvas.secondsElapsed", new byte[] {(byte) (first / 10), (byte) (second / 10)});
         phone.set("RaceCanvas.millisElapsed", new short[] {(short) (first % 10 * 100), (short) (second % 10 * 100)});
         Phone.call(race, "computeRaceResults");
         return Arrays.copyOf((String[]) phone.get("RaceCanvas.standingNames"), 7);
      });
   }

   @Test
   public void twoPlayersNeverShareAPlace() {
      phone = Phone.start();
      race = phone.pausedRace();
      phone.set("MainClass.playerNames", new String[] {"ONE", "TWO"});

      String[] same = results(100, 100);
      assertArrayEquals("an equal time puts player 1 ahead", new String[] {"ONE", "TWO"}, Arrays.copyOf(same, 2));
      assertArrayEquals(new byte[] {0, 1}, (byte[]) phone.get("RaceCanvas.playerPlaces"));

      // Player one at 10.1 s against 10.0 s comes second, so playerPlaces flips to 1 and 0.
      String[] faster = results(101, 100);
      assertArrayEquals(new String[] {"TWO", "ONE"}, Arrays.copyOf(faster, 2));
      assertArrayEquals(new byte[] {1, 0}, (byte[]) phone.get("RaceCanvas.playerPlaces"));

      // At 90.0 s player two lands at index 6, the seventh place, which is why results copies
      // seven names.
      String[] apart = results(100, 900);
      assertEquals("ONE", apart[0]);
      assertEquals("the slower one, behind all five drivers", "TWO", apart[6]);
      assertTrue(Arrays.asList(apart).subList(1, 6).containsAll(Arrays.asList("C Sainz", "R Burds", "M Grunl", "S Loube", "C McRea")));
   }
}

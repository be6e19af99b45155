/*
 * Plays a full two-player game hands-off. On each tick it records every stage and player pair seen
 * racing, and it captures the standings at each results screen. It then checks that turns
 * alternate player one then player two over five stages, and how the tied totals land in the
 * record table.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TwoPlayerTest {
   @Test
   public void eachStageIsDrivenByPlayerOneThenPlayerTwo() {
      Phone phone = Phone.start();
      List<String> turns = new ArrayList<>();
      List<List<String>> results = new ArrayList<>();
      phone.everyTick(() -> {
         int stage = phone.number("RaceCanvas.trackIndex");
         // A key such as 2:1 is stored only when first seen in state 7, so the list gives the
         // order of turns.
         String turn = stage + ":" + phone.number("RaceCanvas.currentPlayer");
         if (phone.state() == 7 && !turns.contains(turn)) {
            turns.add(turn);
         }
         // One standings list is captured per stage, and five lists stop the probe.
         if (phone.state() == 3 && results.size() == stage) {
            results.add(Arrays.asList((String[]) phone.get("RaceCanvas.standingNames")));
         }
         return results.size() < 5;
      });
      phone.startGame("AAA", "BBB");
      phone.awaitForm(5);

      assertArrayEquals(new String[] {"AAA", "BBB"}, (String[]) phone.get("MainClass.playerNames"));
      assertEquals(Arrays.asList("0:0", "0:1", "1:0", "1:1", "2:0", "2:1", "3:0", "3:1", "4:0", "4:1"), turns);
      for (List<String> names : results) {
         assertTrue(names.toString(), names.containsAll(Arrays.asList("AAA", "BBB", "C Sainz", "C McRea")));
      }
      // Both drove the same time: the second record, a tie, goes ahead of the first.
      assertArrayEquals(new byte[] {2, 1}, (byte[]) phone.get("RaceCanvas.recordRanks"));
      // The tie puts BBB ahead and pushes AAA to row 2, and the third row keeps its default ###.
      assertArrayEquals(new String[] {"BBB", "AAA", "###"}, (String[]) phone.get("MainClass.recordNames"));
   }
}

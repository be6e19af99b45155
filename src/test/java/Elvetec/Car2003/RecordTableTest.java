/*
 * Calls the race canvas's rankPlayer directly and checks the place it returns and how the new
 * entry shifts the rows below it. The record table is reset to the same three rows before each
 * call. Times compare by seconds and then tenths, an equal time ranks ahead of the row it ties,
 * and 0 means no place.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordTableTest {
   private Phone phone;
   private Object race;

   /** Ranks player 0 with this total against the table AAA 100.5, BBB 200.0, CCC 300.0. */
   private int rank(int seconds, int tenths, boolean out) {
      // Resetting the table on every call ranks each time against the same three rows rather than
      // against the previous call's insert.
      return phone.onEvent(() -> {
         phone.set("MainClass.recordNames", new String[] {"AAA", "BBB", "CCC"});
         phone.set("MainClass.recordTimes", new short[] {100, 200, 300});
         phone.set("MainClass.recordPenalties", new byte[] {5, 0, 0});
         ((short[]) phone.get("RaceCanvas.bestSeconds"))[0] = (short) seconds;
         ((byte[]) phone.get("RaceCanvas.bestTenths"))[0] = (byte) tenths;
         ((boolean[]) phone.get("RaceCanvas.playerEliminated"))[0] = out;
         return ((Number) Phone.call(race, "rankPlayer", (byte) 0)).intValue();
      });
   }

   private String[] names() {
      return (String[]) phone.get("MainClass.recordNames");
   }

   @Test
   public void newTimesAreRankedAndInsertedTiesAhead() {
      phone = Phone.start();
      race = phone.pausedRace();
      ((String[]) phone.get("MainClass.playerNames"))[0] = "Z";

      // 99.9 beats AAA's 100.5, so it takes place 1. The other rows move down one and CCC drops
      // out.
      assertEquals(1, rank(99, 9, false));
      assertArrayEquals("a short name is padded to three", new String[] {"Z  ", "AAA", "BBB"}, names());
      assertArrayEquals(new short[] {99, 100, 200}, (short[]) phone.get("MainClass.recordTimes"));
      assertArrayEquals(new byte[] {9, 5, 0}, (byte[]) phone.get("MainClass.recordPenalties"));

      assertEquals("a tie goes ahead", 1, rank(100, 5, false));
      // 100.6 is behind AAA's 100.5 but ahead of BBB's 200.0, so it takes place 2.
      assertEquals("more tenths fall behind", 2, rank(100, 6, false));
      assertEquals("a tie goes ahead", 2, rank(200, 0, false));
      assertArrayEquals(new String[] {"AAA", "Z  ", "BBB"}, names());
      assertEquals(3, rank(299, 0, false));
      assertArrayEquals(new String[] {"AAA", "BBB", "Z  "}, names());

      // 300.1 is slower than CCC's 300.0, and an eliminated player gets 0 even with a fast time;
      // neither call changes the table.
      assertEquals("slower than the table", 0, rank(300, 1, false));
      assertEquals("a player out of time", 0, rank(10, 0, true));
      assertArrayEquals(new String[] {"AAA", "BBB", "CCC"}, names());
   }
}

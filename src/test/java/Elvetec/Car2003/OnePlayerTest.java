/*
 * Plays a full five-stage one-player game hands-off and checks several things from a probe that
 * runs each tick. Each stage must give one results screen and one standings screen, in stage
 * order. The player's name must sit among the five named drivers, and the final record form must
 * show the player's best time.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class OnePlayerTest {
   @Test
   public void fiveStagesEndOnTheNewRecordScreen() {
      Phone phone = Phone.start();
      List<List<String>> results = new ArrayList<>();
      List<Integer> standings = new ArrayList<>();
      phone.everyTick(() -> {
         // State 6 can last several ticks, so a stage index is added only the first time it is
         // seen; five distinct indexes stop the probe.
         if (phone.state() == 6 && !standings.contains(phone.number("RaceCanvas.trackIndex"))) {
            standings.add(phone.number("RaceCanvas.trackIndex"));
         }
         // Results are captured once per stage, when state 3 shows and the list size equals
         // trackIndex, so the first capture happens with trackIndex 0.
         if (phone.state() == 3 && results.size() == phone.number("RaceCanvas.trackIndex")) {
            results.add(new ArrayList<>(Arrays.asList((String[]) phone.get("RaceCanvas.standingNames")).subList(0, 6)));
         }
         return standings.size() < 5;
      });
      phone.startGame("ZED");
      phone.awaitForm(5);

      assertEquals("ZED", ((String[]) phone.get("MainClass.playerNames"))[0]);
      assertEquals("one results screen a stage", 5, results.size());
      assertEquals("the standings after each", Arrays.asList(0, 1, 2, 3, 4), standings);
      for (List<String> names : results) {
         assertTrue(names.toString(), names.containsAll(Arrays.asList("ZED", "C Sainz", "R Burds", "M Grunl", "S Loube", "C McRea")));
      }
      int seconds = ((short[]) phone.get("RaceCanvas.bestSeconds"))[0];
      int tenths = ((byte[]) phone.get("RaceCanvas.bestTenths"))[0];
      String row = phone.onEvent(() -> ((StringItem) ((Form) phone.display().getCurrent()).get(0)).getText());
      // The row shows minutes, seconds and tenths with no padding: 130 seconds and 4 tenths read
      // 2'10''4.
      assertEquals("\n1 ZED --- " + seconds / 60 + "'" + seconds % 60 + "''" + tenths, row);
      assertTrue("five stages take minutes", seconds > 120);
   }
}

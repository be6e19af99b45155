/*
 * Builds PlayerCar objects by reflection on the event thread, seeds their heading, cell and arc
 * fields, runs checkJumpStart and checks the heading and arc it leaves behind.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JumpTest {
   /** A fresh car with this heading and last arc meets a jump cell; returns its heading and arc after. */
   private int[] jump(Phone phone, int heading, int cell, int lastArc) {
      return phone.onEvent(() -> {
         Object car = phone.game("PlayerCar").newInstance();
         Phone.find(car.getClass(), "targetHeading").set(car, (byte) heading);
         Phone.find(car.getClass(), "bestCell").set(car, (byte) cell);
         Phone.find(car.getClass(), "arcIndex").set(car, (byte) lastArc);
         Phone.call(car, "checkJumpStart");
         return new int[] {((Number) Phone.field(car, "targetHeading")).intValue(), ((Number) Phone.field(car, "arcIndex")).intValue()};
      });
   }

   @Test
   public void jumpCellsNearHeadingZeroTakeTheEntryHeadingAndArcZero() {
      Phone phone = Phone.start();
      // Headings 0 and 4 on the same cell 9 end with different headings, 27 and 29, so the result
      // depends on the heading the car had before the jump.
      assertEquals("heading 0 on cell 9 takes entry heading 27", 27, jump(phone, 0, 9, 0)[0]);
      assertEquals("heading 4 on cell 9 takes exit heading 29", 29, jump(phone, 4, 9, 0)[0]);
      // Only index 1 of the result is checked here: heading 1 on cell 12, with last arc 3, must
      // end in arc 0.
      assertEquals("jump heading 31 lies in arc 0", 0, jump(phone, 1, 12, 3)[1]);
   }
}

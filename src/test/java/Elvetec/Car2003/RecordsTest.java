/*
 * Seeds the record table, opens the records form and checks that it shows one row per record. It
 * then sends OK and checks that the rows return to the ### defaults before cancelling to the menu.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class RecordsTest {
   private String[] rows(Phone phone) {
      return phone.onEvent(() -> {
         Form form = (Form) phone.display().getCurrent();
         String[] rows = new String[form.size()];
         for (int i = 0; i < rows.length; i++) {
            rows[i] = ((StringItem) form.get(i)).getText();
         }
         return rows;
      });
   }

   @Test
   public void recordsShowThreeRowsAndBorrarRestoresTheDefaults() {
      Phone phone = Phone.start();
      phone.onEvent(() -> {
         phone.set("MainClass.recordNames", new String[] {"AB ", "CDE", "FGH"});
         phone.set("MainClass.recordTimes", new short[] {65, 200, 305});
         phone.set("MainClass.recordPenalties", new byte[] {1, 2, 3});
         return null;
      });
      phone.select(3);
      phone.awaitForm(3);
      // Each row shows place, name, the seconds as minutes and seconds, then the record's byte: 65
      // seconds with byte 1 read 1'5''1, with no zero padding.
      assertArrayEquals(new String[] {"\n1 AB  --- 1'5''1", "\n2 CDE --- 3'20''2", "\n3 FGH --- 5'5''3"}, rows(phone));

      phone.command(Phone.OK);
      phone.awaitForm(3);
      // The form is still screen 3 after OK, so the wait is on its text rather than on the screen
      // number.
      Phone.await("the defaults are back", () -> rows(phone)[0].startsWith("\n1 ###"));
      // The default times are 312, 320 and 340 seconds, shown as 5'12, 5'20 and 5'40.
      assertArrayEquals(new String[] {"\n1 ### --- 5'12''0", "\n2 ### --- 5'20''0", "\n3 ### --- 5'40''0"}, rows(phone));

      phone.command(Phone.CANCEL);
      phone.awaitMenu();
   }
}

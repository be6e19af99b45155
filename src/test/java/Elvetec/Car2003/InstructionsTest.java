/*
 * Opens menu item 2, reads the form's title and first StringItem on the event thread, and checks
 * them against Instrucciones and the static GameConstants.instructions text. Then it cancels back
 * to the main menu.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class InstructionsTest {
   @Test
   public void instructionsShowAndGoBack() {
      Phone phone = Phone.start();
      phone.select(2);
      phone.awaitForm(2);
      String[] shown = phone.onEvent(() -> {
         Form form = (Form) phone.display().getCurrent();
         return new String[] {form.getTitle(), ((StringItem) form.get(0)).getText()};
      });
      assertEquals("Instrucciones", shown[0]);
      assertEquals(phone.get("GameConstants.instructions"), shown[1]);
      phone.command(Phone.CANCEL);
      phone.awaitMenu();
   }
}

/*
 * Starts the MIDlet and reads the main menu's five item texts on the event thread. It checks them
 * against the expected texts and checks that RaceCanvas.state is 1 once the title screens have
 * passed.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
   @Test
   public void titleScreensLeadToTheMainMenu() {
      Phone phone = Phone.start();
      String[] items = phone.onEvent(() -> {
         List menu = (List) phone.display().getCurrent();
         String[] texts = new String[menu.size()];
         for (int i = 0; i < texts.length; i++) {
            texts[i] = menu.getString(i);
         }
         return texts;
      });
      assertArrayEquals(new String[] {"Comenzar 1 Jugador", "Comenzar 2 Jugadores", "Instrucciones", "Records", "Opciones"}, items);
      assertEquals("the intro played its outro", 1, phone.state());
   }
}

/*
 * Sends the exit command and waits until the emulator's current MIDlet is a different one, then
 * checks that the static MainClass.instance and RaceCanvas.player were set to null.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
   @Test
   public void salirDestroysTheMidlet() {
      Phone phone = Phone.start();
      phone.command(Phone.EXIT);
      Phone.await("the emulator's launcher takes over", () -> {
         MIDlet current = MIDletBridge.getCurrentMIDlet();
         return current != null && current != phone.midlet;
      });
      assertNull(phone.get("MainClass.instance"));
      assertNull(phone.get("RaceCanvas.player"));
   }
}

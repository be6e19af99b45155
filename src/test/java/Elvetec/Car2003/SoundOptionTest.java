package Elvetec.Car2003;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundOptionTest {
   /** Plays into the race and tells the start signal's state, then leaves through the pause menu. */
   private int startSignal(Phone phone) {
      phone.startGame("SND");
      int state = phone.onEvent(() -> (Integer) Phone.call(phone.get("RaceCanvas.startSound"), "getState"));
      phone.leaveRace();
      return state;
   }

   @Test
   public void soundOffKeepsTheStartSignalSilent() {
      Phone phone = Phone.start();
      phone.setSound(false);
      assertEquals(false, phone.get("MainClass.soundOn"));
      assertEquals("stopped", 1, startSignal(phone));
      phone.setSound(true);
      assertEquals("playing", 0, startSignal(phone));
   }
}

/*
 * Finishes a one-player game as KEP and turns sound off. It then clears the in-memory profile
 * fields and runs startApp on a second MainClass instance. The checks show that names, records and
 * the sound flag are read back from the record store, which Phone keeps in memory.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProfileTest {
   @Test
   public void namesRecordsAndSoundAreReadBackByTheNextStart() {
      Phone phone = Phone.start();
      phone.startGame("KEP");
      phone.awaitForm(5);
      phone.command(Phone.CANCEL);
      phone.setSound(false);
      String[] records = (String[]) phone.get("MainClass.recordNames");
      short[] times = (short[]) phone.get("MainClass.recordTimes");

      // What the profile holds in memory is lost; the next start, a new MIDlet, reads it from the store.
      phone.onEvent(() -> {
         // Each field is replaced with a value that differs from what was saved, soundOn included,
         // so matching values afterwards can only come from the store.
         phone.set("MainClass.playerNames", new String[2]);
         phone.set("MainClass.recordNames", new String[3]);
         phone.set("MainClass.recordTimes", new short[3]);
         phone.set("MainClass.soundOn", true);
         return Phone.call(phone.game("MainClass").newInstance(), "startApp");
      });

      assertArrayEquals(new String[] {"KEP", "Pl2"}, (String[]) phone.get("MainClass.playerNames"));
      // Only one game was played, so only the first record row holds a name and the other two keep
      // ###.
      assertArrayEquals(new String[] {"KEP", "###", "###"}, records);
      assertArrayEquals(records, (String[]) phone.get("MainClass.recordNames"));
      assertArrayEquals(times, (short[]) phone.get("MainClass.recordTimes"));
      assertEquals(false, phone.get("MainClass.soundOn"));
   }
}

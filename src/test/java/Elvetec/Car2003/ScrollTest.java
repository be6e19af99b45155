package Elvetec.Car2003;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScrollTest {
   @Test
   public void aDiagonalScrollAtTheRightEdgeDrawsTilesFromTheLeftEdge() throws Exception {
      Phone phone = Phone.start();
      phone.startGame("SCR");
      // The camera 2 pixels short of the track's right edge, in the last map row, moving down and left.
      phone.onEvent(() -> {
         Object race = phone.display().getCurrent();
         phone.set("RaceCanvas.cameraX", 1150);
         phone.set("RaceCanvas.cameraY", 7872);
         phone.set("RaceCanvas.needsFullRedraw", false);
         Phone.find(race.getClass(), "deltaX").set(race, -5);
         Phone.find(race.getClass(), "deltaY").set(race, 5);
         return Phone.call(race, "drawTrack", Image.createImage(176, 208).getGraphics());
      });
   }
}

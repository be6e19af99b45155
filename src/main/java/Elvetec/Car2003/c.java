/*
 * Implicit list that is the main menu on screen 6. Its OK-type or screen-type command passes the
 * selected index to showScreen as a screen number, first setting RaceCanvas.playerCount for items
 * 0 and 1. The exit command ends the MIDlet.
 */
package Elvetec.Car2003;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class c extends List implements CommandListener, GameConstants {
   public Displayable pendingScreen;

   public c() {
      super(gameTitle, 3);
      this.buildMenu();
   }

   public void commandAction(Command command, Displayable displayable) {
      int commandType = command.getCommandType();
      if (commandType == 7) {
         MainClass.exitGame();
      } else if (commandType == 4 || commandType == 1) {
         byte selected = (byte)this.getSelectedIndex();
         if (MainClass.currentScreen != selected) {
            if (selected < 2) {
               RaceCanvas.playerCount = (byte)(selected + 1);
            }

            MainClass.instance.showScreen(selected);
         }
      }

   }

   private void buildMenu() {
      this.append(mainMenuItems[0], null);
      this.append(mainMenuItems[1], null);
      this.append(mainMenuItems[2], null);
      this.append(mainMenuItems[3], null);
      this.append(mainMenuItems[4], null);
      this.setCommandListener(this);
      this.addCommand(new Command(buttonLabels[3], 7, 1));
      this.addCommand(new Command(buttonLabels[4], 4, 1));

      // Closes the high-score store each time the menu is built; closing an already-closed store
      // throws, and that is ignored.
      try {
         MainClass.instance.recordStore.closeRecordStore();
      } catch (Exception ex) {
      }

   }
}

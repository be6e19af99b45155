/*
 * A form that serves screens 0 to 5 and picks its contents from MainClass.currentScreen when
 * built: name entry for screens 0 and 1, instructions for 2, the record table for 3 and 5, and the
 * sound option for 4. commandAction writes back what the user changed through MainClass, saves
 * with saveRecords(0) and moves on with showScreen. Each visit gets a new instance.
 */
package Elvetec.Car2003;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class a extends Form implements CommandListener, GameConstants {
   /**
    * Title and command-label pairs, two entries per screen: screen 3 uses entries 6 and 7, the
    * records heading and the back label.
    */
   public final String[] menuTexts;
   public Command actionCommand;
   public ChoiceGroup soundChoice;
   public TextField[] nameFields;
   public Image rowImage;
   public Graphics rowGraphics;

   private void buildItems() {
      System.gc();
      this.setTitle(this.menuTexts[MainClass.currentScreen * 2]);
      // Type 3 is Command.CANCEL in MIDP.
      this.actionCommand = new Command(this.menuTexts[MainClass.currentScreen * 2 + 1], 3, 1);
      this.addCommand(this.actionCommand);
      int i;
      if (MainClass.currentScreen == 2) {
         this.append(instructions);
      } else if (MainClass.currentScreen != 0 && MainClass.currentScreen != 1) {
         if (MainClass.currentScreen != 3 && MainClass.currentScreen != 5) {
            this.soundChoice = new ChoiceGroup("", 2, soundLabel, null);
            this.soundChoice.setSelectedIndex(0, MainClass.soundOn);
            this.append(this.soundChoice);
         } else {
            // An OK-type command (type 4) that commandAction treats as the request to clear the
            // records.
            this.addCommand(new Command(buttonLabels[2], 4, 1));

            for(i = 0; i < 3; ++i) {
               this.rowImage = Image.createImage(176, 2);
               this.rowGraphics = this.rowImage.getGraphics();
               // Times are whole seconds: 312 becomes 5 and 12, shown as 5'12'' followed by the
               // penalty count.
               int minutes = MainClass.recordTimes[i] / 60;
               int seconds = MainClass.recordTimes[i] % 60;
               this.append(new StringBuffer("\n").append(shortLabels[i]).append(MainClass.recordNames[i]).append(shortLabels[3]).append(Integer.toString(minutes)).append("'").append(Integer.toString(seconds)).append("''").append(Integer.toString(MainClass.recordPenalties[i])).toString());
               if (MainClass.currentScreen == 5) {
                  // recordRanks holds 1-based ranks; a row whose index matches a player's rank
                  // minus one gets that player's colour.
                  if (RaceCanvas.recordRanks[0] - 1 == i) {
                     this.rowGraphics.setColor(playerColors[0]);
                  } else if (RaceCanvas.recordRanks[1] - 1 == i) {
                     this.rowGraphics.setColor(playerColors[1]);
                  } else {
                     this.rowGraphics.setColor(-16777216);
                  }

                  this.rowGraphics.fillRect(0, 0, 176, 6);
                  // Image.createImage(Image) returns an immutable copy of the drawn bar, and that
                  // copy is appended.
                  this.rowImage = Image.createImage(this.rowImage);
                  this.append(this.rowImage);
               }
            }
         }
      } else {
         // One text field and colour bar per player. Each field takes at most 3 characters, so the
         // stored name must fit that length.
         this.nameFields = new TextField[RaceCanvas.playerCount];

         for(i = 0; i < RaceCanvas.playerCount; ++i) {
            this.rowImage = Image.createImage(176, 10);
            this.rowGraphics = this.rowImage.getGraphics();
            this.nameFields[i] = new TextField("", MainClass.playerNames[i], 3, 0);
            this.append(this.nameFields[i]);
            this.rowGraphics.setColor(playerColors[i]);
            this.rowGraphics.fillRect(0, 0, 176, 6);
            this.rowImage = Image.createImage(this.rowImage);
            this.append(this.rowImage);
         }
      }

      this.setCommandListener(this);
   }

   public a() {
      super("");
      this.menuTexts = new String[]{menuLabels[0], buttonLabels[1], menuLabels[1], buttonLabels[1], menuLabels[2], buttonLabels[1], menuLabels[4], buttonLabels[0], menuLabels[3], buttonLabels[1], menuLabels[5], buttonLabels[0]};
      this.buildItems();
   }

   public void commandAction(Command command, Displayable displayable) {
      // On screens 3 and 5, only the OK-type command resets and reshows the records. Screens 0 and
      // 1 save the names and start play on screen 7, and screen 4 saves the sound choice. Every
      // other case returns to the menu on screen 6.
      if (MainClass.currentScreen != 3 && MainClass.currentScreen != 5) {
         if (MainClass.currentScreen != 0 && MainClass.currentScreen != 1) {
            if (MainClass.currentScreen == 4) {
               MainClass.soundOn = this.soundChoice.isSelected(0);
               MainClass.instance.saveRecords(0);
            }
         } else {
            for(int i = 0; i < RaceCanvas.playerCount; ++i) {
               MainClass.playerNames[i] = this.nameFields[i].getString();
            }

            MainClass.instance.saveRecords(0);

            for(int i = this.size() - 1; i >= 0; --i) {
               this.delete(i);
            }

            this.removeCommand(this.actionCommand);
            System.gc();
            MainClass.instance.showScreen((byte)7);
            return;
         }
      } else if (command.getCommandType() == 4) {
         MainClass.resetRecords();
         MainClass.instance.saveRecords(0);
         MainClass.instance.showScreen((byte)3);
         return;
      }

      MainClass.instance.showScreen((byte)6);
   }
}

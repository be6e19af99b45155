/*
 * MIDlet entry point that loads every game resource once, keeps the shared high-score and
 * player-name state, and switches screens. startApp fills RaceCanvas's static tables, images and
 * sounds from packed resource files in a fixed order, reads or creates the HighScore record, then
 * shows the race canvas. Screens are built by class name from screenClasses, and currentScreen is
 * set before construction so the new screen can read it. The static instance lets the form and
 * menu classes call showScreen, saveRecords and exitGame. saveRecords writes the record bytes in
 * the same layout that startApp reads back.
 */
package Elvetec.Car2003;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet implements GameConstants {
   public static MainClass instance;
   public static byte currentScreen;

   /**
    * PlayerCar.defaultCell for each mode passed to applyMode; only mode 2 has a nonzero cell.
    */
   private final byte[] defaultCells;
   /**
    * Number of shorts loadLines reads for each of the five stages, 2160 in all.
    */
   private final short[] lineCounts;
   /**
    * Class names indexed by screen number: 0 to 5 build a form of class a, 6 the menu c and 7
    * RaceCanvas.
    */
   private String[] screenClasses;
   public  static String[] playerNames;
   public  static String[] recordNames;
   public  static short[]  recordTimes;
   public  static byte[]   recordPenalties;
   public  static boolean  soundOn;
   public RecordStore recordStore;
   public static DirectGraphics overlayGraphics;
   private Displayable currentDisplayable;

   static {
      System.gc();
      playerNames = new String[2];
      recordNames = new String[3];
      recordTimes = new short[3];
      recordPenalties = new byte[3];
   }

   public static boolean transparent = true;
   public static boolean opaque = false;

   /**
    * Reads lineCounts[stage] big-endian shorts per stage into RaceCanvas.courseCodes and allocates
    * each stage's array here. An IOException ends the load: the stage being read keeps zeros for
    * its unread entries, and this call allocates no later stages.
    */
   private void loadLines() {
      try {
         InputStream linesStream = new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/lineas.bin");
         DataInputStream linesData = new DataInputStream(linesStream);
         
         // Read line data for each stage (5 different lines)
         for (int stage = 0; stage < 5; ++stage) {
            RaceCanvas.courseCodes[stage] = new short[this.lineCounts[stage]];
            for (int i = 0; i < this.lineCounts[stage]; ++i) {
               RaceCanvas.courseCodes[stage][i] = linesData.readShort();
            }
         }
         
         linesStream.close();
         linesStream = null;
         linesData.close();
         linesData = null;
      } catch (IOException ex) {
      }
   }

   /**
    * Restores the default names and a three-row table sorted by rising time: 312, 320 and 340
    * seconds, which a shows as 5'12'', 5'20'' and 5'40'', each with zero penalty. It changes
    * memory only; callers persist it with saveRecords.
    */
   public static void resetRecords() {
      playerNames[0] = shortLabels[5];
      playerNames[1] = shortLabels[6];
      recordNames[0] = shortLabels[4];
      recordTimes[0] = 312;
      recordPenalties[0] = 0;
      recordNames[1] = shortLabels[4];
      recordTimes[1] = 320;
      recordPenalties[1] = 0;
      recordNames[2] = shortLabels[4];
      recordTimes[2] = 340;
      recordPenalties[2] = 0;
   }

   public MainClass() {
      this.defaultCells = new byte[]{0, 0, 20, 0, 0};
      this.lineCounts = new short[]{417, 465, 419, 390, 469};
      this.screenClasses = new String[]{"Elvetec.Car2003.a", "Elvetec.Car2003.a", "Elvetec.Car2003.a", "Elvetec.Car2003.a", "Elvetec.Car2003.a", "Elvetec.Car2003.a", "Elvetec.Car2003.c", "Elvetec.Car2003.RaceCanvas"};
      currentScreen = 15;
      instance = this;
   }

   /**
    * Order matters. trackIndexMaps must exist before loadBlock and loadStages write into them. The
    * icon must be decoded from trackIndexMaps[0] before loadStages refills that buffer with stage 0
    * data. A resume after pauseApp finds the screens already built and keeps the game in play.
    */
   public void startApp() {
      if (this.currentDisplayable != null) {
         return;
      }

      int i;
      for(i = 0; i < 5; ++i) {
         RaceCanvas.trackIndexMaps[i] = new byte[4032];
      }

      this.loadPalettes();
      RaceCanvas.player = new PlayerCar();
      this.loadCosineTable();
      this.loadFonts();
      this.loadBlocks();
      this.loadOverlay();
      // Offsets count frames of this call's size: an 8 × 16 frame at bit depth 1 is (128 >> 3) × 3
      // = 48 bytes, so 96 frames skip 4608 bytes. The next call uses 8 × 8 frames of 24 bytes and
      // skips 180 × 24 = 4320.
      loadFrames("/Elvetec/Car2003/Images/tiraNew.bin", (byte)11, (short)96, (short)8, (short)16, RaceCanvas.timeDigits, (short)4, (byte)1, false, (byte)0);
      loadFrames("/Elvetec/Car2003/Images/tiraNew.bin", (byte)10, (short)180, (short)8, (short)8, RaceCanvas.scoreDigits, (short)5, (byte)1, false, (byte)0);
      RaceCanvas.bannerImage = DirectUtils.createImage(16, 8, 0);
      // One 48-byte 8x16 block at index 95, using trackIndexMaps[0] as scratch.
      loadBlock(RaceCanvas.trackIndexMaps[0], "/Elvetec/Car2003/Images/tiraNew.bin", 1, 95, 8, 16, (byte)1);
      // Expands the 48 bytes into 128 pixels with palette 5. drawPixels then applies the 90-degree
      // rotation manipulation, which turns the 8 × 16 block into the 16 × 8 banner.
      RaceCanvas.unpackBitRow(RaceCanvas.trackIndexMaps[0], RaceCanvas.rowScratch, 5, 128, 0, 0);
      DirectUtils.getDirectGraphics(RaceCanvas.bannerImage.getGraphics()).drawPixels(RaceCanvas.rowScratch, false, 0, 8, 0, 0, 8, 16, 90, 4444);
      loadFrames("/Elvetec/Car2003/Images/tiraNew.bin", (byte)5, (short)0, (short)16, (short)16, RaceCanvas.tireMarkImages, (short)6, (byte)1, true, (byte)0);
      // The same four spark frames are decoded three times, with palettes 28, 29 and 30, into
      // slots 0–3, 4–7 and 8–11. The sparkBase values 0, 4 and 8 set in applyMode are those
      // starting slots.
      loadFrames("/Elvetec/Car2003/Images/tiraNew.bin", (byte)4, (short)176, (short)8, (short)8, RaceCanvas.sparkImages, (short)28, (byte)1, true, (byte)0);
      loadFrames("/Elvetec/Car2003/Images/tiraNew.bin", (byte)4, (short)176, (short)8, (short)8, RaceCanvas.sparkImages, (short)29, (byte)1, true, (byte)4);
      loadFrames("/Elvetec/Car2003/Images/tiraNew.bin", (byte)4, (short)176, (short)8, (short)8, RaceCanvas.sparkImages, (short)30, (byte)1, true, (byte)8);
      // One 176 × 12 frame at 4 bits per pixel is 1056 bytes, so offset 3 skips 3168 bytes; the
      // result goes to iconImages[0].
      loadFrames("/Elvetec/Car2003/Images/screen-csainz.bin", (byte)1, (short)3, (short)176, (short)12, RaceCanvas.iconImages, (short)2, (byte)2, false, (byte)0);
      RaceCanvas.stripeImage = DirectUtils.createImage(4, 208, -14531431);
      RaceCanvas.footerImage = DirectUtils.createImage(176, 4, -14531431);
      this.loadStages();
      this.loadLines();
      // A single 176 × 216 block at 4 bits per pixel: 176 × 216 >> 1 = 19008 bytes from the start
      // of the file.
      loadBlock(RaceCanvas.frameData, "/Elvetec/Car2003/Images/topgam.bin", 1, 0, 176, 216, (byte)2);
      RaceCanvas.bufferImageA = Image.createImage(168, 168);
      RaceCanvas.bufferImageB = Image.createImage(168, 168);
      RaceCanvas.gfxPrimary = RaceCanvas.bufferImageA.getGraphics();
      RaceCanvas.gfxSecondary = RaceCanvas.bufferImageB.getGraphics();
      RaceCanvas.directPrimary = DirectUtils.getDirectGraphics(RaceCanvas.gfxPrimary);
      RaceCanvas.directSecondary = DirectUtils.getDirectGraphics(RaceCanvas.gfxSecondary);
      
     
      // sonidos.bin holds six sounds back to back, of 107, 81, 8770, 7068, 18 and 20 bytes, read
      // in this order, so sizes and order must match the file. Types 1 and 5 are the Nokia Sound
      // tone and WAV formats.
      byte[] soundData = new byte[107];
      InputStream soundStream = this.getClass().getResourceAsStream("/Elvetec/Car2003/Images/sonidos.bin");

      try {
         soundStream.read(soundData);
         RaceCanvas.crowdSound = new Sound(soundData, 1);
         soundData = new byte[81];
         soundStream.read(soundData);
         RaceCanvas.introSound = new Sound(soundData, 1);
         soundData = new byte[8770];
         soundStream.read(soundData);
         RaceCanvas.engineSound = new Sound(soundData, 5);
         soundData = new byte[7068];
         soundStream.read(soundData);
         RaceCanvas.crashSound= new Sound(soundData, 5);
         soundData = new byte[18];
         soundStream.read(soundData);
         RaceCanvas.startSound= new Sound(soundData, 1);
         soundData = new byte[20];
         soundStream.read(soundData);
         RaceCanvas.warningSound = new Sound(soundData, 1);
         soundStream.close();
      } catch (IOException ex) {
      }


      soundStream = null;

      try {
         // Opens HighScore, creating it if missing. An empty store means a first run: defaults go
         // into memory, and saveRecords(1) adds them as record 1 through the store still open
         // here, then closes it.
         this.recordStore = RecordStore.openRecordStore("HighScore", true);
         if (this.recordStore.getNumRecords() == 0) {
            resetRecords();
            soundOn = true;
            this.saveRecords(1);
         } else {
            // Fields are read in the exact order saveRecords writes them: three name/time/penalty
            // triples, both player names, then the sound flag.
            byte[] record = this.recordStore.getRecord(1);
            DataInputStream recordData = new DataInputStream(new ByteArrayInputStream(record));

            for(i = 0; i < 3; ++i) {
               recordNames[i] = recordData.readUTF();
               recordTimes[i] = recordData.readShort();
               recordPenalties[i] = recordData.readByte();
            }

            playerNames[0] = recordData.readUTF();
            playerNames[1] = recordData.readUTF();
            soundOn = recordData.readBoolean();
            recordData.close();
            this.recordStore.closeRecordStore();
            recordData = null;
         }
      } catch (Exception ex) {
      }

      RaceCanvas.millisElapsed = new short[2];
      RaceCanvas.secondsElapsed = new byte[2];
      RaceCanvas.bestTenths = new byte[2];
      RaceCanvas.bestSeconds = new short[2];
      RaceCanvas.recordRanks = new byte[2];
      RaceCanvas.state = 0;
      RaceCanvas.stateTimer = stateDurations[0];
      System.gc();
      this.showScreen((byte)7);
   }

   /**
    * Copies rows × rowSize bytes from the stream, one read() at a time, into dest from index 0. At
    * end of stream read() returns -1, which is stored as (byte)-1. An exception stops the copy and
    * leaves the rest of dest untouched.
    */
   public static void readBytes(byte[] dest, InputStream stream, int rows, int rowSize) {
      try {
         for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < rowSize; ++col) {
               dest[row * rowSize + col] = (byte)stream.read();
            }
         }
      } catch (Exception ex) {
      }

   }

   /**
    * Reads deepLevel consecutive blocks of width × height pixels after skipping startIndex blocks.
    * The block size depends on paletteType: 0 gives width × height / 4 bytes, 1 gives width ×
    * height / 8 × 3, and any other value gives width × height / 2. A 12 × 12 font glyph with type
    * 2 is therefore 72 bytes, so 320 glyphs take 23040 bytes.
    */
   public static void loadBlock(byte[] destArray, String resourcePath, int deepLevel, int startIndex, int width, int height, byte paletteType) {
      try {
         InputStream inputStream = new Object().getClass().getResourceAsStream(resourcePath);
         
         int bufferSize;
         if (paletteType == 0) {
            bufferSize = width * height >> 2;  
         } else if (paletteType == 1) {
            bufferSize = (width * height >> 3) * 3;  
         } else {
            bufferSize = width * height >> 1; 
         }
         
         inputStream.skip(bufferSize * startIndex);
         readBytes(destArray, inputStream, deepLevel, bufferSize);
         inputStream.close();
         inputStream = null;
      } catch (Exception ex) {
      }
   }

   /**
    * Serialises the three records, both player names and the sound flag. With recordCount 0 it
    * reopens HighScore and overwrites record 1, which must already exist. Any other value adds a
    * record through recordStore, which the caller must have left open. The store is closed on
    * either path, and the reader in startApp must stay in step with this layout.
    */
   public void saveRecords(int recordCount) {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

      try {
         for(int i = 0; i < 3; ++i) {
            dataOutputStream.writeUTF(recordNames[i]);
            dataOutputStream.writeShort(recordTimes[i]);
            dataOutputStream.writeByte(recordPenalties[i]);
         }

         dataOutputStream.writeUTF(playerNames[0]);
         dataOutputStream.writeUTF(playerNames[1]);
         dataOutputStream.writeBoolean(soundOn);
         dataOutputStream.close();
         byte[] data = byteArrayOutputStream.toByteArray();
         if (recordCount == 0) {
            this.recordStore = RecordStore.openRecordStore("HighScore", true);
            this.recordStore.setRecord(1, data, 0, data.length);
         } else {
            this.recordStore.addRecord(data, 0, data.length);
         }

         this.recordStore.closeRecordStore();
      } catch (Exception ex) {
      }

      byteArrayOutputStream = null;
      dataOutputStream = null;
   }

   /**
    * mode indexes defaultCells, so it must be 0 to 4. Modes 2 and 3 set the same offsets and
    * differ only in sparkBase. They redraw tiles 0 to 95 from characters 224 to 319, the last 96
    * of the 320 glyphs loadFonts reads. Every other mode redraws all 224 tiles from character 0.
    */
   public void applyMode(byte mode) {
      PlayerCar.defaultCell = this.defaultCells[mode];
      if (mode == 2) {
         PlayerCar.sparkBase = 4;
         RaceCanvas.tileOffset = -128;
         RaceCanvas.spriteOffset = 256;
         RaceCanvas.trackOffset = 485;
         this.drawCharacters((short)96, (short)224);
      } else if (mode == 3) {
         PlayerCar.sparkBase = 8;
         RaceCanvas.tileOffset = -128;
         RaceCanvas.spriteOffset = 256;
         RaceCanvas.trackOffset = 485;
         this.drawCharacters((short)96, (short)224);
      } else {
         PlayerCar.sparkBase = 0;
         RaceCanvas.tileOffset = 0;
         RaceCanvas.spriteOffset = 0;
         RaceCanvas.trackOffset = 0;
         // tileOffset was just set to 0, so drawing starts at character 0.
         this.drawCharacters((short)224, (short)RaceCanvas.tileOffset);
      }
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      this.currentDisplayable = null;
      RaceCanvas.player = null;
      System.gc();
   }

   /**
    * notifyDestroyed does not call destroyApp, so it is called here first to release the screen
    * and the player car.
    */
   public static void exitGame() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   /**
    * currentScreen is set before the screen is built because the constructor of a reads it to pick
    * its title and contents. The old displayable is released and a collection requested first.
    * Then a fresh instance of screenClasses[screen] is created by name, so screen must be 0 to 7.
    * Any exception leaves the display unchanged.
    */
   public void showScreen(byte screen) {
      currentScreen = screen;

      try {
         this.currentDisplayable = null;
         System.gc();
         this.currentDisplayable = (Displayable)Class.forName(this.screenClasses[currentScreen]).newInstance();
         Display.getDisplay(instance).setCurrent(this.currentDisplayable);
      } catch (Exception ex) {
      }

   }

   /**
    * Reads 64 big-endian ints from tabCosSen.bin into RaceCanvas.directionTable; an IOException
    * stops at the current entry.
    */
   private void loadCosineTable() {
      try {
         InputStream tableStream = new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/tabCosSen.bin");
         DataInputStream tableData = new DataInputStream(tableStream);

         for(int i = 0; i < 64; ++i) {
            RaceCanvas.directionTable[i] = tableData.readInt();
         }

         tableStream.close();
         tableStream = null;
         tableData.close();
         tableData = null;
      } catch (IOException ex) {
      }

   }

   /**
    * Creates 224 mutable 12 × 12 tile images with DirectGraphics handles, left blank until
    * applyMode calls drawCharacters. It then loads the character PNG, fills characterPalettes with
    * one read of PALTABLE.bin, and reads 320 glyphs of 72 bytes from CARACTERES.bin into
    * characterData.
    */
   private void loadFonts() {
      for(int i = 0; i < 224; ++i) {
         RaceCanvas.tileImages[i] = Image.createImage(12, 12);
         RaceCanvas.tileGraphics[i] = DirectUtils.getDirectGraphics(RaceCanvas.tileImages[i].getGraphics());
      }
      try { 
         RaceCanvas.spriteSheet = Image.createImage("/Elvetec/Car2003/Images/caracteres.png");
         InputStream paletteStream = new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/PALTABLE.bin");
         paletteStream.read(RaceCanvas.characterPalettes);
         paletteStream.close();
         loadBlock(RaceCanvas.characterData, "/Elvetec/Car2003/Images/CARACTERES.bin", 320, 0, 12, 12, (byte)2);
         paletteStream.close();
         paletteStream = null;
      } catch (IOException ex) {
      }

   }

   /**
    * Repaints tiles 0 to count − 1 from glyphs first to first + count − 1 through one shared
    * 144-pixel buffer, so count must not exceed the 224 tiles. opaque is false, so drawPixels is
    * told not to check pixel alpha.
    */
   private void drawCharacters(short count, short first) {
      short[] pixels = new short[144];

      for(int i = 0; i < count; ++i) {
         // Each 12x12 glyph is 72 bytes at 4 bits per pixel, so character 224 starts at byte
         // 16128. Its palette is that character's characterPalettes entry plus 7.
         RaceCanvas.unpackNibbleRow(RaceCanvas.characterData, pixels, RaceCanvas.characterPalettes[i + first] + 7, 144, (i + first) * 12 * 12 >> 1, 0);
         RaceCanvas.tileGraphics[i].drawPixels(pixels, opaque, 0, 12, 0, 0, 12, 12, 0, 4444);
      }

      pixels = null;
   }

   /**
    * Reads two resources in step. For each stage it reads up to 4032 bytes of STAGES.bin into
    * trackIndexMaps[stage], which must already exist, then 256 shorts of STAGEST.bin.
    */
   private void loadStages() {
      try {
         InputStream indexStream = new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/STAGES.bin");
         InputStream dataStream = new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/STAGEST.bin");
         DataInputStream dataReader = new DataInputStream(dataStream);
         
         
         for(int stage = 0; stage < 5; ++stage) {
            RaceCanvas.trackOffsets[stage] = new short[256];
            indexStream.read(RaceCanvas.trackIndexMaps[stage]);
            
            for(int index = 0; index < 256; ++index) {
               RaceCanvas.trackOffsets[stage][index] = dataReader.readShort();
            }
         }
         
         indexStream.close();
         indexStream = null;
         dataReader.close();
         dataReader = null;
      } catch (IOException ex) {
      }

   }

   /**
    * Reads 13168 big-endian shorts, 26336 bytes, into RaceCanvas.trackCells.
    */
   private void loadBlocks() {
      try {
         InputStream blockStream = new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/BLOQUES.bin");
         DataInputStream blockData = new DataInputStream(blockStream);
         
         for(int blockIndex = 0; blockIndex < 13168; ++blockIndex) {
            RaceCanvas.trackCells[blockIndex] = blockData.readShort();
         }
         
         blockStream.close();
         blockStream = null;
         blockData.close();
         blockData = null;
      } catch (IOException ex) {
      }

   }

   /**
    * Skips 5 blocks of 16 × 16 at bit depth 1 (96 bytes each, 480 bytes), then reads the next 39
    * blocks into overlayData. It keeps a 16 × 16 image and its DirectGraphics in overlayGraphics
    * for later drawing.
    */
   private void loadOverlay() {
      loadBlock(RaceCanvas.overlayData, "/Elvetec/Car2003/Images/tiraNew.bin", 39, 5, 16, 16, (byte)1);
      RaceCanvas.overlayImage = DirectUtils.createImage(16, 16, 0);
      overlayGraphics = DirectUtils.getDirectGraphics(RaceCanvas.overlayImage.getGraphics());
   }

   /**
    * Reads 31 palettes of 16 shorts into colorTable at paletteIndex × 16 + colorIndex, so palette
    * 5 colour 0 lands at index 80. Each read has its own catch, so a failed read skips only that
    * entry and the loop goes on.
    */
   private void loadPalettes() {
      InputStream inputStream = new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/paletas.bin");
      DataInputStream dataStream = new DataInputStream(inputStream);
      
      for(int paletteIndex = 0; paletteIndex < 31; ++paletteIndex) {
         for(int colorIndex = 0; colorIndex < 16; ++colorIndex) {
            try {
               RaceCanvas.colorTable[paletteIndex * 16 + colorIndex] = dataStream.readShort();
            } catch (IOException ex) {
             }
         }
      }

      try {
         dataStream.close();
      } catch (IOException ex) {
      }
   }

   /**
    * Decodes frameCount frames of width × height into new images stored from frames[destOffset]
    * onward. bitDepth 1 uses (width × height >> 3) × 3 bytes per frame and unpackBitRow; any other
    * value uses width × height / 2 bytes and unpackNibbleRow. startOffset counts frames of this
    * size, and one byte buffer and one pixel buffer serve every frame.
    */
   public static void loadFrames(String path, byte frameCount, short startOffset, short width, short height, Image[] frames, short paletteOffset, byte bitDepth, boolean transparent, byte destOffset) {
      
      int frameSize;
      if (bitDepth == 1) {
         frameSize = (width * height >> 3) * 3;
      } else {
         frameSize = width * height >> 1;
      }

      byte[] frameBuffer = new byte[frameSize];
      short[] pixelBuffer = new short[width * height];
      DirectGraphics directGraphics = null;

      try {
         
         InputStream resourceStream = new Object().getClass().getResourceAsStream(path);

         resourceStream.skip(frameSize * startOffset);
         
         for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
            readBytes(frameBuffer, resourceStream, 1, frameSize);

            if (bitDepth == 1) {
               RaceCanvas.unpackBitRow(frameBuffer, pixelBuffer, paletteOffset, width * height, 0, 0);
            } else {
               RaceCanvas.unpackNibbleRow(frameBuffer, pixelBuffer, paletteOffset, width * height, 0, 0);
            }

            frames[frameIndex + destOffset] = DirectUtils.createImage(width, height, 0);
            directGraphics = DirectUtils.getDirectGraphics(frames[frameIndex + destOffset].getGraphics());
            // Format 4444 is the Nokia 16-bit ARGB pixel type with 4 bits per channel, matching
            // the short pixel buffer.
            directGraphics.drawPixels(pixelBuffer, transparent, 0, width, 0, 0, width, height, 0, 4444);
         }
      } catch (Exception ex) {
      }

      frameBuffer = null;
      pixelBuffer = null;
      directGraphics = null;
   }

}

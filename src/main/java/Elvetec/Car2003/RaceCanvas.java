/*
 * Runs the race screen as a numbered state machine: intro (0), outro (1), pre-race card (2), race
 * standings (3), start message (4), finish (5), next track or overall standings (6) and play (7).
 * run() advances the current state, repaints, then queues itself again with callSerially, so the
 * loop lives on the display thread. During play each tick moves the clock, the car and a camera
 * that wraps across the track width. paint scrolls the track by copying the previous frame into
 * the other off-screen buffer and drawing only the newly exposed 12-pixel tiles. After each track,
 * opponent times and a shuffled finishing order become standings and running totals; after the
 * last track, cumulative player times may enter the three-entry record table.
 */
package Elvetec.Car2003;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Game screen class
public class RaceCanvas extends FullCanvas implements GameConstants, Runnable{ 
 public static Random random = new Random();
 /**
  * Pause menu row, 0 or 1. The highlight bar is drawn at top + 1 + menuIndex * 13. A soft key with
  * 0 selected resumes play; with 1 selected it switches to screen 6.
  */
 public static byte menuIndex = 0;
 //Sounds
 public static Sound crowdSound = null;
 public static Sound introSound = null;
 public static Sound engineSound = null;
 public static Sound crashSound = null;
 public static Sound startSound = null;
 public static Sound warningSound = null;
 //Standard variables
 public static short[] colorTable = new short[496];
 /**
  * One full-screen picture at 4 bits per pixel: 216 rows of 88 bytes (176 pixels) fill exactly
  * 19008 bytes.
  */
 public static byte[] frameData = new byte[19008];
 public static int[] directionTable = new int[64];
 //Track and image data
 public static byte[][] trackIndexMaps = new byte[5][];
 public static short[][] trackOffsets = new short[5][];
 /**
  * Holds groups of 16 entries, one group per 48x48 map cell (a 4x4 grid of 12-pixel tiles). Bits
  * 5-7 of an entry are the orientation or sprite-row bits, and the bits above them are the tile
  * index.
  */
 public static short[] trackCells = new short[13168];
 public static Image[] tileImages = new Image[224];
 public static byte[] characterData = new byte[23040];
 public static byte[] characterPalettes = new byte[320];
 public static Image spriteSheet = null;
 public static DirectGraphics[] tileGraphics = new DirectGraphics[224];
 /**
  * Two off-screen frames that alternate as active and idle; drawTrack resets this pairing on every
  * full redraw.
  */
 public static Image bufferImageA = null;
 public static Image bufferImageB = null;
 public static Graphics gfxPrimary = null;
 public static Graphics gfxSecondary = null;
 public static DirectGraphics directPrimary = null;
 public static DirectGraphics directSecondary = null;
 public static Image activeBuffer = null;
 public static Image idleBuffer = null;
 public static Graphics activeGraphics = null;
 public static Graphics idleGraphics = null;
 public static DirectGraphics activeDirect = null;
 public static DirectGraphics idleDirect = null;
 public static short[] rowScratch = new short[576];
 public static byte trackIndex = 0;
 public static byte playerCount = 0;
 public static byte currentPlayer = 0;
 /**
  * Per-player race clock, indexed by player number. It stops at 70, the value updateFinish treats
  * as elimination.
  */
 public static byte[] secondsElapsed = null;
 public static short[] millisElapsed = null;
 /**
  * Cumulative championship time per player, carried in seconds plus a 0..9 tenths counter in
  * bestTenths.
  */
 public static short[] bestSeconds = null;
 public static byte[] bestTenths = null;
 /**
  * Record-table rank (1..3) each player reached after the last race, or 0 for none.
  */
 public static byte[] recordRanks = null;
 public static short[][] courseCodes = new short[5][];
 public static Image[] tireMarkImages = new Image[5];
 public static Image[] sparkImages = new Image[12];
 public static byte[] overlayData = new byte[3744];
 public static Image overlayImage = null;
 public static Image[] scoreDigits = new Image[10];
 public static Image bannerImage = null;
 public static Image[] timeDigits = new Image[11];
 public static short[] lineBuffer = new short[176];
 public static Image[] iconImages = new Image[1];
 public static Image stripeImage = null;
 public static Image footerImage = null;
 public static String message = null;
 /**
  * Countdown in ticks for the current state. Every timed state acts when it reaches 0, and some
  * also fire a sound at its start value minus 3.
  */
 public static int stateTimer = 0;
 public static int tileOffset = 0;
 public static int spriteOffset = 0;
 public static int trackOffset = 0;
 public static byte messageKind = 0;
 /**
  * Top-left of the visible track area in track pixels. updateCamera keeps it in 0..trackWidth-1
  * and keeps cameraY from going below 0.
  */
 public static int cameraX = 0;
 public static int cameraY = 0;
 public static byte state = 0;
 public static boolean needsFullRedraw = false;
 public static PlayerCar player = null;
 public static byte keyCode = 0;
 public static byte messageTimer = 0;
 public static boolean showOverlay = false;
 public static byte overlayIndex = 0;
 /**
  * Indexed by overlayIndex. drawOverlay uses only the second value of each pair, as the
  * DirectGraphics manipulation for the overlay image.
  */
 public final static short[][] tileTransforms = {
   {0, 0}, {1, 0}, {2, 0}, {0, 90}, {3, 0}, {4, 0}, {1, 90}, {3, 16474}, {5, 0}, {6, 0}, {7, 0}, 
   {8, 0}, {6, 8192}, {9, 0}, {10, 0}, {3, 270}, {11, 0}, {12, 0}, {5, 8192}, {0, 8192}, {13, 0}, 
   {0, 8282}, {14, 0}, {15, 0}, {16, 0}, {1, 8282}, {15, 8192}, {17, 0}, {18, 0}, {11, 16474}, 
   {11, 270}, {19, 0}, {9, 90}, {2, 16474}, {20, 0}, {10, 90}, {21, 0}, {8, 270}, {21, 8282}, 
   {19, 16384}, {22, 0}, {23, 0}, {9, 8282}, {21, 90}, {2, 8192}, {24, 0}, {7, 8192}, {25, 0}, 
   {26, 0}, {11, 8192}, {27, 0}, {3, 8192}, {28, 0}, {29, 0}, {30, 0}, {31, 0}, {32, 0}, 
   {28, 8192}, {33, 0}, {34, 0}, {35, 0}, {36, 0}, {37, 0}, {38, 0}
  };
 /**
  * Indexed by a tile's 3-bit tileFlag and passed as the drawImage manipulation, so one tile image
  * can be drawn in eight orientations.
  */
 public final static short[] rotationAngles = {0, 8192, 16384, 180, 90, 8282, 16474, 270};
 /**
  * One (x, y) pair per track, passed to player.placeAt by resetRound.
  */
 public final static short[] startPositions = {120, 7968, 420, 8004, 132, 7908, 108, 7980, 252, 7980};
 /**
  * One row per track holding five (seconds, tenths) pairs in finishing-position order.
  * computeRaceResults jitters these to get the opponents' times.
  */
 public final static byte[][] standingsDefaults = {
   {55, 5, 56, 4, 57, 3, 58, 2, 59, 1}, 
   {58, 9, 59, 8, 60, 7, 61, 6, 62, 5}, 
   {63, 9, 64, 8, 65, 7, 66, 6, 67, 5}, 
   {65, 4, 66, 2, 67, 0, 67, 8, 68, 6}, 
   {66, 5, 67, 1, 67, 7, 68, 3, 68, 9}
  };
 public final static String[] driverNames = {"C Sainz", "R Burds", "M Grunl", "S Loube", "C McRea"};
 /**
  * Seven (seconds, tenths) pairs, one per row of racerIds, so the two arrays must always be
  * swapped together.
  */
 public static short[] totals = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
 /**
  * Driver number at each finishing position of the last race. A value of 15 marks a position not
  * yet filled.
  */
 public static byte[] raceOrder = new byte[5];
 /**
  * Per-position acceptance limits for the weighted shuffle. The last is 100, so position 4 accepts
  * unless randomBelow(100) returns exactly 100.
  */
 public final static byte[] aiThresholds = {65, 75, 85, 95, 100};
 /**
  * Jittered (seconds, tenths) pair for each finishing position of the last race.
  */
 public static byte[] opponentTimes = new byte[10];
 /**
  * Standings row of each player in the last race. initState sets player 2's row to 15 so a
  * one-player game never matches it.
  */
 public static byte[] playerPlaces = new byte[2];
 public static boolean[] playerEliminated = new boolean[2];
 public static String[] standingNames = new String[7];
 public static byte[] standingTimes = new byte[14];
 public static DirectGraphics directGraphics;
 /**
  * Camera movement since the previous frame in pixels. drawTrack uses its sign and size to choose
  * which tile strips to redraw.
  */
 private int deltaX;
 private int deltaY;
 /**
  * Side output of decodeTileFlags and decodeTileFlagsAt: the low 3 bits of the last tile entry
  * read.
  */
 private byte tileFlag;
 private int lastCameraX;
 private int lastCameraY;
 private int unusedCounterA;
 private int unusedCounterB;
 private Font titleFont;
 private Font boldFont;
 private Font smallFont;
 /**
  * Picks the palette row used by drawScenery (phase + 1).
  */
 private byte phase;
 /**
  * Non-zero while the pause menu is up. run() then skips state updates, and paint draws the menu
  * instead of the track.
  */
 private byte pauseFlag = 0;
 private int carOffsetX;
 private int carOffsetY;
 private int remainingY;
 private int remainingX;
 private int tileSpanX;
 private int tileSpanY;
 private int offsetX;
 private int colCount;
 private int firstTileX;
 private int offsetY;
 private int rowCount;
 private int firstTileY;
 /**
  * Milliseconds added to the race clock per tick, one value per track.
  */
 private final short[] millisPerTick = {93, 100, 112, 117, 107};
 /**
  * Extra camera offset derived from the displayed heading by computeShift.
  */
 private short frameShiftX;
 private short frameShiftY;
 /**
  * Set by keyPressed outside play. run() turns it into stateTimer = 1, so the current timed state
  * ends on that same tick.
  */
 private boolean pendingAdvance;
 /**
  * Driver numbers in the previous race's finishing order. The shuffle uses it so strong finishers
  * tend to place well again.
  */
 private byte[] playOrder = {0, 1, 2, 3, 4};
 /**
  * Racer identity of each standings row: 0..4 are opponents and 5 and 6 are players 1 and 2.
  */
 private byte[] racerIds = {0, 1, 2, 3, 4, 5, 6};
 /**
  * Last digits drawn on the counters. Setting them to -1 forces a redraw, because a real digit is
  * never -1.
  */
 private byte shownHundreds;
 private byte shownTens;
 private byte shownOnes;
 private byte shownScoreHundreds;
 private byte shownScoreTens;
 private byte shownScoreOnes;
 /**
  * Set when the start message begins, so paint redraws the static banner, side stripes and footer
  * once.
  */
 private boolean needsBannerDraw;
 
 /**
  * Returns a value from 0 to limit inclusive. nextInt() % (limit + 1) lies in -limit..limit and is
  * then made non-negative; for example, randomBelow(1) gives 0 or 1.
  */
 public static int randomBelow(int limit) {
  int value = (random.nextInt() % (limit + 1));
  
  return (value < 0) ? -1 * value : value;
 }
 
 /**
  * Expands packed 4-bit pixels into colours: each source byte fills two outputs, high nibble
  * first. Because outputs are written in pairs, an odd count still writes one pixel past it.
  */
 public static void unpackNibbleRow (byte[] src, short[] dst, int paletteRow, int count, int srcOffset, int dstOffset) {
  int pos = 0;
  int srcIndex = 0;
  
  while (pos < count) {
   int value = src[srcOffset + srcIndex] & 0xFF;
   
   dst[dstOffset + pos + 1] = colorTable[paletteRow * 16 + (value & 15)];
   dst[dstOffset + pos] = colorTable[paletteRow * 16 + (value >> 4 & 15)];
   pos += 2;
   srcIndex++;
  }
 }
 
 /**
  * Expands 3-bit pixels: every 3 source bytes (24 bits) give 8 outputs, read most significant bit
  * first. Pixel 0 is bits 7-5 of the first byte, and pixel 2 joins the first byte's low 2 bits
  * with the second byte's top bit.
  */
 public static void unpackBitRow (byte[] src, short[] dst, int paletteRow, int count, int srcOffset, int dstOffset) {
  int pos = 0;
  int srcIndex = 0;
  
  while (pos < count) {
   int first = src[srcOffset + srcIndex] & 0xFF;
   int second = src[srcOffset + srcIndex + 1] & 0xFF;
   int third = src[srcOffset + srcIndex + 2] & 0xFF;
   
   dst[dstOffset + pos + 7] = colorTable[paletteRow * 16 + (third & 7)];
   int thirdShift = third >> 3;
   dst[dstOffset + pos + 6] = colorTable[paletteRow * 16 + (thirdShift & 7)];
   dst[dstOffset + pos + 5] = colorTable[paletteRow * 16 + (thirdShift >> 3 & 3 | (second << 2) & 4)];
   int secondShift = second >> 1;
   dst[dstOffset + pos + 4] = colorTable[paletteRow * 16 + (secondShift & 7)];
   int secondShift2 = secondShift >> 3;
   dst[dstOffset + pos + 3] = colorTable[paletteRow * 16 + (secondShift2 & 7)];
   dst[dstOffset + pos + 2] = colorTable[paletteRow * 16 + (secondShift2 >> 3 & 1 | (first << 1) & 6)];
   int firstShift = first >> 2;
   dst[dstOffset + pos + 1] = colorTable[paletteRow * 16 + (firstShift & 7)];
   dst[dstOffset + pos] = colorTable[paletteRow * 16 + (firstShift >> 3 & 7)];
   pos += 8;
   srcIndex += 3;
  }
 }
 
 /**
  * Plays the sound once, and only when sound is switched on.
  */
 public static void playSound(Sound sound) {
  if (MainClass.soundOn) sound.play(1);
 }
 
 //Adds with wrap-around at the track width (1152)
 public static int addWrapped(int a, int b) {
  int sum = a + b;
  
  // Subtracts only once, so a and b must each lie within one track width.
  if (sum >= trackWidth) sum -= trackWidth;
  
  return sum;
 }
 
 /**
  * Wraps back into range by adding trackWidth once, so b must not exceed a by more than one width.
  */
 public static int subWrapped(int a, int b) {
  int diff = a - b;
  
  if (diff < 0) diff += trackWidth;
  
  return diff;
 }
 
 public RaceCanvas() {
  //Init variables
  initState();
 }

 /**
  * In state 0 this only readies the intro. Otherwise it resets the whole championship and starts
  * track 0, which needs player, bestSeconds, bestTenths and the timing arrays to exist already.
  * Both paths end by making the first run() call.
  */
 private void initState() {
  //Load fonts
  this.titleFont = Font.getFont(64, 1, 0);
  this.boldFont = Font.getFont(64, 2, 8);
  this.smallFont = Font.getFont(64, 1, 8);
  directGraphics = null;
  
  if (state == 0) {
   this.phase = 0;
  } else {
   //Reset game parameters
   PlayerCar.defaultCell = 15;
   bestSeconds[1] = bestSeconds[0] = 0;
   bestTenths[1] = bestTenths[0] = 0;
   trackIndex = 0;
   currentPlayer = 0;
   showOverlay = false;
   playerPlaces[1] = 15;
   playerEliminated[0] = playerEliminated[1] = false;
   player.jumping = false;
   player.spinReverse = false;
   player.spinPause = false;
   // Clears all seven standings rows and their totals but only the five playOrder slots, restoring
   // the identity order 0..6.
   for (int i = 0; i < 7; i++) {
    if (i < 5) playOrder[i] = (byte)i; 
    racerIds[i] = (byte)i; 
    totals[i * 2] = 0;
    totals[i * 2 + 1] = 0;
   } 
   //Set up new race
   MainClass.instance.applyMode(trackIndex);
   resetRound();
  } 
  // This first call starts the self-rescheduling update loop.
  run();
 }

 private void switchScreen(byte screen) {
  MainClass.instance.showScreen(screen);
 }

 /**
  * Puts the current player at the start of the current track and clears their clock and car flags.
  * It ends in state 2 (the pre-race card) for stateDurations[1] ticks.
  */
 private void resetRound() {
  //Place player's car at start of track
  player.placeAt(startPositions[trackIndex * 2], startPositions[trackIndex * 2 + 1]);
  // updateScroll places the camera on the car; copying it into lastCamera makes the first frame's
  // scroll delta zero.
  updateScroll();
  lastCameraX = cameraX;
  lastCameraY = cameraY;
  deltaX = 0;
  deltaY = 0;
  PlayerCar.trackPos = 0;
  secondsElapsed[currentPlayer] = 0;
  millisElapsed[currentPlayer] = 0;
  playerPlaces[currentPlayer] = 15;
  // Forces every digit of both counters to be redrawn on the first frame.
  shownHundreds = -1;
  shownTens = -1;
  shownOnes = -1;
  shownScoreHundreds = -1;
  shownScoreTens = -1;
  shownScoreOnes = -1;
  player.jumpKind = 0;
  player.steerState = 0;
  player.spinning = false;
  PlayerCar.engineDirty = false;
  PlayerCar.crashPending = false;
  PlayerCar.turnStarted = false;
  PlayerCar.collisionFlag = false;
  messageTimer = 0;
  this.phase = 1;
  stateTimer = stateDurations[1];
  state = 2;
 }

 /**
  * Draws frameData line by line with palette row phase + 1.
  */
 private void drawScenery() {
  int frame = this.phase + 1;
  for (int row = 0; row < 216; row++) {
   unpackNibbleRow(frameData, lineBuffer, frame, 176, row * 88, 0);
   // Each screen line is unpacked into lineBuffer and drawn as one 176x1 strip. row - 8 puts the
   // first 8 of the 216 rows above the screen.
   directGraphics.drawPixels(lineBuffer, MainClass.opaque, 0, 176, 0, row - 8, 176, 1, 0, 4444);
  } 
 }

 /**
  * Synchronised with paint, and serviceRepaints makes paint run before the next call is queued, so
  * each update is followed by its own frame.
  */
 public void run() {
  synchronized (this) {
   //Update state variables; a canvas that is no longer shown updates nothing
   if (this.pauseFlag == 0 && isShown()) {
    // A pending key skip sets the timer to 1, so the state handler below decrements it to 0 and
    // ends its state on this tick.
    if (pendingAdvance) {
     pendingAdvance = false;
     stateTimer = 1;
    } 
    if (state == 6) {
     updateNextTrack();
    } else if (state == 4) {
     updateStartMessage();
    } else if (state == 5) {
     updateFinish();
    } else if (state == 2) {
     updateRaceStart();
    } else if (state == 3) {
     updateStandingsWait();
    } else if (state == 0) {
     updateIntro();
    } else if (state == 1) {
     updateOutro();
    } else if (state == 7) {
     updatePlaying();
    } 
   } 
   //Set screen to repaint
   repaint();
   serviceRepaints();
   //Update next time
   Display.getDisplay(MainClass.instance).callSerially(this);
  } 
 }

 /**
  * The order matters: the clock advances first, then the car moves, then the camera follows the
  * car's new position.
  */
 private void updatePlaying() {
  //Update chronometer
  updateScoring();
  //Physics update
  player.update();
  //Update camera
  updateCamera();
 }

 /**
  * Outro countdown: crowd sound at the start value minus 3, then screen 6 at zero. The sound is
  * released by nulling it, which hideNotify checks.
  */
 private void updateOutro() {
  stateTimer--;
  if (stateTimer == 0) {
   //Close screen
   crowdSound.stop();
   crowdSound = null;
   switchScreen((byte)6);
  } else if (stateTimer == stateDurations[4] - 3) {
   //Play crowd sound
   playSound(crowdSound);
  } 
 }

 /**
  * Intro countdown: plays the intro sound just after it starts. At zero it loads the next picture
  * into frameData and moves to the outro (state 1).
  */
 private void updateIntro() {
  stateTimer--;
  if (stateTimer == 0) {
   //Close screen
   this.phase = 1;
   introSound.stop();
   introSound = null;
   //Load screen to show
   MainClass.loadBlock(frameData, "/Elvetec/Car2003/Images/screen-csainz.bin", 1, 0, 176, 216, (byte)2);
   //Set stage parameters
   state = 1;
   stateTimer = stateDurations[4];
  } else if (stateTimer == stateDurations[0] - 3) {
   //Play intro sound
   playSound(introSound);
  } 
 }

 /**
  * At zero this adds the race time to the player's championship total. With two players it then
  * hands over to player 2 if still in, or else builds the standings and shows them.
  */
 private void updateFinish() {
  stateTimer--;
  if (stateTimer == 0) {
   //Finished this track
   if (secondsElapsed[currentPlayer] == 70) playerEliminated[currentPlayer] = true;
   bestSeconds[currentPlayer] += secondsElapsed[currentPlayer];
   // Adds whole tenths and carries. For example, a total of 7 tenths plus 450 ms (4 tenths) gives
   // 11, stored as 1 tenth with one extra second.
   bestTenths[currentPlayer] += millisElapsed[currentPlayer] / 100;
   if (bestTenths[currentPlayer] >= 10) {
    bestTenths[currentPlayer] -= 10;
    bestSeconds[currentPlayer]++;
   } 
   // Player 2 runs the same track right after player 1; in every other case the track is over.
   if (playerCount == 2 && currentPlayer == 0 && !playerEliminated[1]) {
    currentPlayer = 1;
    resetRound();
   } else {
    //Compute places in race
    computeRaceResults();
    //Reset screen parameters
    stateTimer = stateDurations[3];
    this.phase = 1;
    state = 3;
   } 
  } 
 }

 private void updateStartMessage() {
  stateTimer--;
  if (stateTimer == 0) {
   //Start playing
   state = 7;
  } else if (stateTimer == stateDurations[2] - 3) {
   //Play sound
   playSound(startSound);
  } 
 }

 /**
  * At zero this advances to the next track. The championship ends after track 5, or once every
  * player is eliminated. It then switches to screen 5 if anyone set a record, otherwise to screen
  * 6.
  */
 private void updateNextTrack() {
  stateTimer--;
  if (stateTimer == 0) {
   //Finished all the tracks?
   trackIndex++;
   // The end check must come after the increment, so trackIndex == 5 means all five tracks are
   // done.
   if (trackIndex == 5 || (playerCount == 2 && playerEliminated[0] && playerEliminated[1]) || (playerCount == 1 && playerEliminated[0])) {
    //Find record rank of player 1
    recordRanks[0] = rankPlayer((byte)0);
    if (playerCount == 1) {
     //Player 1 made a record?
     if (recordRanks[0] != 0) {
      MainClass.instance.saveRecords(0);
      switchScreen((byte)5);
      
      return;
     } 
    } else {
     //Get player 2 record rank
     recordRanks[1] = rankPlayer((byte)1);
     // Player 2's record was inserted after player 1's. If it ranks at or above it, player 1's
     // entry has moved down one place: ranks 2 and 1 turn player 1 into 3, and a rank pushed past
     // 3 counts as no record.
     if (recordRanks[1] <= recordRanks[0] && recordRanks[1] != 0) {
      recordRanks[0]++;
      if (recordRanks[0] > 3) recordRanks[0] = 0; 
     } 
     //Players made any record?
     if (recordRanks[0] != 0 || recordRanks[1] != 0) {
      MainClass.instance.saveRecords(0);
      switchScreen((byte)5);
      
      return;
     } 
    } 
    switchScreen((byte)6);
   } else {
    //Next track
    MainClass.instance.applyMode(trackIndex);
    // The next track starts with player 1 unless player 1 has been eliminated in a two-player
    // game.
    if (playerCount == 1 || !playerEliminated[0]) {
     currentPlayer = 0;
    } else {
     currentPlayer = 1;
    } 
    resetRound();
   } 
  } 
 }

 /**
  * When the pre-race card's time is up, this shows the start message and asks paint for a full
  * track redraw plus the banner.
  */
 private void updateRaceStart() {
  stateTimer--;
  if (stateTimer == 0) {
   //Start the race
   stateTimer = stateDurations[2];
   message = GameConstants.messages[0];
   messageKind = 0;
   needsFullRedraw = true;
   needsBannerDraw = true;
   state = 4;
  } 
 }

 /**
  * Moves from the per-race standings to state 6 for another stateDurations[3] ticks, which then
  * runs the next track or ends the championship.
  */
 private void updateStandingsWait() {
  stateTimer--;
  if (stateTimer == 0) {
   //Set screen for next race
   stateTimer = stateDurations[3];
   this.phase = 1;
   state = 6;
  } 
 }

 private void updateScoring() {
  if (secondsElapsed[currentPlayer] < 70) {
   //Advance chronometer
   if (!player.finished) {
    // Each tick adds millisPerTick[trackIndex] ms. Track 0 adds 93, about 10.75 ticks per game
    // second. The clock stops at 70 seconds and while on autopilot.
    millisElapsed[currentPlayer] = (short)(millisElapsed[currentPlayer] + millisPerTick[trackIndex]);
    if (millisElapsed[currentPlayer] >= 1000) {
     millisElapsed[currentPlayer] = (short)(millisElapsed[currentPlayer] - 1000);
     secondsElapsed[currentPlayer]++;
    } 
   } 
  } else if (messageTimer == 0) {
   //Time limit reached: show message
   messageTimer = 18;
   messageKind = 2;
   message = GameConstants.messages[2];
  } else {
   //Keep message blinking
   messageTimer--;
   // The timer counts 18 down to 2 and then restarts at 18, giving a 17-tick cycle with the box
   // visible for 4 ticks.
   if (messageTimer == 1) messageTimer = 18; 
  } 
 }

 /**
  * Sets deltaX/deltaY for drawTrack's scroll and keeps the camera inside the track.
  */
 private void updateCamera() {
  updateScroll();
  //No scroll delta while on autopilot
  if (player.finished) {
   deltaX = 0;
   deltaY = 0;
  } else {
   // The delta is taken before wrapping, so crossing the seam still gives a small step instead of
   // a jump of a full track width.
   deltaX = cameraX - lastCameraX;
   deltaY = cameraY - lastCameraY;
  } 
  //Wrap camera around the track width
  if (cameraX >= trackWidth) {
   cameraX = (int)(cameraX - trackWidth);
   player.posX = (int)(player.posX - trackWidthFixed);
  } else if (cameraX < 0) {
   cameraX = (int)(cameraX + trackWidth);
   player.posX = (int)(player.posX + trackWidthFixed);
  } 
  if (cameraY < 0) {
   //Wrap camera vertically
   cameraY = (int)(cameraY + trackHeight);
   player.posY = (int)(player.posY + trackHeightFixed);
  } 
  lastCameraX = cameraX;
  lastCameraY = cameraY;
 }

 /**
  * Turns the displayed heading (0..319, one full turn) toward the car's real heading by 6 per tick
  * along the shorter way. It then sets the camera and the car's screen position from it.
  */
 private void updateScroll() {
  int diff = player.headingFine - player.lastHeadingFine;
  byte turnDir = 0;
  if (diff < 0) {
   diff = -diff;
   turnDir = 1;
  } 
  // Picks the shorter direction. For example, displayed 310 and target 10 give diff -300, so
  // turnDir becomes 1; since 300 > 160, diff becomes 20 with turnDir still 1, and the heading
  // moves +6 to 316.
  if (diff > 160) {
   diff = 320 - diff;
  } else {
   turnDir ^= 1;
  } 
  // Snap when close enough
  if (diff < 6) {
   // Within 6 steps of the target the heading is snapped to it, so it never overshoots.
   player.lastHeadingFine = player.headingFine;
  } else if (turnDir != 0) {
   //Rotate displayed heading toward target
   player.lastHeadingFine = (short)(player.lastHeadingFine + 6);
   if (player.lastHeadingFine >= 320) player.lastHeadingFine = (short)(player.lastHeadingFine - 320); 
  } else {
   //Rotate displayed heading toward target
   player.lastHeadingFine = (short)(player.lastHeadingFine - 6);
   if (player.lastHeadingFine < 0) player.lastHeadingFine = (short)(player.lastHeadingFine + 320); 
  } 
  computeShift(player.lastHeadingFine);
  // 24 plus the heading-based shift moves the car away from the top-left of the view, depending on
  // its direction.
  int offX = 24 + frameShiftX;
  int offY = 24 + frameShiftY;
  if (!player.finished) {
   // The camera follows the car's integer pixel position, set ahead along its heading by
   // spriteOffsets * 12 / 8 and shifted by the frame offset. On autopilot the camera holds still.
   cameraX = (player.posX >> 16) - 12 - (PlayerCar.spriteOffsets[player.displayHeading << 1] * 12) / 8 - offX;
   cameraY = (player.posY >> 16) - 12 - (PlayerCar.spriteOffsets[(player.displayHeading << 1) + 1] * 12) / 8 - offY;
  } 
  // The screen position is worked out even on autopilot, so with a fixed camera the car moves
  // across the screen.
  player.screenX = (short)((player.posX >> 16) - cameraX);
  player.screenY = (short)((player.posY >> 16) - cameraY);
 }

 /**
  * Splits the 320-step heading into four quarters of 80 steps. The X shift (up to 104) and Y shift
  * (up to 96) trace the edges of a box. For example, heading 100 is quarter 1 with rem 20, giving
  * X 0 and Y 20 * 120 / 100 = 24.
  */
 private void computeShift(short heading) {
  int span = 80;
  short stepA = (short)(10400 / span);
  short stepB = (short)(9600 / span);
  int quadrant;
  // Counts how many 80-step boundaries the heading has passed; it stops at 4, and values 3 and 4
  // both use the last branch.
  for (quadrant = 0; quadrant < 4 && heading >= (quadrant + 1) * 80; quadrant++);
  short rem = (short)(heading % 80);
  if (quadrant == 0) {
   frameShiftX = (short)(((span - rem) * stepA) / 100);
   frameShiftY = 0;
  } else if (quadrant == 1) {
   frameShiftX = 0;
   frameShiftY = (short)((rem * stepB) / 100);
  } else if (quadrant == 2) {
   frameShiftX = (short)((rem * stepA) / 100);
   frameShiftY = (short)(((span - 1) * stepB) / 100);
  } else {
   frameShiftX = (short)(((span - 1) * stepA) / 100);
   frameShiftY = (short)(((span - rem) * stepB) / 100);
  } 
 }

 /**
  * For a left or zero scroll, the new strip is on the left. offsetX is the screen x (0..-11) of
  * the first tile column, and colCount is enough columns to cover it. For example, cameraX 25 and
  * deltaX -5 give offsetX -1, colCount (1 + 5 + 11) / 12 = 1 and firstTileX 24.
  */
 private void planScrollLeft() {
  carOffsetX = -deltaX;
  offsetX = -cameraX % 12;
  colCount = (-offsetX - deltaX + 11) / 12;
  firstTileX = subWrapped(cameraX, -offsetX);
 }

 /**
  * For a right scroll, the strip starts at the last tile boundary inside the reused area. For
  * example, cameraX 25 and deltaX 5 give gap 11 and remainingX 163, so offsetX = 11 + 12 * 12 =
  * 155, colCount 2, and firstTileX 180 (wrapped).
  */
 private void planScrollRight() {
  carOffsetX = -deltaX;
  int gap = 12 - cameraX % 12;
  offsetX = gap + (remainingX - gap) / 12 * 12;
  colCount = (168 - offsetX + 11) / 12;
  firstTileX = addWrapped(cameraX, offsetX);
 }

 /**
  * The vertical version of planScrollLeft, with no wrap because updateCamera keeps cameraY at or
  * above 0.
  */
 private void planScrollUp() {
  carOffsetY = -deltaY;
  offsetY = -cameraY % 12;
  rowCount = (-offsetY - deltaY + 11) / 12;
  firstTileY = cameraY + offsetY;
 }

 /**
  * The vertical version of planScrollRight, using remainingY.
  */
 private void planScrollDown() {
  carOffsetY = -deltaY;
  int gap = 12 - cameraY % 12;
  offsetY = gap + (remainingY - gap) / 12 * 12;
  rowCount = (168 - offsetY + 11) / 12;
  firstTileY = cameraY + offsetY;
 }

 /**
  * Copies the previous frame (idle buffer) into the frame being built, shifted by the opposite of
  * the camera delta, so only the exposed strips need tiles.
  */
 private void drawCar() {
  activeGraphics.drawImage(idleBuffer, carOffsetX, carOffsetY, 20);
 }

 /**
  * Looks up the map cell covering pixel column x in map row `row`. The map is 24 cells of 48
  * pixels per row. The byte is read as unsigned, then turned into a trackCells group number by
  * trackOffsets plus trackOffset.
  */
 private int tileAtColumnRow(int column, int row) {
  int index = trackIndexMaps[trackIndex][row * 24 + column / 48];
  if (index < 0) index += 256; 
  
  return trackOffsets[trackIndex][index] + trackOffset;
 }

 /**
  * Column-first version: `column` is already a map cell column, and `row` is a pixel y divided
  * into 48-pixel rows.
  */
 private int tileAtRowColumn(int column, int row) {
  int index = trackIndexMaps[trackIndex][row / 48 * 24 + column];
  if (index < 0) index += 256; 
  
  return trackOffsets[trackIndex][index] + trackOffset;
 }

 /**
  * Reads the tile entry at sub-row sub (already multiplied by 4) and the column within the cell
  * taken from x. It stores the low 3 bits in tileFlag and returns the next 8 bits as the tile
  * index.
  */
 private int decodeTileFlags(int x, int sub, int cell) {
  int subCol = x % 48 / 12;
  short s = (short)(trackCells[cell * 4 * 4 + sub + subCol] >> 5);
  tileFlag = (byte)(s & 7);
  
  return s >> 3 & 255;
 }

 /**
  * Same as decodeTileFlags, but the sub-column arrives as `row` and the sub-row comes from y.
  */
 private int decodeTileFlagsAt(int row, int y, int cell) {
  int subRow = y % 48 / 12 * 4;
  short s = (short)(trackCells[cell * 4 * 4 + subRow + row] >> 5);
  tileFlag = (byte)(s & 7);
  
  return s >> 3 & 255;
 }

 /**
  * Trades the active and idle buffers, with their Graphics and DirectGraphics, so the frame just
  * finished becomes the source for the next scroll.
  */
 private void swapBuffers() {
  Graphics tmpGraphics = activeGraphics;
  activeGraphics = idleGraphics;
  idleGraphics = tmpGraphics;
  Image tmpBuffer = activeBuffer;
  activeBuffer = idleBuffer;
  idleBuffer = tmpBuffer;
  DirectGraphics tmpDirect = activeDirect;
  activeDirect = idleDirect;
  idleDirect = tmpDirect;
 }

 /**
  * Builds the visible 168x164 track view in the active buffer, copies it to the screen at (4, 40),
  * then swaps buffers. In state 4 nothing is redrawn after the first full draw, so the track stays
  * still under the start message.
  */
 private void drawTrack(Graphics graphics) {
  if (needsFullRedraw) {
   activeGraphics = gfxPrimary;
   idleGraphics = gfxSecondary;
   activeDirect = directPrimary;
   idleDirect = directSecondary;
   activeBuffer = bufferImageA;
   idleBuffer = bufferImageB;
   //Draw entire track
   drawTileBlock(cameraX - cameraX % 12, cameraY - cameraY % 12, 15, 15, -cameraX % 12, -cameraY % 12, graphics);
   graphics.drawImage(activeBuffer, 4, 40, 20);
   // The frame just drawn becomes the idle buffer that the next scroll reuses.
   swapBuffers();
   needsFullRedraw = false;
  } else if (state != 4) {
   //Scroll: reuse previous frame and draw only the exposed tiles
   remainingY = 168 - Math.abs(deltaY);
   remainingX = 168 - Math.abs(deltaX);
   if (deltaX <= 0) {
    planScrollLeft();
    if (deltaY <= 0) {
     planScrollUp();
     drawCar();
     // The column strip runs the full height; the row strip then covers only the columns to its
     // right, so no tile is drawn twice.
     drawTileColumnBlock(firstTileX, firstTileY, colCount, 15, offsetX, offsetY, graphics);
     drawTileBlock(addWrapped(firstTileX, colCount * 12), firstTileY, 15 - colCount, rowCount, offsetX + colCount * 12, offsetY, graphics);
    } else if (deltaY > 0) {
     planScrollDown();
     drawCar();
     drawTileColumnBlock(firstTileX, cameraY - cameraY % 12, colCount, 15, offsetX, -cameraY % 12, graphics);
     drawTileBlock(addWrapped(firstTileX, colCount * 12), firstTileY, 15 - colCount, rowCount, offsetX + colCount * 12, offsetY, graphics);
    } else {
     tileSpanY = carOffsetY = 0;
     drawCar();
     drawTileColumnBlock(firstTileX, cameraY - cameraY % 12, colCount, 15, offsetX, -cameraY % 12, graphics);
    } 
    // Tire marks are drawn after the tiles, so new tiles do not cover them.
    player.drawTireMarks();
   } else if (deltaX > 0) {
    planScrollRight();
    if (deltaY < 0) {
     planScrollUp();
     drawCar();
     drawTileColumnBlock(firstTileX, firstTileY, colCount, 15, offsetX, offsetY, graphics);
     drawTileBlock(cameraX - cameraX % 12, firstTileY, 15 - colCount, rowCount, -cameraX % 12, offsetY, graphics);
    } else if (deltaY > 0) {
     planScrollDown();
     drawCar();
     drawTileColumnBlock(firstTileX, cameraY - cameraY % 12, colCount, 15, offsetX, -cameraY % 12, graphics);
     drawTileBlock(cameraX - cameraX % 12, firstTileY, 15 - colCount, rowCount, -cameraX % 12, offsetY, graphics);
    } else {
     tileSpanY = carOffsetY = 0;
     drawCar();
     drawTileColumnBlock(firstTileX, cameraY - cameraY % 12, colCount, 15, offsetX, -cameraY % 12, graphics);
    } 
    player.drawTireMarks();
   } else if (deltaY < 0) {
    planScrollUp();
    tileSpanX = carOffsetX = 0;
    drawCar();
    drawTileBlock(cameraX - cameraX % 12, firstTileY, 15, rowCount, -cameraX % 12, offsetY, graphics);
    player.drawTireMarks();
   } else if (deltaY > 0) {
    planScrollDown();
    tileSpanX = carOffsetX = 0;
    drawCar();
    drawTileBlock(cameraX - cameraX % 12, firstTileY, 15, rowCount, -cameraX % 12, offsetY, graphics);
    player.drawTireMarks();
   } 
   // Limits the copy to the track window so the banner and the side stripes are left alone.
   graphics.setClip(4, 40, 168, 164);
   graphics.drawImage(activeBuffer, 4, 40, 20);
   swapBuffers();
  } 
 }

 /**
  * Draws a rectangle of tiles row by row, clipping each to 12x12. Sprite-sheet tiles are drawn by
  * shifting the sheet so only the wanted cell shows through the clip. x wraps across the track
  * width; y does not.
  */
 private void drawTileBlock(int startX, int startY, int cols, int rows, int startScreenX, int startScreenY,
   Graphics graphics) {
  int tileX = startX;
  int tileY = startY;
  int screenX = startScreenX;
  int screenY = startScreenY;
  for (int row = 0; row < rows; row++) {
   int rowTileX = tileX;
   int rowScreenX = screenX;
   int tileRow = tileY / 48;
   // Works out the tile row inside its 48-pixel cell and multiplies it by 4 to index that row's
   // group of four entries.
   int subOffset = tileY % 48 / 12 * 4;
   for (int col = 0; col < cols; col++) {
    int flags = decodeTileFlags(tileX, subOffset, tileAtColumnRow(tileX, tileRow));
    activeGraphics.setClip(screenX, screenY, 12, 12);
    // An index with its top three bits set (224 or more) selects the sprite sheet instead of
    // tileImages.
    if ((flags & 224) == 224) {
     int sprite = (tileFlag << 5) + spriteOffset + (flags & 31);
     // The sheet is 16 cells wide. For example, flags 229 with tileFlag 1 and spriteOffset 0 give
     // sprite 32 + 5 = 37, at column 5 and row 2, so the sheet is drawn at screenX - 60, screenY -
     // 24.
     activeGraphics.drawImage(spriteSheet, screenX - (sprite % 16) * 12, screenY - (sprite / 16) * 12, 20);
    } else {
     int tile = flags + tileOffset;
     activeDirect.drawImage(tileImages[tile], screenX, screenY, 20, rotationAngles[tileFlag]);
    } 
    screenX += 12;
    // Wrapping lets a row cross the track's horizontal seam.
    tileX = addWrapped(tileX, 12);
   } 
   screenY += 12;
   tileY += 12;
   screenX = rowScreenX;
   tileX = rowTileX;
  } 
  activeGraphics.setClip(0, 0, 176, 208);
 }

 /**
  * Column-first version of drawTileBlock, used for the vertical strip exposed by a horizontal
  * scroll.
  */
 private void drawTileColumnBlock(int startX, int startY, int cols, int rows, int startScreenX, int startScreenY,
   Graphics graphics) {
  int tileX = startX;
  int tileY = startY;
  int screenX = startScreenX;
  int screenY = startScreenY;
  for (int col = 0; col < cols; col++) {
   int colTileY = tileY;
   int colScreenY = screenY;
   int tileColumn = tileX / 48;
   // The tile's column inside its 48-pixel cell (0..3), passed as the sub-column to
   // decodeTileFlagsAt.
   int tileRow = tileX % 48 / 12;
   for (int row = 0; row < rows; row++) {
    int flags = decodeTileFlagsAt(tileRow, tileY, tileAtRowColumn(tileColumn, tileY));
    activeGraphics.setClip(screenX, screenY, 12, 12);
    if ((flags & 224) == 224) {
     int sprite = (tileFlag << 5) + spriteOffset + (flags & 31);
     activeGraphics.drawImage(spriteSheet, screenX - (sprite % 16) * 12, screenY - (sprite / 16) * 12, 20);
    } else {
     int tile = flags + tileOffset;
     activeDirect.drawImage(tileImages[tile], screenX, screenY, 20, rotationAngles[tileFlag]);
    } 
    screenY += 12;
    tileY += 12;
   } 
   screenX += 12;
   tileX = addWrapped(tileX, 12);
   screenY = colScreenY;
   tileY = colTileY;
  } 
  activeGraphics.setClip(0, 0, 176, 208);
 }

 /**
  * Draws the overlay image, centred at (80, 116) going by the anchor 0, only while showOverlay is
  * set.
  */
 private void drawOverlay() {
  if (showOverlay) directGraphics.drawImage(overlayImage, 80, 116, 0, tileTransforms[overlayIndex][1]); 
 }

 private void drawScoreCounter(Graphics graphics) {
  // Example: speed 11264 gives 100. Digits are redrawn only when changed, so the banner must
  // not be cleared between frames. hundreds must stay 0..9.
  short s = (short)((player.speed * 200) / 22528);
  int x = 146;
  byte hundreds = (byte)(s / 100);
  if (hundreds != shownScoreHundreds) {
   graphics.drawImage(scoreDigits[hundreds], x, 12, 0);
   shownScoreHundreds = hundreds;
  } 
  short tensX = (short)(x + 5);
  short rest = (short)(s % 100);
  byte tens = (byte)(rest / 10);
  if (tens != shownScoreTens) {
   graphics.drawImage(scoreDigits[tens], tensX, 12, 0);
   shownScoreTens = tens;
  } 
  short ones = (short)(rest % 10);
  short onesX = (short)(tensX + 5);
  if (ones != shownScoreOnes) {
   graphics.drawImage(scoreDigits[ones], onesX, 12, 0);
   shownScoreOnes = (byte)ones;
  } 
 }

 /**
  * Shows seconds as two digits at x 107 and 114 and tenths (millis / 100) at x 130. timeDigits[10]
  * is the separator that paint draws once between them. Only changed digits are redrawn.
  */
 private void drawTimeCounter(Graphics graphics) {
  int x = 130;
  byte hundreds = (byte)(millisElapsed[currentPlayer] / 100);
  if (hundreds != shownHundreds) {
   graphics.drawImage(timeDigits[hundreds], x, 12, 0);
   shownHundreds = hundreds;
  } 
  short tensX = (short)(x - 23);
  byte tens = (byte)(secondsElapsed[currentPlayer] / 10);
  if (tens != shownTens) {
   graphics.drawImage(timeDigits[tens], tensX, 12, 0);
   shownTens = tens;
  } 
  byte ones = (byte)(secondsElapsed[currentPlayer] % 10);
  short onesX = (short)(tensX + 7);
  if (ones != shownOnes) {
   graphics.drawImage(timeDigits[ones], onesX, 12, 0);
   shownOnes = ones;
  } 
 }

 /**
  * Compares the player's cumulative time with each record in turn. A record is beaten when the
  * player has fewer seconds, or equal seconds and no more tenths, so ties go to the new entry. It
  * inserts at the first record beaten and returns a 1-based rank, or 0 if eliminated or slower
  * than all three.
  */
 private byte rankPlayer(byte who) {
  if (playerEliminated[who]) return 0; 
  if (bestSeconds[who] >= MainClass.recordTimes[0] && (bestSeconds[who] != MainClass.recordTimes[0] || bestTenths[who] > MainClass.recordPenalties[0])) {
   if (bestSeconds[who] >= MainClass.recordTimes[1] && (bestSeconds[who] != MainClass.recordTimes[1] || bestTenths[who] > MainClass.recordPenalties[1])) {
    if (bestSeconds[who] >= MainClass.recordTimes[2] && (bestSeconds[who] != MainClass.recordTimes[2] || bestTenths[who] > MainClass.recordPenalties[2])) {
     return 0; 
    } 
    insertRecord((byte)2, who);
    return 3;
   } 
   insertRecord((byte)1, who);
   return 2;
  } 
  insertRecord((byte)0, who);
  return 1;
 }

 /**
  * Pads names shorter than 3 characters with spaces (for example "AB" becomes "AB "). It then
  * shifts entries from rank down by one, dropping the last of the three, and writes the player's
  * time and name.
  */
 private void insertRecord(byte rank, byte who) {
  String name = MainClass.playerNames[who];
  String padding = "   ";
  if (MainClass.playerNames[who].length() < 3) {
   String padded = new String(padding.toCharArray(), 0, 3 - name.length());
   name = MainClass.playerNames[who].concat(padded);
  } 
  for (int i = 2; i > rank; i--) {
   MainClass.recordTimes[i] = MainClass.recordTimes[i - 1];
   MainClass.recordPenalties[i] = MainClass.recordPenalties[i - 1];
   MainClass.recordNames[i] = MainClass.recordNames[i - 1];
  } 
  MainClass.recordTimes[rank] = bestSeconds[who];
  MainClass.recordPenalties[rank] = bestTenths[who];
  MainClass.recordNames[rank] = name;
 }

 /**
  * Builds the results for the track just raced: jittered opponent times per position, a shuffled
  * finishing order, running totals and sorted overall standings. It also finds each player's row
  * in this race and fills standingNames/standingTimes for display.
  */
 private void computeRaceResults() {
  for (int i = 0; i < 5; i++) {
   opponentTimes[i * 2] = standingsDefaults[trackIndex][i * 2];
   // A coin flip picks the sign, then 0..3 tenths are added or taken away. For example, {67, 0}
   // minus 2 gives -2, which the carry below turns into 66 seconds and 8 tenths.
   opponentTimes[i * 2 + 1] = (randomBelow(1) == 0) ?
     (byte)(standingsDefaults[trackIndex][i * 2 + 1] - randomBelow(3)) :
     (byte)(standingsDefaults[trackIndex][i * 2 + 1] + randomBelow(3));
   if (opponentTimes[i * 2 + 1] < 0) {
    opponentTimes[i * 2 + 1] += 10;
    opponentTimes[i * 2]--;
   } 
   if (opponentTimes[i * 2 + 1] > 9) {
    opponentTimes[i * 2 + 1] -= 10;
    opponentTimes[i * 2]++;
   } 
  } 
  // Marks every finishing position as open before the shuffle.
  for (int i = 0; i < 5; i++) raceOrder[i] = 15; 
  for (byte slot = 0; slot < 5; slot++) {
   int placed = 0;
   // Each driver, in the previous race's order, takes the first open position that passes its
   // random check. The scan repeats until one does, so earlier finishers tend to get earlier
   // positions.
   while (placed == 0) {
    for (byte racer = 0; racer < 5; racer++) {
     if (raceOrder[racer] == 15 && randomBelow(100) < aiThresholds[racer]) {
      raceOrder[racer] = playOrder[slot];
      placed = 1;
      break;
     } 
    } 
   } 
  } 
  // This race's order becomes the starting point for the next race's shuffle.
  for (byte slot = 0; slot < 5; slot++) playOrder[slot] = raceOrder[slot]; 
  for (int i = 0; i < playerCount + 5; i++) {
   if (racerIds[i] > 4) {
    // player
    totals[i * 2] += secondsElapsed[racerIds[i] - 5];
    // An eliminated player's total gets 600 seconds added, so it sorts after every finisher.
    if (playerEliminated[racerIds[i] - 5]) totals[i * 2] += 600; 
    totals[i * 2 + 1] += millisElapsed[racerIds[i] - 5] / 100;
   } else {
    // opponent
    int i1;
    // Finds the finishing position of this opponent, so it can take that position's time.
    for (i1 = 0; i1 < 5 && raceOrder[i1] != racerIds[i]; i1++);
    totals[i * 2] += opponentTimes[i1 * 2];
    totals[i * 2 + 1] += opponentTimes[i1 * 2 + 1];
   } 
   // One carry is enough, because two tenths values of at most 9 add up to at most 18.
   if (totals[i * 2 + 1] > 9) {
    totals[i * 2 + 1] -= 10;
    totals[i * 2]++;
   } 
  } 
  // Sorts the seven rows by total, keeping totals and racerIds together, for the final standings
  // display.
  sortStandings();
  computePlace((byte)0);
  // Both players' rows were counted against opponents only. The slower player moves down one so
  // the two rows differ; on equal places player 1 wins when their time is equal or better.
  if (playerCount == 2) {
   computePlace((byte)1);
   if (playerPlaces[0] == playerPlaces[1]) {
    if (secondsElapsed[0] < secondsElapsed[1] || (secondsElapsed[0] == secondsElapsed[1] && millisElapsed[0] / 100 <= millisElapsed[1] / 100)) {
     playerPlaces[1]++;
    } else {
     playerPlaces[0]++;
    } 
   } else if (playerPlaces[0] < playerPlaces[1]) {
    playerPlaces[1]++;
   } else {
    playerPlaces[0]++;
   } 
  } 
  // Fills each row with the player whose place matches, otherwise with the next opponent in
  // finishing order. playersPlaced skips over the rows players have taken.
  int playersPlaced = 0;
  int i = 0;
  while (i < 5 + playerCount) {
   int j = 0;
   while (true) {
    if (j < playerCount) {
     if (i == playerPlaces[j]) {
      standingNames[i] = MainClass.playerNames[j];
      standingTimes[i * 2] = secondsElapsed[j];
      standingTimes[i * 2 + 1] = (byte)(millisElapsed[j] / 100);
      ++playersPlaced;
      break;
     }
     ++j;
     continue;
    }
    standingNames[i] = driverNames[raceOrder[i - playersPlaced]];
    standingTimes[i * 2] = opponentTimes[2 * (i - playersPlaced)];
    standingTimes[i * 2 + 1] = opponentTimes[(2 * (i - playersPlaced)) + 1];
    break;
   }
   ++i;
  }
 }

 /**
  * The player's row is the number of leading opponents that were strictly faster. The scan stops
  * at the first opponent the player beats or ties.
  */
 private void computePlace(byte who) {
  int i;
  for (i = 0; i < 5 && (secondsElapsed[who] >= opponentTimes[i * 2] && (secondsElapsed[who] != opponentTimes[i * 2] || millisElapsed[who] / 100 > opponentTimes[i * 2 + 1])); i++);
  playerPlaces[who] = (byte)i;
 }

 /**
  * Bubble sort over 5 + playerCount rows, in ascending order of (seconds, tenths). Rows that
  * compare equal are swapped too.
  */
 private void sortStandings() {
  for (int i = 0; i < 4 + playerCount; i++) {
   for (int j = 0; j < 4 + playerCount; j++) {
    if (totals[j * 2] > totals[(j + 1) * 2] || (totals[j * 2] == totals[(j + 1) * 2] && totals[j * 2 + 1] >= totals[(j + 1) * 2 + 1])) {
     short secs = totals[(j + 1) * 2];
     totals[(j + 1) * 2] = totals[j * 2];
     totals[j * 2] = secs;
     short tenths = totals[(j + 1) * 2 + 1];
     totals[(j + 1) * 2 + 1] = totals[j * 2 + 1];
     totals[j * 2 + 1] = tenths;
     byte racer = racerIds[j + 1];
     racerIds[j + 1] = racerIds[j];
     racerIds[j] = racer;
    } 
   } 
  } 
 }

 /**
  * Draws a two-row pause menu with a black border, highlighting the row given by menuIndex.
  */
 private void drawPauseMenu(Graphics graphics) {
  int top = 64;
  graphics.setColor(0);
  graphics.fillRect(30, top, 112, 28);
  graphics.setColor(-1);
  graphics.fillRect(31, top + 1, 110, 26);
  graphics.setColor(-16711681);
  graphics.fillRect(31, top + 1 + menuIndex * 13, 110, 13);
  graphics.setFont(smallFont);
  graphics.setColor(0);
  graphics.drawString(GameConstants.messages[3], 88, top + 3, 17);
  graphics.drawString(GameConstants.messages[4], 88, top + 16, 17);
 }

 protected void hideNotify() {
  // Hiding the app during the intro or outro skips to screen 6; during play it opens the pause
  // menu. A hide after the outro has ended, its sound gone, changes nothing.
  if (state == 1 && crowdSound != null) {
   //Finish audio
   crowdSound.release();
   switchScreen((byte)6);
  } else if (state == 0) {
   //Finish audio
   introSound.release();
   state = 1;
   switchScreen((byte)6);
  } else if (state == 7) {
   //Show pause screen
   menuIndex = 0;
   pauseFlag = 1;
  } 
 }

 protected synchronized void paint(Graphics graphics) {
  // The DirectGraphics wrapper is created from the first paint's Graphics and kept in a static
  // field for all later drawing.
  if (directGraphics == null) directGraphics = DirectUtils.getDirectGraphics(graphics);
  graphics.setClip(0, 0, 176, 208);
  if (state == 1 || state == 2 || state == 3 || state == 0 || state == 6) {
   //Draw background screen
   drawScenery();
   if (state == 2) {
    drawSelectionScreen(graphics);
   } else if (state == 3) {
    drawRaceStandings(graphics);
   } else if (state == 6) {
    drawFinalStandings(graphics);
   } 
  } else if (state == 7 || state == 4 || state == 5) {
   if (pauseFlag == 0) {
    //Draw track and car
    if (needsBannerDraw) {
     // Static parts of the play screen are drawn only when requested, because the counters redraw
     // only changed digits over them.
     graphics.setColor(-13676641);
     graphics.fillRect(86, 0, 90, 28);
     graphics.drawImage(timeDigits[10], 122, 12, 0);
     graphics.drawImage(bannerImage, 146, 20, 0);
     graphics.drawImage(stripeImage, 172, 40, 0);
     graphics.drawImage(iconImages[0], 0, 28, 0);
     graphics.drawImage(stripeImage, 0, 40, 0);
     graphics.drawImage(footerImage, 0, 204, 0);
     graphics.fillRect(88, 28, 88, 12);
     needsBannerDraw = false;
    } 
    drawTrack(graphics);
    player.draw();
    player.drawSparks();
    //Overlay on top
    drawOverlay();
    //Draw footer
    graphics.drawImage(footerImage, 0, 204, 0);
    //Draw banner & scores
    graphics.setClip(0, 0, 176, 40);
    drawScoreCounter(graphics);
    drawTimeCounter(graphics);
   } else {
    drawPauseMenu(graphics);
   } 
   //Show message
   if (state == 4 || state == 5 || messageTimer > 14) {
    // The box size and colour come from messageBoxes[messageKind]. It is always shown during the
    // start and finish states, and during play only in the visible part of the blink cycle.
    graphics.setClip(4, 40, 168, 164);
    graphics.setColor(-16777216);
    graphics.fillRoundRect(GameConstants.messageBoxes[messageKind][2], GameConstants.messageBoxes[messageKind][3], GameConstants.messageBoxes[messageKind][1], 16, 8, 8);
    graphics.setColor(GameConstants.messageBoxes[messageKind][0]);
    graphics.fillRoundRect(GameConstants.messageBoxes[messageKind][2] + 1, GameConstants.messageBoxes[messageKind][3] + 1, GameConstants.messageBoxes[messageKind][1] - 2, 14, 8, 8);
    graphics.setColor(-16777216);
    graphics.setFont(smallFont);
    graphics.drawString(message, 88, GameConstants.messageBoxes[messageKind][3] + 3, 17);
    // The warning sound plays only while the blinking box is visible, its state check passes, and
    // the car is not on autopilot.
    if (warningSound.getState() == 1 && messageTimer > 14 && !player.finished) playSound(warningSound); 
   } 
  } 
 }

 /**
  * Shows the overall standings, revealing one more row each tick up to 5 + playerCount. Times are
  * written as minutes'seconds''tenths: for example, 125 seconds and 3 tenths shows as 2'05''3.
  * Player rows get their colour bar, and eliminated players show messages[6] instead of a time.
  */
 private void drawFinalStandings(Graphics graphics) {
  graphics.setColor(-16777216);
  graphics.fillRect(0, 40, 176, 168);
  graphics.setFont(boldFont);
  graphics.setColor(-1);
  graphics.drawString(GameConstants.messages[5], 88, 46, 17);
  short shown = (short)(stateDurations[3] - stateTimer);
  if (shown > playerCount + 5) {
   shown = (short)(playerCount + 5);
  } 
  for (int i = 0; i < shown; i++) {
   byte who;
   String name;
   if (racerIds[i] > 4) {
    who = (byte)(racerIds[i] - 5);
    graphics.setColor(GameConstants.playerColors[who]);
    graphics.fillRect(0, 76 + i * 15 - 1, 176, 12);
    graphics.setColor(-1);
    name = MainClass.playerNames[who];
   } else {
    who = 15;
    name = driverNames[racerIds[i]];
   } 
   // Pads the seconds to two digits.
   String pad = (totals[i * 2] % 60 < 10) ? "0" : "";
   graphics.drawString(new StringBuffer(Integer.toString(i + 1)).append("   ").append(name).toString(), 6, 76 + i * 15, 20);
   if (who != 15 && playerEliminated[who]) {
    graphics.drawString(GameConstants.messages[6], 96, 76 + i * 15, 20);
   } else {
    graphics.drawString(new StringBuffer(Integer.toString(totals[i * 2] / 60)).append("'").append(pad).append(Integer.toString(totals[i * 2] % 60)).append("''").append(Integer.toString(totals[i * 2 + 1])).toString(), 96, 76 + i * 15, 20);
   } 
  } 
 }

 /**
  * Shows the last race's standings from standingNames/standingTimes. It reveals rows over time
  * like the final standings, highlighting rows that match playerPlaces.
  */
 private void drawRaceStandings(Graphics graphics) {
  graphics.setColor(-16777216);
  graphics.fillRect(0, 40, 176, 168);
  graphics.setFont(boldFont);
  graphics.setColor(-1);
  graphics.drawString(GameConstants.messages[7].concat(Integer.toString(trackIndex + 1)), 88, 46, 17);
  short shown = (short)(stateDurations[3] - stateTimer);
  if (shown > playerCount + 5) {
   shown = (short)(playerCount + 5);
  } 
  for (int i = 0; i < shown; i++) {
   int who;
   // playerPlaces[1] is 15 in a one-player game, so only the first test can match.
   if (i == playerPlaces[0]) {
    who = 0;
    graphics.setColor(GameConstants.playerColors[0]);
    graphics.fillRect(0, 76 + i * 15 - 1, 176, 12);
    graphics.setColor(-1);
   } else if (i == playerPlaces[1]) {
    who = 1;
    graphics.setColor(GameConstants.playerColors[1]);
    graphics.fillRect(0, 76 + i * 15 - 1, 176, 12);
    graphics.setColor(-1);
   } else {
    who = 15;
   } 
   String pad = (standingTimes[i * 2] % 60 < 10) ? "0" : "";
   graphics.drawString(new StringBuffer(Integer.toString(i + 1)).append("   ").append(standingNames[i]).toString(), 6, 76 + i * 15, 20);
   if (who != 15 && playerEliminated[who]) {
    graphics.drawString(GameConstants.messages[6], 96, 76 + i * 15, 20);
   } else {
    graphics.drawString(new StringBuffer(Integer.toString(standingTimes[i * 2] / 60)).append("'").append(pad).append(Integer.toString(standingTimes[i * 2] % 60)).append("''").append(Integer.toString(standingTimes[i * 2 + 1])).toString(), 96, 76 + i * 15, 20);
   } 
  } 
 }

 /**
  * The pre-race card: track number, the current player's name on their colour, and a prompt line.
  */
 private void drawSelectionScreen(Graphics graphics) {
  graphics.setFont(titleFont);
  graphics.setColor(-16777216);
  graphics.drawString(GameConstants.messages[8].concat(Integer.toString(trackIndex + 1)), 124, 103, 17);
  graphics.setColor(GameConstants.playerColors[currentPlayer]);
  graphics.fillRect(108, 117, 32, 14);
  graphics.setFont(boldFont);
  graphics.setColor(-1);
  graphics.drawString(MainClass.playerNames[currentPlayer], 124, 119, 17);
  graphics.setColor(-16777216);
  graphics.drawString(GameConstants.messages[9], 124, 132, 17);
 }

 /**
  * During play, steering keys are turned into 4/5/6 codes in keyCode, and select counts as 5 only
  * while not paused. Up and down change the menu row. A soft key, or select while paused, opens
  * the menu or acts on its choice. Keys are ignored in state 4.
  */
 protected void keyPressed(int key) {
  if (state == 7) {
   // playing: keys 4/5/6, select, left and right steer the car
   if ((key != 52 && key != 53 && key != 54 && key != -5 && key != -3 && key != -4) || player.spinning) {
    keyCode = 0;
   } else {
    // While paused, select keeps its own code, so the block below treats it like a soft key and
    // acts on the chosen row.
    if (key == -5 && pauseFlag == 0) {
     key = 53;
    } else if (key == -3) {
     key = 52;
    } else if (key == -4) {
     key = 54;
    }
    keyCode = (byte)key;
   }
   // Any other key changes nothing while paused.
   if (key != -6 && key != -7 && key != -5) {
    if (key == -1 && menuIndex != 0) {
     menuIndex = 0;
    } else if (key == -2 && menuIndex != 1) {
     menuIndex = 1;
    } else if (pauseFlag != 0) {
     return;
    }
   } else {
    // soft keys open the pause menu or confirm its choice
    if (pauseFlag == 0) {
     pauseFlag = 1;
     menuIndex = 0;
     return;
    }
    if (pauseFlag != 0) {
     if (menuIndex == 0) {
      pauseFlag = 0;
      return;
     }
     switchScreen((byte)6);
    }
   }
  } else if (state != 4) {
   // In the other timed states any key ends the current countdown on the next tick.
   pendingAdvance = true;
  }
 }

 /**
  * Clearing keyCode means steering lasts only while a key is held; repeats are ignored.
  */
 protected void keyReleased(int key) {
  keyCode = 0;
 }

 protected void keyRepeated(int key) {
 }
}

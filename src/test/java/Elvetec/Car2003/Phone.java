package Elvetec.Car2003;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet started in MicroEmulator's headless mode inside this JVM, worked as a user does. The
 * game's classes are the ones the MIDlet's class loader read, so they are reached by reflection.
 * Everything that touches the game runs on the emulator's event thread, between two ticks.
 */
final class Phone {
   static final int KEY_LEFT = 52, KEY_BRAKE = 53, KEY_RIGHT = 54, SOFT_LEFT = -6, DOWN = -2;
   static final int CANCEL = Command.CANCEL, OK = Command.OK, EXIT = Command.EXIT;
   private static final long LIMIT_MILLIS = 60000;

   final MIDlet midlet;

   private Phone(MIDlet midlet) {
      this.midlet = midlet;
   }

   /** Starts the MIDlet and waits for the main menu. */
   static Phone start() {
      Thread thread = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "Elvetec.Car2003.MainClass"}));
      thread.setDaemon(true);
      thread.start();
      await("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null
            && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Elvetec.Car2003.MainClass"));
      Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
      phone.awaitMenu();
      return phone;
   }

   static void await(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + LIMIT_MILLIS;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out waiting until " + what);
         }
         try {
            Thread.sleep(1);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   /** Runs the call on the event thread and returns its result. */
   <T> T onEvent(Callable<T> call) {
      Object[] result = new Object[2];
      CountDownLatch done = new CountDownLatch(1);
      Display.getDisplay(midlet).callSerially(() -> {
         try {
            result[0] = call.call();
         } catch (Throwable e) {
            result[1] = e;
         }
         done.countDown();
      });
      try {
         assertTrue("the event thread answers", done.await(LIMIT_MILLIS, TimeUnit.MILLISECONDS));
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
      if (result[1] != null) {
         throw new AssertionError(result[1]);
      }
      @SuppressWarnings("unchecked")
      T value = (T) result[0];
      return value;
   }

   /** Runs the probe on the event thread once a turn of the queue, that is once a tick, until it returns false. */
   void everyTick(BooleanSupplier probe) {
      Display display = Display.getDisplay(midlet);
      display.callSerially(new Runnable() {
         public void run() {
            if (probe.getAsBoolean()) {
               display.callSerially(this);
            }
         }
      });
   }

   Displayable current() {
      return onEvent(() -> display().getCurrent());
   }

   void awaitMenu() {
      await("the main menu shows", () -> current() instanceof List);
   }

   void awaitForm(int screen) {
      await("form " + screen + " shows", () -> onEvent(() -> display().getCurrent().getClass().getSimpleName().equals("a")
            && number("MainClass.currentScreen") == screen));
   }

   /** Called from the event thread: presses or releases a key as the emulator does. */
   void press(int key) {
      display().keyPressed(key);
   }

   void release(int key) {
      display().keyReleased(key);
   }

   void command(int type) {
      onEvent(() -> {
         display().commandAction(new Command("", type, 1), display().getCurrent());
         return null;
      });
   }

   /** Picks a main menu item as the select soft key does. */
   void select(int item) {
      awaitMenu();
      onEvent(() -> {
         ((List) display().getCurrent()).setSelectedIndex(item, true);
         return null;
      });
      command(OK);
   }

   /** Starts a game from the menu with these names and waits for its first stage to be played. */
   void startGame(String... names) {
      select(names.length - 1);
      awaitForm(names.length - 1);
      onEvent(() -> {
         TextField[] fields = (TextField[]) field(display().getCurrent(), "nameFields");
         for (int i = 0; i < names.length; i++) {
            fields[i].setString(names[i]);
         }
         return null;
      });
      command(CANCEL);
      await("the race is played", () -> onEvent(() -> state() == 7));
   }

   /** Starts a one-player game and opens its pause menu with the left soft key; returns the race canvas. */
   Object pausedRace() {
      startGame("PAU");
      onEvent(() -> {
         press(SOFT_LEFT);
         return null;
      });
      await("the pause menu", () -> onEvent(() -> ((Number) field(display().getCurrent(), "pauseFlag")).intValue() == 1));
      return current();
   }

   /** Chooses "nueva partida" in the race's pause menu and waits for the main menu. */
   void leaveRace() {
      onEvent(() -> {
         for (int key : new int[] {SOFT_LEFT, DOWN, SOFT_LEFT}) {
            press(key);
         }
         return null;
      });
      awaitMenu();
   }

   /** Sets the sound option on the options screen. */
   void setSound(boolean on) {
      select(4);
      awaitForm(4);
      onEvent(() -> {
         ((ChoiceGroup) ((Form) display().getCurrent()).get(0)).setSelectedIndex(0, on);
         return null;
      });
      command(CANCEL);
      awaitMenu();
   }

   Class<?> game(String name) {
      try {
         return Class.forName("Elvetec.Car2003." + name, true, midlet.getClass().getClassLoader());
      } catch (ClassNotFoundException e) {
         throw new AssertionError(e);
      }
   }

   /** A static field of a game class, "RaceCanvas.state", or a field of one, "RaceCanvas.player.speed". */
   Object get(String path) {
      String[] names = path.split("\\.");
      Object value = field(game(names[0]), names[1]);
      for (int i = 2; i < names.length; i++) {
         value = field(value, names[i]);
      }
      return value;
   }

   /** Sets a static field of a game class, "MainClass.soundOn". */
   void set(String path, Object value) {
      int dot = path.indexOf('.');
      try {
         find(game(path.substring(0, dot)), path.substring(dot + 1)).set(null, value);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   /** A field of a game object, or a static one of a game class. */
   static Object field(Object target, String name) {
      try {
         if (target instanceof Class) {
            return find((Class<?>) target, name).get(null);
         }
         return find(target.getClass(), name).get(target);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   static Field find(Class<?> type, String name) {
      for (Class<?> c = type; c != null; c = c.getSuperclass()) {
         for (Field f : c.getDeclaredFields()) {
            if (f.getName().equals(name)) {
               f.setAccessible(true);
               return f;
            }
         }
      }
      throw new AssertionError("no field " + name + " in " + type);
   }

   /** Calls a method of a game object by name. */
   static Object call(Object target, String name, Object... args) {
      for (Method m : target.getClass().getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterCount() == args.length) {
            try {
               m.setAccessible(true);
               return m.invoke(target, args);
            } catch (ReflectiveOperationException e) {
               throw new AssertionError(e);
            }
         }
      }
      throw new AssertionError("no method " + name);
   }

   int number(String path) {
      return ((Number) get(path)).intValue();
   }

   /** Player 1's race clock in milliseconds. */
   int clock() {
      return ((byte[]) get("RaceCanvas.secondsElapsed"))[0] * 1000 + ((short[]) get("RaceCanvas.millisElapsed"))[0];
   }

   int state() {
      return number("RaceCanvas.state");
   }
}

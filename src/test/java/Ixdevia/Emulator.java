package Ixdevia;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode (a fresh JVM per test class), presses
 * keys on its GameCanvas as the host does and reads its state.
 */
public abstract class Emulator {
  static GameCanvas canvas;

  @BeforeClass
  public static void start() {
    Headless.main(new String[] {"--appclassloader", "system", "Ixdevia.CatMID"});
    waitFor("the canvas", () -> shown() instanceof GameCanvas);
    canvas = (GameCanvas) shown();
  }

  static Displayable shown() {
    return MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
  }

  /** Polls until the condition holds; enemies act at random, so the limit is generous. */
  static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 180000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      pause(20);
    }
  }

  static void pause(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** A tap: pressed and released between two polls of the game loop. */
  static void press(int key) {
    canvas.keyPressed(key);
    canvas.keyReleased(key);
    pause(150);
  }

  static Object get(Object owner, String name) {
    try {
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  static int number(String name) {
    return ((Number) get(canvas, name)).intValue();
  }

  static int state() {
    return number("state");
  }

  static BattleScreen stage() {
    return (BattleScreen) get(canvas, "stage");
  }

  static PlayerUnit player() {
    return stage().player;
  }

  static int level() {
    return stage().counter(2, 0, false);
  }

  /** The open dialog's text, or null. */
  static String dialog() {
    String[] lines = (String[]) get(canvas, "dialogLines");
    return lines == null ? null : String.join("", lines);
  }

  /**
   * Waits for a dialog that holds text and answers it with key until it closes. Plain messages
   * that come first are closed with -5.
   */
  static void answer(String text, int key) {
    waitFor("a dialog with " + text, () -> {
      String shown = dialog();
      if (shown != null && !shown.contains(text) && number("dialogFlags") == 8) {
        seen.add(shown);
        close(-5);
      }
      return shown != null && shown.contains(text);
    });
    seen.add(dialog());
    close(key);
  }

  /** Every dialog that answer closed. */
  static java.util.List<String> seen = new java.util.ArrayList<>();

  private static void close(int key) {
    Object lines = get(canvas, "dialogLines");
    while (lines != null && get(canvas, "dialogLines") == lines) {
      press(key);
      pause(200);
    }
  }

  /** Skips the splash, or leaves a battle without saving, and waits for the main menu. */
  static void toMenu() {
    waitFor("the splash, a battle or the menu", () -> state() == 0 && canvas.texts != null || state() >= 100);
    if (state() == 0) {
      press(-5);
    } else if (state() == 101) {
      press(-6);
      choose(3);
      answer(canvas.getText(7, -1), -7);
    }
    waitFor("the main menu", () -> state() == 100 && get(canvas, "menuItems") != null);
  }

  /** Picks a main or in-game menu entry. */
  static void choose(int entry) {
    waitFor("a menu", () -> get(canvas, "menuItems") != null);
    for (int i = 0; i < entry; i++) {
      press(-2);
    }
    waitFor("entry " + entry, () -> number("selected") == entry);
    press(-5);
  }

  /** A new game from the main menu, waiting until level 0 is in play. */
  static void newGame() {
    toMenu();
    choose(1);
    waitFor("play", () -> state() == 101 && !stage().isIdle());
  }

  /** Holds a direction key until the condition holds. */
  static void drive(int key, BooleanSupplier until) {
    canvas.keyPressed(key);
    waitFor("the drive's end", until);
    canvas.keyReleased(key);
    pause(200);
  }

  /** Holds a direction key until the tank stops against something. */
  static void driveToStop(int key) {
    PlayerUnit p = player();
    canvas.keyPressed(key);
    int[] last = {-1, -1, 0};
    waitFor("a stop", () -> {
      last[2] = p.state[10] == 1 && p.pos[0] == last[0] && p.pos[1] == last[1] ? last[2] + 1 : 0;
      last[0] = p.pos[0];
      last[1] = p.pos[1];
      pause(250);
      return last[2] == 2;
    });
    canvas.keyReleased(key);
    pause(200);
  }

  static int row() {
    return player().state[1];
  }

  static int column() {
    return player().state[0];
  }

  /** The unit standing on a tile, or null. */
  static Unit unitAt(int x, int y) {
    for (Object o : stage().units.toArray()) {
      Unit u = (Unit) o;
      if (u.state[0] == x && u.state[1] == y && u.state[13] != 47) {
        return u;
      }
    }
    return null;
  }

  /** Waits until the weapon is loaded or a dialog opens. */
  static void waitForReload() {
    PlayerUnit p = player();
    int interval = BattleScreen.fireIntervals[p.state[13] % 7] * 100 / (100 + p.state[5]);
    waitFor("the reload", () -> p.lastShot <= stage().counters[3] - interval || dialog() != null);
  }

  /** Fires when the weapon is loaded, unless a dialog is open. */
  static void fire() {
    PlayerUnit p = player();
    waitForReload();
    int shot = p.lastShot;
    press(53);
    waitFor("the shot", () -> p.lastShot != shot || dialog() != null);
  }
}

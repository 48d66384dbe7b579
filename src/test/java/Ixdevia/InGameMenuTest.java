/*
 * Saves in one game, opens and closes ranking, help and about, then takes the main-menu entry back
 * out. A single record in the ixdevia store proves the save, and a second game checks that entry 5
 * ends the loop.
 */
package Ixdevia;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class InGameMenuTest extends Emulator {
  /**
   * Waiting for state 101 after -7 makes sure the next press reaches the battle, not the closing
   * screen.
   */
  static void open(int entry, int screen) {
    press(-6);
    choose(entry);
    waitFor("screen " + screen, () -> state() == screen);
    press(-7);
    waitFor("the battle", () -> state() == 101);
  }

  @Test
  public void saveRankingHelpAboutThenTheMainMenuAsksToSaveAndExit() throws Exception {
    newGame();
    press(-6);
    choose(0);
    answer("已存档", -5);
    open(1, 2);
    open(2, 3);
    open(4, 4);
    press(-6);
    choose(3);
    // The prompt is the canvas's own text 7, so the test need not spell it out.
    answer(canvas.getText(7, -1), -5);
    answer("离开基地……", -5);
    waitFor("the main menu", () -> state() == 100 && get(canvas, "menuItems") != null);
    RecordStore store = RecordStore.openRecordStore("ixdevia", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
    newGame();
    press(-6);
    choose(5);
    waitFor("the loop's end", () -> (Boolean) get(canvas, "exit"));
  }
}

/*
 * Loses a game from a new start and checks both ways out of the name form: OK stores the score in
 * the ranking and in the score record store, while cancel leaves the scores alone.
 */
package Ixdevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameOverTest extends Emulator {
  static Form lose() {
    newGame();
    PlayerUnit p = player();
    // With no stars and one hit point, the next enemy hit ends the game instead of respawning the
    // tank.
    p.stars = 0;
    p.pos[3] = 1;
    answer("游戏失败", -5);
    waitFor("the name form", () -> shown() instanceof Form);
    return (Form) shown();
  }

  @Test
  public void okStoresTheScoreAndShowsTheRanking() throws Exception {
    Form form = lose();
    ((TextField) get(canvas, "nameField")).setString("坦克手");
    canvas.commandAction((Command) get(canvas, "okCommand"), form);
    waitFor("the ranking", () -> state() == 2 && shown() == canvas);
    assertEquals("坦克手", ((String[]) get(canvas, "scoreNames"))[0]);
    assertEquals(number("lastScore"), ((int[]) get(canvas, "scores"))[0]);
    assertEquals(1, number("scoreCount"));
    RecordStore store = RecordStore.openRecordStore("score", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
    press(-7);
    waitFor("the main menu", () -> state() == 100);
  }

  @Test
  public void cancelLeavesToTheMainMenuWithoutStoring() {
    Form form = lose();
    // A copy, so that the array compared afterwards is not the one the game might change.
    int[] scores = ((int[]) get(canvas, "scores")).clone();
    // A fresh BACK command, not okCommand, takes the cancel path.
    canvas.commandAction(new Command("取消", Command.BACK, 1), form);
    waitFor("the main menu", () -> state() == 100 && shown() == canvas && get(canvas, "menuItems") != null);
    assertArrayEquals(scores, (int[]) get(canvas, "scores"));
  }
}

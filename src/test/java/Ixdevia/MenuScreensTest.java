/*
 * Opens help, about and ranking from the main menu, each from its own toMenu, and closes each back
 * to state 100.
 */
package Ixdevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuScreensTest extends Emulator {
  @Test
  public void helpScrollsAndCloses() {
    toMenu();
    choose(3);
    waitFor("the help", () -> state() == 3);
    assertTrue("the help is long enough to scroll", number("itemCount") > 0);
    // Two downs should put the help's selected line at 2, and one up brings it back to 1.
    press(-2);
    press(-2);
    waitFor("the scroll", () -> number("selected") == 2);
    press(-1);
    waitFor("the scroll back", () -> number("selected") == 1);
    press(-7);
    waitFor("the main menu", () -> state() == 100);
  }

  @Test
  public void aboutShowsItsPictureAndCloses() {
    toMenu();
    choose(4);
    waitFor("the about screen", () -> state() == 4);
    // The about screen adds 2 sprites, and closing it must remove both.
    assertEquals("the about picture", 2, canvas.sprites.size());
    press(-5);
    waitFor("the main menu", () -> state() == 100);
    assertEquals(0, canvas.sprites.size());
  }

  @Test
  public void rankingOpensEmptyAndCloses() {
    toMenu();
    choose(2);
    waitFor("the ranking", () -> state() == 2);
    // The ranking is expected to open with no scores.
    assertEquals(0, number("scoreCount"));
    press(-7);
    waitFor("the main menu", () -> state() == 100);
  }
}

/*
 * Waits for the splash in state 0 and checks that its frame counter falls. It then skips with -5
 * and checks that the main menu in state 100 has 6 items over a 2-element backdrop.
 */
package Ixdevia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends Emulator {
  @Test
  public void splashCountsDownThenTheMainMenuShowsOverTheBackdrop() {
    waitFor("the splash", () -> state() == 0 && canvas.texts != null);
    int counter = number("frame");
    waitFor("the counter to fall", () -> number("frame") < counter);
    press(-5);
    waitFor("the main menu", () -> state() == 100 && get(canvas, "menuItems") != null);
    assertEquals(6, ((String[]) get(canvas, "menuItems")).length);
    assertEquals("the title backdrop", 2, ((java.util.Vector) get(canvas, "backdrop")).size());
  }
}

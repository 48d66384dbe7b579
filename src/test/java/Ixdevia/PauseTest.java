/*
 * counters[0] must stand still while the canvas is hidden and climb again once it is shown.
 */
package Ixdevia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest extends Emulator {
  @Test
  public void theLoopIdlesWhileHiddenAndRedrawsWhenShown() {
    newGame();
    canvas.hideNotify();
    // The first 200 ms let a tick already under way finish before the count is taken.
    pause(200);
    int ticks = stage().counters[0];
    pause(500);
    assertEquals(ticks, stage().counters[0]);
    canvas.showNotify();
    waitFor("the loop", () -> stage().counters[0] > ticks);
  }
}

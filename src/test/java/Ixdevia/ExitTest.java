/*
 * Choosing the last main-menu entry ends the game loop and leaves CatMID's static instance null,
 * which is read by reflection.
 */
package Ixdevia;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest extends Emulator {
  @Test
  public void exitEndsTheMidlet() throws Exception {
    toMenu();
    choose(5);
    waitFor("the loop's end", () -> (Boolean) get(canvas, "exit"));
    java.lang.reflect.Field instance = CatMID.class.getDeclaredField("instance");
    instance.setAccessible(true);
    assertNull("destroyed", instance.get(null));
  }
}

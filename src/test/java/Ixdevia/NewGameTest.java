package Ixdevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NewGameTest extends Emulator {
  @Test
  public void levelZeroLoadsWithTheTankOnItsStartTileAndThePanel() {
    newGame();
    PlayerUnit p = player();
    assertEquals(0, level());
    assertEquals(6, column());
    assertEquals(1, row());
    assertEquals(1, p.state[9]);
    assertEquals(1, p.state[5]);
    assertEquals(3, p.stars);
    assertTrue(p.pos[4] > 0 && p.pos[3] == p.pos[4]);
    // The panel as render draws it: the HP bar, then the stars. The game loop renders too and
    // clears the dirty flags, so a pass that it cut short is drawn again.
    Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    waitFor("the HP bar and a star", () -> {
      stage().dirtyFlags = 127;
      stage().render(screen.getGraphics());
      return pixel(screen, 10, GameCanvas.screenHeight - 16) == 0xe03030
          && pixel(screen, GameCanvas.screenWidth - 38, GameCanvas.screenHeight - 10) == 0xffd700;
    });
  }

  static int pixel(Image image, int x, int y) {
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, x, y, 1, 1);
    return pixel[0] & 0xffffff;
  }
}

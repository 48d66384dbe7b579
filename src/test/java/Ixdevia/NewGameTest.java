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
    // The panel as render draws it: the HP bar, then the stars.
    Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    stage().dirtyFlags = 127;
    stage().render(screen.getGraphics());
    int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, 10, GameCanvas.screenHeight - 16, 1, 1);
    assertEquals("the HP bar", 0xe03030, pixel[0] & 0xffffff);
    screen.getRGB(pixel, 0, 1, GameCanvas.screenWidth - 38, GameCanvas.screenHeight - 10, 1, 1);
    assertEquals("a star", 0xffd700, pixel[0] & 0xffffff);
  }
}

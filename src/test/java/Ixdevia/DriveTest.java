/*
 * Drives the player around the start of level 0 and checks where a wall row, a structure, a
 * half-wall tile and the map's edge stop it.
 */
package Ixdevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DriveTest extends Emulator {
  @Test
  public void turnFirstThenMoveUntilWallsStructuresOrTheEdgeStopIt() {
    newGame();
    PlayerUnit p = player();
    int x = p.pos[0];
    int y = p.pos[1];
    press(-2);
    // Direction 0 is +y in the generator's DX/DY tables, so pressing down only turns the tank.
    waitFor("the turn", () -> p.state[9] == 0);
    assertEquals("a turn does not move", y, p.pos[1]);
    driveToStop(-2);
    assertEquals("the whole wall below stops it in row 1", 1, row());
    driveToStop(49);
    assertEquals("key 1 drives up to the map's edge", 0, row());
    // 9 is the tank's half-height, so its box touches the top edge.
    assertEquals(9, p.pos[1]);
    driveToStop(57);
    driveToStop(51);
    assertEquals("key 3 drives right up to the structure", 7, column());
    short scroll = stage().view[6];
    driveToStop(55);
    assertEquals("key 7 drives left into the tile whose left half is wall", 1, column());
    // The wall in the left half keeps the centre beyond tile 1's left side at 24, plus the
    // half-width of 9.
    assertTrue(p.pos[0] > 24 + 9);
    assertNotEquals("the view scrolls", scroll, stage().view[6]);
    assertNotEquals(x, p.pos[0]);
    // A wall value of 0 blocks nothing: with it on that tile and the wall beyond, key 7 drives on
    // to the map's edge.
    stage().cells[1][1] &= ~0x1f;
    stage().cells[1][0] &= ~0x1f;
    driveToStop(55);
    assertEquals(0, column());
  }
}

/*
 * Picks weapon 0 from the menu and lays mines while moving. Each shot puts one mine on the tank's
 * tile, and a shot is refused on a tile that already has one or once four are down.
 */
package Ixdevia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MineTest extends Emulator {
  @Test
  public void weaponZeroLaysMinesOnTheTanksTileAtMostFour() {
    newGame();
    PlayerUnit p = player();
    driveToStop(-1);
    driveToStop(-4);
    press(-7);
    // Four downs, then -6, select the mine layer, which shows as state[13] reading 7.
    for (int i = 0; i < 4; i++) {
      press(-2);
    }
    press(-6);
    waitFor("the mine layer", () -> p.state[13] == 7);
    press(-7);
    fire();
    assertEquals(1, mines());
    // The new mine's state[0] of 7 matches the column the tank stopped at.
    assertEquals(7, FireTest.unitOfType(28).state[0]);
    layRefused();
    // Column 6 is left out: the pocketed enemy's shells fly up it and destroy mines.
    drive(-3, () -> column() == 5);
    fire();
    drive(-3, () -> column() == 4);
    fire();
    // The third mine goes lower down column 4, once pos[1] reaches 36.
    drive(-2, () -> p.pos[1] >= 36);
    fire();
    assertEquals(4, mines());
    drive(-3, () -> column() == 3);
    layRefused();
  }

  static int mines() {
    int count = 0;
    for (Object o : stage().units.toArray()) {
      // A unit counts as a mine when its state[13] is 28.
      count += ((Unit) o).state[13] == 28 ? 1 : 0;
    }
    return count;
  }

  static void layRefused() {
    int mines = mines();
    // Waiting out the reload first means a refusal can't be put down to the weapon still loading,
    // and the one-second pause lets a late mine show up in the count.
    waitForReload();
    press(53);
    pause(1000);
    assertEquals(mines, mines());
  }
}

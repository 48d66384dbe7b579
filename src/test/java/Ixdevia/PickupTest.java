/*
 * Each test starts a new game. Part drops set flags and vanish, a repair drop heals, and a drop
 * set to type 49 is either taken for 50 points or destroyed by a shell.
 */
package Ixdevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest extends Emulator {
  @Test
  public void partsUnlockTheirEquipmentAndRepairHeals() {
    newGame();
    PlayerUnit p = player();
    driveToStop(-1);
    drive(-3, () -> p.hasFlag((byte) 0));
    assertNull("the light chassis part is taken", unitAt(5, 0));
    // HP is set low so the heal shows: a tenth of pos[4], the maximum, is added, so 5 + 100/10 =
    // 15 for a maximum of 100.
    p.pos[3] = 5;
    driveToStop(-3);
    assertEquals("the repair drop heals 10 percent", 5 + p.pos[4] / 10, p.pos[3]);
    driveToStop(-4);
    assertTrue("the mine layer part unlocks weapon 0", p.hasFlag((byte) 4));
    // Bits 0, 1, 4 and 7 are set.
    assertEquals(0b10010011, p.flagBits);
  }

  @Test
  public void aKindEightDropIsTakenAndHealsFiftyPoints() {
    newGame();
    PlayerUnit p = player();
    Unit drop = unitAt(7, 0);
    // Type 49 makes the drop at column 7, row 0 the kind eight drop named in the tests.
    drop.setType(49);
    p.pos[3] = 1;
    // Blinking, so that no shell from the enemies below takes that point on the way.
    p.state[12] = 100;
    driveToStop(-1);
    driveToStop(-4);
    assertEquals(7, column());
    assertTrue("taken", !stage().units.contains(drop));
    // From 1 HP, 50 points give 51, capped at the maximum in pos[4].
    assertEquals(Math.min(51, p.pos[4]), p.pos[3]);
  }

  @Test
  public void aShotKindEightDropIsDestroyed() {
    newGame();
    Unit drop = unitAt(7, 0);
    drop.setType(49);
    driveToStop(-1);
    press(-4);
    fire();
    waitFor("the drop's dying form", () -> drop.state[13] == 47);
  }
}

/*
 * Opens the equipment panel, equips the owned light chassis, finds that the unowned mine layer
 * can't be equipped, and checks that the cursor stops at the last entry.
 */
package Ixdevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EquipmentTest extends Emulator {
  @Test
  public void thePanelBrowsesAndEquipsOwnedPartsOnly() {
    newGame();
    PlayerUnit p = player();
    driveToStop(-1);
    // Flag 0 is set by the part picked up while driving left along row 0.
    drive(-3, () -> p.hasFlag((byte) 0));
    press(-7);
    waitFor("the panel", () -> stage().counter(0, 0, false) == 5);
    assertTrue("the panel is drawn instead of the map", (stage().dirtyFlags & 0x80) != 0);
    press(-6);
    waitFor("the light chassis", () -> p.state[13] == 3);
    for (int i = 0; i < 4; i++) {
      press(-2);
    }
    waitFor("the mine layer entry", () -> stage().cursor == 4);
    press(-6);
    pause(300);
    assertEquals("weapon 0 is not owned yet", 3, p.state[13]);
    // Eight more steps from 4 would reach 12, but the cursor holds at 10.
    for (int i = 0; i < 8; i++) {
      press(-2);
    }
    waitFor("the last entry", () -> stage().cursor == 10);
    press(-1);
    waitFor("one up", () -> stage().cursor == 9);
    press(-7);
    waitFor("the map", () -> stage().counter(0, 0, false) == 4);
  }
}

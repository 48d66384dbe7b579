/*
 * Plays one game across five tests that JUnit runs in name order, each starting where the last
 * left the tank: talking to the guard, saying yes, taking the door to level 1, coming back and
 * leaving again. A unit's state[7] is read as shown when 0 or more and gone at -1.
 */
package Ixdevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GateAndDoorTest extends Emulator {
  /** Drives to the guard and bumps into it: its lines, '@' and '^' taken off, then its question. */
  static void talkToTheGuard() {
    newGame();
    driveToStop(-3);
    // From the start tile the route goes left as far as it can, down to row 7, then right until
    // the bump brings up a line.
    drive(-2, () -> row() == 7);
    drive(-4, () -> dialog() != null);
    assertEquals("你好，指挥官！", dialog());
    answer("你好，指挥官！", -5);
    answer("敌军就在南边的墙后。", -5);
    answer("炮弹可以穿过墙壁。", -5);
    waitFor("the question", () -> "要我打开大门吗？".equals(dialog()));
  }

  static Unit gate() {
    // The gate's tile. unitAt must still find a unit here after the gate opens, since later tests
    // read its state[7] as -1.
    return unitAt(1, 8);
  }

  @Test
  public void a_bumpingTheGuardShowsItsLines() {
    talkToTheGuard();
    assertTrue("the gate is shown", gate().state[7] >= 0);
  }

  /** The guard stays on its tile, and the next bump gives its line for an open gate at once. */
  @Test
  public void b_yesOpensTheGate() {
    answer("要我打开大门吗？", -5);
    answer("大门已打开。", -5);
    assertEquals("gone at once", -1, gate().state[7]);
    // This reads 2 once the gate is open, while GateNoTest expects 1 after a no.
    assertEquals(2, stage().levelState(0, 2, 0, false));
    assertTrue("the guard is still shown", unitAt(4, 7).state[7] >= 0);
    drive(-4, () -> dialog() != null);
    assertEquals("大门已经开了，快去吧！", dialog());
    answer("大门已经开了，快去吧！", -5);
    assertEquals(3, column());
  }

  @Test
  public void c_theDoorTakesTheTankToLevelOneAndEventThreeRunsAsItLeaves() {
    driveToStop(-3);
    drive(-2, () -> dialog() != null);
    answer("离开基地……", -5);
    answer("初次来到前线！", -5);
    answer("前线阵地", -5);
    waitFor("level 1", () -> level() == 1 && !stage().isIdle());
  }

  @Test
  public void d_backToLevelZeroTheGateStaysOpen() {
    // Cleared so that e checks only the lines of the second trip.
    seen.clear();
    drive(-3, () -> level() == 0 && !stage().isIdle());
    assertEquals(2, column());
    assertEquals(10, row());
    assertEquals(-1, gate().state[7]);
  }

  @Test
  public void e_aRevisitRunsEventOneOnly() {
    drive(-3, () -> dialog() != null);
    answer("离开基地……", -5);
    answer("前线阵地", -5);
    waitFor("level 1", () -> level() == 1 && !stage().isIdle());
    assertFalse(seen.contains("初次来到前线！"));
  }
}

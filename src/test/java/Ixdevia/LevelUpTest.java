/*
 * Checks that addExperience raises the level in state[5], keeps the surplus in exp, and adds a
 * star at level 10.
 */
package Ixdevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelUpTest extends Emulator {
  @Test
  public void experienceRaisesTheLevelKeepsTheRestAndEveryTenthLevelGivesAStar() {
    newGame();
    PlayerUnit p = player();
    int hp = p.pos[4];
    p.addExperience(5);
    assertEquals(2, p.state[5]);
    assertEquals("what the level needed is taken off", 1, p.exp);
    assertTrue("a stronger tank", p.pos[4] > hp);
    // Going from level n to n+1 costs (n+1) squared: 5 gives level 2 with 1 left, and 1 plus this
    // sum covers 3² to 10² exactly.
    p.addExperience(9 + 16 + 25 + 36 + 49 + 64 + 81 + 100 - 1);
    assertEquals(10, p.state[5]);
    assertEquals(0, p.exp);
    assertEquals("a star at level 10", 4, p.stars);
  }
}

/*
 * Waits for the enemy's fire to hit the player, then leaves one hit point so that the next hit
 * spends a star and respawns the tank.
 */
package Ixdevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest extends Emulator {
  @Test
  public void theEnemyInItsPocketFiresUpAtThePlayerAndAtZeroAStarIsSpent() {
    newGame();
    PlayerUnit p = player();
    waitFor("a hit on the player", () -> p.pos[3] < p.pos[4]);
    p.pos[3] = 1;
    waitFor("the respawn", () -> p.stars == 2 && p.state[13] == 10 && p.state[12] > 0);
    assertEquals("back at full, doubled, hit points", p.pos[4], p.pos[3]);
    assertTrue(p.state[10] != 5);
  }
}

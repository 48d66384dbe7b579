/*
 * Fires the player's weapon, whose shells are type 31, at the structure beside the start and at
 * the enemy below it, checking damage, destruction and the kill.
 */
package Ixdevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FireTest extends Emulator {
  @Test
  public void shellsDamageAStructureUntilItIsDestroyed() {
    newGame();
    int[][] cells = stage().cells;
    fire();
    waitFor("a flying shell", () -> unitOfType(31) != null);
    // Damage sits in bits 24-30 of the cell and rises by 5 a hit; the sign bit marks the destroyed
    // form.
    waitFor("the first hit", () -> (cells[1][8] >> 24 & 127) == 5);
    fire();
    waitFor("the second hit", () -> (cells[1][8] >> 24 & 127) == 10);
    fire();
    waitFor("the destroyed form", () -> cells[1][8] < 0);
  }

  @Test
  public void aHitCostsTheShellsAttackLessArmourAndAtZeroTheEnemyDies() {
    newGame();
    PlayerUnit p = player();
    press(-2);
    // Turning down faces the type 1 enemy below, across the wall that shells pass through.
    Unit enemy = unitOfType(1);
    int hp = enemy.pos[3];
    // The expected loss is the player's attack, stat 0, less the enemy's armour, stat 1.
    int loss = p.getStat(0) - enemy.getStat(1);
    // A shot can meet the enemy's own shell on the way: fire again once the player's shell is gone.
    while (enemy.pos[3] == hp) {
      fire();
      waitFor("the shell's end", () -> unitOfType(31) == null);
    }
    assertEquals(hp - loss, enemy.pos[3]);
    int enemies = stage().unitCount;
    while (enemy.state[13] == 1) {
      fire();
    }
    assertEquals(enemies - 1, stage().unitCount);
    assertTrue("experience for the kill", p.score > 0);
  }

  static Unit unitOfType(int type) {
    for (Object o : stage().units.toArray()) {
      if (((Unit) o).state[13] == type) {
        return (Unit) o;
      }
    }
    return null;
  }
}

package Ixdevia;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ContinueTest extends Emulator {
  @Test
  public void withNoSaveItSaysSoAndStartsANewGameThenTheSavedGameComesBack() {
    toMenu();
    choose(0);
    answer("没有存档", -5);
    waitFor("a new game", () -> state() == 101 && !stage().isIdle());
    PlayerUnit p = player();
    fire();
    waitFor("the structure's damage", () -> stage().cells[1][8] >> 24 == 5);
    driveToStop(-1);
    drive(-3, () -> p.hasFlag((byte) 0));
    press(-6);
    // The menu holds the game loop, so no shell flies or hits between these lines and the save.
    waitFor("the in-game menu", () -> get(canvas, "menuItems") != null);
    p.pos[3] = 7;
    p.addExperience(10);
    int x = p.pos[0];
    int y = p.pos[1];
    int type = p.state[13];
    long units = lasting();
    choose(0);
    answer("已存档", -5);
    toMenu();
    choose(0);
    waitFor("the saved game", () -> state() == 101 && !stage().isIdle() && stage().cells != null);
    assertEquals(0, level());
    assertEquals(x, p.pos[0]);
    assertEquals(y, p.pos[1]);
    assertEquals(7, p.pos[3]);
    assertEquals(2, p.state[5]);
    assertEquals(type, p.state[13]);
    assertEquals(0b10000011, p.flagBits);
    assertEquals(units, lasting());
    assertEquals(5, stage().cells[1][8] >> 24);
  }

  /** The units that stay: a shell in flight or a dying unit may go in any tick once the loop runs. */
  static long lasting() {
    return Arrays.stream(stage().units.toArray()).filter(o -> ((Unit) o).getKind() != 2 && ((Unit) o).state[13] != 47).count();
  }
}

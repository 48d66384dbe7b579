/*
 * Three ordered tests on one game: clearing level 0 loads level 1, the two countdowns each run
 * their event, and an enemy entering then leaving the view runs one event each way.
 */
package Ixdevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelClearTest extends Emulator {
  @Test
  public void a_theLastEnemyDestroyedCongratulatesThenLevelOneLoads() {
    newGame();
    press(-2);
    // Fires down until stage().unitCount reaches 0. The line answered next names 2 vehicles
    // destroyed.
    while (stage().unitCount > 0) {
      fire();
    }
    answer("恭喜过关，消灭敌车辆共2辆", -5);
    answer("离开基地", -5);
    answer("初次来到前线！", -5);
    answer("前线阵地", -5);
    waitFor("level 1 in play", () -> level() == 1 && !stage().isIdle());
    assertEquals(2, column());
    assertEquals(1, row());
  }

  @Test
  public void b_theLevelsAndTheFlaresCountdownsRunTheirEventEight() {
    answer("倒计时结束", -5);
    // seen would already hold the flare's line if its countdown had ended first.
    assertTrue("the level's countdown comes first", !seen.contains("信号弹升空了！"));
    answer("信号弹升空了！", -5);
  }

  @Test
  public void c_anEnemyEnteringAndLeavingTheViewRunsEventsFiveAndTwelve() {
    drive(-4, () -> dialog() != null);
    assertEquals("发现敌军坦克！", dialog());
    answer("发现敌军坦克！", -5);
    drive(-3, () -> dialog() != null);
    answer("敌军坦克离开了视野。", -5);
  }
}

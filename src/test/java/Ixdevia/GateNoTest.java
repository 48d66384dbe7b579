/*
 * Answers the guard's question with -7 instead of -5, so the gate stays shown and levelState reads
 * 1, not the 2 a yes gives.
 */
package Ixdevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GateNoTest extends Emulator {
  @Test
  public void noShowsTheOtherLinesAndTheGateStays() {
    GateAndDoorTest.talkToTheGuard();
    answer("要我打开大门吗？", -7);
    answer("那你自己小心。", -5);
    assertTrue(GateAndDoorTest.gate().state[7] >= 0);
    assertEquals(1, stage().levelState(0, 2, 0, false));
  }
}

/*
 * Walks the player to the trader on level 0 and checks that each chosen dialog option runs its own
 * branch: option 1 saves to the ixdevia record store, and option 2 shows two messages in turn.
 */
package Ixdevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ChoiceTest extends Emulator {
  /**
   * Holds right until the trader's dialog opens, then checks its title and its three options.
   */
  static void bumpTheTrader() {
    drive(-4, () -> dialog() != null);
    assertEquals("商人：需要什么？", dialog());
    assertArrayEquals(new String[] {"离开", "存档", "打听消息"}, (String[]) get(canvas, "choices"));
  }

  @Test
  public void theChosenOptionsBranchRuns() throws Exception {
    newGame();
    driveToStop(-3);
    drive(-2, () -> row() == 3);
    driveToStop(-3);
    bumpTheTrader();
    assertTrue("room for the title and the three options",
        number("dialogHeight") >= 4 * canvas.lineHeight || number("itemCount") > 0);
    // Down twice and then up leaves the cursor on option 1.
    press(-2);
    press(-2);
    press(-1);
    waitFor("option 1", () -> number("choiceIndex") == 1);
    answer("商人", -5);
    answer("已为你存档。", -5);
    RecordStore store = RecordStore.openRecordStore("ixdevia", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
    bumpTheTrader();
    press(-2);
    press(-2);
    waitFor("option 2", () -> number("choiceIndex") == 2);
    answer("商人", -5);
    answer("敌军躲在墙后。", -5);
    answer("小心他们的炮火。", -5);
  }
}

/*
 * Checks StepAccumulator.counter, which turns cumulative step-counter readings into today's total
 * and a lifetime total, and StepLedger, which shows a snapshot only after its save succeeds.
 * counter takes the reading as third argument, a boot marker as fourth and an event time as fifth.
 * A reading is credited only as a rise over the last reading of the same boot and with a later
 * time.
 */
package io.localdemo.cashwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The step math and the ledger that shows only saved steps. */
public class StepAccumulatorTest {
  private static final String DAY = "2026-12-16";

  @Test
  public void counterCreditsOnlyForwardReadingsOfTheSameBoot() {
    StepAccumulator steps = new StepAccumulator();
    steps.counter(DAY, DAY, 5000L, 1L, 10L);
    // 5120 - 5000 credits 120.
    steps.counter(DAY, DAY, 5120L, 1L, 20L);
    assertEquals(120L, steps.total);
    // A reading below the last one credits nothing: 4000 after 5120 adds 0.
    steps.counter(DAY, DAY, 4000L, 1L, 30L);
    assertEquals("a counter that went backwards credits nothing", 120L, steps.total);
    // On boot 2, 4100 only sets the base; 4150 then adds 50, giving 170.
    steps.counter(DAY, DAY, 4100L, 2L, 5L);
    assertEquals("another boot's reading credits nothing", 120L, steps.total);
    steps.counter(DAY, DAY, 4150L, 2L, 6L);
    assertEquals(170L, steps.total);
    // Same time 6 as the last event, so 4300 is ignored even though the reading rose.
    steps.counter(DAY, DAY, 4300L, 2L, 6L);
    assertEquals("a stale event credits nothing", 170L, steps.total);
  }

  @Test
  public void newDayResetsTodayButNotTheLifetime() {
    StepAccumulator steps = new StepAccumulator();
    steps.counter(DAY, DAY, 100L, 1L, 10L);
    steps.counter(DAY, DAY, 160L, 1L, 20L);
    // The next day's first reading only sets a base: today drops to 0, while lifetime keeps 160 -
    // 100 = 60.
    steps.counter("2026-12-17", "2026-12-17", 200L, 1L, 30L);
    assertEquals("the first reading of a day only sets its baseline", 0L, steps.total);
    assertEquals(60L, steps.lifetimeTotal);
    // 210 - 200 adds 10 to both totals: today 10, lifetime 70.
    steps.counter("2026-12-17", "2026-12-17", 210L, 1L, 40L);
    assertEquals(10L, steps.total);
    assertEquals(70L, steps.lifetimeTotal);
  }

  @Test
  public void failedSaveKeepsShowingTheLastSavedSteps() {
    StepLedger ledger = new StepLedger(new StepAccumulator());
    ledger.pending.counter(DAY, DAY, 0L, 1L, 1L);
    ledger.pending.counter(DAY, DAY, 40L, 1L, 2L);
    // commit runs the save on the pending counts and shows them only when the save returns true.
    assertTrue(ledger.commit(snapshot -> true));
    ledger.pending.counter(DAY, DAY, 90L, 1L, 3L);
    // A false save marks the ledger failed, and the snapshot still shows 40, not 90.
    assertFalse(ledger.commit(snapshot -> false));
    assertTrue(ledger.failed());
    assertEquals(40L, ledger.snapshot().total);
    // A save that throws counts as a failed save.
    assertFalse(ledger.commit(snapshot -> { throw new IllegalStateException("disk full"); }));
    assertEquals(40L, ledger.snapshot().total);
    // The next successful save shows 90 and clears failed.
    assertTrue(ledger.commit(snapshot -> true));
    assertFalse(ledger.failed());
    assertEquals(90L, ledger.snapshot().total);
  }
}

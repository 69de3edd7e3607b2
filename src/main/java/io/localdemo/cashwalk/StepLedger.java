/*
 * Splits step state into a pending copy that callers change and a durable copy that moves forward
 * only when a write succeeds, so readers never see unsaved steps.
 */
package io.localdemo.cashwalk;

/** Exposes only writes acknowledged by durable storage. */
public final class StepLedger {
    public interface Writer { boolean write(StepAccumulator snapshot); }
    public final StepAccumulator pending;
    private StepAccumulator durable;
    private boolean failed;

    public StepLedger(StepAccumulator initial) {
        pending = initial.copy();
        durable = initial.copy();
    }

    public boolean commit(Writer writer) {
        boolean ok = false;
        // A thrown RuntimeException counts as a failed write, and failed stays true until a later
        // commit succeeds.
        try { ok = writer.write(pending.copy()); } catch (RuntimeException ignored) {}
        if (ok) durable = pending.copy();
        failed = !ok;
        return ok;
    }

    public StepAccumulator snapshot() { return durable.copy(); }
    public boolean failed() { return failed; }
}

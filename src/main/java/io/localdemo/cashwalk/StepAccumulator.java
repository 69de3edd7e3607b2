/*
 * Keeps today's step total and a lifetime total from two kinds of input: cumulative step-counter
 * readings, counted as the rise over a stored baseline, and single step-detector events, counted
 * one each. The baseline carries its day and boot id, and lastTimestamp drops repeated or older
 * events within one boot. rollDay zeroes only the daily total, and add caps both totals.
 */
package io.localdemo.cashwalk;

/**
 * Pure monotonic sensor math. total is today's steps; lifetimeTotal only grows.
 */
public final class StepAccumulator {
    public static final long MAX_DAILY = 1_000_000L;
    public static final long MAX_LIFETIME = 9_007_199_254_740_991L;

    public String day = "";
    public long total;
    public long lifetimeTotal;
    public long baseline = -1L;
    public String baselineDay = "";
    public long boot = -1L;
    public long lastTimestamp = -1L;

    public StepAccumulator copy() {
        StepAccumulator copy = new StepAccumulator();
        copy.day = day;
        copy.total = total;
        copy.lifetimeTotal = lifetimeTotal;
        copy.baseline = baseline;
        copy.baselineDay = baselineDay;
        copy.boot = boot;
        copy.lastTimestamp = lastTimestamp;
        return copy;
    }

    /**
     * Negative deltas become 0 and the daily cap clips the rest: with total 999_990 and delta 50,
     * only 10 is added, and lifetimeTotal gains the same 10.
     */
    private void add(long delta) {
        long safeDelta = Math.min(Math.max(0L, delta), MAX_DAILY - total);
        total += safeDelta;
        lifetimeTotal += Math.min(safeDelta, MAX_LIFETIME - lifetimeTotal);
    }

    public void rollDay(String currentDay) {
        if (currentDay.equals(day)) return;
        day = currentDay;
        total = 0L;
    }

    public void clearBaseline() {
        baseline = -1L;
        baselineDay = "";
        boot = -1L;
        lastTimestamp = -1L;
    }

    public void counter(String currentDay, String eventDay, long reading, long currentBoot, long eventTimestamp) {
        rollDay(currentDay);
        if (reading < 0L || eventTimestamp < 0L) return;
        if (boot == currentBoot && eventTimestamp <= lastTimestamp) return;
        // A reading counts only against a baseline from the same boot and day. The first reading
        // after midnight, a reboot or clearBaseline adds nothing and becomes the new baseline. So
        // does a reading lower than the baseline.
        if (baseline >= 0L && boot == currentBoot && baselineDay.equals(currentDay)
            && eventDay.equals(currentDay) && reading >= baseline) add(reading - baseline);
        baseline = reading;
        baselineDay = eventDay;
        boot = currentBoot;
        lastTimestamp = eventTimestamp;
    }

    public void detector(String currentDay, String eventDay, long currentBoot, long eventTimestamp, long registrationTime) {
        rollDay(currentDay);
        if (eventTimestamp < registrationTime || eventTimestamp < 0L) return;
        if (boot == currentBoot && eventTimestamp <= lastTimestamp) return;
        boot = currentBoot;
        lastTimestamp = eventTimestamp;
        if (eventDay.equals(currentDay)) add(1L);
    }
}

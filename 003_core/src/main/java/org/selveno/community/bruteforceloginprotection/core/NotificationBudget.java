package org.selveno.community.bruteforceloginprotection.core;

import java.util.function.LongSupplier;

/**
 * Deterministic, dependency-free per-window budget for outbound notifications.
 * A fixed number of slots is available per time window; the count resets once the window has elapsed.
 * A refusal is acknowledged only once per window via {@link #shouldReportRefusal()}.
 */
public final class NotificationBudget {

    private final int maxPerWindow;
    private final long windowMs;
    private final LongSupplier clock;
    private long windowStart;
    private int used;
    private boolean refusalReported;

    public NotificationBudget(int maxPerWindow, long windowMs) {
        this(maxPerWindow, windowMs, System::currentTimeMillis);
    }

    /** Package-private constructor with an injectable clock. */
    NotificationBudget(int maxPerWindow, long windowMs, LongSupplier clock) {
        // A zero limit would refuse every call, and a zero window would reset on every call.
        if (maxPerWindow < 1 || windowMs < 1) {
            throw new IllegalArgumentException("maxPerWindow and windowMs must be positive");
        }
        this.maxPerWindow = maxPerWindow;
        this.windowMs = windowMs;
        this.clock = clock;
        this.windowStart = clock.getAsLong();
    }

    /** Returns {@code true} and consumes one slot if within budget; {@code false} if exhausted. */
    public synchronized boolean tryAcquire() {
        rollWindow();
        // With 3 per 60000 ms, the fourth call returns false until a call at least 60 s after
        // windowStart.
        if (used >= maxPerWindow) {
            return false;
        }
        used++;
        return true;
    }

    /**
     * {@code true} at most once per window (the first call in that window), {@code false} afterwards.
     */
    public synchronized boolean shouldReportRefusal() {
        // The refusal flag ignores used and resets together with the slot count.
        rollWindow();
        if (refusalReported) {
            return false;
        }
        refusalReported = true;
        return true;
    }

    public int getMaxPerWindow() {
        return maxPerWindow;
    }

    private void rollWindow() {
        long now = clock.getAsLong();
        // The new window starts at the time of this call, not at windowStart + windowMs, so
        // windows drift with traffic. A clock that moves backwards gives a negative difference and
        // never resets.
        if (now - windowStart >= windowMs) {
            windowStart = now;
            used = 0;
            refusalReported = false;
        }
    }
}

/*
 * Checks NotificationBudget against a clock the test drives by hand. The shared now counter is the
 * budget's time source, so each test moves time with addAndGet and watches when tryAcquire grants
 * or refuses a slot and when shouldReportRefusal fires. The cases cover the limit per window, a
 * window restarting at the call that rolls it, a clock moving backward, and non-positive
 * arguments.
 */
package org.selveno.community.bruteforceloginprotection.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class NotificationBudgetTest {

    private final AtomicLong now = new AtomicLong(1000);

    @Test
    void slotsRunOutAndComeBackWhenTheWindowHasElapsed() {
        NotificationBudget budget = new NotificationBudget(3, 60000, now::get);
        assertTrue(budget.tryAcquire());
        assertTrue(budget.tryAcquire());
        assertTrue(budget.tryAcquire());
        assertFalse(budget.tryAcquire());
        // The clock now reads 60999, one millisecond short of the 60000 ms window opened at 1000.
        // The next step reaches 61000 and frees the slots.
        now.addAndGet(59999);
        assertFalse(budget.tryAcquire());
        now.addAndGet(1);
        assertTrue(budget.tryAcquire());
    }

    @Test
    void aRefusalIsReportedOncePerWindow() {
        NotificationBudget budget = new NotificationBudget(1, 1000, now::get);
        assertTrue(budget.shouldReportRefusal());
        assertFalse(budget.shouldReportRefusal());
        now.addAndGet(1000);
        assertTrue(budget.shouldReportRefusal());
    }

    @Test
    void theWindowStartsAtTheCallThatRollsIt() {
        NotificationBudget budget = new NotificationBudget(1, 1000, now::get);
        assertTrue(budget.tryAcquire());
        now.addAndGet(1500);
        assertTrue(budget.tryAcquire());
        // The clock now reads 3100. The window rolled at 2500, so it is only 600 ms old and its
        // one slot is taken.
        now.addAndGet(600);
        assertFalse(budget.tryAcquire());
    }

    @Test
    void aClockGoingBackNeverResets() {
        NotificationBudget budget = new NotificationBudget(1, 1000, now::get);
        assertTrue(budget.tryAcquire());
        now.addAndGet(-5000);
        assertFalse(budget.tryAcquire());
    }

    @Test
    void limitAndWindowMustBePositive() {
        assertThrows(IllegalArgumentException.class, () -> new NotificationBudget(0, 1000));
        assertThrows(IllegalArgumentException.class, () -> new NotificationBudget(1, 0));
    }
}

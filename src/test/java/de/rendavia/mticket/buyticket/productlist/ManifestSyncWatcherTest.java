/*
 * Drives ManifestSyncWatcher with a counting status accessor and waits up to ten seconds for its
 * callback. The Boolean passed to the callback says whether the watch timed out.
 */
package de.rendavia.mticket.buyticket.productlist;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ManifestSyncWatcherTest {

    private static boolean watch(ManifestSyncServiceStatusAccessor accessor) throws Exception {
        CompletableFuture<Boolean> timedOut = new CompletableFuture<>();
        new ManifestSyncWatcher().startWatching(accessor, timedOut::complete);
        return timedOut.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void reportsInTimeWhenTheServiceStopsBeforeTheLimit() throws Exception {
        AtomicInteger checks = new AtomicInteger();
        // The accessor answers true twice and false on the third check, so the watcher must stop
        // after exactly three checks and report false.
        assertEquals(false, watch(() -> checks.incrementAndGet() < 3));
        assertEquals(3, checks.get());
    }

    @Test
    public void reportsTimedOutAfterFiftyChecks() throws Exception {
        AtomicInteger checks = new AtomicInteger();
        // An accessor that always answers true must be asked 51 times before the callback reports
        // true.
        assertEquals(true, watch(() -> checks.incrementAndGet() > 0));
        assertEquals(51, checks.get());
    }
}

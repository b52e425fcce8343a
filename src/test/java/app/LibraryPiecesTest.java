/*
 * Tests the library pieces on their own: the context holder's listener handling, the reporting
 * scheduled executor, the executor wrappers, the main-thread executor, the extras maps, the
 * resource id and the session id check. Each test builds its own executor pair from the fields
 * below, so no test sees another's tasks. The scheduled executor only times tasks on the
 * "scheduler" thread and runs them on the "executor" thread, which is why the tests check thread
 * names.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import app.context.ContextHolder;
import app.context.ContextListener;
import app.executor.DelegatingScheduledFuture;
import app.executor.ExecutorWrappers;
import app.executor.MainThreadExecutor;
import app.executor.ReportingScheduledExecutor;
import app.extras.Extras;
import app.extras.ExtrasMap;
import app.extras.ResourceIds;
import app.storage.NumericIds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    /**
     * Both threads are named so the tests can tell which one ran a task: "executor" should run
     * everything, "scheduler" only keeps time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> new Thread(task, "executor"));
    private final ReportingScheduledExecutor scheduled = new ReportingScheduledExecutor(
            executor, Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "scheduler")));

    @After
    public void stop() {
        // Both executors are shut down here because the scheduled executor refuses shutdown itself
        // (see the test at the end of the unscheduled-work test).
        executor.shutdownNow();
        scheduled.scheduler.shutdownNow();
    }

    @Test
    public void contextHolderHandsContextsToListeners() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder holder = new ContextHolder();
        List<Context> seen = new ArrayList<>();
        ContextListener listener = seen::add;
        // A listener added before any context is set receives nothing yet.
        holder.addListener(listener);
        assertTrue(seen.isEmpty());
        // Adding the same listener a second time does not double its deliveries: one setContext
        // leaves exactly one entry in seen.
        holder.addListener(listener);
        holder.setContext(app);
        assertEquals(List.of(app), seen);

        List<Context> late = new ArrayList<>();
        // A listener added while a context is held receives that context at once.
        holder.addListener(late::add);
        assertEquals(List.of(app), late);
        // After clearContext and removeListener, the next setContext reaches only the late
        // listener, which then holds two entries.
        holder.clearContext();
        holder.removeListener(listener);
        holder.setContext(app);
        assertEquals(List.of(app), seen);
        assertEquals(List.of(app, app), late);
    }

    @Test
    public void scheduledTasksRunOnTheExecutorAndReportTheirOutcome() throws Exception {
        AtomicReference<String> thread = new AtomicReference<>();
        // The Runnable should run on the executor's thread, and its future should give null.
        ScheduledFuture<?> run = scheduled.schedule(() -> thread.set(Thread.currentThread().getName()), 10, TimeUnit.MILLISECONDS);
        assertNull(run.get(5, TimeUnit.SECONDS));
        assertEquals("executor", thread.get());
        assertEquals("value", scheduled.schedule(() -> "value", 10, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
        ScheduledFuture<?> failing = scheduled.schedule(() -> { throw new IllegalStateException("task"); }, 0, TimeUnit.MILLISECONDS);
        // A failing task surfaces as an ExecutionException whose cause is the task's own
        // exception.
        assertEquals("task", assertThrows(ExecutionException.class, () -> failing.get(5, TimeUnit.SECONDS)).getCause().getMessage());

        // Both repeating kinds are checked the same way, with a 5 ms period and no first delay.
        for (boolean fixedRate : new boolean[] { true, false }) {
            AtomicInteger runs = new AtomicInteger();
            Runnable thirdRunFails = () -> {
                // The third run throws, so the repeating future completes with that failure
                // instead of repeating forever.
                if (runs.incrementAndGet() == 3) throw new IllegalStateException("run 3");
            };
            ScheduledFuture<?> repeating = fixedRate
                    ? scheduled.scheduleAtFixedRate(thirdRunFails, 0, 5, TimeUnit.MILLISECONDS)
                    : scheduled.scheduleWithFixedDelay(thirdRunFails, 0, 5, TimeUnit.MILLISECONDS);
            assertEquals("run 3", assertThrows(ExecutionException.class, () -> repeating.get(5, TimeUnit.SECONDS)).getCause().getMessage());
            // The delegate is cancelled just after get's waiters are released.
            ScheduledFuture<?> delegate = ((DelegatingScheduledFuture) repeating).delegate;
            // The wait is bounded at 5 seconds; if the delegate is still not cancelled by then,
            // the assertion below fails.
            for (long deadline = System.currentTimeMillis() + 5000; !delegate.isCancelled() && System.currentTimeMillis() < deadline; ) {
                Thread.yield();
            }
            assertTrue(delegate.isCancelled());
        }
    }

    @Test
    public void cancelAndDelayGoToTheSchedulersFuture() {
        ScheduledFuture<?> soon = scheduled.schedule(() -> {}, 1, TimeUnit.HOURS);
        ScheduledFuture<?> later = scheduled.schedule(() -> {}, 2, TimeUnit.HOURS);
        // One hour read back a moment after scheduling is just under 60 minutes, for example 59
        // minutes 59.99 seconds, which truncates to 59.
        assertEquals(59, soon.getDelay(TimeUnit.MINUTES));
        // Futures order by remaining delay, so the one-hour task sorts before the two-hour task.
        assertTrue(soon.compareTo(later) < 0);
        // Cancelling the returned future cancels only that task's future in the scheduler; the
        // other stays live.
        assertTrue(soon.cancel(false));
        assertTrue(((DelegatingScheduledFuture) soon).delegate.isCancelled());
        assertFalse(((DelegatingScheduledFuture) later).delegate.isCancelled());
    }

    @Test
    public void unscheduledWorkGoesToTheExecutorAndShutdownIsRefused() throws Exception {
        // Unscheduled work (submit, invokeAll, wrapped execute) skips the scheduler and runs on
        // the executor thread.
        assertEquals("executor", scheduled.submit(() -> Thread.currentThread().getName()).get());
        assertEquals("executor", scheduled.invokeAll(List.of(() -> Thread.currentThread().getName())).get(0).get());
        AtomicReference<String> wrapped = new AtomicReference<>();
        ExecutorWrappers.wrap(scheduled).execute(() -> wrapped.set(Thread.currentThread().getName()));
        // The executor has a single thread, so waiting on this no-op also waits for the wrapped
        // task queued before it.
        scheduled.submit(() -> {}).get();
        assertEquals("executor", wrapped.get());
        // Both shutdown calls are refused and the executor still reports that it is running.
        assertThrows(UnsupportedOperationException.class, scheduled::shutdown);
        assertThrows(UnsupportedOperationException.class, scheduled::shutdownNow);
        assertFalse(scheduled.isShutdown());

        AtomicReference<Looper> looper = new AtomicReference<>();
        MainThreadExecutor.INSTANCE.execute(() -> looper.set(Looper.myLooper()));
        // Robolectric's main looper does not run posted tasks on its own; idle runs them so the
        // task records its looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper(), looper.get());
    }

    @Test
    public void extrasCopiesDoNotShareLaterPuts() {
        // The key is an anonymous subclass, so it is a distinct key instance.
        Extras.Key<String> name = new Extras.Key<String>() {};
        ExtrasMap original = new ExtrasMap();
        original.set(name, "first");
        // The copy takes the original's entries, but later sets on the copy do not reach the
        // original.
        ExtrasMap copy = new ExtrasMap(original);
        copy.set(name, "second");
        assertEquals("first", original.get(name));
        assertEquals("second", copy.get(name));
        assertNull(new ExtrasMap().get(name));
        assertNull(Extras.EmptyExtras.INSTANCE.get(name));
    }

    @Test
    public void resourceIdNamesTheAppsIdResource() {
        assertEquals(app.extras.R.id.resource_id, ResourceIds.resourceId);
        // The id must resolve to the entry name "resource_id" in the app's resources.
        assertEquals("resource_id", RuntimeEnvironment.getApplication().getResources().getResourceEntryName(ResourceIds.resourceId));
    }

    @Test
    public void numericIdsAcceptOnlyPositiveLongsWithoutLeadingZeros() {
        // Worked cases: "1" and 9223372036854775807 (Long.MAX_VALUE) pass; "0" is not positive,
        // "0123" has a leading zero, 9223372036854775808 overflows a long, and "12a" is not all
        // digits.
        assertArrayEquals(new boolean[] { true, true, false, false, false, false },
                new boolean[] { NumericIds.isValidSessionId("1"), NumericIds.isValidSessionId("9223372036854775807"),
                        NumericIds.isValidSessionId("0"), NumericIds.isValidSessionId("0123"),
                        NumericIds.isValidSessionId("9223372036854775808"), NumericIds.isValidSessionId("12a") });
    }
}

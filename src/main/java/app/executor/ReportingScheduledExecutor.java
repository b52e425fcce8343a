/*
 * Implements a scheduled executor that splits each scheduled job across two services: the
 * scheduler only decides when, and at each due time it hands the task to the executor, which runs
 * it. Every schedule call returns a DelegatingScheduledFuture, whose Starter receives Callbacks.
 * The task's value or exception is reported through those Callbacks, while cancellation and delay
 * queries go to the future returned by the scheduler. Unscheduled work such as execute, submit and
 * invokeAll is forwarded straight to the executor, and shutdown is refused.
 */
package app.executor;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ReportingScheduledExecutor implements ScheduledExecutorService {

  /**
   * Runs every task body, including all scheduled ones.
   */
  public final ExecutorService executor;
  /**
   * Only times the hand-offs to executor, so its threads are held just for an execute call, never
   * for the task itself.
   */
  public final ScheduledExecutorService scheduler;

  public ReportingScheduledExecutor(
      ExecutorService executor, ScheduledExecutorService scheduler) {
    this.executor = executor;
    this.scheduler = scheduler;
  }

  /**
   * Used for one-shot Runnables: on success the future's value is set to null, and on failure the
   * exception goes to onFailure instead. Only Exception is caught, so an Error escapes without any
   * callback.
   */
  public static void runAndSetNull(Runnable task, DelegatingScheduledFuture.Callbacks callbacks) {
    try {
      task.run();
      callbacks.set(null);
    } catch (Exception e) {
      callbacks.onFailure(e);
    }
  }

  /**
   * Used for fixed-delay repeats: it never calls set because a repeating task has no final value,
   * and it swallows the failure after reporting it.
   */
  public static void runAndReport(Runnable task, DelegatingScheduledFuture.Callbacks callbacks) {
    try {
      task.run();
    } catch (Exception e) {
      callbacks.onFailure(e);
    }
  }

  /**
   * Used for fixed-rate repeats: reports the failure, then rethrows it on the executor's thread.
   * The plain throw compiles because Runnable.run can only throw unchecked exceptions.
   */
  public static void runAndRethrow(Runnable task, DelegatingScheduledFuture.Callbacks callbacks) {
    try {
      task.run();
    } catch (Exception e) {
      callbacks.onFailure(e);
      throw e;
    }
  }

  /**
   * The callable's result, null included, becomes the future's value; any exception from call goes
   * to onFailure instead.
   */
  public static void callAndSet(Callable task, DelegatingScheduledFuture.Callbacks callbacks) {
    try {
      callbacks.set(task.call());
    } catch (Exception e) {
      callbacks.onFailure(e);
    }
  }

  @Override
  public boolean awaitTermination(final long timeout, final TimeUnit unit)
      throws InterruptedException {
    return executor.awaitTermination(timeout, unit);
  }

  @Override
  public void execute(final Runnable command) {
    executor.execute(command);
  }

  @Override
  public <T> List<Future<T>> invokeAll(final Collection<? extends Callable<T>> tasks)
      throws InterruptedException {
    return executor.invokeAll(tasks);
  }

  @Override
  public <T> List<Future<T>> invokeAll(
      final Collection<? extends Callable<T>> tasks,
      final long timeout,
      final TimeUnit unit)
      throws InterruptedException {
    return executor.invokeAll(tasks, timeout, unit);
  }

  @Override
  public <T> T invokeAny(final Collection<? extends Callable<T>> tasks)
      throws InterruptedException, ExecutionException {
    return executor.invokeAny(tasks);
  }

  @Override
  public <T> T invokeAny(
      final Collection<? extends Callable<T>> tasks,
      final long timeout,
      final TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    return executor.invokeAny(tasks, timeout, unit);
  }

  @Override
  public boolean isShutdown() {
    return executor.isShutdown();
  }

  @Override
  public boolean isTerminated() {
    return executor.isTerminated();
  }

  @Override
  public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
    // The lambda runs inside the DelegatingScheduledFuture constructor, so the timer is already
    // armed when this method returns.
    return new DelegatingScheduledFuture(callbacks -> scheduleRunnable(command, delay, unit, callbacks));
  }

  @Override
  public <T> ScheduledFuture<T> schedule(Callable<T> task, long delay, TimeUnit unit) {
    return new DelegatingScheduledFuture(callbacks -> scheduleCallable(task, delay, unit, callbacks));
  }

  @Override
  public ScheduledFuture<?> scheduleAtFixedRate(
      Runnable command, long initialDelay, long period, TimeUnit unit) {
    return new DelegatingScheduledFuture(callbacks -> scheduleAtFixedRateTask(command, initialDelay, period, unit, callbacks));
  }

  @Override
  public ScheduledFuture<?> scheduleWithFixedDelay(
      Runnable command, long initialDelay, long delay, TimeUnit unit) {
    return new DelegatingScheduledFuture(callbacks -> scheduleWithFixedDelayTask(command, initialDelay, delay, unit, callbacks));
  }

  /**
   * Both shutdown methods always throw, so a caller holding this wrapper can never stop the shared
   * executor; the state queries above still report the executor's real state.
   */
  @Override
  public void shutdown() {
    throw new UnsupportedOperationException("Shutting down is not allowed.");
  }

  @Override
  public List<Runnable> shutdownNow() {
    throw new UnsupportedOperationException("Shutting down is not allowed.");
  }

  @Override
  public <T> Future<T> submit(final Callable<T> task) {
    return executor.submit(task);
  }

  @Override
  public <T> Future<T> submit(final Runnable task, final T result) {
    return executor.submit(task, result);
  }

  @Override
  public Future<?> submit(Runnable task) {
    return executor.submit(task);
  }

  public final void executeSettingNull(
      Runnable task, DelegatingScheduledFuture.Callbacks callbacks) {
    executor.execute(() -> runAndSetNull(task, callbacks));
  }

  public final ScheduledFuture<?> scheduleRunnable(
      Runnable task,
      long delay,
      TimeUnit unit,
      DelegatingScheduledFuture.Callbacks callbacks) {
    // After the delay the scheduler's thread only enqueues the task on executor, so a long task
    // cannot hold up other timers on the same scheduler.
    return scheduler.schedule(() -> executeSettingNull(task, callbacks), delay, unit);
  }

  public final <T> Future<?> submitCallable(
      Callable<T> task, DelegatingScheduledFuture.Callbacks callbacks) {
    return executor.submit(() -> callAndSet(task, callbacks));
  }

  public final <T> ScheduledFuture<?> scheduleCallable(
      Callable<T> task,
      long delay,
      TimeUnit unit,
      DelegatingScheduledFuture.Callbacks callbacks) {
    // The scheduler's future completes with the Future from submit, not with the task's result;
    // the caller sees the result only through the callbacks.
    return scheduler.schedule(() -> submitCallable(task, callbacks), delay, unit);
  }

  public final void executeReporting(
      Runnable task, DelegatingScheduledFuture.Callbacks callbacks) {
    executor.execute(() -> runAndReport(task, callbacks));
  }

  public final ScheduledFuture<?> scheduleAtFixedRateTask(
      Runnable task,
      long initialDelay,
      long period,
      TimeUnit unit,
      DelegatingScheduledFuture.Callbacks callbacks) {
    // The period is measured between hand-offs, not between completions: for example, with a
    // 1-second period and a 3-second task, new runs are still queued every second.
    return scheduler.scheduleAtFixedRate(
        () -> executeRethrowing(task, callbacks), initialDelay, period, unit);
  }

  public final void executeRethrowing(
      Runnable task, DelegatingScheduledFuture.Callbacks callbacks) {
    executor.execute(() -> runAndRethrow(task, callbacks));
  }

  public final ScheduledFuture<?> scheduleWithFixedDelayTask(
      Runnable task,
      long initialDelay,
      long delay,
      TimeUnit unit,
      DelegatingScheduledFuture.Callbacks callbacks) {
    // The delay is also counted from each hand-off, because the scheduled lambda returns as soon
    // as execute queues the task.
    return scheduler.scheduleWithFixedDelay(
        () -> executeReporting(task, callbacks), initialDelay, delay, unit);
  }
}

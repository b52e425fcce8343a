/*
 * Executor that hands each Runnable to the executor it wraps.
 */
package app.executor;

import java.util.concurrent.Executor;

public final class DelegatingExecutor implements Executor {
  public final Executor delegate;

  public DelegatingExecutor(Executor delegate) {
    this.delegate = delegate;
  }

  @Override
  public void execute(final Runnable command) {
    delegate.execute(command);
  }
}

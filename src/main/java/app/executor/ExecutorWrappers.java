/*
 * Wraps any Executor in a DelegatingExecutor and returns that wrapper.
 */
package app.executor;

import java.util.concurrent.Executor;

public abstract class ExecutorWrappers {

  public static Executor wrap(Executor executor) {
    return new DelegatingExecutor(executor);
  }
}

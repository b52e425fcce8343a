/*
 * Adapts a ScheduledFuture from a scheduler onto the AbstractResolvableFuture base class. The
 * Starter is called once in the constructor with Callbacks that forward a value to set and a
 * failure to setException. Cancellation, delay and ordering are then answered by the delegate that
 * Starter returned.
 */
package app.executor;

import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import androidx.concurrent.futures.AbstractResolvableFuture;

public class DelegatingScheduledFuture extends AbstractResolvableFuture implements ScheduledFuture {

  public final ScheduledFuture delegate;

  public DelegatingScheduledFuture(Starter starter) {
    this.delegate = starter.start(
        new Callbacks() {
          @Override
          public void set(final Object value) {
            DelegatingScheduledFuture.this.set(value);
          }

          @Override
          public void onFailure(final Throwable error) {
            setException(error);
          }
        });
  }

  @Override
  public void afterDone() {
    // Cancels the delegate, passing whatever wasInterrupted() returns as its may-interrupt flag.
    delegate.cancel(wasInterrupted());
  }

  @Override
  public int compareTo(Object o) {
    // Throws ClassCastException if o is not a Delayed.
    return compareDelayed((Delayed) o);
  }

  public int compareDelayed(final Delayed other) {
    return delegate.compareTo(other);
  }

  @Override
  public long getDelay(TimeUnit unit) {
    return delegate.getDelay(unit);
  }

  public interface Callbacks {

    void set(Object value);

    void onFailure(Throwable t);
  }

  public interface Starter {

    ScheduledFuture start(Callbacks statusReporter);
  }
}

/*
 * Runs every submitted Runnable on the Android main thread by posting it to a Handler bound to the
 * main Looper.
 */
package app.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public enum MainThreadExecutor implements Executor {
  INSTANCE;

  public static final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  public void execute(final Runnable command) {
    mainHandler.post(command);
  }
}

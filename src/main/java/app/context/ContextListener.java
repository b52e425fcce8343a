/*
 * Receives each context that ContextHolder hands on.
 */
package app.context;

import android.content.Context;

import androidx.annotation.NonNull;

public interface ContextListener {
    void onContextChanged(@NonNull Context context);
}

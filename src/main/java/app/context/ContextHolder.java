/*
 * Stores the latest context in a volatile field and pushes each new one to every registered
 * listener. addListener first replays the current context, if any, then registers the listener;
 * clearContext only nulls the field and notifies no one.
 */
package app.context;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Holds the current context and hands it to registered listeners. */
public final class ContextHolder {
    public volatile Context context;
    /**
     * Copy-on-write set: listeners can be added or removed while setContext iterates, and a
     * listener added twice is held once.
     */
    public final Set<ContextListener> listeners = new CopyOnWriteArraySet<>();

    public void setContext(@NonNull Context context) {
        this.context = context;
        for (ContextListener listener : listeners) {
            listener.onContextChanged(context);
        }
    }

    public Context getContext() {
        return context;
    }

    public void clearContext() {
        this.context = null;
    }

    public void addListener(@NonNull ContextListener listener) {
        final var current = context;
        if (current != null) {
            listener.onContextChanged(current);
        }
        listeners.add(listener);
    }

    public void removeListener(@NonNull ContextListener listener) {
        listeners.remove(listener);
    }
}

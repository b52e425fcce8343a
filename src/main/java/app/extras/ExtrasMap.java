/*
 * Mutable extras whose constructor copies another Extras' entries into this instance's own map, so
 * later puts on either side do not affect the other.
 */
package app.extras;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Mutable {@link Extras}. */
public final class ExtrasMap extends Extras {
    public ExtrasMap() {
        this(Extras.EmptyExtras.INSTANCE);
    }

    public ExtrasMap(@NonNull Extras initialExtras) {
        getMap().putAll(initialExtras.getMap());
    }

    public <T> void set(@NonNull Key<T> key, T data) {
        getMap().put(key, data);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(@NonNull Key<T> key) {
        // Unchecked cast: a value stored under a key of another type fails with ClassCastException
        // where the caller uses it; a stored null and a missing key both return null.
        return (T) getMap().get(key);
    }
}

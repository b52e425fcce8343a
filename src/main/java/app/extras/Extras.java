/*
 * Base type for values looked up by typed keys, kept in an insertion-ordered map that subclasses
 * fill.
 */
package app.extras;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/** Values looked up by {@link Key}. */
public abstract class Extras {
    /**
     * Marker interface with no members; keys match by their own equals and hashCode, which is
     * object identity unless an implementation overrides it.
     */
    public interface Key<T> {}

    public final Map<Key<?>, Object> map = new LinkedHashMap<>();

    public final Map<Key<?>, Object> getMap() {
        return map;
    }

    public abstract <T> T get(@NonNull Key<T> key);

    /** Shared empty extras. */
    public static final class EmptyExtras extends Extras {
        /**
         * Its map is never filled here, so copying from it adds nothing and get always returns
         * null.
         */
        public static final EmptyExtras INSTANCE = new EmptyExtras();

        private EmptyExtras() {
        }

        @Nullable
        @Override
        public <T> T get(@NonNull Key<T> key) {
            return null;
        }
    }
}

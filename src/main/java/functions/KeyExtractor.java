package functions;

import java.util.Map;
import java.util.function.Function;

/**
 * Maps a map entry to its key.
 */
public final class KeyExtractor implements Function<Map.Entry, Object> {
    public final int mode;

    public KeyExtractor(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object apply(Map.Entry entry) {
        return entry.getKey();
    }
}

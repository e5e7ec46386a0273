package functions;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Keeps the map entries whose value is Boolean.TRUE (favourites, hidden groups).
 */
public final class FavouriteFilter implements Predicate<Map.Entry> {
    public final int mode;

    public FavouriteFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean test(Map.Entry entry) {
        return Boolean.TRUE.equals(entry.getValue());
    }
}

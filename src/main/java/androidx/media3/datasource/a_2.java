package androidx.media3.datasource;

import com.google.common.base.Predicate;

import java.util.Map;

public final class a_2 implements Predicate {
    public final int b;

    public a_2(int kind) {
        this.b = kind;
    }

    @Override // com.google.common.base.Predicate
    public final boolean apply(Object obj) {
        // Kind 0 expects a Map.Entry and every other kind a String; a mismatched argument throws
        // ClassCastException.
        switch (this.b) {
            case 0:
                return DefaultHttpDataSource.NullFilteringHeadersMap.G((Map.Entry) obj);
            case 1:
                return DefaultHttpDataSource.NullFilteringHeadersMap.D((String) obj);
            default:
                return HttpDataSource.a((String) obj);
        }
    }
}

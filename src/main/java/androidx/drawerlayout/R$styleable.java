package androidx.drawerlayout;

public final class R$styleable {
    /**
     * A one-element array, so its only value sits at position 0.
     */
    public static final int[] a = {2130968944};
}

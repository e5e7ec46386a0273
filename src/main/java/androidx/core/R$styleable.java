package androidx.core;

/**
 * Each array keeps its values in ascending order, so keep both the order and the positions when
 * editing entries.
 */
public final class R$styleable {
    public static final int[] a = {16843173, 16843551, 16844359, 2130968626, 2130969164};
    public static final int[] b = {2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069};
    public static final int[] c = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969061, 2130969070, 2130969071, 2130969072, 2130969754};
    public static final int[] d = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] e = {16843173, 16844052};
}

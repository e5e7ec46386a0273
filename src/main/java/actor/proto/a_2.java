package actor.proto;

/**
 * String-building outline the app's log lines call: s starts a builder, g/j/l join two values, q
 * appends three strings to a builder.
 */
public final class a_2 {

    public static StringBuilder s(String str) {
        return new StringBuilder(str);
    }

    public static String g(String a, Object b) {
        return a + b;
    }

    public static String j(String a, Object b) {
        return a + b;
    }

    public static String l(String a, Object b) {
        return a + b;
    }

    public static String q(StringBuilder sb, String a, String b, String c) {
        return sb.append(a).append(b).append(c).toString();
    }
}

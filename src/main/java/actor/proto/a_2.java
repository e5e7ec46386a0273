package actor.proto;

/**
 * The app's own string-building helpers, which the build behind the first commit gathered into
 * one class (callers name it actor.proto.a_2): s starts a builder, g/j/l join two values, q
 * appends three parts to a builder and returns its text.
 */
public final class a_2 {
    private a_2() {
    }

    public static StringBuilder s(String start) {
        return new StringBuilder(start);
    }

    public static String g(String text, int value) {
        return text + value;
    }

    public static String j(String text, long value) {
        return text + value;
    }

    public static String l(String text, String value) {
        return text + value;
    }

    public static String q(StringBuilder builder, String first, String second, String third) {
        return builder.append(first).append(second).append(third).toString();
    }
}

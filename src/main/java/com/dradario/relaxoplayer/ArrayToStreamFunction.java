/*
 * Wraps a String array in a Stream so it can be used as a java.util.function.Function. Both
 * branches of the type switch cast the argument to String[] and call Stream.of.
 */
package com.dradario.relaxoplayer;

import java.util.function.Function;
import java.util.stream.Stream;

public final class ArrayToStreamFunction
implements Function {
    public final int type;

    public ArrayToStreamFunction(int type) {
        this.type = type;
    }

    @Override
    public final Object apply(Object array) {
        // The argument must be a String[]; anything else makes the cast throw ClassCastException.
        switch (this.type) {
            case 0: {
                return Stream.of((String[])array);
            }
            default: {
                return Stream.of((String[])array);
            }
        }
    }
}

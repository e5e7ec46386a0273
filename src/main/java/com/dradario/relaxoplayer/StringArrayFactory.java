/*
 * An IntFunction that creates a new String array of the requested size, suitable for
 * Stream.toArray. Both type branches do the same thing.
 */
package com.dradario.relaxoplayer;

import java.util.function.IntFunction;

public final class StringArrayFactory
implements IntFunction {
    public final int type;

    public StringArrayFactory(int type) {
        this.type = type;
    }

    @Override
    public final Object apply(int size) {
        switch (this.type) {
            case 0: {
                // A negative size throws NegativeArraySizeException.
                return new String[size];
            }
            default: {
                return new String[size];
            }
        }
    }
}

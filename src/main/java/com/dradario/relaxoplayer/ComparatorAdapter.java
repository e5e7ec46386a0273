/*
 * Adapts a wrapped Comparator to one of two input kinds, chosen by the type code. With type 0 it
 * compares Map.Entry objects by their values using the wrapped comparator. Any other type treats
 * both inputs as Strings and the wrapped comparator as a Collator.
 */
package com.dradario.relaxoplayer;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

public final class ComparatorAdapter
implements Comparator {
    public final int type;
    public final Comparator comparator;

    public ComparatorAdapter(Comparator comparator, int type) {
        this.type = type;
        this.comparator = comparator;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.type) {
            case 0: {
                Comparator comparator = this.comparator;
                return comparator.compare(((Map.Entry)left).getValue(), ((Map.Entry)right).getValue());
            }
            default:
                // For a nonzero type the comparator passed in must be a Collator, or this cast
                // throws ClassCastException.
                return ((Collator)this.comparator).compare((String)left, (String)right);
        }
    }
}

/*
 * Supplies case-insensitive ordering for sorting, where the mode fixed at construction decides how
 * each element is cast and which text is compared.
 */
package com.dradario.relaxoplayer;

import androidx.documentfile.provider.DocumentFile;

import java.util.Comparator;
import java.util.Map;

/**
 * Raw comparator. Id 0 compares DocumentFile objects by getName(); any other id compares
 * Map.Entry values as Strings. Both ignore case.
 */
public final class FileNameComparator implements Comparator {
    private final int actionId;

    public FileNameComparator(final int actionId) {
        this.actionId = actionId;
    }

    @Override
    public final int compare(final Object first, final Object second) {
        // Elements must match the mode's type or the cast throws ClassCastException; for example
        // "apple" sorts before "Banana" because case is ignored.
        switch (actionId) {
            case 0: {
                final DocumentFile firstFile = (DocumentFile)first;
                final DocumentFile secondFile = (DocumentFile)second;
                return firstFile.getName().compareToIgnoreCase(secondFile.getName());
            }
            default: {
                final Map.Entry entry1 = (Map.Entry)first;
                final Map.Entry entry2 = (Map.Entry)second;
                // Only values are compared, so entries with equal values return 0 whatever their
                // keys.
                return ((String)entry1.getValue()).compareToIgnoreCase((String)entry2.getValue());
            }
        }
    }
}

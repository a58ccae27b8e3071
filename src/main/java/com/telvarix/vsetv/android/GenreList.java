/*
 * Sorted string set whose toString trims each non-null entry and joins the entries with commas.
 */
package com.telvarix.vsetv.android;

import java.util.TreeSet;

/**
 * Упорядоченный набор строк, выводимый через запятую
 */
public final class GenreList extends TreeSet<String> {
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        for (String str : this) {
            if (str != null) {
                // Sorting uses the untrimmed text, so " drama" is listed before "comedy".
                str = str.trim();
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(str);
            }
        }
        return builder.toString();
    }
}

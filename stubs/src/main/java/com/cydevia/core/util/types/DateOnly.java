// Stand-in for the host platform: a calendar date without time, printed as yyyy-MM-dd.
package com.cydevia.core.util.types;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

public final class DateOnly {
    private final LocalDate date;

    /** From "yyyy-MM-dd". */
    public DateOnly(@NotNull String date) {
        this.date = LocalDate.parse(date);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateOnly && ((DateOnly) o).date.equals(date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public String toString() {
        return date.toString();
    }
}

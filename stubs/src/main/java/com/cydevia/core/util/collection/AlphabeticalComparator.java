// Stand-in for the host platform: orders strings alphabetically, ignoring case first.
package com.cydevia.core.util.collection;

import java.util.Comparator;

public class AlphabeticalComparator implements Comparator<String> {
    @Override
    public int compare(String a, String b) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(a, b);
        return result != 0 ? result : a.compareTo(b);
    }
}

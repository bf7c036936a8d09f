package com.taltavia.common;

import java.util.Comparator;

/** Orders objects by their string form. */
public class StringComparator implements Comparator<Object> {

    public int compare(Object o1, Object o2) {
        return String.valueOf(o1).compareTo(String.valueOf(o2));
    }
}

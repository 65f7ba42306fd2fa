/*
 * Membership compares String.valueOf texts, so a null argument matches a member whose text is
 * "null". findEqual returns the first match in iteration order.
 */
package com.torvitix;

/**
 * A unique list whose members are told apart by their text.
 */
public class ToStringSet extends UniqueList {
    public boolean contains(Object obj) {
        return findEqual(String.valueOf(obj)) != null;
    }

    public Object findEqual(String text) {
        for (Object member : this) {
            if (String.valueOf(member).equals(text)) return member;
        }
        return null;
    }
}

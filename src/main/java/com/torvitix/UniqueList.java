/*
 * An ArrayList that also declares Set and drops duplicates: add appends only when contains finds
 * no equal element, keeping insertion order. Positional add and set throw
 * UnsupportedOperationException.
 */
package com.torvitix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class UniqueList extends ArrayList
    implements Set
{

    public UniqueList()
    {
    }

    /**
     * Duplicates in the given collection keep only their first occurrence.
     */
    public UniqueList(Collection collection)
    {
        this();
        for(Object obj : collection)
            add(obj);
    }

    public void add(int i, Object obj)
    {
        throw new UnsupportedOperationException(R.insert("", 146));
    }

    public boolean add(Object obj)
    {
        boolean flag;
        if(!contains(obj))
        {
            super.add(obj);
            flag = true;
        } else
        {
            flag = false;
        }
        return flag;
    }

    public Object set(int i, Object obj)
    {
        throw new UnsupportedOperationException(f.valueOf(136,""));
    }
}

/*
 * Keeps pending requests as an ordered, serializable map built from two parallel lists, where
 * index i of keys belongs to index i of values; each add or remove changes both lists at the same
 * index.
 */
package com.solvalio.android;

import java.io.Serializable;
import java.util.ArrayList;

class eMMaPendingRequests implements Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<String> keys;
    private ArrayList<eMMaRequestDetails> values;

    eMMaPendingRequests()
    {
        keys = new ArrayList<String>();
        values = new ArrayList<eMMaRequestDetails>();
    }

    int size ()
    {
        return keys.size();
    }

    boolean containsKey (String o) {
        return keys.contains(o);
    }
    eMMaRequestDetails get (String k) {
        int i = keys.indexOf(k);
        if (i==-1)
            return null;
        return values.get(i);
    }
    /**
     * Duplicates are not checked: a second put with the same key adds another entry, and get and
     * removeKey act on the first one.
     */
    void put(String k, eMMaRequestDetails v)
    {
        keys.add(k);
        values.add(v);
    }
    void removeKey(String k)
    {
        int i= keys.indexOf(k);
        if (i>=0)
        {
            keys.remove(i);
            values.remove(i);
        }
    }
    /**
     * Finds the entry through the value's equals, then removes the key at the same index so the
     * lists stay aligned.
     */
    void removeValue(eMMaRequestDetails k)
    {
        int i= values.indexOf(k);
        if (i>=0)
        {
            keys.remove(i);
            values.remove(i);
        }
    }
    /**
     * Returns the backing list itself, so changes made through it do not touch keys.
     */
    ArrayList<eMMaRequestDetails> requests()
    {
        return values;
    }

    void clear() {
        keys.clear();
        values.clear();
    }
}

/*
 * Keeps a one-to-one mapping in two HashMaps, key to value and value to key, so lookups work from
 * either side.
 */
package com.evlemex.android.swhj.dto;

import java.util.HashMap;

public class DualHashMap<TKey, TValue> {
    HashMap<TKey, TValue> mKeyToValue = new HashMap();
    HashMap<TValue, TKey> mValueToKey = new HashMap();

    public void put(TKey id, TValue item) {
        // Clears any old pair of both the key and the value first. For example, with a mapped to
        // 1, put(b, 1) removes a.
        remove(id);
        removeByValue(item);

        mKeyToValue.put(id, item);
        mValueToKey.put(item, id);
    }

    public TKey getKey(TValue item) {
        return mValueToKey.get(item);
    }

    public TValue get(TKey id) {
        return mKeyToValue.get(id);
    }

    public void remove(TKey id)
    {
        if (get(id) !=null)
            mValueToKey.remove(get(id));
        mKeyToValue.remove(id);
    }

    public void removeByValue(TValue item)
    {
        if (getKey(item) !=null)
            mKeyToValue.remove(getKey(item));
        mValueToKey.remove(item);
    }
}

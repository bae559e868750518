// Stand-in for modbus4j that hands the wire work on to j2mod.
package com.serotonin.modbus4j;

import java.util.HashMap;
import java.util.Map;

public class BatchResults<K> {
    final Map<K, Object> mValues = new HashMap<K, Object>();

    public Object getValue(K id) {
        return mValues.get(id);
    }
}

// Stand-in for modbus4j that hands the wire work on to j2mod.
package com.serotonin.modbus4j;

import com.serotonin.modbus4j.locator.BaseLocator;

import java.util.LinkedHashMap;
import java.util.Map;

public class BatchRead<K> {
    final Map<K, BaseLocator<?>> mLocators = new LinkedHashMap<K, BaseLocator<?>>();

    public void addLocator(K id, BaseLocator<?> locator) {
        mLocators.put(id, locator);
    }

    public void setContiguousRequests(boolean contiguous) {
        // Every locator is read with a request of its own, so there is nothing to merge.
    }
}

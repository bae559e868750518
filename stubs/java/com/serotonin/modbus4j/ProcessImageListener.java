// Stand-in for modbus4j that hands the wire work on to j2mod.
package com.serotonin.modbus4j;

public interface ProcessImageListener {
    void coilWrite(int address, boolean oldValue, boolean newValue);

    void holdingRegisterWrite(int address, short oldValue, short newValue);
}

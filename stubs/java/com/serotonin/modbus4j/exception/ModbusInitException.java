// Stand-in for modbus4j that hands the wire work on to j2mod.
package com.serotonin.modbus4j.exception;

public class ModbusInitException extends Exception {
    public ModbusInitException(Throwable cause) {
        super(cause);
    }
}

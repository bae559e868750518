// Stand-in for modbus4j that hands the wire work on to j2mod.
package com.serotonin.modbus4j;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.serotonin.modbus4j.exception.ErrorResponseException;
import com.serotonin.modbus4j.exception.ModbusInitException;
import com.serotonin.modbus4j.exception.ModbusTransportException;
import com.serotonin.modbus4j.locator.BaseLocator;

import java.util.Map;

public abstract class ModbusMaster {
    /**
     * Starts from j2mod's default timeout, not the 500 ms default of modbus4j's own master.
     */
    protected int mTimeout = Modbus.DEFAULT_TIMEOUT;
    protected AbstractModbusMaster mMaster;

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public abstract void init() throws ModbusInitException;

    public boolean isInitialized() {
        return mMaster != null;
    }

    public void destroy() {
        if (mMaster != null) {
            mMaster.disconnect();
            mMaster = null;
        }
    }

    /**
     * Each read goes out once with no retry, whereas modbus4j's master resends a failed request up
     * to its retry count.
     */
    public <K> BatchResults<K> send(BatchRead<K> batch) throws ModbusTransportException, ErrorResponseException {
        BatchResults<K> results = new BatchResults<K>();
        try {
            // Each locator gets a request of its own, even when the addresses are next to each
            // other, whereas modbus4j groups the locators of one slave and range into shared
            // requests.
            for (Map.Entry<K, BaseLocator<?>> entry : batch.mLocators.entrySet()) {
                results.mValues.put(entry.getKey(), read(entry.getValue()));
            }
        } catch (ModbusSlaveException e) {
            throw new ErrorResponseException(e.getMessage());
        } catch (ModbusException e) {
            throw new ModbusTransportException(e);
        }
        return results;
    }

    private Object read(BaseLocator<?> locator) throws ModbusException {
        int unit = locator.getSlaveId();
        int ref = locator.getOffset();
        switch (locator.getRange()) {
            case BaseLocator.COIL_STATUS:
                return mMaster.readCoils(unit, ref, 1).getBit(0);
            case BaseLocator.INPUT_STATUS:
                return mMaster.readInputDiscretes(unit, ref, 1).getBit(0);
            case BaseLocator.HOLDING_REGISTER:
                return locator.decode(mMaster.readMultipleRegisters(unit, ref, locator.getRegisterCount()));
            default:
                return locator.decode(mMaster.readInputRegisters(unit, ref, locator.getRegisterCount()));
        }
    }

    public void setValue(BaseLocator<?> locator, Object value) throws ModbusTransportException, ErrorResponseException {
        int unit = locator.getSlaveId();
        int ref = locator.getOffset();
        try {
            if (locator.getRange() == BaseLocator.COIL_STATUS) {
                mMaster.writeCoil(unit, ref, (Boolean) value);
            } else if (locator.getRange() == BaseLocator.HOLDING_REGISTER) {
                Register[] registers = locator.encode(value);
                if (registers.length == 1) {
                    mMaster.writeSingleRegister(unit, ref, registers[0]);
                } else {
                    mMaster.writeMultipleRegisters(unit, ref, registers);
                }
            } else {
                throw new IllegalArgumentException("Only coils and holding registers can be written");
            }
        } catch (ModbusSlaveException e) {
            throw new ErrorResponseException(e.getMessage());
        } catch (ModbusException e) {
            throw new ModbusTransportException(e);
        }
    }
}

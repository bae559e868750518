// Stand-in for modbus4j that hands the wire work on to j2mod.
package com.serotonin.modbus4j;

import com.ghgande.j2mod.modbus.procimg.IllegalAddressException;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class BasicProcessImage extends SimpleProcessImage {
    private final List<ProcessImageListener> mListeners = new CopyOnWriteArrayList<ProcessImageListener>();
    private volatile Short mInvalidAddressValue;
    private byte mExceptionStatus;

    public BasicProcessImage(int slaveId) {
        super(slaveId);
    }

    public void setCoil(final int offset, boolean value) {
        addDigitalOut(offset, new SimpleDigitalOut(value) {
            @Override
            public void set(boolean newValue) {
                boolean old = isSet();
                super.set(newValue);
                for (ProcessImageListener listener : mListeners) {
                    listener.coilWrite(offset, old, newValue);
                }
            }
        });
    }

    public void setInput(int offset, boolean value) {
        addDigitalIn(offset, new SimpleDigitalIn(value));
    }

    public void setHoldingRegister(final int offset, short value) {
        addRegister(offset, new SimpleRegister((byte) (value >> 8), (byte) value) {
            @Override
            public void setValue(byte[] bytes) {
                setValue(bytes[0] << 8 | bytes[1] & 0xFF);
            }

            @Override
            public void setValue(int newValue) {
                short old = toShort();
                super.setValue(newValue);
                for (ProcessImageListener listener : mListeners) {
                    listener.holdingRegisterWrite(offset, old, toShort());
                }
            }
        });
    }

    public void setInputRegister(int offset, short value) {
        addInputRegister(offset, new SimpleInputRegister(value));
    }

    public void setInvalidAddressValue(short value) {
        mInvalidAddressValue = value;
    }

    /**
     * The status byte is only stored here and nothing reads it, unlike modbus4j, which answers a
     * read-exception-status request with it.
     */
    public void setExceptionStatus(byte exceptionStatus) {
        mExceptionStatus = exceptionStatus;
    }

    public void addListener(ProcessImageListener listener) {
        mListeners.add(listener);
    }

    @Override
    public Register[] getRegisterRange(int offset, int count) {
        return range(registers, new Register[count], offset);
    }

    @Override
    public InputRegister[] getInputRegisterRange(int offset, int count) {
        return range(inputRegisters, new InputRegister[count], offset);
    }

    @SuppressWarnings("unchecked")
    private <R extends InputRegister> R[] range(Vector<R> image, R[] range, int offset) {
        for (int i = 0; i < range.length; i++) {
            int ref = offset + i;
            range[i] = ref < image.size() ? image.get(ref) : null;
            if (range[i] == null) {
                range[i] = (R) invalidAddressRegister();
            }
        }
        return range;
    }

    private Register invalidAddressRegister() {
        if (mInvalidAddressValue == null) {
            throw new IllegalAddressException();
        }
        short value = mInvalidAddressValue;
        return new SimpleRegister((byte) (value >> 8), (byte) value) {
            @Override
            public void setValue(int newValue) {
                throw new IllegalAddressException();
            }
        };
    }
}

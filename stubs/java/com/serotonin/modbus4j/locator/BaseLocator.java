// Stand-in for modbus4j that hands the wire work on to j2mod.
package com.serotonin.modbus4j.locator;

import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.math.BigInteger;

/**
 * One class stands for both bit and numeric locators here, whereas modbus4j's BaseLocator is
 * abstract, with subclasses such as BinaryLocator and NumericLocator.
 */
public class BaseLocator<T> {
    public static final int COIL_STATUS = 1;
    public static final int INPUT_STATUS = 2;
    public static final int HOLDING_REGISTER = 3;
    public static final int INPUT_REGISTER = 4;

    // By data type code: byte count, kind (Unsigned, Signed, Float, Bcd), order (0 as is, 1 swapped, 2 both).
    private static final String[] SPECS = {null, null, "2U0", "2S0", "4U0", "4S0", "4U1", "4S1", "4F0", "4F1",
            "8U0", "8S0", "8U1", "8S1", "8F0", "8F1", "2B0", "4B0", null, null, "4B1", null,
            "2U1", "2S1", "4U2", "4S2"};

    private final int mSlaveId;
    private final int mRange;
    private final int mOffset;
    private final String mSpec;

    private BaseLocator(int slaveId, int range, int offset, String spec) {
        mSlaveId = slaveId;
        mRange = range;
        mOffset = offset;
        mSpec = spec;
    }

    public static BaseLocator<Boolean> coilStatus(int slaveId, int offset) {
        return new BaseLocator<Boolean>(slaveId, COIL_STATUS, offset, null);
    }

    public static BaseLocator<Boolean> inputStatus(int slaveId, int offset) {
        return new BaseLocator<Boolean>(slaveId, INPUT_STATUS, offset, null);
    }

    public static BaseLocator<Number> holdingRegister(int slaveId, int offset, int dataType) {
        return new BaseLocator<Number>(slaveId, HOLDING_REGISTER, offset, SPECS[dataType]);
    }

    public static BaseLocator<Number> inputRegister(int slaveId, int offset, int dataType) {
        return new BaseLocator<Number>(slaveId, INPUT_REGISTER, offset, SPECS[dataType]);
    }

    public int getSlaveId() {
        return mSlaveId;
    }

    public int getRange() {
        return mRange;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getRegisterCount() {
        return mSpec == null ? 1 : size() / 2;
    }

    public Register[] encode(Object value) {
        Number number = (Number) value;
        long raw = number.longValue();
        if (mSpec.charAt(1) == 'F') {
            raw = size() == 4 ? Float.floatToIntBits(number.floatValue())
                    : Double.doubleToLongBits(number.doubleValue());
        } else if (mSpec.charAt(1) == 'B') {
            raw = Long.parseLong(Long.toString(raw), 16);
        }
        raw = reorder(raw);
        Register[] registers = new Register[getRegisterCount()];
        for (int i = 0; i < registers.length; i++) {
            registers[i] = new SimpleRegister((int) (raw >> 16 * (registers.length - 1 - i)));
        }
        return registers;
    }

    public Number decode(InputRegister[] registers) {
        long raw = 0;
        for (InputRegister register : registers) {
            raw = raw << 16 | register.getValue();
        }
        raw = reorder(raw);
        switch (mSpec.substring(0, 2)) {
            case "2U":
                return (int) raw;
            case "2S":
                return (short) raw;
            case "4U":
            case "8S":
                return raw;
            case "4S":
                return (int) raw;
            case "8U":
                return new BigInteger(Long.toUnsignedString(raw));
            case "4F":
                return Float.intBitsToFloat((int) raw);
            case "8F":
                return Double.longBitsToDouble(raw);
            default:
                int value = 0;
                for (int shift = 8 * size() - 4; shift >= 0; shift -= 4) {
                    value = value * 10 + (int) (raw >> shift & 0xF);
                }
                return value;
        }
    }

    private int size() {
        return mSpec.charAt(0) - '0';
    }

    private long reorder(long raw) {
        if (mSpec.charAt(2) == '0') {
            return raw;
        }
        long reversed = Long.reverseBytes(raw) >>> 64 - 8 * size();
        if (mSpec.charAt(2) == '2' || size() == 2) {
            return reversed;
        }
        return (reversed & 0x00FF00FF00FF00FFL) << 8 | reversed >>> 8 & 0x00FF00FF00FF00FFL;
    }
}

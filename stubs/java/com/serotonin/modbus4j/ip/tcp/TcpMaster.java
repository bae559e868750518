// Stand-in for modbus4j that hands the wire work on to j2mod.
package com.serotonin.modbus4j.ip.tcp;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.exception.ModbusInitException;
import com.serotonin.modbus4j.ip.IpParameters;

public class TcpMaster extends ModbusMaster {
    private final IpParameters mParameters;

    /**
     * keepAlive is ignored here, while in modbus4j it keeps one connection open across requests.
     */
    public TcpMaster(IpParameters parameters, boolean keepAlive) {
        mParameters = parameters;
    }

    @Override
    public void init() throws ModbusInitException {
        try {
            ModbusTCPMaster master = new ModbusTCPMaster(mParameters.getHost(), mParameters.getPort(), mTimeout, false);
            master.connect();
            master.setRetries(1);
            mMaster = master;
        } catch (Exception e) {
            throw new ModbusInitException(e);
        }
    }
}

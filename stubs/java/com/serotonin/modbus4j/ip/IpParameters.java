// Stand-in for modbus4j that hands the wire work on to j2mod.
package com.serotonin.modbus4j.ip;

public class IpParameters {
    private String mHost;
    private int mPort;

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }
}

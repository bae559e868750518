// Stand-in for modbus4j that hands the wire work on to j2mod.
package com.serotonin.modbus4j.ip.tcp;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.io.ModbusRTUTCPTransport;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransport;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.net.AbstractModbusListener;
import com.ghgande.j2mod.modbus.procimg.ProcessImage;
import com.serotonin.modbus4j.BasicProcessImage;
import com.serotonin.modbus4j.exception.ModbusInitException;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TcpSlave {
    private final int mPort;
    private final boolean mEncapsulated;
    private final Map<Integer, ProcessImage> mImages = new ConcurrentHashMap<Integer, ProcessImage>();
    private final Set<Socket> mSockets = Collections.synchronizedSet(new HashSet<Socket>());
    private ServerSocket mServerSocket;
    private boolean mStopped;

    public TcpSlave(int port, boolean encapsulated) {
        mPort = port;
        mEncapsulated = encapsulated;
    }

    public void addProcessImage(BasicProcessImage processImage) {
        mImages.put(processImage.getUnitID(), processImage);
    }

    public void start() throws ModbusInitException {
        ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket(mPort);
        } catch (IOException e) {
            throw new ModbusInitException(e);
        }
        synchronized (this) {
            mServerSocket = serverSocket;
            if (mStopped) {
                close(serverSocket);
            }
        }
        try {
            while (true) {
                final Socket socket = serverSocket.accept();
                mSockets.add(socket);
                // Each accepted connection gets a new thread here, whereas modbus4j's TcpSlave
                // hands connections to an executor service.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }).start();
            }
        } catch (IOException e) {
            // stop() closed the server socket.
        }
    }

    private void serve(Socket socket) {
        AbstractModbusListener listener = new AbstractModbusListener() {
            @Override
            public void run() {
            }

            @Override
            public void stop() {
            }

            @Override
            public ProcessImage getProcessImage(int unitId) {
                return mImages.get(unitId);
            }
        };
        try {
            ModbusTCPTransport transport = mEncapsulated
                    ? new ModbusRTUTCPTransport(socket) : new ModbusTCPTransport(socket);
            transport.setTimeout(0);
            while (true) {
                ModbusRequest request = transport.readRequest(listener);
                transport.writeResponse(mImages.containsKey(request.getUnitID())
                        ? request.createResponse(listener)
                        : request.createExceptionResponse(Modbus.ILLEGAL_ADDRESS_EXCEPTION));
            }
        } catch (Exception e) {
            mSockets.remove(socket);
            close(socket);
        }
    }

    public synchronized void stop() {
        mStopped = true;
        if (mServerSocket != null) {
            close(mServerSocket);
        }
        synchronized (mSockets) {
            for (Socket socket : mSockets) {
                close(socket);
            }
        }
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Closing is all that is asked for.
        }
    }
}

/*
 * Stand-in for the phone's infrared link (irdaobex://), which this machine lacks: MicroEmulator
 * resolves the scheme through this class, which opens OBEX over TCP to the receiving phone
 * (stubs.ReceivingPhone) on this machine instead, on the port that the system property
 * irdaobex.port names (6500 when unset), through BlueCove's tcpobex connection.
 */
package com.sun.cdc.io.j2me.irdaobex;

import javax.microedition.io.Connection;

import com.sun.cdc.io.ConnectionBaseInterface;

public class Protocol implements ConnectionBaseInterface {

    public static int port() {
        return Integer.getInteger("irdaobex.port", 6500).intValue();
    }

    /** Opens a client session whatever the infrared address; connection errors pass through. */
    public Connection openPrim(String name, int mode, boolean timeouts) {
        ConnectionBaseInterface tcpobex = new com.sun.cdc.io.j2me.tcpobex.Protocol();
        return tcpobex.openPrim("//localhost:" + port(), mode, timeouts);
    }
}

/*
 * Keeps a loopback port bound throughout, so start on that port must throw BindException; the try
 * block releases the port afterwards.
 */
package rk.netDevice.sdk.p2;

import static org.junit.Assert.assertThrows;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class RSServerStartTest {
    @Test
    public void startThrowsWhenThePortIsTaken() throws Exception {
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            RSServer server = RSServer.Initiate("127.0.0.1", taken.getLocalPort());
            assertThrows(BindException.class, server::start);
        }
    }
}

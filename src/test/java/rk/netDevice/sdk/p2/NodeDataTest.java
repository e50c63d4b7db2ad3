/*
 * Checks that a node with a negative temperature yields the same 32-bit pattern through its
 * signed, unsigned and float value getters.
 */
package rk.netDevice.sdk.p2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NodeDataTest {
    @Test
    public void valuesOfANegativeTemperature() {
        // tem -25.8 (sign-magnitude 0x8102 gives -258, 0xFEFE) under humidity bytes 0x80 0x01
        NodeData n = new NodeData(new byte[]{1, 0x02, (byte) 0x81, 0x01, (byte) 0x80}, false);
        assertEquals(0x8001FEFE, n.getSignedInt32Value());
        // The unsigned getter returns the pattern as a positive long.
        assertEquals(0x8001FEFEL, n.getUnSignedInt32Value());
        assertEquals(Float.intBitsToFloat(0x8001FEFE), n.getFloatValue(), 0f);
    }
}

/*
 * Checks that with no param file given, the server still validates parameter values and decodes
 * parameter replies.
 */
package rk.netDevice.sdk.p2;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/**
 * RSServer with no param file: the definitions come from the shipped param.dat.
 */
public class ParamDatTest {
    @Test
    public void theShippedParamDatDefinesTheParameters() throws Exception {
        int port = TestDevice.freePort();
        RSServer server = RSServer.Initiate("127.0.0.1", port);
        TestDevice.Recorder recorder = TestDevice.start(server);
        try (TestDevice d = TestDevice.login(port)) {
            assertEquals("心跳间隔取值范围在1和3600之间", assertThrows(Exception.class, () -> ParamItem.New(1, "3601")).getMessage());
            // The reply has count 2: id 3 with length 3 and "abc", then id 5 with length 4 and
            // bytes 00 00 C0 3F, which is the little-endian float 1.5.
            d.send(0x8001, 2, 3, 0, 3, 'a', 'b', 'c', 5, 0, 4, 0x00, 0x00, 0xC0, 0x3F);
            List<ParamItem> params = recorder.next(ParamData.class).getParameterList();
            assertEquals("设备名称", params.get(0).getDescription());
            assertEquals("abc", params.get(0).getValue());
            assertEquals("1.5", params.get(1).getValue());
        } finally {
            server.stop();
        }
    }
}

/*
 * Runs one server on a free loopback port for all tests, with fifteen definitions whose type codes
 * cover 0 to 11 except 7. Each test checks the exact hex of a frame the server sends, or sends a
 * frame and takes the decoded packet from the recorder, or both. A frame has the layout 68, six
 * 88, 68, 20, length, two mark bytes, payload, address 10 00 00 01, checksum, 16, and its mark and
 * payload bytes are raised by 0x33.
 */
package rk.netDevice.sdk.p2;

import static org.junit.Assert.*;
import static rk.netDevice.sdk.p2.TestDevice.ID;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RSServer as a caller joins it, with definitions from a param file; the device is a plain socket.
 */
public class RSServerTest {
    /**
     * These are shared by every test; the server starts once and stops after the last test.
     */
    private static RSServer server;
    private static TestDevice.Recorder recorder;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = TestDevice.freePort();
        String defs = TestDevice.paramFile(
                new Object[]{1, 2, 1, 3600, "心跳间隔", ""}, new Object[]{2, 9, 0, 0, "服务器IP", ""},
                new Object[]{3, 8, 0, 0, "设备名称", ""}, new Object[]{4, 0, 0, 0, "继电器上电状态", "{\"0\":\"关\",\"1\":\"开\"}"},
                new Object[]{5, 6, 0, 0, "温度校准", ""}, new Object[]{6, 1, 0, 0, "INT8S", ""},
                new Object[]{7, 3, 0, 0, "INT16S", ""}, new Object[]{8, 4, 0, 0, "INT32U", ""},
                new Object[]{9, 5, 0, 0, "INT32S", ""}, new Object[]{10, 10, 0, 0, "DOUBLE", ""},
                new Object[]{11, 11, 0, 0, "BCD", ""}, new Object[]{12, 0, 0, 0, "INT8U", ""},
                new Object[]{13, 2, 0, 0, "INT16U", ""}, new Object[]{14, 4, 0, 0, "INT32U", ""},
                new Object[]{15, 8, 0, 0, "STRING", ""}).getPath();
        server = RSServer.Initiate("127.0.0.1", port, defs);
        recorder = TestDevice.start(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void clear() {
        // Drops packets queued by earlier tests, so next sees only this test's packets.
        recorder.got.clear();
    }

    @Test
    public void loginAndHeartbeatAreAckedAndReachTheListener() throws Exception {
        try (TestDevice d = new TestDevice(port)) {
            d.send(0xEA00);
            // The login ack repeats mark EA00 (33 1D, each byte less 0x33) with an empty payload,
            // so the length byte is 06 and the frame is 18 bytes.
            assertEquals("68888888888888682006331D100000018716", d.readHex());
            assertEquals(ID, recorder.next(LoginData.class).getDeviceId());
            d.send(0xEA02);
            // The heartbeat ack differs only in its mark, EA02 (35 1D), and its checksum.
            assertEquals("68888888888888682006351D100000018916", d.readHex());
            assertEquals(ID, recorder.next(HeartbeatData.class).getDeviceId());
        }
    }

    @Test
    public void realtimeDataIsAckedAndDecoded() throws Exception {
        try (TestDevice d = new TestDevice(port)) {
            // Node 1 has tem 02 81, read as sign-magnitude 0x8102, which is -258 tenths, and hum
            // 0x01C7 = 455. Node 2 has tem 0x00EA = 234 and hum 0x0259 = 601. After two spare
            // bytes come relay bytes 5A 03, lng 0x42E90000 = 116.5f and lat 0x421E0000 = 39.5f.
            d.send(0xEA03, 1, 0x02, 0x81, 0xC7, 0x01, 2, 0xEA, 0x00, 0x59, 0x02, 0, 0, 0x5A, 0x03,
                    0x00, 0x00, 0xE9, 0x42, 0x00, 0x00, 0x1E, 0x42, 0, 0, 0, 0);
            assertEquals("68888888888888682006361D100000018A16", d.readHex());
            RealTimeData r = recorder.next(RealTimeData.class);
            assertEquals(2, r.getNodeList().size());
            assertEquals(-25.8f, r.getNodeList().get(0).getTem(), 0.001f);
            assertEquals(45.5f, r.getNodeList().get(0).getHum(), 0.001f);
            assertEquals(2, r.getNodeList().get(1).getNodeId());
            assertEquals(23.4f, r.getNodeList().get(1).getTem(), 0.001f);
            assertEquals(60.1f, r.getNodeList().get(1).getHum(), 0.001f);
            assertEquals(116.5f, r.getLng(), 0f);
            assertEquals(39.5f, r.getLat(), 0f);
            assertEquals("1001011011000000", r.getRelayStatus());
        }
    }

    @Test
    public void storeDataOfBothRecordSizesIsAckedAndDecoded() throws Exception {
        try (TestDevice d = new TestDevice(port)) {
            // The EA09 record is count 1, node 1, tem 0x00D7 = 215 tenths, hum 0x0190 = 400 and
            // time 0x6B4A4280 = 1,800,028,800 seconds, which less 28,800 (eight hours) gives the
            // expected 1,800,000,000.
            d.send(0xEA09, 1, 1, 0xD7, 0x00, 0x90, 0x01, 0x80, 0x42, 0x4A, 0x6B);
            assertEquals("688888888888886820063C1D100000019016", d.readHex());
            NodeData n = recorder.next(StoreData.class).getNodeList().get(0);
            assertEquals(21.5f, n.getTem(), 0.001f);
            assertEquals(1800000000000L, n.getRecordTime().getTime());

            // An EC09 record is 18 bytes: the same 9 bytes, for node 2 here, plus coordinate type
            // 1 and then lng 116 and lat 39 as little-endian 4-byte integers. Its ack still
            // carries mark EA09.
            d.send(0xEC09, 1, 2, 0xD7, 0x00, 0x90, 0x01, 0x80, 0x42, 0x4A, 0x6B, 1, 116, 0, 0, 0, 39, 0, 0, 0);
            assertEquals("688888888888886820063C1D100000019016", d.readHex());
            n = recorder.next(StoreData.class).getNodeList().get(0);
            assertEquals(1800000000000L, n.getRecordTime().getTime());
            assertEquals(1, n.getCoordinateType());
            assertEquals(116.0, n.getLng(), 0);
            assertEquals(39.0, n.getLat(), 0);
        }
    }

    @Test
    public void qwIsAckedWithA63ByteFrame() throws Exception {
        try (TestDevice d = new TestDevice(port)) {
            d.send(0xEA0C);
            // This ack carries 45 zero payload bytes, each sent as 33, so the length byte is 0x33
            // = 51 and the frame is 12 + 45 + 6 = 63 bytes.
            assertEquals("688888888888886820333F1D" + "33".repeat(45) + "10000001B716", d.readHex());
        }
    }

    @Test
    public void telecontrol() throws Exception {
        try (TestDevice d = TestDevice.login(port)) {
            assertTrue(server.telecontrol(ID, 3, 1, 5));
            // Mark 34 1E is EB01, and the payload 36 34 38 is 3, 1, 5, the three arguments in
            // order.
            assertEquals("68888888888888682009341E363438100000012E16", d.readHex());
            // The device's ack gives status 1 before relay 3.
            d.send(0xEB01, 1, 3);
            TelecontrolAck ack = recorder.next(TelecontrolAck.class);
            assertEquals(3, ack.getRelayId());
            assertEquals(1, ack.getStatus());
        }
    }

    @Test
    public void timmingSendsTodaysDate() throws Exception {
        try (TestDevice d = TestDevice.login(port)) {
            LocalDate today = LocalDate.now();
            assertTrue(server.timming(ID));
            byte[] f = d.read();
            assertEquals(24, f.length);
            // Payload bytes 0 to 2 are the year less 2000, the month and the day; today is read
            // before the call.
            assertEquals(today.getYear() - 2000, f[12] - 0x33);
            assertEquals(today.getMonthValue(), f[13] - 0x33);
            assertEquals(today.getDayOfMonth(), f[14] - 0x33);
            d.send(0xEA0B, 0);
            assertEquals(0, recorder.next(TimmingAck.class).getStatus());
        }
    }

    @Test
    public void callStoreData() throws Exception {
        try (TestDevice d = TestDevice.login(port)) {
            assertTrue(server.callStoreData(ID));
            // Mark 3D 1D is EA0A, sent with no payload.
            assertEquals("688888888888886820063D1D100000019116", d.readHex());
        }
    }

    @Test
    public void callParamList() throws Exception {
        try (TestDevice d = TestDevice.login(port)) {
            assertTrue(server.callParamList(ID));
            assertEquals("6888888888888868200633B3100000011D16", d.readHex());
            // The total is little-endian 0x0105 = 261, followed by count 2 and ids 1 and 2 as two
            // bytes each.
            d.send(0x8000, 0x05, 0x01, 2, 1, 0, 2, 0);
            ParamIdsData ids = recorder.next(ParamIdsData.class);
            assertEquals(261, ids.getTotalCount());
            assertEquals(2, ids.getCount());
            assertEquals(Arrays.asList(1, 2), ids.getPararmIdList());
        }
    }

    @Test
    public void callParam() throws Exception {
        try (TestDevice d = TestDevice.login(port)) {
            assertTrue(server.callParam(ID, 1));
            // Mark 8001 with count 1 and id 1 as two bytes; the list form below sends count 2,
            // then ids 1 and 2.
            assertEquals("6888888888888868200934B334343310000001BC16", d.readHex());
            assertTrue(server.callParam(ID, Arrays.asList(1, 2)));
            assertEquals("6888888888888868200B34B33534333533100000012716", d.readHex());
            // The reply is count 2; id 1 with length 2 and 0x0258 = 600; id 2 with length 4 and
            // 127 0 0 1.
            d.send(0x8001, 2, 1, 0, 2, 0x58, 0x02, 2, 0, 4, 127, 0, 0, 1);
            List<ParamItem> params = recorder.next(ParamData.class).getParameterList();
            assertEquals("600", params.get(0).getValue());
            assertEquals("127.0.0.1", params.get(1).getValue());
        }
    }

    @Test
    public void writeParam() throws Exception {
        try (TestDevice d = TestDevice.login(port)) {
            assertTrue(server.writeParam(ID, Arrays.asList(ParamItem.New(1, "120"), ParamItem.New(2, "127.0.0.1"))));
            // The payload is count 2; id 1 with length 2 and value 0x0078 = 120; id 2 with length
            // 4 and value 7F 00 00 01.
            assertEquals("6888888888888868201335B335343335AB33353337B233333410000001C616", d.readHex());
            d.send(0x8002, 1, 2, 1, 0, 2, 0);
            WriteParamAck ack = recorder.next(WriteParamAck.class);
            assertTrue(ack.isSuccess());
            assertEquals(2, ack.getCount());
            assertEquals(2, ack.getPararms().get(1).getParamId());
            // a BCD value that does not convert makes no entry
            assertTrue(server.writeParam(ID, Arrays.asList(ParamItem.New(11, ""))));
            // The command still goes out, with a payload of only the count byte 0.
            assertEquals("6888888888888868200735B333100000015316", d.readHex());
        }
    }

    @Test
    public void trans() throws Exception {
        try (TestDevice d = TestDevice.login(port)) {
            assertTrue(server.trans(ID, "01 02 0A FF"));
            // The hex text becomes length byte 4 and bytes 01 02 0A FF; FF goes out as 32 because
            // 0xFF + 0x33 wraps to 0x32.
            assertEquals("6888888888888868200B36B33734353D32100000013416", d.readHex());
            d.send(0x8003, 4, 1, 2, 0x0A, 0xFF);
            TransDataAck ack = recorder.next(TransDataAck.class);
            assertEquals(4, ack.getTransDataLen());
            // Data comes back as upper-case hex with a space after every byte, the last one
            // included.
            assertEquals("01 02 0A FF ", ack.getData());
            int[] payload80 = new int[81];
            payload80[0] = 80;
            d.send(0x8003, payload80);
            assertEquals(80, recorder.next(TransDataAck.class).getTransDataLen());
        }
    }

    @Test
    public void aClosedDeviceAndOneNeverLoggedInAreOffline() throws Exception {
        TestDevice d = TestDevice.login(port);
        assertEquals(1, ChannelMap.getInstance().getCount());
        d.close();
        // The entry may leave ChannelMap only after close returns, so the count is polled for up
        // to five seconds.
        for (int i = 0; i < 50 && ChannelMap.getInstance().getCount() > 0; i++) Thread.sleep(100);
        assertEquals(0, ChannelMap.getInstance().getCount());
        // 10000002 never logged in; both ids must get false from every command.
        for (int id : new int[]{ID, 10000002}) {
            assertFalse(server.telecontrol(id, 1, 0, 0));
            assertFalse(server.timming(id));
            assertFalse(server.callStoreData(id));
            assertFalse(server.callParamList(id));
            assertFalse(server.callParam(id, 1));
            assertFalse(server.callParam(id, Arrays.asList(1, 2)));
            assertFalse(server.writeParam(id, Arrays.asList(ParamItem.New(1, "120"))));
            assertFalse(server.trans(id, "01"));
        }
    }

    @Test
    public void telecontrolRefusesRelay16() throws Exception {
        try (TestDevice d = TestDevice.login(port)) {
            // Relay 16 gets false even though the device is online.
            assertFalse(server.telecontrol(ID, 16, 0, 0));
        }
    }

    @Test
    public void paramItemNewRefusesBadValues() {
        // Id 99 has no definition, 3601 exceeds id 1's range of 1 to 3600, 256 is out of range in
        // an IP address, and 2 is not a key of id 4's value description.
        assertThrows(Exception.class, () -> ParamItem.New(99, "1"));
        assertEquals("心跳间隔取值范围在1和3600之间", assertThrows(Exception.class, () -> ParamItem.New(1, "3601")).getMessage());
        assertEquals("IP地址格式错误", assertThrows(Exception.class, () -> ParamItem.New(2, "256.0.0.1")).getMessage());
        assertThrows(Exception.class, () -> ParamItem.New(4, "2"));
    }

    @Test
    public void getBytesAndGetParametersAgreeForEachValueType() throws Exception {
        String[] values = {"600", "127.0.0.1", "abc", "1", "1.5", "-5", "-300", "70000", "-70000", "2.25", "1234",
                "200", "40000", "4000000000", "x".repeat(80)};
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[12]);
        // After 12 header bytes, the count 15 is written as 66, raised by 0x33 like payload bytes;
        // the 6 bytes at the end fill the address, checksum and end positions.
        frame.write(values.length + 51);
        for (int i = 0; i < values.length; i++)
            frame.write(ParamManager.getInstance().GetBytes(ParamItem.New(i + 1, values[i])));
        frame.write(new byte[6]);
        List<ParamItem> back = ParamManager.getInstance().GetParameters(frame.toByteArray());
        assertEquals(values.length, back.size());
        for (int i = 0; i < values.length; i++)
            assertEquals(values[i], back.get(i).getValue());
    }
}

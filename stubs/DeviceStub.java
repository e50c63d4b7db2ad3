/*
 * STAND-IN FOR A DEVICE. This is not the real network device and does not rebuild it: it is a
 * plain stand-in that lets the SDK's code run by hand. It connects to RSServer, logs in, sends a
 * heartbeat, realtime data, stored data and a QW frame, and answers each command that the server
 * sends, in the frame layouts that the SDK's classes read and build. Every frame is printed in hex.
 *
 * Run: java stubs/DeviceStub.java <host> <port> <deviceId>   (deviceId as 8 decimal digits)
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

public class DeviceStub {
    private static byte[] address;
    private static OutputStream out;
    /** Parameter id to its stored value bytes, ids 1 to 5 of param.dat. */
    private static final Map<Integer, byte[]> params = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        String id = String.format("%08d", Long.parseLong(args[2]));
        address = new byte[4];
        for (int i = 0; i < 4; i++)
            address[i] = (byte) Integer.parseInt(id.substring(i * 2, i * 2 + 2), 16);
        params.put(1, le(2).putShort((short) 60).array());
        params.put(2, new byte[]{127, 0, 0, 1});
        params.put(3, "stub-device".getBytes(Charset.forName("GB2312")));
        params.put(4, new byte[]{1, 0});
        params.put(5, le(4).putFloat(0.5f).array());

        Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
        out = socket.getOutputStream();
        send(0xEA00, new byte[0]);
        send(0xEA02, new byte[0]);
        send(0xEA03, realtime());
        send(0xEA09, store());
        send(0xEA0C, new byte[0]);
        Thread timer = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(30000);
                    send(0xEA02, new byte[0]);
                    send(0xEA03, realtime());
                }
            } catch (Exception e) {
                System.out.println("timer stopped: " + e);
            }
        });
        timer.setDaemon(true);
        timer.start();

        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            byte[] head = new byte[10];
            in.readFully(head);
            byte[] frame = new byte[10 + (head[9] & 0xFF) + 2];
            System.arraycopy(head, 0, frame, 0, 10);
            in.readFully(frame, 10, frame.length - 10);
            int mark = (frame[11] - 0x33 & 0xFF) << 8 | (frame[10] - 0x33 & 0xFF);
            System.out.printf("recv %04X: %s%n", mark, hex(frame));
            answer(mark, frame);
        }
    }

    private static void answer(int mark, byte[] frame) throws Exception {
        byte[] p = new byte[frame.length - 18];
        for (int i = 0; i < p.length; i++)
            p[i] = (byte) (frame[12 + i] - 0x33);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        switch (mark) {
            case 0xEB01: // telecontrol: relay, opt, time; the ack carries status, relay
                send(0xEB01, new byte[]{p[1], p[0]});
                break;
            case 0xEA0B: // timming
                send(0xEA0B, new byte[]{0});
                break;
            case 0xEA0A: // call stored data
                send(0xEA0A, store());
                break;
            case 0x8000: // parameter list: total, count, ids
                r.write(le(2).putShort((short) params.size()).array());
                r.write(params.size());
                for (int id : params.keySet())
                    r.write(le(2).putShort((short) id).array());
                send(0x8000, r.toByteArray());
                break;
            case 0x8001: // read parameters: count, then id, length, value each
                r.write(0);
                int count = 0;
                for (int i = 0; i < p[0]; i++) {
                    int id = ByteBuffer.wrap(p, 1 + i * 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
                    byte[] value = params.get(id);
                    if (value == null)
                        continue;
                    r.write(le(2).putShort((short) id).array());
                    r.write(value.length);
                    r.write(value);
                    count++;
                }
                byte[] reply = r.toByteArray();
                reply[0] = (byte) count;
                send(0x8001, reply);
                break;
            case 0x8002: // write parameters: count, then id, length, value each; ack 1, count, ids
                ByteArrayOutputStream ids = new ByteArrayOutputStream();
                int idx = 1;
                for (int i = 0; i < p[0] && idx + 3 <= p.length; i++) {
                    int id = ByteBuffer.wrap(p, idx, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
                    int len = p[idx + 2] & 0xFF;
                    byte[] value = new byte[len];
                    System.arraycopy(p, idx + 3, value, 0, len);
                    params.put(id, value);
                    ids.write(p, idx, 2);
                    idx += 3 + len;
                }
                r.write(1);
                r.write(ids.size() / 2);
                r.write(ids.toByteArray());
                send(0x8002, r.toByteArray());
                break;
            case 0x8003: // pass-through: echo length and bytes
                send(0x8003, p);
                break;
            default: // the server's acks are only printed
                break;
        }
    }

    /** Two nodes (5 bytes each), 2 spare, relay low and high, lng, lat, coordinate type, 3 spare. */
    private static byte[] realtime() {
        ByteBuffer b = le(26);
        b.put(node(1, -25.8f, 45.5f)).put(node(2, 23.4f, 60.1f));
        b.put(new byte[2]).put((byte) 0x5A).put((byte) 0x03);
        b.putFloat(116.397f).putFloat(39.908f).put((byte) 0).put(new byte[3]);
        return b.array();
    }

    /** Count, then 9-byte records: node, tem, hum, record time as device-local seconds. */
    private static byte[] store() {
        int now = (int) (System.currentTimeMillis() / 1000) + 28800;
        ByteBuffer b = le(1 + 2 * 9);
        b.put((byte) 2);
        b.put(node(1, 21.5f, 40.0f)).putInt(now - 3600);
        b.put(node(2, -3.2f, 55.0f)).putInt(now - 1800);
        return b.array();
    }

    /** Node id, temperature low/high in sign-magnitude tenths, humidity low/high in tenths. */
    private static byte[] node(int id, float tem, float hum) {
        int t = Math.round(Math.abs(tem) * 10) | (tem < 0 ? 0x8000 : 0);
        int h = Math.round(hum * 10);
        return new byte[]{(byte) id, (byte) t, (byte) (t >> 8), (byte) h, (byte) (h >> 8)};
    }

    private static synchronized void send(int mark, byte[] payload) throws Exception {
        byte[] f = new byte[18 + payload.length];
        f[0] = 0x68;
        for (int i = 1; i < 7; i++)
            f[i] = (byte) 0x88;
        f[7] = 0x68;
        f[8] = 0x20;
        f[9] = (byte) (f.length - 12);
        f[10] = (byte) ((mark & 0xFF) + 0x33);
        f[11] = (byte) ((mark >> 8) + 0x33);
        for (int i = 0; i < payload.length; i++)
            f[12 + i] = (byte) (payload[i] + 0x33);
        System.arraycopy(address, 0, f, f.length - 6, 4);
        byte sum = 0;
        for (int i = 0; i < f.length - 2; i++)
            sum += f[i];
        f[f.length - 2] = sum;
        f[f.length - 1] = 0x16;
        System.out.printf("send %04X: %s%n", mark, hex(f));
        out.write(f);
        out.flush();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data)
            s.append(String.format("%02X ", b));
        return s.toString().trim();
    }
}

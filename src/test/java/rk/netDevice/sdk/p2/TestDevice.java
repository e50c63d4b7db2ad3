/*
 * Plays the device side of the tests over a plain socket. It frames payloads the way the server
 * reads them and reads each whole frame back by its length byte. Recorder queues every packet the
 * listener hands over, so a test can wait for the next packet of a given type. paramFile builds
 * the binary definition file that the tests pass to RSServer and ParamManager.
 */
package rk.netDevice.sdk.p2;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: device 10000001 on a plain socket to 127.0.0.1, sending and reading P2 frames,
 * plus a recording listener, a server starter and a param file writer.
 */
class TestDevice implements Closeable {
    /**
     * Matches the address bytes 10 00 00 01 that send writes into every frame.
     */
    static final int ID = 10000001;
    private final Socket socket;
    private final DataInputStream in;

    TestDevice(int port) throws Exception {
        Socket s = null;
        // Retries every 100 ms for up to 52 tries, since the server starts on another thread and
        // may not be listening yet; the last failure is rethrown.
        for (int i = 0; s == null; i++) {
            try {
                s = new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
        socket = s;
        // A reply that does not arrive within 5 seconds makes read throw rather than hang.
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
    }

    /** Connects and logs in, reading the login ack. */
    static TestDevice login(int port) throws Exception {
        TestDevice d = new TestDevice(port);
        d.send(0xEA00);
        // The login ack is read and discarded so that later reads start at the next frame.
        d.read();
        return d;
    }

    void send(int mark, int... payload) throws IOException {
        byte[] f = new byte[18 + payload.length];
        f[0] = f[7] = 0x68;
        for (int i = 1; i < 7; i++) f[i] = (byte) 0x88;
        f[8] = 0x20;
        // The length counts everything after the 12 header bytes, so an empty payload gives 6:
        // four address bytes, the checksum and the end byte.
        f[9] = (byte) (f.length - 12);
        f[10] = (byte) ((mark & 0xFF) + 0x33);
        f[11] = (byte) ((mark >> 8) + 0x33);
        // Each value has 0x33 added and keeps its low 8 bits, so 0xFF becomes 0x32.
        for (int i = 0; i < payload.length; i++) f[12 + i] = (byte) (payload[i] + 0x33);
        // Together with the zero bytes left between them, these form the address 10 00 00 01.
        f[f.length - 6] = 0x10;
        f[f.length - 3] = 0x01;
        // The checksum is the byte sum of everything before it, wrapping at 8 bits.
        for (int i = 0; i < f.length - 2; i++) f[f.length - 2] += f[i];
        f[f.length - 1] = 0x16;
        socket.getOutputStream().write(f);
    }

    byte[] read() throws IOException {
        byte[] head = new byte[10];
        in.readFully(head);
        // The total size is the length byte plus 12; 0x33 gives 63.
        byte[] f = new byte[12 + (head[9] & 0xFF)];
        System.arraycopy(head, 0, f, 0, 10);
        in.readFully(f, 10, f.length - 10);
        return f;
    }

    String readHex() throws IOException {
        StringBuilder s = new StringBuilder();
        for (byte b : read()) s.append(String.format("%02X", b));
        return s.toString();
    }

    public void close() throws IOException {
        socket.close();
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the system pick a free port, which is released again for the server.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    static Recorder start(RSServer server) {
        Recorder recorder = new Recorder();
        // The recorder is added before start is called, and start runs on its own thread so this
        // method returns at once.
        server.addDataListener(recorder);
        new Thread(() -> {
            try {
                server.start();
            } catch (InterruptedException ignored) {
            }
        }).start();
        return recorder;
    }

    /**
     * Writes definitions {id, type code, min, max, name, value description} in loadParamFile's
     * record format, with the SHA-256 of the records at the end.
     */
    static File paramFile(Object[]... defs) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(defs.length);
        for (Object[] d : defs) {
            byte[] name = ((String) d[4]).getBytes(StandardCharsets.UTF_8);
            byte[] vd = ((String) d[5]).getBytes(StandardCharsets.UTF_8);
            // Each definition is an int 0, the id as a short, the type code, min and max as ints,
            // an int 32, then the byte lengths of the name and the value description, all
            // little-endian in a 4096-byte buffer.
            b.putInt(0).putShort(((Integer) d[0]).shortValue()).putInt((Integer) d[1]).putInt((Integer) d[2])
                    .putInt((Integer) d[3]).putInt(32).putInt(name.length).putInt(vd.length);
            // Each name and description byte is written with 51 added.
            for (byte x : name) b.put((byte) (x + 51));
            for (byte x : vd) b.put((byte) (x + 51));
        }
        // The SHA-256 covers everything written so far and ends the file.
        b.put(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(b.array(), b.position())));
        File f = File.createTempFile("param", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), Arrays.copyOf(b.array(), b.position()));
        return f;
    }

    static class Recorder implements IDataListener {
        final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

        /** The next packet of this type, skipping others; fails after 5 seconds. */
        <T> T next(Class<T> type) throws InterruptedException {
            // Each poll waits up to 5 seconds, and packets of other types are removed from the
            // queue and lost.
            for (Object o; (o = got.poll(5, TimeUnit.SECONDS)) != null; )
                if (type.isInstance(o)) return type.cast(o);
            throw new AssertionError("no " + type.getSimpleName());
        }

        public void receiveRealtimeData(RealTimeData d) { got.add(d); }
        public void receiveLoginData(LoginData d) { got.add(d); }
        public void receiveStoreData(StoreData d) { got.add(d); }
        public void receiveTelecontrolAck(TelecontrolAck d) { got.add(d); }
        public void receiveTimmingAck(TimmingAck d) { got.add(d); }
        public void receiveParamIds(ParamIdsData d) { got.add(d); }
        public void receiveParam(ParamData d) { got.add(d); }
        public void receiveWriteParamAck(WriteParamAck d) { got.add(d); }
        public void receiveTransDataAck(TransDataAck d) { got.add(d); }
        public void receiveHeartbeatData(HeartbeatData d) { got.add(d); }
    }
}

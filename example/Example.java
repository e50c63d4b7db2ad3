/*
 * Starts an RSServer on the port given as the first argument and passes an optional second
 * argument on as the param file. A listener prints one line for each packet type it receives. The
 * server runs on its own thread while the main thread reads standard input line by line, makes one
 * server call per line and prints the call's result. A malformed line is reported and the loop
 * goes on; the program ends at end of input or on "stop".
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import rk.netDevice.sdk.p2.*;

/**
 * Runs RSServer on a port, prints every packet that its listener gets, and sends the commands
 * typed on standard input. Arguments: port [paramFile].
 */
public class Example {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        // When there are more than two arguments, the ones after the second are ignored.
        RSServer server = args.length > 1 ? RSServer.Initiate(port, args[1]) : RSServer.Initiate(port);
        // Each callback prints the packet kind and its device id on one line; node and parameter
        // lists are appended to that same line as " | " sections.
        server.addDataListener(new IDataListener() {
            public void receiveLoginData(LoginData d) {
                System.out.println("login: device " + d.getDeviceId());
            }

            public void receiveHeartbeatData(HeartbeatData d) {
                System.out.println("heartbeat: device " + d.getDeviceId());
            }

            public void receiveRealtimeData(RealTimeData d) {
                StringBuilder s = new StringBuilder("realtime: device " + d.getDeviceId() + " relay " + d.getRelayStatus()
                        + " lng " + d.getLng() + " lat " + d.getLat() + " coordinateType " + d.getCoordinateType());
                for (NodeData n : d.getNodeList())
                    s.append(" | node ").append(n.getNodeId()).append(" tem ").append(n.getTem()).append(" hum ").append(n.getHum());
                System.out.println(s);
            }

            public void receiveStoreData(StoreData d) {
                StringBuilder s = new StringBuilder("store: device " + d.getDeviceId());
                for (NodeData n : d.getNodeList())
                    s.append(" | node ").append(n.getNodeId()).append(" tem ").append(n.getTem()).append(" hum ").append(n.getHum())
                            .append(" time ").append(n.getRecordTime()).append(" coordinateType ").append(n.getCoordinateType())
                            .append(" lng ").append(n.getLng()).append(" lat ").append(n.getLat());
                System.out.println(s);
            }

            public void receiveTelecontrolAck(TelecontrolAck a) {
                System.out.println("telecontrol ack: device " + a.getDeviceId() + " relay " + a.getRelayId() + " status " + a.getStatus());
            }

            public void receiveTimmingAck(TimmingAck a) {
                System.out.println("timming ack: device " + a.getDeviceId() + " status " + a.getStatus());
            }

            public void receiveParamIds(ParamIdsData d) {
                System.out.println("param ids: device " + d.getDeviceId() + " total " + d.getTotalCount() + " count " + d.getCount()
                        + " ids " + d.getPararmIdList());
            }

            public void receiveParam(ParamData d) {
                StringBuilder s = new StringBuilder("params: device " + d.getDeviceId());
                for (ParamItem p : d.getParameterList())
                    s.append(" | ").append(p.getParamId()).append(" ").append(p.getDescription()).append(" = ").append(p.getValue());
                System.out.println(s);
            }

            public void receiveWriteParamAck(WriteParamAck a) {
                StringBuilder s = new StringBuilder("write ack: device " + a.getDeviceId() + " success " + a.isSuccess() + " count " + a.getCount() + " ids");
                for (ParamItem p : a.getPararms())
                    s.append(" ").append(p.getParamId());
                System.out.println(s);
            }

            public void receiveTransDataAck(TransDataAck a) {
                System.out.println("trans ack: device " + a.getDeviceId() + " length " + a.getTransDataLen() + " data " + a.getData());
            }
        });
        // start runs on a separate thread and an InterruptedException from it is dropped, so the
        // command loop below can read input while the server works.
        new Thread(() -> {
            try {
                server.start();
            } catch (InterruptedException ignored) {
            }
        }).start();
        System.out.println("listening on " + port);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // Words are split on runs of whitespace after trimming; an empty line yields one empty
            // word and ends in the unknown command branch.
            String[] w = line.trim().split("\\s+");
            // Missing words and non-numeric numbers throw ArrayIndexOutOfBoundsException or
            // NumberFormatException, both caught below and printed as a bad command.
            try {
                switch (w[0]) {
                    case "telecontrol":
                        // The device id comes first, then three integers passed on in the order
                        // typed.
                        System.out.println(server.telecontrol(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])));
                        break;
                    case "timming":
                        System.out.println(server.timming(Integer.parseInt(w[1])));
                        break;
                    case "store":
                        System.out.println(server.callStoreData(Integer.parseInt(w[1])));
                        break;
                    case "paramlist":
                        System.out.println(server.callParamList(Integer.parseInt(w[1])));
                        break;
                    case "param":
                        List<Integer> ids = new ArrayList<>();
                        for (int i = 2; i < w.length; i++)
                            ids.add(Integer.parseInt(w[i]));
                        // Exactly one id uses the single-id overload; zero or several ids go to
                        // the list overload, so "param 10000001" sends an empty list.
                        System.out.println(ids.size() == 1 ? server.callParam(Integer.parseInt(w[1]), ids.get(0)) : server.callParam(Integer.parseInt(w[1]), ids));
                        break;
                    case "write":
                        // Each word after the device id has the form id=value, for example 1=120.
                        List<ParamItem> items = new ArrayList<>();
                        for (int i = 2; i < w.length; i++) {
                            String[] kv = w[i].split("=", 2);
                            try {
                                // An item that ParamItem.New rejects, or a word with no '=' so
                                // that kv[1] throws, is printed with its id and left out; the
                                // remaining items are still written.
                                items.add(ParamItem.New(Integer.parseInt(kv[0]), kv[1]));
                            } catch (Exception e) {
                                System.out.println(kv[0] + ": " + e.getMessage());
                            }
                        }
                        System.out.println(server.writeParam(Integer.parseInt(w[1]), items));
                        break;
                    case "trans":
                        // With a limit of 3 the split keeps everything after the device id as one
                        // string, inner spaces included: "trans 10000001 01 02 0A FF" passes "01
                        // 02 0A FF". With no text after the id, index 2 throws and the line is
                        // reported as a bad command.
                        System.out.println(server.trans(Integer.parseInt(w[1]), line.trim().split("\\s+", 3)[2]));
                        break;
                    case "online":
                        // Prints the number of entries in ChannelMap, then its getInfo result for
                        // the string ".*".
                        System.out.println(ChannelMap.getInstance().getCount() + " " + ChannelMap.getInstance().getInfo(".*"));
                        break;
                    case "stop":
                        server.stop();
                        // exit ends the JVM here, so control never reaches the default branch
                        // below.
                        System.exit(0);
                    default:
                        System.out.println("unknown command: " + w[0]);
                }
            } catch (RuntimeException e) {
                System.out.println("bad command: " + e);
            }
        }
    }
}

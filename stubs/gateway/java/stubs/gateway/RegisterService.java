/*
 * Stand-in for the LongTooth register service (rendezvous and relay), a server that can't be had.
 * It listens on loopback only and answers the frames LongToothCore and LongToothHub send: the
 * probe, the link request, the connect (login) request, keepalives and peer look-ups; it passes
 * every other frame on to the registered node whose short key it names.
 */
package stubs.gateway;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegisterService {

    /** A node that sent a link request; it is reachable once it has logged in. */
    static final class Node {
        int devId;
        int appId;
        int machineHash;
        int sourceId;
        int targetId;
        OutputStream out;
    }

    private final ServerSocket server;
    private final Map<Integer, Node> sessions = new ConcurrentHashMap<>();
    private int nextSession = 1;

    public RegisterService() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "register-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "register-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket socket) {
        OutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            while (true) {
                int b0 = in.read();
                int b1 = in.read();
                if (b0 < 0 || b1 < 0) {
                    return;
                }
                byte[] frame = new byte[(b0 | (b1 << 8)) + 2];
                frame[0] = (byte) b0;
                frame[1] = (byte) b1;
                in.readFully(frame, 2, frame.length - 2);
                if (frame.length >= 21) {
                    handle(frame, out);
                }
            }
        } catch (IOException e) {
            // the node closed the connection
        } finally {
            // a node is no longer reachable through a closed connection
            for (Node node : sessions.values()) {
                if (node.out == out) {
                    node.out = null;
                }
            }
        }
    }

    private void handle(byte[] frame, OutputStream out) throws IOException {
        int type = frame[18];
        int sub = frame[19];
        if (type == 1 && sub == 1) {            // probe: hand out a session
            byte[] reply = header(29, 1, -1, 2);
            writeInt(reply, 21, newSession());
            send(out, reply);
        } else if (type == 1 && sub == 2) {     // link request: who the node is
            List<Long> fields = readFields(frame, 21);
            Node node = new Node();
            node.devId = readInt(frame, 2);
            node.appId = readInt(frame, 6);
            node.machineHash = readInt(frame, 10);
            // an id's last part (the low ten bits) may not be zero
            if ((node.machineHash & 0x3FF) == 0) {
                node.machineHash |= 1;
            }
            int session = fields.get(0).intValue();
            node.sourceId = 0x100 + session;
            sessions.put(session, node);
            send(out, fieldFrame(1, -2, 2, session, node.sourceId, 0x0100007F, getPort()));
        } else if (type == 2 && sub == 1) {     // connect (login)
            List<Long> fields = readFields(frame, 21);
            int session = fields.get(1).intValue();
            Node node = sessions.get(session);
            if (node == null) {
                return;
            }
            node.targetId = session;
            node.out = out;
            send(out, fieldFrame(2, -1, 2, session, node.targetId, node.machineHash));
        } else if (type == 2 && sub == 3) {     // keepalive
            send(out, header(21, 2, -3, 1));
        } else if (type == 2 && sub == 2) {     // look-up of a peer by its id
            Node peer = find(readInt(frame, 21), readInt(frame, 25), readInt(frame, 29));
            byte[] reply = header(33, peer != null ? 2 : 127, peer != null ? -2 : 2, 1);
            System.arraycopy(frame, 21, reply, 21, 12);
            if (peer != null) {
                writeLong(reply, 8, ((long) (peer.targetId & 0xFFFFF) << 28) | peer.sourceId);
            }
            send(out, reply);
        } else {                                // relay to the node the short key names
            long key = readLong(frame, 2);
            Node target = null;
            for (Node node : sessions.values()) {
                if (node.out != null && node.sourceId == (int) (key & 0xFFFFFFF) && node.targetId == (int) ((key >> 28) & 0xFFFFF)) {
                    target = node;
                }
            }
            if (target != null) {
                try {
                    send(target.out, frame);
                } catch (IOException e) {
                    target.out = null;
                }
            } else if (type == 4 && sub == 1) { // a request for a node that is not here: offline
                byte[] reply = header(23, 127, 3, 1);
                System.arraycopy(frame, 14, reply, 14, 4);
                reply[21] = 4;
                reply[22] = (byte) sub;
                send(out, reply);
            }
        }
    }

    private synchronized int newSession() {
        return nextSession++;
    }

    private Node find(int devId, int appId, int machineHash) {
        for (Node node : sessions.values()) {
            if (node.out != null && node.devId == devId && node.appId == appId && node.machineHash == machineHash) {
                return node;
            }
        }
        return null;
    }

    private static void send(OutputStream out, byte[] frame) throws IOException {
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    private static byte[] header(int size, int type, int sub, int level) {
        byte[] frame = new byte[size];
        frame[0] = (byte) (size - 2);
        frame[1] = (byte) ((size - 2) >> 8);
        frame[18] = (byte) type;
        frame[19] = (byte) sub;
        frame[20] = (byte) level;
        return frame;
    }

    /** A frame whose body is a list of int fields (kind 1). */
    private static byte[] fieldFrame(int type, int sub, int level, int... values) {
        byte[] frame = header(21 + 5 * values.length, type, sub, level);
        for (int i = 0; i < values.length; i++) {
            frame[21 + 5 * i] = 1;
            writeInt(frame, 22 + 5 * i, values[i]);
        }
        return frame;
    }

    /** Reads a field list: kind byte, then 1 int, 2 long, 3 small int, 5 length-prefixed bytes. */
    private static List<Long> readFields(byte[] frame, int pos) {
        List<Long> fields = new ArrayList<>();
        while (pos < frame.length) {
            int kind = frame[pos++];
            if (kind == 1) {
                fields.add((long) readInt(frame, pos));
                pos += 4;
            } else if (kind == 2) {
                fields.add(readLong(frame, pos));
                pos += 8;
            } else if (kind == 3) {
                fields.add((long) frame[pos++]);
            } else {
                int len = (frame[pos] & 0xff) | ((frame[pos + 1] & 0xff) << 8);
                fields.add((long) len);
                pos += 2 + len;
            }
        }
        return fields;
    }

    private static int readInt(byte[] b, int pos) {
        return (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8) | ((b[pos + 2] & 0xff) << 16) | (b[pos + 3] << 24);
    }

    private static long readLong(byte[] b, int pos) {
        return (readInt(b, pos) & 0xffffffffL) | ((long) readInt(b, pos + 4) << 32);
    }

    private static void writeInt(byte[] b, int pos, int v) {
        for (int i = 0; i < 4; i++) {
            b[pos + i] = (byte) (v >> (8 * i));
        }
    }

    private static void writeLong(byte[] b, int pos, long v) {
        writeInt(b, pos, (int) v);
        writeInt(b, pos + 4, (int) (v >> 32));
    }
}

/*
 * Runs five background threads that carry framed packets between the local core and remote peers
 * over one TCP connection and one UDP socket. Outgoing packets enter through enqueuePacket: those
 * with a destination address go to a blocking queue that the UDP sender drains, and the rest go to
 * four priority queues that the TCP sender packs into sendBuffer and writes, woken through
 * sendCondition. Both receivers split incoming bytes into length-prefixed frames and put them on
 * inQueue, where the queue routine passes each frame to PacketHandler.dispatch with bytes 18 to 20
 * as type fields. Connection progress lives in the shared tcpHolder under stateLock: the TCP
 * sender moves phase from 10 to 40 to 50, other callers set 60 for keepalive, and checkTimeouts
 * drops the socket to phase 15 when replies stop. startRoutines must run before any traffic moves;
 * restart flags the old threads to stop and then swaps in a new holder and new queues.
 */
package xpod.longtooth;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class LongToothHub {
    /**
     * Routine objects are kept so restart can set their running flags to 0.
     */
    private static TcpReceiveRoutine receiveRoutine;
    private static TcpSendRoutine sendRoutine;
    private static QueueRoutine queueRoutine;
    private static UdpReceiveRoutine ltpReceiveRoutine;
    private static UdpSendRoutine ltpSendRoutine;
    /**
     * Replaced by restart; read by every thread, so fields inside it are changed under stateLock
     * or socketLock.
     */
    static TcpHolder tcpHolder;
    /**
     * Guards tcpHolder.state, phase and the two timestamps, which the sender thread and outside
     * callers both change.
     */
    static ReentrantLock stateLock;
    /**
     * Serializes connectTcp and closeTcpSocket so a socket is not closed while another is being
     * set up.
     */
    private static ReentrantLock socketLock;
    private static String registerHost;
    private static int registerPort;
    static UdpHolder udpHolder;
    private static ReentrantLock udpLock;
    /**
     * Holds only chunks that carry a destination address; the UDP sender is its sole reader.
     */
    static LinkedBlockingQueue<Chunk> outQueue;
    /**
     * Receives complete frames from both the TCP and UDP receivers; QueueRoutine takes from it.
     */
    static LinkedBlockingQueue<Chunk> inQueue;
    /**
     * Priority 0 chunks, packed first into each TCP batch; the fourth queue takes priority 3 and
     * any other value.
     */
    private static ConcurrentLinkedQueue<Chunk> firstQueue;
    private static ConcurrentLinkedQueue<Chunk> secondQueue;
    private static ConcurrentLinkedQueue<Chunk> thirdQueue;
    private static ConcurrentLinkedQueue<Chunk> fourthQueue;
    static ReentrantLock sendLock;
    /**
     * The TCP sender waits here for up to one second when all four priority queues are empty.
     */
    static Condition sendCondition;
    /**
     * Raw bytes of one TCP read; they are then appended to tcpFrameBuffer, which keeps a partial
     * frame across reads.
     */
    static byte[] tcpReadBuffer;
    static byte[] tcpFrameBuffer;
    static byte[] sendBuffer;
    static byte[] udpReceiveBuffer;

    /**
     * Both transports call enqueuePacket, so the dest argument, not the holder, decides whether a
     * packet goes over TCP or UDP.
     */
    static final class TcpHolder implements PacketSender {
        /**
         * 1 means the connection targets the register host; 2 is set by connectTo and means a
         * direct connection to remoteAddress.
         */
        int state = 1;
        Socket socket = null;
        InetSocketAddress remoteAddress = null;
        /**
         * 10 connect, 40 connected, 50 connect request sent, 60 idle with keepalive pending, 70
         * keepalive sent, 15 dropped by a timeout.
         */
        int phase = 10;
        /**
         * Phase 50 and phase 60 timeouts are measured from this value; it is set when the connect
         * request and the keepalive go out.
         */
        long lastReceived = 0L;
        long lastSent = 0L;

        @Override
        public final void send(PacketSender from, int priority, byte[] buf, int offset, int length, SocketAddress dest) {
            // The from argument is ignored; a null dest queues the bytes for TCP by priority.
            LongToothHub.enqueuePacket(priority, buf, offset, length, dest);
        }
    }

    static final class UdpHolder implements PacketSender {
        DatagramSocket socket;

        @Override
        public final void send(PacketSender from, int priority, byte[] buf, int offset, int length, SocketAddress dest) {
            LongToothHub.enqueuePacket(priority, buf, offset, length, dest);
        }
    }

    static final class TcpReceiveRoutine implements Runnable {
        /**
         * Set to 0 by restart to stop the loop after its current sleep, and to -1 once run has
         * returned.
         */
        int running = 1;

        /**
         * An exception is logged and reported as -1, the same value read gives at end of stream,
         * so run closes the socket in both cases.
         */
        private static int readBytes(Socket socket, byte[] buf) {
            try {
                return socket.getInputStream().read(buf);
            } catch (Exception e) {
                LongToothCore.log(e.getMessage());
                return -1;
            }
        }

        private static int readBytes(Socket socket, byte[] buf, int length) {
            try {
                return socket.getInputStream().read(buf, 0, length);
            } catch (Exception e) {
                LongToothCore.log(e.getMessage());
                return -1;
            }
        }

        @Override
        public final void run() {
            while (this.running == 1) {
                // pos counts bytes held in tcpFrameBuffer that are not yet parsed.
                int pos = 0;
                while (tcpHolder.socket != null) {
                    // A leftover longer than the largest accepted frame cannot be completed, so it
                    // is dropped before the next read.
                    if (pos > 1472) {
                        pos = 0;
                    }
                    // The read length is capped so appending at pos cannot run past
                    // tcpFrameBuffer; with pos 1000 the cap is min(11008, 11384) = 11008.
                    int count = readBytes(tcpHolder.socket, tcpReadBuffer, Math.min(tcpReadBuffer.length, tcpFrameBuffer.length - pos));
                    if (count > 0) {
                        BinaryUtil.copyBytes(tcpFrameBuffer, pos, tcpReadBuffer, 0, count);
                        pos += count;
                        // offset marks where the next unparsed frame starts; pos is the count of
                        // bytes from offset on.
                        int offset = 0;
                        // Each frame starts with a length field that does not count its own two bytes.
                        while (pos > 19) {
                            // The low 16 bits of the value at offset give the frame length; a
                            // field of 27 gives count 29, the size of the keepalive frame.
                            count = (BinaryUtil.readInt(tcpFrameBuffer, offset) & 0xFFFF) + 2;
                            // A frame of 1473 bytes or more is treated as corrupt, and the whole
                            // buffer is discarded so parsing restarts with the next read.
                            if (count >= 1473) {
                                pos = 0;
                                break;
                            }
                            if (pos >= count) {
                                // Each frame is copied into its own array because tcpFrameBuffer
                                // is overwritten by later reads.
                                byte[] data = new byte[count];
                                BinaryUtil.copyBytes(data, 0, tcpFrameBuffer, offset, count);
                                offset += count;
                                pos -= count;
                                Chunk chunk = new Chunk();
                                chunk.data = data;
                                chunk.length = count;
                                // TCP frames get no address, so any reply the handler sends with a
                                // null dest goes back over TCP.
                                inQueue.add(chunk);
                                // Fewer than 20 bytes left ends the loop, so they are moved to the
                                // front for the next read to extend.
                                if (pos <= 19) {
                                    BinaryUtil.copyBytes(tcpFrameBuffer, 0, tcpFrameBuffer, offset, pos);
                                }
                            } else {
                                // Half a frame is moved to the front; the next read appends after
                                // it and offset restarts at 0.
                                BinaryUtil.copyBytes(tcpFrameBuffer, 0, tcpFrameBuffer, offset, pos);
                                break;
                            }
                        }
                    } else {
                        // A zero or negative count closes the socket, ending this inner loop until
                        // the sender connects again.
                        closeTcpSocket();
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            this.running = -1;
        }
    }

    static final class TcpSendRoutine implements Runnable {
        /**
         * Starts at -1 and becomes 1 only when run begins.
         */
        int running = -1;

        /**
         * The stream write takes all bytes or throws, so a success returns the full length and the
         * caller's remaining drops to zero at once.
         */
        private static int writeBytes(Socket socket, byte[] buf, int offset, int length) {
            try {
                socket.getOutputStream().write(buf, offset, length);
                socket.getOutputStream().flush();
                return length;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        public final void run() {
            this.running = 1;
            while (this.running == 1) {
                int remaining;
                // stateLock is held through connectTcp, so state and phase stay fixed while the
                // socket is being set up.
                stateLock.lock();
                LongToothCore.log("ltsocket_send_routine " + tcpHolder.state + "," + tcpHolder.phase + "," + tcpHolder.socket + "," + tcpHolder.remoteAddress);
                // A missing socket, or phase 15 left by checkTimeouts, sends the handshake back to
                // the connect step.
                if (tcpHolder.socket == null || tcpHolder.phase == 15) {
                    tcpHolder.phase = 10;
                }
                int offset;
                if (tcpHolder.phase == 10) {
                    // If the connect fails the phase stays 10, the write loop is skipped, and the
                    // attempt repeats after the one-second sleep.
                    connectTcp();
                    if (tcpHolder.socket != null) {
                        tcpHolder.phase = 40;
                    }
                }
                if (tcpHolder.phase == 40) {
                    // State 1 sends a probe to the register host; state 2 sends a connect request
                    // and opens the 3000 ms reply window that checkTimeouts enforces.
                    if (tcpHolder.state == 1) {
                        LongToothCore.sendProbe(null, tcpHolder, 0L);
                    } else if (tcpHolder.state == 2) {
                        tcpHolder.phase = 50;
                        tcpHolder.lastReceived = BinaryUtil.nowMillis();
                        LongToothCore.sendConnectRequest(null, tcpHolder);
                    }
                }
                stateLock.unlock();
                // remaining and offset describe the part of sendBuffer still to be written.
                remaining = 0;
                offset = 0;
                while (tcpHolder.socket != null) {
                    // Timeouts are checked on each pass, which happens at least about once a
                    // second because the wait below times out.
                    checkTimeouts(BinaryUtil.nowMillis());
                    if (remaining == 0) {
                        // The queues are drained again only after the previous batch has been
                        // fully written.
                        remaining = drainAllQueues(sendBuffer);
                        offset = 0;
                    }
                    if (remaining > 0) {
                        int written = writeBytes(tcpHolder.socket, sendBuffer, offset, remaining);
                        // On a failed write the drained chunks are not put back in the queues; the
                        // socket is closed and the outer loop reconnects.
                        if (written < 0) {
                            onSendFailure();
                            closeTcpSocket();
                            break;
                        } else {
                            remaining -= written;
                            offset += written;
                        }
                    } else {
                        // With nothing to send, the thread waits up to 1000 ms for enqueuePacket
                        // or wakeSender to signal, then loops to check timeouts again.
                        long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(1000L);
                        sendLock.lock();
                        try {
                            sendCondition.awaitNanos(timeoutNanos);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            sendLock.unlock();
                        }
                    }
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
            this.running = -1;
        }

        /**
         * Wakes a sender waiting on sendCondition; restart uses it so the sender sees its running
         * flag or the closed socket.
         */
        public static void wakeSender() {
            try {
                sendLock.lock();
                try {
                    sendCondition.signal();
                } finally {
                    sendLock.unlock();
                }
            } catch (Exception e) {
            }
        }
    }

    static final class QueueRoutine implements Runnable {
        int running = 1;

        @Override
        public final void run() {
            while (this.running == 1) {
                try {
                    // take blocks until a chunk arrives; restart posts an empty chunk to end this
                    // wait.
                    Chunk chunk = inQueue.take();
                    if (chunk != null) {
                        // Frames under 20 bytes, and the empty wake-up chunks, are skipped; a
                        // frame of exactly 20 bytes passes 0 as its third type byte.
                        if (!(chunk.data == null || chunk.data.length < 20)) {
                            PacketHandler.dispatch(chunk.data[18], chunk.data[19], chunk.length > 20 ? chunk.data[20] : 0, chunk.data, chunk.length, chunk.address);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            this.running = -1;
        }
    }

    static final class UdpReceiveRoutine implements Runnable {
        int running = -1;

        @Override
        public final void run() {
            // One packet object over udpReceiveBuffer is reused, so each datagram is copied out
            // before the next receive.
            DatagramPacket packet = new DatagramPacket(udpReceiveBuffer, 1472);
            this.running = 1;
            while (this.running == 1) {
                while (udpHolder.socket != null) {
                    try {
                        udpHolder.socket.receive(packet);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A length of zero closes the UDP socket; the UDP sender notices and opens a
                    // new one.
                    int received = packet.getLength();
                    if (received > 0) {
                        int frameLen = (BinaryUtil.readInt(udpReceiveBuffer, 0) & 0xFFFF) + 2;
                        // A datagram is kept only when its length field plus 2 equals its size, so
                        // 29 bytes with a field of 27 pass and any mismatch is dropped.
                        if (frameLen == received) {
                            byte[] frame = new byte[frameLen];
                            BinaryUtil.copyBytes(frame, 0, udpReceiveBuffer, 0, frameLen);
                            Chunk chunk = new Chunk();
                            chunk.data = frame;
                            chunk.length = frameLen;
                            // The sender's address travels with the frame so a reply can be routed
                            // back over UDP.
                            chunk.address = packet.getSocketAddress();
                            try {
                                inQueue.put(chunk);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                        // receive shrinks the packet length to the last datagram; resetting the
                        // data restores the full 1472-byte capacity for the next one.
                        packet.setData(udpReceiveBuffer);
                    } else {
                        closeUdpSocket();
                    }
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e3) {
                    e3.printStackTrace();
                }
            }
            this.running = -1;
        }
    }

    static final class UdpSendRoutine implements Runnable {
        int running = -1;

        @Override
        public final void run() {
            this.running = 1;
            while (this.running == 1) {
                // The sender opens the UDP socket itself, including after the receiver closed it.
                if (udpHolder.socket == null) {
                    openUdpSocket();
                }
                while (udpHolder.socket != null) {
                    try {
                        DatagramPacket packet;
                        // The one-second poll lets the loop notice a closed socket or a stop
                        // request.
                        Chunk chunk = outQueue.poll(1, TimeUnit.SECONDS);
                        if (chunk != null) {
                            try {
                                // If the packet cannot be built the chunk is dropped; a send that
                                // throws is also dropped, with no retry.
                                packet = new DatagramPacket(chunk.data, chunk.offset, chunk.length, chunk.address);
                            } catch (Exception e) {
                                e.printStackTrace();
                                packet = null;
                            }
                        } else {
                            packet = null;
                        }
                        if (packet != null) {
                            try {
                                udpHolder.socket.send(packet);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    } catch (InterruptedException e3) {
                        e3.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e4) {
                    e4.printStackTrace();
                }
            }
            this.running = -1;
        }
    }

    static {
        // restart later replaces the holder and the queues but keeps these locks, buffers and the
        // register host and port.
        tcpHolder = new TcpHolder();
        stateLock = new ReentrantLock();
        socketLock = new ReentrantLock();
        registerHost = "register.service.example";
        registerPort = 53199;
        udpHolder = new UdpHolder();
        udpLock = new ReentrantLock();
        outQueue = new LinkedBlockingQueue<>();
        inQueue = new LinkedBlockingQueue<>();
        firstQueue = new ConcurrentLinkedQueue<>();
        secondQueue = new ConcurrentLinkedQueue<>();
        thirdQueue = new ConcurrentLinkedQueue<>();
        fourthQueue = new ConcurrentLinkedQueue<>();
        sendLock = new ReentrantLock();
        sendCondition = sendLock.newCondition();
        tcpReadBuffer = new byte[11008];
        tcpFrameBuffer = new byte[12384];
        sendBuffer = new byte[11776];
        udpReceiveBuffer = new byte[1472];
    }

    /**
     * Clearing socket is what ends both TCP inner loops; a second call finds null and does
     * nothing.
     */
    static void closeTcpSocket() {
        socketLock.lock();
        if (tcpHolder.socket != null) {
            try {
                tcpHolder.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            tcpHolder.socket = null;
        }
        socketLock.unlock();
    }

    /**
     * Enters the idle keepalive phase and records lastSent, unlike setKeepAliveWait, which changes
     * only the phase.
     */
    static void resetKeepAliveTimer() {
        stateLock.lock();
        tcpHolder.phase = 60;
        tcpHolder.lastSent = BinaryUtil.nowMillis();
        stateLock.unlock();
    }

    /**
     * Acts only in state 2. With phase 50, lastReceived 1000 and now 4001, the gap of 3001 ms
     * exceeds 3000, so the socket closes and phase becomes 15; the sender then restarts at phase
     * 10.
     */
    static void checkTimeouts(long now) {
        stateLock.lock();
        if (tcpHolder.state == 2) {
            if (tcpHolder.phase == 50 && now - tcpHolder.lastReceived > 3000L) {
                closeTcpSocket();
                tcpHolder.phase = 15;
            } else if (tcpHolder.phase == 60 && now - tcpHolder.lastReceived > 90000L) {
                // Keepalive frame: length 27, zeroed header, local node id, type bytes 2/3/1.
                PacketCodec nodeId = LongToothCore.getLocalEndpoint();
                // 29 bytes is the length field of 27 plus its own two bytes.
                byte[] packet = new byte[29];
                BinaryUtil.writeInt(27, packet, 0);
                BinaryUtil.writeLong(0L, packet, 2);
                BinaryUtil.writeShortKey(nodeId, packet, 8);
                packet[18] = 2;
                packet[19] = 3;
                packet[20] = 1;
                // Priority 0 with a null dest puts the keepalive in firstQueue, so it leads the
                // next TCP batch.
                tcpHolder.send(null, 0, packet, 0, 29, null);
                // From phase 70, a keepalive with no phase change within 10000 ms drops the
                // connection below.
                tcpHolder.phase = 70;
                tcpHolder.lastReceived = now;
                tcpHolder.lastSent = now;
                LongToothCore.log("lt_keepalive " + tcpHolder.state + "," + tcpHolder.phase + "," + tcpHolder.socket + "," + tcpHolder.remoteAddress);
            } else if (tcpHolder.phase == 70 && now - tcpHolder.lastSent > 10000L) {
                closeTcpSocket();
                tcpHolder.phase = 15;
                LongToothCore.log("lt_keepalive " + tcpHolder.state + "," + tcpHolder.phase + "," + tcpHolder.socket + "," + tcpHolder.remoteAddress);
            }
        }
        stateLock.unlock();
    }

    /**
     * Chunks are copied back to back from offset until the queue is empty or the total passes
     * 1472; chunks of 1000 bytes stop after the second, returning 2000.
     */
    private static int drainQueue(ConcurrentLinkedQueue<Chunk> queue, byte[] dest, int offset) {
        int total = 0;
        do {
            Chunk chunk = queue.poll();
            if (chunk == null) {
                return total;
            }
            BinaryUtil.copyBytes(dest, offset + total, chunk.data, chunk.offset, chunk.length);
            total += chunk.length;
        } while (total <= 1472);
        return total;
    }

    /**
     * Queues are drained in priority order, each placed right after the previous one's bytes; the
     * result is the total byte count in dest.
     */
    static int drainAllQueues(byte[] dest) {
        int first = drainQueue(firstQueue, dest, 0);
        int second = first + drainQueue(secondQueue, dest, first);
        int third = second + drainQueue(thirdQueue, dest, second);
        return third + drainQueue(fourthQueue, dest, third);
    }

    static void onSendFailure() {
    }

    /**
     * In state 1 the register address is rebuilt from registerHost and registerPort on each
     * attempt; in state 2 the address set by connectTo is used.
     */
    static void connectTcp() {
        String host;
        socketLock.lock();
        if (tcpHolder.socket == null) {
            if (tcpHolder.state == 1) {
                if (registerHost == null) {
                    host = "register.service.example";
                } else {
                    host = registerHost;
                }
                LongToothCore.log(String.format("lt register host:%s", host));
                try {
                    tcpHolder.remoteAddress = new InetSocketAddress(host, registerPort);
                } catch (Exception e) {
                    LongToothCore.log(e.getMessage());
                    LongToothCore.enqueueEvent(LongToothEvent.EVENT_LONGTOOTH_INVALID, null, LongToothCore.getLocalId(), null);
                }
            }
            if (tcpHolder.remoteAddress != null) {
                try {
                    Socket socket = new Socket();
                    socket.connect(tcpHolder.remoteAddress);
                    // The field is set only after connect succeeds, so the receiver thread never
                    // reads from an unconnected socket.
                    tcpHolder.socket = socket;
                } catch (Exception e2) {
                    LongToothCore.log(e2.getMessage() + "--->" + tcpHolder.remoteAddress);
                    // Resolve and connect failures post the same event, EVENT_LONGTOOTH_INVALID.
                    LongToothCore.enqueueEvent(LongToothEvent.EVENT_LONGTOOTH_INVALID, null, LongToothCore.getLocalId(), null);
                }
            }
        }
        socketLock.unlock();
    }

    /**
     * Clearing socket ends both UDP inner loops; UdpSendRoutine then reopens it.
     */
    static void closeUdpSocket() {
        udpLock.lock();
        if (udpHolder.socket != null) {
            try {
                udpHolder.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            udpHolder.socket = null;
        }
        udpLock.unlock();
    }

    /**
     * Tries local ports 30500 to 30599 and keeps the first that binds; if every attempt fails the
     * socket is left as it was and the UDP sender tries again after its sleep.
     */
    static void openUdpSocket() {
        udpLock.lock();
        for (int i = 0; i < 100; i++) {
            try {
                udpHolder.socket = new DatagramSocket(i + 30500);
                udpHolder.socket.setBroadcast(true);
                LongToothCore.log("LTP socket ip " + udpHolder.socket.getLocalSocketAddress());
                break;
            } catch (Exception e) {
                LongToothCore.log(e.getMessage());
            }
        }
        udpLock.unlock();
    }

    /**
     * The chunk keeps a reference to buf, and a sender thread reads those bytes later.
     */
    static void enqueuePacket(int priority, byte[] buf, int offset, int length, SocketAddress dest) {
        Chunk chunk = new Chunk();
        // A non-null dest sends the bytes over UDP, and priority is ignored.
        if (dest != null) {
            chunk.data = buf;
            chunk.length = length;
            chunk.offset = offset;
            chunk.address = dest;
            try {
                outQueue.put(chunk);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            chunk.data = buf;
            chunk.length = length;
            chunk.offset = offset;
            // Priorities 0, 1 and 2 pick the first three queues; any other value, negatives
            // included, goes to the fourth.
            switch (priority) {
                case 0:
                    firstQueue.add(chunk);
                    break;
                case 1:
                    secondQueue.add(chunk);
                    break;
                case 2:
                    thirdQueue.add(chunk);
                    break;
                default:
                    fourthQueue.add(chunk);
                    break;
            }
            // Wakes the TCP sender if it is waiting for data.
            sendLock.lock();
            sendCondition.signal();
            sendLock.unlock();
        }
    }

    /**
     * state and remoteAddress are set before the socket closes, so the sender's reconnect goes to
     * the new address.
     */
    static void connectTo(InetSocketAddress address) {
        stateLock.lock();
        tcpHolder.state = 2;
        tcpHolder.phase = 10;
        tcpHolder.remoteAddress = address;
        stateLock.unlock();
        closeTcpSocket();
    }

    /**
     * Sets the idle keepalive phase without touching lastReceived or lastSent.
     */
    static void setKeepAliveWait() {
        stateLock.lock();
        tcpHolder.phase = 60;
        stateLock.unlock();
    }

    /**
     * A port outside 1 to 65534 falls back to 53199, so 0 and 65535 both give 53199; a null host
     * keeps the current one. The new values apply on the next connect in state 1.
     */
    static void setRegisterAddress(String host, int port) {
        if (port <= 0 || port >= 65535) {
            registerPort = 53199;
        } else {
            registerPort = port;
        }
        if (host != null) {
            registerHost = host;
        }
    }

    /**
     * Stops the old threads by clearing their running flags, closing sockets to end blocking
     * reads, and posting chunks to wake take; then it installs a fresh holder and queues and
     * starts a new set of threads.
     */
    public static void restart() {
        if (receiveRoutine != null) {
            LongToothCore.log("receiveRoutineRunnalbe toStop");
            receiveRoutine.running = 0;
            if (tcpHolder.socket != null) {
                try {
                    closeTcpSocket();
                } catch (Exception ex) {
                }
            }
            LongToothCore.log("receiveRoutineRunnalbe after toStop");
        }
        if (sendRoutine != null) {
            sendRoutine.running = 0;
            if (tcpHolder == null) {
                LongToothCore.log("sendRoutineRunnable _ltx is null");
            } else if (tcpHolder.socket == null) {
                LongToothCore.log("sendRoutineRunnable _ltx.socket is null");
            } else {
                LongToothCore.log("sendRoutineRunnable toStop");
                try {
                    closeTcpSocket();
                } catch (Exception ex2) {
                }
                LongToothCore.log("sendRoutineRunnable after toStop");
            }
            TcpSendRoutine.wakeSender();
        }
        if (queueRoutine != null) {
            LongToothCore.log("queueRoutineRunnable toStop");
            queueRoutine.running = 0;
            try {
                // An empty chunk wakes the blocked queue routine so it can stop.
                inQueue.add(new Chunk());
            } catch (Exception ex3) {
            }
            LongToothCore.log("queueRoutineRunnable after toStop");
        }
        if (ltpReceiveRoutine != null) {
            LongToothCore.log("ltpReceiveRoutineRunnable toStop");
            ltpReceiveRoutine.running = 0;
            try {
                closeUdpSocket();
            } catch (Exception ex4) {
            }
            try {
                // Posts a second wake-up chunk to inQueue.
                inQueue.add(new Chunk());
            } catch (Exception ex43) {
            }
            LongToothCore.log("ltpReceiveRoutineRunnable after toStop");
        }
        if (ltpSendRoutine != null) {
            LongToothCore.log("ltpSendRoutineRunnable toStop");
            ltpSendRoutine.running = 0;
            LongToothCore.log("ltpSendRoutineRunnable after toStop");
        }
        LongToothCore.log("LTTCPSocket initialization");
        // The new holder starts in state 1, phase 10, so after restart the hub connects to the
        // register host again, even after an earlier connectTo.
        tcpHolder = new TcpHolder();
        LongToothCore.log("LTTCPSocket after initialization");
        outQueue = new LinkedBlockingQueue<>();
        // The wake-up chunks were added before this line, so they reach the old queue that the old
        // QueueRoutine is blocked on.
        inQueue = new LinkedBlockingQueue<>();
        firstQueue = new ConcurrentLinkedQueue<>();
        secondQueue = new ConcurrentLinkedQueue<>();
        thirdQueue = new ConcurrentLinkedQueue<>();
        fourthQueue = new ConcurrentLinkedQueue<>();
        startRoutines();
    }

    /**
     * Each call creates new routine objects and starts five threads that share the static queues
     * and holders.
     */
    static void startRoutines() {
        LongToothCore.log("receiveRoutineRunnalbe initialization");
        receiveRoutine = new TcpReceiveRoutine();
        LongToothCore.log("sendRoutineRunnable initialization");
        sendRoutine = new TcpSendRoutine();
        LongToothCore.log("queueRoutineRunnable initialization");
        queueRoutine = new QueueRoutine();
        LongToothCore.log("ltpReceiveRoutineRunnable initialization");
        ltpReceiveRoutine = new UdpReceiveRoutine();
        LongToothCore.log("ltpSendRoutineRunnable initialization");
        ltpSendRoutine = new UdpSendRoutine();
        LongToothCore.log("receiveRoutineRunnalbe to start");
        new Thread(receiveRoutine, "#1").start();
        LongToothCore.log("sendRoutineRunnable to start");
        new Thread(sendRoutine, "#2").start();
        LongToothCore.log("queueRoutineRunnable to start");
        new Thread(queueRoutine, "#3").start();
        LongToothCore.log("ltpReceiveRoutineRunnable to start");
        new Thread(ltpReceiveRoutine, "#4").start();
        LongToothCore.log("ltpSendRoutineRunnable to start");
        new Thread(ltpSendRoutine, "#5").start();
        LongToothCore.log("start complete");
    }
}

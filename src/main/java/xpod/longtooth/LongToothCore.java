/*
 * Runs a peer-to-peer messaging runtime from static state: the local identity and key, peer links,
 * tunnels and streams, each kept in a concurrent map and driven by one task queue. Creating a
 * peer, tunnel or stream adds a Task whose type (3, 1 or 2) picks a branch of runTask, and tick
 * runs every task and drops those that return 1. A ClockPump thread calls tick about once a
 * millisecond, and an EventDispatcher thread hands queued events to the registered handler.
 * Outgoing packets are byte arrays with a 21-byte header, sent through packetSender or a
 * caller-supplied sender. init must succeed first, since it sets the local id, key and deviceInfo
 * that later calls read and starts both threads.
 */
package xpod.longtooth;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Declared abstract and holds only static state, so there is one runtime per loaded class and
 * nothing is instantiated.
 */
abstract class LongToothCore {

    /**
     * Shared sender for peer, tunnel and stream traffic; sendProbe and sendConnectRequest instead
     * use the sender they are given.
     */
    private static PacketSender packetSender = new DefaultPacketSender();

    /**
     * Non-null only after a successful init; init refuses to run twice while it is set, and
     * broadcastQuery treats null as "not started".
     */
    static LongToothEventHandler eventHandler = null;
    /**
     * Unbounded queue filled by enqueueEvent and drained by EventDispatcher, so producers never
     * block on event delivery.
     */
    static LinkedBlockingQueue<EventMessage> eventQueue = new LinkedBlockingQueue<EventMessage>();

    private static DeviceInfo deviceInfo;
    /**
     * Work items visited on every tick: type 1 wraps a TunnelSession, type 2 a Stream, type 3 a
     * PeerLink.
     */
    private static ConcurrentLinkedQueue<Task> taskQueue = new ConcurrentLinkedQueue<Task>();
    private static ConcurrentHashMap<String, ServiceHandler> serviceEntries = new ConcurrentHashMap<String, ServiceHandler>();
    /**
     * Keyed by LongKey.hash, not by the full key, so getOrCreatePeer treats keys with equal hashes
     * as one peer.
     */
    private static ConcurrentHashMap<Integer, PeerLink> peers = new ConcurrentHashMap<Integer, PeerLink>();
    /**
     * Tunnels are keyed by tunnelId and streams by streamId; connect pairs them by giving the
     * stream the negated tunnel id.
     */
    private static ConcurrentHashMap<Integer, TunnelSession> tunnels = new ConcurrentHashMap<Integer, TunnelSession>();
    private static ConcurrentHashMap<Integer, Stream> streams = new ConcurrentHashMap<Integer, Stream>();
    /**
     * Local endpoint ids: sourceId comes from handleAddressReply and targetId from
     * handleLoginReply, and peer lookups in runTask wait until both are non-zero.
     */
    private static PacketCodec packetCodec = new PacketCodec();
    private static int sessionId = 0;
    /**
     * 0 until handleLoginReply sets it to 1; sent as the first field of each connect request.
     */
    private static int connectStatus = 0;

    /**
     * Set by init from the machine id hash and never sent directly; only MD5 digests of a
     * timestamp plus this key leave the process.
     */
    private static long localKey = 0;
    private static LongKey localId = new LongKey();
    /**
     * Timestamp of the current tick, against which runTask measures every elapsed interval.
     */
    private static long now = 0;
    /**
     * Time of the last accepted broadcastQuery; rejected calls leave it unchanged.
     */
    private static long lastScanTime = 0;

    // --------------------------- helpers -----------------------------

    static void sendProbe(PacketSender from, PacketSender sender, long ts) {

        // Header-only packet: the length field at offset 0 counts the bytes after the first two
        // (21 - 2 = 19), and bytes 18 to 20 carry the packet type bytes 1, 1, 2.
        byte[] buffer = new byte[21];
        BinaryUtil.writeInt(19, buffer, 0); // length
        BinaryUtil.writeLong(0, buffer, 2);
        buffer[18] = 1;
        buffer[19] = 1;
        buffer[20] = 2;

        sender.send(null, 0, buffer, 0, 21, null);

    }

    /**
     * Builds a field list of status, session id, target id, timestamp and a digest, then prefixes
     * it with a 21-byte header whose type bytes are 2, 1, 2.
     */
    static void sendConnectRequest(PacketSender from, PacketSender sender) {

        PacketWriter requestPayload = new PacketWriter();

        PacketWriter.begin(requestPayload);
        {

            PacketWriter.putField(requestPayload, 3, connectStatus, null, 0);
            PacketWriter.putField(requestPayload, 1, sessionId, null, 0);
            PacketWriter.putField(requestPayload, 1, packetCodec.targetId, null, 0);

            // LONG timestamp
            long timestamp = BinaryUtil.nowMillis();
            PacketWriter.putField(requestPayload, 2, timestamp, null, 0);

            // 8 bytes timestamp + 8 bytes local key = 16 bytes
            byte[] keyPayload = new byte[16];
            BinaryUtil.writeLong(timestamp, keyPayload, 0);
            BinaryUtil.writeLong(localKey, keyPayload, 8);

            // MD5DATA
            byte[] digest = new byte[16];
            // The digest covers the 8-byte timestamp followed by the 8-byte localKey, so the key
            // itself is not placed in the packet.
            BinaryUtil.md5Digest(keyPayload, digest, 0);
            PacketWriter.putField(requestPayload, 5, 0, digest, digest.length);

        }

        {

            int payloadLen = PacketWriter.size(requestPayload);
            // Total size is payload plus the 21-byte header; for a 40-byte payload the array is 61
            // bytes and the length field holds 59.
            int length = payloadLen + 21;
            byte[] packet = new byte[length];

            BinaryUtil.writeInt(length - 2, packet, 0);
            BinaryUtil.writeLong(0, packet, 2);
            BinaryUtil.writeLong(0, packet, 10);
            packet[18] = 2;
            packet[19] = 1;
            packet[20] = 2;

            PacketWriter.write(requestPayload, packet, 21);

            sender.send(null, 0, packet, 0, length, null);

        }

    }

    /**
     * The sessionId parameter shadows the static field of the same name. The key map (long key,
     * timestamp, digest) is serialised first and nested as one byte field inside the body.
     */
    static void sendLinkRequest(int sessionId, int targetId) {

        // key map
        PacketWriter keyPayload = new PacketWriter();
        PacketWriter.begin(keyPayload);
        {

            // LONGKEY

            LongKey tmpId = localId;
            byte[] keyBuffer = new byte[12];
            // A LongKey occupies 12 bytes here, matching the buffer size.
            BinaryUtil.writeLongKey(tmpId, keyBuffer, 0);

            PacketWriter.putField(keyPayload, 5, 0, keyBuffer, keyBuffer.length);

            // LONG

            long timestamp = BinaryUtil.nowMillis();
            PacketWriter.putField(keyPayload, 2, timestamp, null, 0);

            // MD5DATA

            byte[] tmpKeyBuffer = new byte[16];
            BinaryUtil.writeLong(timestamp, tmpKeyBuffer, 0);
            BinaryUtil.writeLong(localKey, tmpKeyBuffer, 8);

            byte[] digest = new byte[16];
            BinaryUtil.md5Digest(tmpKeyBuffer, digest, 0);

            PacketWriter.putField(keyPayload, 5, 0, digest, digest.length);

        }

        // body
        PacketWriter body = new PacketWriter();
        PacketWriter.begin(body);
        {

            PacketWriter.putField(body, 1, sessionId, null, 0);
            PacketWriter.putField(body, 1, targetId, null, 0);

            // device id
            PacketWriter.putField(body, 1, localId.devId, null, 0);

            int keyLen = PacketWriter.size(keyPayload);
            byte[] keyBuffer = new byte[keyLen];
            // The finished key map becomes a plain byte array so it can be carried as a single
            // field of the body.
            PacketWriter.write(keyPayload, keyBuffer, 0);

            PacketWriter.putField(body, 5, 0, keyBuffer, keyLen);

        }

        int payloadLen = PacketWriter.size(body);
        int length = payloadLen + 21;
        byte[] packet = new byte[length];

        BinaryUtil.writeInt(length - 2, packet, 0);
        // Unlike the connect request, this header carries the local long key from offset 2 instead
        // of zeros.
        BinaryUtil.writeLongKey(localId, packet, 2);
        packet[18] = 1;
        packet[19] = 2;
        packet[20] = 2;

        // body
        PacketWriter.write(body, packet, 21);

        // Goes through the shared packetSender, not a caller-supplied one.
        packetSender.send(null, 0, packet, 0, length, null);

    }

    /**
     * Reads four fields by index: session id, machine id (stored as the local sourceId), an IPv4
     * address packed in an int, and a port, then asks the hub to connect there.
     */
    static void handleAddressReply(PacketWriter payload) {

        int machineId = 0;
        int publicAddr = 0;
        int port = 0;

        // One field holder is reused; each readField call overwrites its value before it is read.
        TimedPayload field = new TimedPayload();
        PacketWriter.clearField(field);

        // index 0
        PacketWriter.readField(payload, 0, field);
        sessionId = (int) field.value;

        // index 1
        PacketWriter.readField(payload, 1, field);
        machineId = (int) field.value;
        packetCodec.sourceId = machineId;

        // index 2
        PacketWriter.readField(payload, 2, field);
        publicAddr = (int) field.value;

        // index 3
        PacketWriter.readField(payload, 3, field);
        port = (int) field.value;

        byte[] tmp = new byte[4];
        // The int is written out as four bytes so it can become an IPv4 address; the byte order is
        // whatever BinaryUtil.writeInt uses.
        BinaryUtil.writeInt(publicAddr, tmp, 0);

        try {

            // getByAddress does no name lookup; with a 4-byte array it yields an IPv4 address.
            InetAddress address = Inet4Address.getByAddress(tmp);

            InetSocketAddress saddr = new InetSocketAddress(address, port);

            LongToothHub.connectTo(saddr);

        }
        catch (UnknownHostException e) {
            e.printStackTrace();
        }

    }

    /**
     * After this runs, connectStatus is 1 and packetCodec.targetId is set, which together with
     * sourceId from the address reply lets peer lookups in runTask proceed.
     */
    static void handleLoginReply(PacketWriter payload) {

        TimedPayload field = new TimedPayload();
        PacketWriter.clearField(field);

        // index 0
        PacketWriter.readField(payload, 0, field);
        sessionId = (int) field.value;

        // state
        connectStatus = 1;

        // index 1
        PacketWriter.readField(payload, 1, field);
        packetCodec.targetId = (int) field.value;

        // index 2
        PacketWriter.readField(payload, 2, field);
        // The server-supplied value replaces the machine hash that init computed.
        localId.machineHash = (int) field.value;

        LongToothHub.resetKeepAliveTimer();

        // Listeners learn of activation through the event queue, not by a direct call.
        enqueueEvent(LongToothEvent.EVENT_LONGTOOTH_ACTIVATED, null, localId, null);

    }

    /* ---------------------- getter/setter/finder ---------------------- */

    static String getLocalIdText() {

        // devId stays 0 until init succeeds, so this placeholder means the runtime is not started.
        if (localId.devId == 0) {
            return "0.0.0.0.0";
        }

        return BinaryUtil.formatLongKey(localId);

    }

    static PacketCodec getLocalEndpoint() {
        return packetCodec;
    }

    static LongKey getLocalId() {
        return localId;
    }

    static boolean isLocalId(LongKey key) {
        // Compares the three identity parts rather than the hash, so a hash collision does not
        // make a remote key look local.
        return (localId.devId == key.devId && localId.appId == key.appId && localId.machineHash == key.machineHash);
    }

    static ServiceHandler getServiceEntry(String serviceName) {
        return serviceEntries.get(serviceName);
    }

    static PeerLink getPeer(int peerId) {
        return peers.get(peerId);
    }

    /**
     * Synchronized so concurrent callers cannot create two links for the same hash. An existing
     * link is returned as is and the other arguments are ignored. A new link starts with status 2
     * when both ids are known, otherwise 0, which makes runTask ask the server for it. Its
     * linkState is 2 when an address is given, otherwise 0, which starts direct probing.
     */
    static synchronized PeerLink getOrCreatePeer(LongKey id, int sourceId, int targetId, SocketAddress address) {

        PeerLink link = peers.get(id.hash);
        if (link == null) {

            link = new PeerLink();
            link.id = id;
            link.address = address;
            link.endpoint.sourceId = sourceId;
            link.endpoint.targetId = targetId;

            link.connectTime = BinaryUtil.nowMillis();
            link.status = 0;
            if (sourceId != 0 && targetId != 0) {
                link.status = 2; // OK
            }

            link.lastActiveTime = link.connectTime;
            link.linkState = 0;
            link.retryCount = 0;

            if (address != null) {
                link.linkState = 2;
            }

            peers.put(link.id.hash, link);

            // Each new peer gets its own type-3 task, which runs its lookup and probing on every
            // tick.
            Task ltpTask = new Task();
            ltpTask.type = 3;
            ltpTask.target = link;
            taskQueue.add(ltpTask);

        }

        return link;

    }

    static void initStream(Stream stream, byte[] buffer, int offset, int length, int window) {

        if (length > 0) {

            stream.data = new byte[length];
            BinaryUtil.copyBytes(stream.data, 0, buffer, 30, length);

        }

        // The window is masked to 0 to 255. With 0 the stream is left as it is, 1 to 254 opens a
        // windowed stream with that many slots, and 255 opens datagram mode. For example, a window
        // of -1 becomes 255 and selects datagram mode.
        window = window & 0xFF;

        if (window > 0) {

            stream.closed = false;
            stream.chunkQueue = new LinkedBlockingQueue<Chunk>();

            if (window < 255) {

                stream.mode = LongToothTunnel.LT_STREAM;
                stream.recvWindow = newWindow(0, window);
                newWindow(1, window);

            }
            else {
                stream.mode = LongToothTunnel.LT_DATAGRAM;
            }

        }

    }

    static Stream getStream(int streamId) {
        return streams.get(streamId);
    }

    static Stream removeStream(int streamId) {
        return streams.remove(streamId);
    }

    static TunnelSession getTunnel(int tunnelId) {
        return tunnels.get(tunnelId);
    }

    // called as a tunnel closes: takes it out of the map
    static TunnelSession findTunnel(int tunnelId) {
        return tunnels.remove(tunnelId);
    }

    // ------------------------ creator ----------------------------

    private static int initTunnel(TunnelSession tunnel, byte[] data, int offset, int length, int type, LongToothAttachment attachment) {

        // Returns the window size the tunnel advertises: 8 for stream mode, -1 for datagram mode,
        // 0 otherwise.
        int window = 0;

        tunnel.attachment = attachment;

        if (length > 0) {

            tunnel.initData = new byte[length];
            // Copying starts at index 0 of data; callers in this class pass offset 0.
            BinaryUtil.copyBytes(tunnel.initData, 0, data, 0, length);

        }

        tunnel.closed = false;

        if (type == LongToothTunnel.LT_STREAM) {

            // 11008 is 8 × 1376, eight fragments of the size writeTunnelData uses for datagrams.
            tunnel.sendBuffer = new byte[11008];
            tunnel.sendLength = 0;
            tunnel.sendOffset = 0;

            // Send and ack windows both start at sequence -1 with 8 slots, matching the advertised
            // window of 8.
            tunnel.sendWindow = newWindow(-1, 8);
            tunnel.ackWindow = newWindow(-1, 8);

            window = 8;

        }
        else if (type == LongToothTunnel.LT_DATAGRAM) {

            // -1 masked with 0xFF is 255, the value createStream and initStream read as datagram
            // mode.
            window = -1;

        }
        else {
            // Any other type leaves the tunnel closed and falls back to LT_ARGUMENTS with window
            // 0.
            tunnel.closed = true;
            type = LongToothTunnel.LT_ARGUMENTS;
        }

        tunnel.mode = type;
        tunnel.window = window;

        return window;

    }

    /* ----------------------------------- core functions --------------------------- */

    /**
     * tick routine; returns 1 when the task may be removed from the queue
     */
    private static int runTask(Task task) {

        // 0 keeps the task in the queue and 1 tells tick to remove it.
        int output = 0;

        if (task.type == 1) {

            TunnelSession tunnel = (TunnelSession) task.target;

            // A closed tunnel lingers one second after its last write. A tunnel that never wrote
            // keeps lastWrite 0, so it goes on the next tick.
            if (tunnel.state == 100 && now - tunnel.lastWrite > 1000) {

                return 1;

            }

            PeerLink peer = tunnel.peer;
            int type = tunnel.type;

            // Type 7 tunnels only revive a peer marked not found; their own state never advances,
            // and the task stays until the tunnel reaches state 100.
            if (type == 7) {

                if (peer.linkState == -1) {
                    setPeerState(peer, 0);
                }

                // end current task
                return 0;

            }

            // lastActive is stamped by setTunnelState, so this is the time spent in the current
            // state.
            long elapsed = now - tunnel.lastActive;

            if (tunnel.state == 1) {

                if (peer.linkState == -1) {
                    setPeerState(peer, 0);
                }

                // After the reset above, linkState is no longer -1 on this thread, so state 1
                // moves to 3 on its first tick.
                if (peer.linkState != -1) {
                    setTunnelState(tunnel, 3);
                }

            }
            else if (tunnel.state == 3) {

                // State 3 waits for direct probing: if the peer was not found it goes to 5, the
                // server-routed path; if it was found it goes to 4 and sends straight to the
                // peer's address.
                if (peer.linkState == -1) {
                    setTunnelState(tunnel, 5);
                }
                else if (peer.linkState == 2) {

                    setTunnelState(tunnel, 4);

                    // Type 0 tunnels are outgoing requests, created by connect, and carry the
                    // service name; other types answer with a response.
                    if (type == 0) {

                        PacketCodec.sendMessage(null, packetSender, peer.id, peer.endpoint, localId, packetCodec, tunnel.tunnelId, tunnel.serviceName, tunnel.initData, tunnel.window, tunnel.mode, peer.address);

                    }
                    else {

                        PacketCodec.sendResponse(null, packetSender, peer.endpoint, packetCodec, tunnel.tunnelId, 0, tunnel.initData, tunnel.window, peer.address);

                    }

                }

            }
            else if (tunnel.state == 4) {

                int timeout = 0;
                // State 4 waits for a reply that arrives outside this method. It waits 200 ms when
                // the server already knows the peer (status 2) and 1000 ms otherwise, then falls
                // back to state 5.
                if (peer.status == 2) {
                    timeout = 200;
                }
                else {
                    timeout = 1000;
                }

                if (elapsed > timeout) {

                    setTunnelState(tunnel, 5);

                }

            }
            else if (tunnel.state == 5) {

                // Once the server lookup succeeds the message is sent again with a null address,
                // leaving the destination to packetSender, and the tunnel waits in state 6.
                if (peer.status == 2) {

                    setTunnelState(tunnel, 6);

                    if (type == 0) {

                        PacketCodec.sendMessage(null, packetSender, peer.id, peer.endpoint, localId, packetCodec, tunnel.tunnelId, tunnel.serviceName, tunnel.initData, tunnel.window, tunnel.mode, null);

                    }
                    else {

                        PacketCodec.sendResponse(null, packetSender, peer.endpoint, packetCodec, tunnel.tunnelId, 0, tunnel.initData, tunnel.window, null);

                    }

                }
                else if (peer.status == -1) {

                    // Type 0 tunnels also own a stream, so both are closed and the stream's
                    // attachment is reported.
                    if (type == 0) {
                        closeStreamAndTunnel(tunnel.tunnelId, tunnel.streamId, LongToothEvent.EVENT_LONGTOOTH_UNREACHABLE);
                    }
                    else {
                        closeTunnel(tunnel.tunnelId, LongToothEvent.EVENT_LONGTOOTH_UNREACHABLE);
                    }

                }

            }
            else if (tunnel.state == 6) {

                // In state 6 the tunnel is closed with a timeout event after 30 s in that state.
                if (elapsed > 30000) {

                    if (type == 0) {
                        closeStreamAndTunnel(tunnel.tunnelId, tunnel.streamId, LongToothEvent.EVENT_LONGTOOTH_TIMEOUT);
                    }
                    else {
                        closeTunnel(tunnel.tunnelId, LongToothEvent.EVENT_LONGTOOTH_TIMEOUT);
                    }

                }

            }

        }
        else if (task.type == 2) {

            Stream stream = (Stream) task.target;

            // Open streams keep their task. Closed ones are removed one second after
            // sendStreamClose stamped lastCloseTime.
            if (stream.state == 100) {

                if (now - stream.lastCloseTime > 1000) {
                    output = 1;
                }

                return output;

            }

        }
        else if (task.type == 3) {

            // A peer task runs two separate machines: status is the server lookup, timed by
            // connectTime, and linkState is direct probing, timed by lastActiveTime.
            PeerLink peer = (PeerLink) task.target;

            // deviceInfo is only set by init, which supplies the local addresses and the log used
            // below.
            DeviceInfo info = LongToothCore.deviceInfo;

            // Without both local ids no lookup can be sent, so the peer is marked not found for
            // now.
            if (packetCodec.sourceId == 0 || packetCodec.targetId == 0) {
                setPeerPhase(peer, -1);
            }
            // a peer not found is looked up again a second later, so that waiting tunnels see it
            else if (peer.status == 0 || peer.status == -1 && now - peer.connectTime > 1000) {

                // && binds tighter than ||, so this runs at once for status 0, or for status -1
                // once connectTime is over 1000 ms old; setPeerPhase then restarts that clock at
                // status 1.
                setPeerPhase(peer, 1);

                PacketCodec source = new PacketCodec();
                source.sourceId = packetCodec.sourceId;

                // 33-byte lookup: the 21-byte header followed by the wanted peer's 12-byte long
                // key at offset 21.
                byte[] networkBytes = PacketCodec.buildHeader(33, source, packetCodec, 0, (byte) 2, (byte) 2, (byte) 1);
                BinaryUtil.writeLongKey(peer.id, networkBytes, 21);

                packetSender.send(null, 0, networkBytes, 0, 33, null);

            }
            else if (peer.status == 1) {

                long elapsed = now - peer.connectTime;
                // A lookup unanswered for 30 s is marked -1, which the branch above retries a
                // second later.
                if (elapsed > 30000) {

                    setPeerPhase(peer, -1);

                }

            }

            long elapsed = now - peer.lastActiveTime;

            // linkState 0 moves to 1 and pings, either the known address once or ports 30500 to
            // 30599 on each local address; with two local addresses that is 200 pings.
            if (peer.linkState == 0) {

                setPeerState(peer, 1);

                if (peer.address != null) {

                    PacketCodec.sendPing(null, packetSender, peer.id, BinaryUtil.nowMillis(), peer.id.hash, (byte) 2, peer.address);

                    info.log(String.format("%d LTPEER_LTP_INIT.LTPEER_LTP_FINDING", BinaryUtil.nowMillis()));

                }
                else {

                    // no known address: probe ports 30500..30599 on every local address
                    List<InetAddress> addrs = info.getLocalAddresses();

                    for (InetAddress ia : addrs) {

                        for (int i = 0; i < 100; i++) {

                            try {

                                SocketAddress saddr = new InetSocketAddress(ia, 30500 + i);

                                PacketCodec.sendPing(null, packetSender, peer.id, BinaryUtil.nowMillis(), peer.id.hash, (byte) 2, saddr);

                                info.log(String.format("%d LTPEER_LTP_INIT.LTPEER_LTP_FINDING", BinaryUtil.nowMillis()));

                            }
                            catch (Exception e) {

                                // A failure for one address and port is printed and the scan
                                // continues with the next port.
                                e.printStackTrace();

                            }

                        }

                    }

                }

            }
            else if (peer.linkState == 1) {

                // With no reply 50 ms after the pings, linkState goes back to 0 so the next tick
                // pings again. This repeats up to 5 times when the server knows the peer, or 20
                // otherwise, before the peer is marked not found.
                if (elapsed > 50) {

                    if (peer.retryCount < (peer.status == 2 ? 5 : 20)) {

                        setPeerState(peer, 0);
                        peer.retryCount += 1;

                        info.log(String.format("%d LTPEER_LTP_FINDING.LTPEER_LTP_INIT", BinaryUtil.nowMillis()));

                    }
                    else {

                        setPeerState(peer, -1);
                        peer.retryCount = 0;
                        // Dropping the address makes the next probing round scan ports instead of
                        // reusing a stale address.
                        peer.address = null;

                        info.log(String.format("%d LTPEER_LTP_FINDING.LTPEER_LTP_NOT_FOUND", BinaryUtil.nowMillis()));

                    }

                }

            }
            else if (peer.linkState == 2) {

                // A found peer is probed again after 3 s in that state, so its address stays
                // current.
                if (elapsed > 3000) {

                    setPeerState(peer, 0);

                    info.log(String.format("%d LTPEER_LTP_FOUND.LTPEER_LTP_INIT", BinaryUtil.nowMillis()));

                }

            }

        }

        return output;

    }

    /**
     * Allocates count slots of 1452 bytes each (8 slots take 11616 bytes). Slot length -1 means
     * empty, which is what readStream checks when it reports missing slots.
     */
    private static LongToothSendState newWindow(int sequence, int count) {

        LongToothSendState window = new LongToothSendState();

        window.sequence = sequence;
        window.count = count;
        window.received = 0;

        window.chunks = new byte[count][1452];
        window.lengths = new int[count];

        for (int i = 0; i < count; i++) {
            window.lengths[i] = -1;
        }

        window.end = -1;
        window.total = 0;

        return window;

    }

    /**
     * Registers the stream and its type-2 task before opening it. The stream starts closed with no
     * queue, and only a non-zero window opens it, by the same rule as initStream. connect passes
     * window 0, so its stream stays closed and readStreamData returns -1 until something opens it.
     */
    static Stream createStream(int streamId, int handleStreamId, int tunnelId, int state, PeerLink peer, ServiceHandler handler, byte[] buffer, int offset, int length, int window, LongToothAttachment attachment) {

        Stream stream = new Stream();

        stream.streamId = streamId;
        stream.tunnelHandle.streamId = handleStreamId;
        stream.tunnelHandle.tunnelId = tunnelId;
        stream.state = state;
        stream.peer = peer;
        stream.handler = handler;

        if (length > 0) {

            stream.data = new byte[length];
            // Unlike initStream, the copy here honours the given offset.
            BinaryUtil.copyBytes(stream.data, 0, buffer, offset, length);

        }

        stream.chunk = null;
        stream.chunkQueue = null;
        stream.recvWindow = null;
        stream.lastCloseTime = 0;
        stream.closed = true;
        stream.attachment = attachment;
        stream.mode = 0;

        streams.put(stream.streamId, stream);

        Task task = new Task();
        task.type = 2;
        task.target = stream;
        taskQueue.add(task);

        window = window & 0xFF;

        if (window > 0) {

            stream.closed = false;
            stream.chunkQueue = new LinkedBlockingQueue<Chunk>();

            if (window < 255) {

                stream.mode = LongToothTunnel.LT_STREAM;
                stream.recvWindow = newWindow(0, window);
                newWindow(1, window);

            }
            else {

                stream.mode = LongToothTunnel.LT_DATAGRAM;

            }

        }

        return stream;

    }

    /**
     * Registers the tunnel with state 0, which runTask does not act on, so its task idles until a
     * caller sets state 1, as connect and sendTunnelData do.
     */
    static TunnelSession createTunnel(int tunnelId, int streamId, int type, PeerLink peer, String serviceName) {

        TunnelSession tunnel = new TunnelSession();

        tunnel.tunnelId = tunnelId;
        tunnel.streamId = streamId;
        tunnel.peer = peer;
        tunnel.serviceName = serviceName;
        tunnel.type = type;
        tunnel.initData = null;
        tunnel.state = 0;
        tunnel.lastActive = BinaryUtil.nowMillis();
        tunnel.mode = 0;
        tunnel.window = 0;
        tunnel.sendBuffer = null;
        tunnel.sendLength = -1;
        tunnel.closed = true;
        tunnel.sendOffset = -1;
        tunnel.sendWindow = null;
        tunnel.ackWindow = null;
        tunnel.lastWrite = 0;
        tunnel.attachment = null;

        tunnels.put(tunnel.tunnelId, tunnel);

        Task task = new Task();
        task.type = 1;
        task.target = tunnel;
        taskQueue.add(task);

        return tunnel;

    }

    /* ----------------------------- schedule --------------------- */

    private static int readStream(Stream stream, byte[] buffer, int idx, int needLength) {

        int gotLength = 0;

        // Invalid arguments close the stream and report end of stream.
        if (needLength < 0 || buffer == null || idx < 0) {

            sendStreamClose(stream);

            return -1;

        }

        int remainLength = 0;

        // -------------------------- stream.chunk -----------------------------------

        Chunk chunk = stream.chunk;
        // Bytes left over from an earlier call are consumed before the queue is polled; a chunk
        // larger than the request keeps its advanced offset.
        if (chunk != null) {

            byte[] chunkData = chunk.data;
            int chunkStart = chunk.offset;
            remainLength = chunk.length - chunk.offset;

            // ----------------------- remainLength bigger than needLength ------------------

            if (remainLength > needLength) {

                BinaryUtil.copyBytes(buffer, idx, chunkData, chunkStart, needLength);
                chunk.offset += needLength;
                gotLength = needLength;

                return gotLength;

            }

            BinaryUtil.copyBytes(buffer, idx, chunkData, chunkStart, remainLength);
            stream.chunk = null;
            gotLength = remainLength;

        }

        // Queue
        LinkedBlockingQueue<Chunk> chunkQueue = stream.chunkQueue;

        // The local reference stays non-null, so this loop only ends by returning.
        while (chunkQueue != null) {

            try {
                // Waits at most one second per chunk, so a reader never blocks for long without
                // sending a gap report.
                chunk = stream.chunkQueue.poll(1, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
                chunk = null;
            }

            if (chunk == null) {

                // nothing arrived: report which window slots are still missing

                PeerLink peer = stream.peer;
                LongToothSendState window = stream.recvWindow;
                int count = stream.recvWindow.count;
                // Marks each slot still empty with 1; for example, lengths [100, -1, -1, 50] give
                // the mask [0, 1, 1, 0].
                byte[] mask = new byte[count];

                for (int i = 0; i < count; i++) {

                    if (window.lengths[i] == -1) {
                        mask[i] = 1;
                    }
                    else {
                        mask[i] = 0; // have
                    }

                }

                PacketCodec.sendDatagram(null, packetSender, peer.endpoint, packetCodec, stream.streamId, window.sequence, mask, count, peer.address);

                // Returns whatever was copied so far, possibly 0, after asking the peer for the
                // missing slots.
                return gotLength;

            }

            // A chunk of length -1 marks end of stream; bytes already copied are still returned.
            if (chunk.length == -1) {

                sendStreamClose(stream);

                return gotLength;

            }

            // ----------------------- prepare chunkData ---------------------------

            byte[] chunkData = chunk.data;
            int chunkStart = chunk.offset;
            remainLength = chunk.length - chunk.offset;
            int neededLength = needLength - gotLength;

            // ----------------------- remainLength bigger than needLength ---------------------------

            if (remainLength > neededLength) {

                BinaryUtil.copyBytes(buffer, idx + gotLength, chunkData, chunkStart, neededLength);
                chunk.offset += neededLength;
                stream.chunk = chunk;
                gotLength = needLength;
                return gotLength;

            }

            // The whole chunk fits, so it is copied and the loop polls for the next one.
            BinaryUtil.copyBytes(buffer, idx + gotLength, chunkData, 0, remainLength);
            gotLength += remainLength;

        }

        // Reached only when the stream has no chunk queue.
        return -1;

    }

    /**
     * Datagram read: each call takes at most one chunk. A chunk longer than needLength is cut, so
     * with 1500 bytes and needLength 1024 the last 476 bytes are lost. It returns 0 when nothing
     * arrives within a second and -1 at end of stream or when there is no queue.
     */
    private static int pollStream(Stream stream, byte[] buffer, int idx, int needLength) {

        int gotLength = -1;

        if (needLength < 0 || buffer == null) {

            sendStreamClose(stream);

            return gotLength;

        }

        if (stream.chunkQueue != null) {

            Chunk chunk = null;
            try {
                chunk = stream.chunkQueue.poll(1, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (chunk != null) {

                if (chunk.length > 0) {

                    byte[] chunkData = chunk.data;

                    if (chunk.length > needLength) {
                        gotLength = needLength;
                    }
                    else {
                        gotLength = chunk.length;
                    }

                    // The copy starts at index 0; unlike readStream, the chunk's offset is not
                    // used.
                    BinaryUtil.copyBytes(buffer, idx, chunkData, 0, gotLength);

                }
                else {

                    // A chunk of length 0 or less is the end marker, so the stream is closed.
                    sendStreamClose(stream);

                    gotLength = -1;

                }

            }
            else {
                gotLength = 0;
            }

        }

        return gotLength;

    }

    static int readStreamData(LongToothTunnelHandle handle, byte[] buffer, int idx, int needLength) {

        if (streams == null) {

            return -1;

        }

        // Looked up by the handle's streamId; a closed or unknown stream reads as -1, and so does
        // mode 0.
        Stream stream = streams.get(handle.streamId);
        if (stream == null || stream.closed) {

            return -1;

        }

        // ------------------------- QUEUE -----------------------------------

        if (stream.mode == LongToothTunnel.LT_DATAGRAM) {

            return pollStream(stream, buffer, idx, needLength);

        }

        // ----------------------------- WINDOW --------------------------

        if (stream.mode == LongToothTunnel.LT_STREAM) {

            return readStream(stream, buffer, idx, needLength);

        }

        return -1;

    }

    /* ----------------------------- send --------------------- */

    private static int bufferTunnelData(TunnelSession session, byte[] data, int offset, int length) {

        int sentLength = 0;

        // Returns 0 rather than -1 when the tunnel is the wrong type or not started, so a caller
        // can retry.
        if (session.type != 0 && session.type != 1 || session.state <= 0) {

            return 0;

        }

        // The lock guards sendBuffer and sendLength against other threads that read or drain them.
        session.lock.lock();

        if (session.closed) {

            session.lock.unlock();

            return -1;

        }

        if (length > 0 && data != null) {

            // Copies as much as fits; for example, with sendLength 10000 and length 2000, room is
            // 1008 and 1008 is returned.
            int room = 11008 - session.sendLength;

            if (room > 0) {

                if (room > length) {

                    BinaryUtil.copyBytes(session.sendBuffer, session.sendLength, data, offset, length);
                    session.sendLength += length;

                    sentLength = length;

                }
                else {

                    BinaryUtil.copyBytes(session.sendBuffer, session.sendLength, data, offset, room);
                    session.sendLength += room;

                    sentLength = room;

                }

            }
            else {

                // buffer full: wait up to one second for room
                long timeout = TimeUnit.SECONDS.toNanos(1);
                try {
                    // awaitNanos releases the lock while waiting, so whoever drains the buffer can
                    // signal condition; the room is then checked once more and 0 is returned if it
                    // is still full.
                    session.condition.awaitNanos(timeout);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }

                room = 11008 - session.sendLength;

                if (room > 0) {

                    if (room > length) {

                        BinaryUtil.copyBytes(session.sendBuffer, session.sendLength, data, offset, length);
                        session.sendLength += length;

                        sentLength = length;

                    }
                    else {

                        BinaryUtil.copyBytes(session.sendBuffer, session.sendLength, data, offset, room);
                        session.sendLength += room;

                        sentLength = room;

                    }

                }
                else {

                    sentLength = 0;

                }

            }

            // lastWrite drives runTask's one-second linger after the tunnel is closed.
            session.lastWrite = BinaryUtil.nowMillis();

        }
        else if (length < 0) {

            // A negative length is the close request for a stream tunnel.
            session.closed = true;
            sentLength = -1;

        }
        else {

            sentLength = 0;

        }

        session.lock.unlock();

        return sentLength;

    }

    static int writeTunnelData(LongToothTunnelHandle handle, byte[] buffer, int offset, int count) {

        int length = -1;
        if (tunnels == null) {
            return length;
        }

        int tunnelId = handle.tunnelId;

        TunnelSession session = tunnels.get(tunnelId);
        if (session == null || session.closed) {
            return length;
        }

        if (session.mode == LongToothTunnel.LT_STREAM) {

            return bufferTunnelData(session, buffer, offset, count);

        }

        if (session.mode == LongToothTunnel.LT_DATAGRAM) {

            // States below 7 return 0 without sending anything.
            if (session.state < 7) {
                return 0;
            }

            PeerLink peer = session.peer;

            // An empty or null write sends an empty control packet to the peer, removes the tunnel
            // and marks it state 100 so its task is dropped.
            if (count <= 0 || buffer == null) {

                PacketCodec.sendControl(null, packetSender, peer.endpoint, packetCodec, session.tunnelId, null, 0, 0, peer.address);

                session.closed = true;
                findTunnel(session.tunnelId);

                session.lock.lock();

                session.closed = true;
                setTunnelState(session, 100);

                session.lock.unlock();

                return -1;

            }

            int offset2 = 0;
            int remainCount = count;

            // big packet fragment
            while (remainCount > 1376) {

                PacketCodec.sendControl(null, packetSender, peer.endpoint, packetCodec, session.tunnelId, buffer, offset + offset2, 1376, peer.address);

                remainCount -= 1376;
                offset2 += 1376;

            }

            if (remainCount > 0) {

                PacketCodec.sendControl(null, packetSender, peer.endpoint, packetCodec, session.tunnelId, buffer, offset + offset2, remainCount, peer.address);

            }

            length = offset2 + remainCount;

        }

        return length;

    }

    /* ----------------------------- getter/setter --------------------- */

    private static void setTunnelState(TunnelSession session, int state) {

        // Stamps lastActive, which runTask uses as the start of each tunnel state's timeout.
        session.lastActive = BinaryUtil.nowMillis();
        session.state = state;

    }

    private static void setPeerPhase(PeerLink peer, int status) {

        // connectTime times the server lookup phase in runTask.
        peer.connectTime = BinaryUtil.nowMillis();
        peer.status = status;

    }

    private static void setPeerState(PeerLink peer, int linkState) {

        // lastActiveTime times the probing rounds in runTask: 50 ms, 3 s and the retry counting.
        peer.lastActiveTime = BinaryUtil.nowMillis();
        peer.linkState = linkState;

    }

    /**
     * Removes the tunnel first, so a second close finds nothing and sends no second event. State
     * 100 lets its task drop it after a second.
     */
    private static void closeTunnel(int tunnelId, int eventId) {

        TunnelSession session = findTunnel(tunnelId);
        if (session != null) {

            enqueueEvent(eventId, session.attachment, session.peer.id, null);
            session.state = 100;

        }

    }

    private static void sendStreamClose(Stream stream) {

        // Taken out of the map first so readers see the stream as gone, then marked 100 so its
        // task is removed a second after lastCloseTime.
        removeStream(stream.streamId);

        // ----------------------- close ------------------------

        stream.state = 100;
        stream.lastCloseTime = BinaryUtil.nowMillis();
        stream.closed = true;

        // The close notice is a 21-byte header with type bytes 8, 1, 1, sent to the peer's
        // address.
        byte[] buffer = PacketCodec.buildHeader(21, stream.peer.endpoint, packetCodec, stream.streamId, (byte) 8, (byte) 1, (byte) 1);

        packetSender.send(null, 0, buffer, 0, 21, stream.peer.address);

    }

    /* ----------------------------- BUSINESS ----------------------------- */

    static void closeStreamAndTunnel(int tunnelId, int streamId, int eventId) {

        // The event comes from the stream only, so if the stream is already gone the tunnel is
        // closed without an event.
        Stream stream = removeStream(streamId);
        if (stream != null) {

            enqueueEvent(eventId, stream.attachment, stream.peer.id, null);
            stream.state = 100;

        }

        TunnelSession tunnel = findTunnel(tunnelId);
        if (tunnel != null) {
            tunnel.state = 100;
        }

    }

    static void enqueueEvent(int eventId, LongToothAttachment attachment, LongKey peerKey, byte[] data) {

        EventMessage msg = new EventMessage();
        msg.key = peerKey;
        // text is left null; EventDispatcher formats the peer key into text when it delivers the
        // event.
        msg.text = null;
        msg.data = data;
        msg.attachment = attachment;
        msg.eventType = eventId;

        eventQueue.add(msg);

    }

    static void tick(long timestamp) {

        now = timestamp;

        // The iterator of ConcurrentLinkedQueue is weakly consistent: tasks added during this pass
        // may or may not be visited, and remove is supported while iterating.
        Iterator<Task> iter = taskQueue.iterator();

        while (iter.hasNext()) {

            Task task = iter.next();

            if (runTask(task) == 1) {
                iter.remove();
            }

        }

    }

    /**
     * Callable only after init has set deviceInfo.
     */
    static void log(String text) {

        deviceInfo.log(text);

    }

    static int init(int devId, int appId, String appKey, DeviceInfo info, LongToothEventHandler handler) {

        // Rejects a null handler and also a second init while a handler is set; both cases print
        // the same message.
        if (handler == null || eventHandler != null) {

            System.out.println("lt_event_handler is null");

            return -1;

        }

        String machineId = info.getMachineId();

        if (devId == 0) {
            System.out.println("devid is 0");
        }
        if (appId == 0) {
            System.out.println("appid is 0");
        }
        if (appKey == null) {
            System.out.println("appkey is null");
        }
        if (machineId == null) {
            System.out.println("machineid is null");
        }

        if (localId.devId != 0) {

            log("_ltid.devId is " + localId.devId);

        }

        // Every check above only prints; this single test turns any failure, or an already set
        // local id, into -1.
        if (devId == 0 || appId == 0 || appKey == null || machineId == null || localId.devId != 0) {

            return -1;

        }

        int length = machineId.length();

        if (length <= 7) {
            System.out.println("machineid.length<=7, [" + machineId + "]");
            return -1;
        }

        // String.hashCode depends only on the characters, so the same machine id always yields the
        // same hash and localKey; a hash of 0 is refused.
        int machineHash = machineId.hashCode();
        if (machineHash == 0 || length <= 0) {
            return -1;
        }

        // The int hash is widened to long with its sign, and the result becomes the secret mixed
        // into each digest.
        localKey = machineHash;

        localId.devId = devId;
        localId.appId = appId;
        localId.machineHash = machineHash;
        // The hash is computed after all three parts are set, because peers are keyed by it.
        localId.hash = BinaryUtil.hashLongKey(localId);

        eventHandler = handler;

        deviceInfo = info;

        // Identity, handler and deviceInfo are all set before the hub routines and the threads
        // start, since those read them.
        LongToothHub.startRoutines();

        Thread thread = new Thread(new ClockPump(), "#6");
        thread.start();

        thread = new Thread(new EventDispatcher(), "#7");
        thread.start();

        // STARTED is queued after the dispatcher thread exists, and the handler is already set, so
        // the event is not dropped.
        enqueueEvent(LongToothEvent.EVENT_LONGTOOTH_STARTED, null, localId, null);

        return 0;

    }

    /**
     * registers a service handler; a null handler unregisters the name
     */
    static void registerService(String serviceName, LongToothServiceRequestHandler serviceHandler) {

        // A null handler only unregisters: an existing name is removed and nothing is added.
        if (serviceName == null || serviceHandler == null) {

            if (serviceHandler == null && serviceEntries.containsKey(serviceName)) {
                serviceEntries.remove(serviceName);
            }

            return;

        }

        if (serviceEntries.containsKey(serviceName)) {
            serviceEntries.remove(serviceName);
        }

        ServiceRequestHandler service = new ServiceRequestHandler(serviceName, serviceHandler);

        // The map key is taken from the wrapper's getName, so the entry is found under the
        // registered name.
        serviceEntries.put(service.getName(), service);

    }

    static LongToothServiceRequestHandler getServiceHandler(String serviceName) {

        if (serviceName != null) {

            // The cast holds because registerService is the only place in this class that adds
            // entries, and it adds ServiceRequestHandler objects.
            ServiceRequestHandler handler = (ServiceRequestHandler) serviceEntries.get(serviceName);
            if (handler != null) {
                return handler.getHandler();
            }

        }

        return null;

    }

    static LongToothTunnel connect(String longKey, String functionName, int type, byte[] data, int len, LongToothAttachment attachment, LongToothServiceResponseHandler handler) {

        if (peers == null || longKey == null || functionName == null || handler == null) {
            return null;
        }

        // All three key parts must be non-zero, or no tunnel is created.
        LongKey id = BinaryUtil.parseLongKey(longKey);
        if (id.devId == 0 || id.appId == 0 || id.machineHash == 0) {
            return null;
        }

        // A peer created here has no ids and no address, so its task starts both the server lookup
        // and direct probing.
        PeerLink peer = getOrCreatePeer(id, 0, 0, null);

        int tunnelId = BinaryUtil.nextRandomInt();
        // The stream id is the negated tunnel id, so a tunnel id of 12345 pairs with stream
        // -12345.
        int streamId = -tunnelId;
        TunnelSession tunnel = createTunnel(tunnelId, streamId, 0, peer, functionName);

        initTunnel(tunnel, data, 0, len, type, attachment);

        tunnel.lastActive = BinaryUtil.nowMillis();
        // Moving to state 1 is what lets runTask start sending this request.
        tunnel.state = 1;

        // The stream gets window 0, so it stays closed, and holds the response handler for this
        // request.
        Stream stream = createStream(streamId, streamId, tunnelId, 1, peer, new ServiceResponseHandler(functionName, handler), null, 0, 0, 0, attachment);

        // The returned handle carries both the stream id and the tunnel id.
        return stream.tunnelHandle;

    }

    static int sendTunnelData(LongToothTunnel tunnelHandle, int type, byte[] data, int len, LongToothAttachment attachment) {

        if (!(tunnelHandle instanceof LongToothTunnelHandle)) {
            return -1;
        }

        LongToothTunnelHandle handle = (LongToothTunnelHandle) tunnelHandle;

        int tunnelId = handle.tunnelId;
        TunnelSession session = tunnels.get(tunnelId);
        // Only type 1 tunnels that have not started (state 0) can be answered; anything else
        // returns -1.
        if (session == null || session.type != 1 || session.state != 0) {
            return -1;
        }

        initTunnel(session, data, 0, len, type, attachment);

        session.lastActive = BinaryUtil.nowMillis();
        // State 1 lets runTask send the response on the next tick.
        session.state = 1;

        return 0;

    }

    /**
     * sends the payload to ports 30500..30599 on every local address, at most once per second
     */
    static int broadcastQuery(String targetKey, byte[] buffer, int len) {

        int length = targetKey != null ? targetKey.length() : 0;

        long tmpTime = BinaryUtil.nowMillis();

        // No handler means init has not succeeded, so deviceInfo is not available.
        if (eventHandler == null) {
            return -1;
        }

        // The key must be non-empty, the payload 1024 bytes or less, and more than 1000 ms must
        // have passed since the last accepted scan.
        if (targetKey == null || length <= 0 || len > 1024 || tmpTime - lastScanTime <= 1000) {
            return -1;
        }

        lastScanTime = tmpTime;

        try {

            List<InetAddress> localAddr = deviceInfo.getLocalAddresses();

            for (InetAddress addr : localAddr) {

                for (int i = 0; i <= 99; i++) {

                    SocketAddress socAddr = new InetSocketAddress(addr, 30500 + i);

                    int srcId = BinaryUtil.hashBytes(targetKey.getBytes(), 0, length);
                    PacketCodec codec = new PacketCodec();
                    // Each packet is 33 + len bytes: the header, the local long key at offset 21
                    // and the payload from offset 33; a 100-byte payload gives 133-byte packets.
                    byte[] networkBytes = PacketCodec.buildHeader(33 + len, codec, codec, srcId, (byte) 9, (byte) 4, (byte) 1); // 21 + 12
                    BinaryUtil.writeLongKey(localId, networkBytes, 21); // src - longkey

                    BinaryUtil.copyBytes(networkBytes, 33, buffer, 0, len);

                    packetSender.send(null, 0, networkBytes, 0, 33 + len, socAddr);

                }

            }

            return 0;

        }
        catch (Exception e) {
            // Any exception stops the remaining sends and the call returns -1, although
            // lastScanTime was already updated.
            e.printStackTrace();
        }

        return -1;

    }

    static LongToothTunnel parseTunnel(String tunnel) {

        // Two hex characters make one byte; an odd last character is dropped by the integer
        // division.
        byte[] bytes = new byte[tunnel.length() / 2];
        BinaryUtil.hexToBytes(tunnel, bytes);

        LongToothTunnelHandle handle = new LongToothTunnelHandle();
        // streamId is read at byte 1 and tunnelId at byte 5; byte 0 is not read.
        handle.streamId = BinaryUtil.readInt(bytes, 1);
        handle.tunnelId = BinaryUtil.readInt(bytes, 5);

        return handle;

    }

    /* -- -- -- - Event - -- -- -- */

    final static class EventDispatcher implements Runnable {

        /**
         * Nothing shown sets this to anything but 1, so the loop keeps running.
         */
        private int running = 1;

        @Override
        public final void run() {

            while (running == 1) {

                try {

                    // take blocks until an event is queued.
                    EventMessage msg = LongToothCore.eventQueue.take();
                    if (msg == null || LongToothCore.eventHandler == null) {
                        continue;
                    }

                    String text = BinaryUtil.formatLongKey(msg.key);

                    // The handler receives the formatted key as text and null in the third
                    // position.
                    LongToothCore.eventHandler.handleEvent(msg.eventType, text, null, msg.data, msg.attachment);

                }
                catch (Exception e) {

                    // An exception from the handler is printed and the loop keeps delivering later
                    // events.
                    e.printStackTrace();

                }

            }

            running = -1;

        }

    }

    final static class ClockPump implements Runnable {

        private int running = 1;

        @Override
        public final void run() {

            while (running == 1) {

                long timestamp = BinaryUtil.nowMillis();
                // Each tick runs every task, so the 50 ms, 200 ms, 1 s, 3 s and 30 s timers in
                // runTask resolve to about the tick spacing.
                LongToothCore.tick(timestamp);

                try {

                    // Sleeps about 1 ms between ticks; the real spacing also includes the time
                    // each tick takes.
                    Thread.sleep(1);

                }
                catch (InterruptedException e) {

                    e.printStackTrace();

                }

            }

            running = -1;

        }

    }

}

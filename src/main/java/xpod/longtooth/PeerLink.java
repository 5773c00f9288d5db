package xpod.longtooth;

import java.net.SocketAddress;

final class PeerLink {
	LongKey id;
	PacketCodec stats = new PacketCodec();
	int status;
	long connectTime;
	int linkState;
	long lastActiveTime;
	int retryCount;
	SocketAddress address;
}

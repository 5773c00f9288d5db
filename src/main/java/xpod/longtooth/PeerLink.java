/*
 * Per-peer link state that PacketHandler fills in: endpoint, status, address, and timing and retry
 * values.
 */
package xpod.longtooth;

import java.net.SocketAddress;

final class PeerLink {
	LongKey id;
	PacketCodec endpoint = new PacketCodec();
	int status;
	long connectTime;
	int linkState;
	long lastActiveTime;
	int retryCount;
	SocketAddress address;
}

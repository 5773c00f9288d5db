package xpod.longtooth;

import java.net.SocketAddress;

interface PacketSender {
	void send(PacketSender sender, int mode,
			byte[] buffer, int offset, int len,
			SocketAddress target);
}

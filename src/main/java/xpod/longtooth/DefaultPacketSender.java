package xpod.longtooth;

import java.net.SocketAddress;

final class DefaultPacketSender implements PacketSender {

	public void send(PacketSender sender, int mode,
			byte[] buffer, int offset, int len,
			SocketAddress target) {
		LongToothHub.enqueuePacket(mode, buffer, offset, len, target);
	}
}

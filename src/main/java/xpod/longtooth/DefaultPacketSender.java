/*
 * Passes every outgoing packet to the hub's send queue and ignores the from argument.
 */
package xpod.longtooth;

import java.net.SocketAddress;

final class DefaultPacketSender implements PacketSender {

	public void send(PacketSender from, int priority,
			byte[] buffer, int offset, int len,
			SocketAddress target) {
		LongToothHub.enqueuePacket(priority, buffer, offset, len, target);
	}
}

/*
 * Sends a byte range at a given priority to a socket address.
 */
package xpod.longtooth;

import java.net.SocketAddress;

interface PacketSender {
	void send(PacketSender from, int priority,
			byte[] buffer, int offset, int len,
			SocketAddress target);
}

package xpod.longtooth;

import java.net.SocketAddress;

/**
 * A frame or a piece of stream data with the address it came from or goes to. A length of -1
 * marks the end of a stream.
 */
final class Chunk {
	byte[] data;
	int offset;
	int length;
	SocketAddress address;
}

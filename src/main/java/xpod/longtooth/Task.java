package xpod.longtooth;

/**
 * A unit of work for LongToothCore.tick: type 1 a TunnelSession, 2 a Stream, 3 a PeerLink.
 */
final class Task {
	int type;
	Object target;
}

package xpod.longtooth;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The receiving end of a service call: the asking side (state 1) reads the reply, the serving
 * side (state 0) the request. State 100 is closed. Mode 1 reads window by window through
 * recvWindow, mode 2 takes datagrams as they come.
 */
final class Stream {
	int streamId;
	final LongToothTunnelHandle tunnelHandle = new LongToothTunnelHandle();
	int state;
	int mode;
	boolean closed;
	PeerLink peer;
	ServiceHandler handler;
	LongToothAttachment attachment;
	byte[] data;
	Chunk chunk;
	LinkedBlockingQueue<Chunk> chunkQueue;
	LongToothSendState recvWindow;
	long lastCloseTime;
	int resultCode;
	int progress;
	long finishTime;
}

package xpod.longtooth;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The sending end of a service call: type 0 asks, type 1 serves. Mode 0 sends its arguments in
 * one message, 1 streams sendBuffer out window by window, 2 sends datagrams. State 7 is an
 * acknowledged stream, 100 closed.
 */
final class TunnelSession {
	int tunnelId;
	int streamId;
	int type;
	int mode;
	int state;
	boolean closed;
	PeerLink peer;
	String serviceName;
	byte[] initData;
	int window;
	LongToothAttachment attachment;
	long lastActive;
	long lastWrite;
	byte[] sendBuffer;
	int sendLength;
	int sendOffset;
	LongToothSendState sendWindow;
	LongToothSendState ackWindow;
	int sendSequence;
	int totalSent;
	final ReentrantLock lock = new ReentrantLock();
	final Condition condition = lock.newCondition();
}

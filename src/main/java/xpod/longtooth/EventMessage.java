package xpod.longtooth;

/**
 * An event waiting for the EventDispatcher thread.
 */
final class EventMessage {
	int eventType;
	LongKey key;
	String text;
	byte[] data;
	LongToothAttachment attachment;
}

package xpod.longtooth;

/**
 * Attached to a broadcast event; sourceId is the hash of the broadcast's service name.
 */
final class EventAttachment implements LongToothAttachment {
	int sourceId;

	@Override
	public Object handleAttachment(Object... args) {
		return sourceId;
	}
}

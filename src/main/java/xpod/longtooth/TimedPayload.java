package xpod.longtooth;

/**
 * Pairs a byte payload with a long timestamp.
 */
final class TimedPayload {
  byte[] data;
  long timestamp;
}

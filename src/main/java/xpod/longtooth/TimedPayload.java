package xpod.longtooth;

/**
 * One field of a register frame (PacketWriter): its bytes, or its number in value.
 */
final class TimedPayload {
  byte[] data;
  long value;
}

/*
 * Connection object that LongTooth.request returns and LongTooth.respond writes to; send and
 * receive work on a slice of a caller's buffer, and serialize returns text of the kind
 * LongTooth.createLongToothTunnel takes back.
 */
package xpod.longtooth;

public interface LongToothTunnel {
  
  public static final int LT_ARGUMENTS = 0;
  public static final int LT_STREAM = 1;
  public static final int LT_DATAGRAM = 2;
  
  public int send(final byte[] data, final int offset, final int length);
  
  public int receive(final byte[] buffer, final int offset, final int capacity);
  
  public String serialize();
  
}

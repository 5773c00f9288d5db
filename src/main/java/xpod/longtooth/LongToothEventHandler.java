/*
 * Callback given to LongTooth.start, receiving LongToothEvent codes with source, argument, context
 * bytes and attachment.
 */
package xpod.longtooth;

public interface LongToothEventHandler {
  
  public void handleEvent(int eventCode, String eventSource, String arg1, byte[] callback_context, final LongToothAttachment attachment);

}

package xpod.longtooth;

/**
 * Caller-supplied object carried with requests, responses and events, taking and returning untyped
 * values.
 */
public interface LongToothAttachment {
  
  public Object handleAttachment(Object ... args);

}

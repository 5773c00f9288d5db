package xpod.longtooth;

/**
 * Event codes given as eventCode to LongToothEventHandler. Codes 0x0002xxxx concern the LongTooth
 * node and 0x0004xxxx concern services; in the node group, started and activated sit below 0x8000
 * and invalid, timeout, unreachable, offline and broadcast from 0x8001 up.
 */
public class LongToothEvent {
  
  public static final int EVENT_LONGTOOTH_STARTED = 0x00020001;
  public static final int EVENT_LONGTOOTH_ACTIVATED = 0x00020002;

  public static final int EVENT_LONGTOOTH_INVALID = 0x00028001;
  public static final int EVENT_LONGTOOTH_TIMEOUT = 0x00028002;
  public static final int EVENT_LONGTOOTH_UNREACHABLE = 0x00028003;
  public static final int EVENT_LONGTOOTH_OFFLINE = 0x00028004;
  public static final int EVENT_LONGTOOTH_BROADCAST = 0x00028005;
  
  public static final int EVENT_SERVICE_NOT_EXIST = 0x00040001;
  public static final int EVENT_SERVICE_INVALID = 0x00040002;
  public static final int EVENT_SERVICE_EXCEPTION = 0x00040003;
  public static final int EVENT_SERVICE_TIMEOUT = 0x00040004;
  
}

/*
 * Called for requests to a service added with LongTooth.addService; it receives the tunnel type
 * that LongTooth.respond takes.
 */
package xpod.longtooth;

public interface LongToothServiceRequestHandler {
  
  public void handleServiceRequest(final LongToothTunnel tunnel,
      final String target, final String serviceId, final int serviceParamType, final byte[] params);
  
}

/*
 * Given to LongTooth.request; receives the reply's tunnel, target, service id, parameter type,
 * bytes and an attachment.
 */
package xpod.longtooth;

public interface LongToothServiceResponseHandler {

  public void handleServiceResponse(final LongToothTunnel tunnel,
      final String target, final String serviceId, final int serviceParamType, final byte[] params,
      final LongToothAttachment attachment);
  
}

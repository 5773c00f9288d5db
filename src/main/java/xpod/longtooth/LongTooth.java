/*
 * Static entry point that hands each call to LongToothCore or LongToothHub. start wraps the
 * Android context in a DeviceInfo and initializes the core with the app id, version, password and
 * an event handler. The byte-array request, respond and broadcast calls pass the core a copy of
 * just the slice the caller names, and the text variants encode the text as UTF-8 and call them
 * with the whole array.
 */
package xpod.longtooth;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class LongTooth {
  
  /**
   * Replaced on every start; holds the device wrapper built from the last context.
   */
  private static DeviceInfo platformContext;
  
  private LongTooth() {
  }
  
  public static void setRegisterHost(String host, int port) {
    LongToothHub.setRegisterAddress(host, port);
  }
  
  public static String getId() {
    return LongToothCore.getLocalIdText();
  }
  
  public static void addService(final String serviceId, final LongToothServiceRequestHandler handler) {
    LongToothCore.registerService(serviceId, handler);
  }
  
  public static LongToothServiceRequestHandler getService(final String serviceId) {
    return LongToothCore.getServiceHandler(serviceId);
  }
  
  /**
   * Synchronized so concurrent starts run one after another; returns the core's init result
   * unchanged.
   */
  public static synchronized int start(Context context, int appId, int appVer, String appPwd, LongToothEventHandler ch) {
    platformContext = new DeviceInfo(context);
    return LongToothCore.init(appId, appVer, appPwd, platformContext, ch);
  }

  public static void reset() {
    LongToothHub.restart();
  }

  public static LongToothTunnel request(final String target, final String serviceId, final int serviceParamType, final byte[] params, final int offset, final int length, final LongToothAttachment attachment, final LongToothServiceResponseHandler handler) {
    // Copies params from offset to offset+length, so later changes to the caller's array do not
    // reach the core; a bad range throws from copyOfRange, while null params go as null with
    // length still passed.
    return LongToothCore.connect(target, serviceId, serviceParamType, params == null ? null : Arrays.copyOfRange(params, offset, offset + length), length, attachment, handler);
  }
  
  public static LongToothTunnel request(final String target, final String serviceId, final int serviceParamType, final String serviceParamText, final LongToothAttachment attachment, final LongToothServiceResponseHandler handler) {
    byte[] params = null;
    int length = 0;
    // Null text sends null params with length 0.
    if (serviceParamText != null) {
      try {
        // "utf8" is an accepted alias of UTF-8; the fallback to the platform charset is reached
        // only if that encoding is missing.
        params = serviceParamText.getBytes("utf8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        params = serviceParamText.getBytes();
      }
      length = params.length;
    }
    return request(target, serviceId, serviceParamType, params, 0, length, attachment, handler);
  }
  
  public static int respond(final LongToothTunnel tunnel, final int serviceResponseType, final byte[] params, final int offset, final int length, final LongToothAttachment attachment) {
    // Same slice copy as request: only params[offset, offset+length) reaches the core.
    return LongToothCore.sendTunnelData(tunnel, serviceResponseType, params == null ? null : Arrays.copyOfRange(params, offset, offset + length), length, attachment);
  }
  
  public static int respond(final LongToothTunnel tunnel, final int serviceResponseType, final String serviceResponseText, final LongToothAttachment attachment) {
    byte[] params = null;
    int length = 0;
    if (serviceResponseText != null) {
      try {
        params = serviceResponseText.getBytes("utf8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        params = serviceResponseText.getBytes();
      }
      length = params.length;
    }
    return respond(tunnel, serviceResponseType, params, 0, length, attachment);
  }
  
  public static int broadcast(final String service, final byte[] params, final int offset, final int length) {
    // Same slice copy, then passed on as a broadcast for the named service.
    return LongToothCore.broadcastQuery(service, params == null ? null : Arrays.copyOfRange(params, offset, offset + length), length);
  }
  
  /**
   * Hands the serialized text to the core, which builds the tunnel from it.
   */
  public static LongToothTunnel createLongToothTunnel(final String ltt_serialization) {
    return LongToothCore.parseTunnel(ltt_serialization);
  }
  
}

/*
 * Callback that SessionRunner uses to hand a stream's result to a named service.
 */
package xpod.longtooth;

interface ServiceHandler {

	void handle(LongToothTunnel tunnel, String link, String name,
			int resultCode, byte[] data, LongToothAttachment attachment);

	String getName();
}

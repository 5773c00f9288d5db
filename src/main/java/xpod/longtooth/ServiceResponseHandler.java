/*
 * Adapts a response handler to ServiceHandler under a fixed name and forwards every argument,
 * including the attachment.
 */
package xpod.longtooth;

final class ServiceResponseHandler implements ServiceHandler {

	private String name;
	private LongToothServiceResponseHandler handler;

	ServiceResponseHandler(String name, LongToothServiceResponseHandler handler) {
		this.name = name;
		this.handler = handler;
	}

	/**
	 * SessionRunner passes this value to handle as the service name.
	 */
	public final String getName() {
		return name;
	}

	public final void handle(LongToothTunnel tunnel, String link, String name,
	    int resultCode, byte[] data, LongToothAttachment attachment) {
		handler.handleServiceResponse(tunnel, link, name, resultCode, data,
		    attachment);
	}
}

/*
 * Adapts a request handler to ServiceHandler under a fixed name.
 */
package xpod.longtooth;

final class ServiceRequestHandler implements ServiceHandler {

	private String name;
	private LongToothServiceRequestHandler handler;

	ServiceRequestHandler(String name, LongToothServiceRequestHandler handler) {
		this.name = name;
		this.handler = handler;
	}

	public final String getName() {
		return name;
	}

	/**
	 * The attachment is dropped, so the request handler receives only the tunnel, link, name,
	 * result code and data.
	 */
	public final void handle(LongToothTunnel tunnel, String link, String name,
	    int resultCode, byte[] data, LongToothAttachment attachment) {
		handler.handleServiceRequest(tunnel, link, name, resultCode, data);
	}
	
	public final LongToothServiceRequestHandler getHandler() {
		return handler;
	}
}

/*
 * Decodes received datagrams and acts on them. dispatch switches on type, subtype and options,
 * reads fields at fixed byte offsets, and either replies through the shared sender or updates the
 * streams, tunnels and peers held by LongToothCore. Connect requests and acks register or
 * initialise a Stream, ask the peer for all its chunks with an all-ones bitmap, and start a
 * SessionRunner thread that hands the result to the service handler. Received chunks fill a
 * stream's receive window and are joined into Chunk objects on its queue. For outgoing tunnel
 * data, bitmaps from the peer are answered from two windows swapped under the session lock.
 */
package xpod.longtooth;

import java.net.SocketAddress;
import java.util.concurrent.LinkedBlockingQueue;

final class PacketHandler {

	/**
	 * Shared by all handlers; every send in this class passes null as the from argument.
	 */
	private static DefaultPacketSender sender = new DefaultPacketSender();

	/**
	 * Runs one stream's service callback on its own thread; onConnectRequest and onConnectAck
	 * start it after the stream is set up.
	 */
	static final class SessionRunner implements Runnable {
		private Stream stream;

		SessionRunner(Stream stream) {
			this.stream = stream;
		}

		public final void run() {
			ServiceHandler handler = this.stream.handler;
			String serviceName = handler.getName();
			String peerId = BinaryUtil.formatLongKey(this.stream.peer.id);
			int errorCode = this.stream.resultCode;
			// State 0 passes no attachment and state 1 passes the stream's attachment. Any other
			// state skips the handler but still runs the completion step below.
			if (this.stream.state == 0) {
				try {
					handler.handle(this.stream.tunnelHandle, peerId, serviceName,
							errorCode, this.stream.data, null);
				} catch (Throwable ee) {
					// Handler exceptions are printed and swallowed so that the completion step
					// still runs.
					ee.printStackTrace();
				}
			} else if (this.stream.state == 1) {
				try {
					handler.handle(this.stream.tunnelHandle, peerId, serviceName,
							errorCode, this.stream.data, this.stream.attachment);
				} catch (Throwable ee) {
					ee.printStackTrace();
				}
			}
			// Only a zero result code marks the stream complete and removes it from the core; on
			// an error the stream stays registered.
			if (errorCode == 0) {
				this.stream.progress = 100;
				this.stream.finishTime = BinaryUtil.nowMillis();
				LongToothCore.removeStream(this.stream.streamId);
			}
		}
	}

	// a peer asks for a service
	private static void onConnectRequest(byte[] buffer, int len,
			SocketAddress address) {

		LongKey id = BinaryUtil.readLongKey(buffer, 33);
		PacketCodec source = BinaryUtil.readShortKey(buffer, 2);
		PacketCodec target = BinaryUtil.readShortKey(buffer, 8);
		int streamId = BinaryUtil.readInt(buffer, 14);
		int tunnelId = BinaryUtil.readInt(buffer, 45);
		if (buffer[20] != 0x01) {
			return;
		}
		int servicePos = 54;
		int serviceNameLen = 0xff & buffer[servicePos];
		// The length byte, the name and four more bytes must fit within len. For example, a 5-byte
		// name needs len of at least 54 + 1 + 4 + 5 = 64.
		if (len < servicePos + 1 + 4 + serviceNameLen) {
			return;
		}
		// Decoded with the platform default charset, the same one getBytes uses below.
		String serviceName = new String(buffer, servicePos + 1, serviceNameLen);
		ServiceHandler handler = LongToothCore.getServiceEntry(serviceName);
		if (handler == null) {
			// For an unknown service, replies with error code 4 in a packet of 21 header bytes
			// plus the name. Source and target are swapped so the reply goes back to the
			// requester.
			byte originalType = 0x7f;
			byte errorCode = 4;
			int packetLen = serviceNameLen + 21;
			byte[] data = PacketCodec.buildHeader(packetLen,
					target, source, tunnelId, originalType, errorCode, (byte) 1);
			byte[] nameBytes = serviceName.getBytes();
			BinaryUtil.copyBytes(data, 21, nameBytes, 0, serviceNameLen);
			sender.send(null, 0, data, 0, packetLen, address);
			return;
		}
		// the service is registered
		Stream stream = LongToothCore.getStream(streamId);
		// A stream already registered under this id means the request was handled before, so the
		// repeat is dropped without another ack.
		if (stream != null) {
			return;
		}
		// acknowledge the request
		byte[] ack = PacketCodec.buildHeader(21, target,
				source, streamId, (byte) 4, (byte) -1, (byte) 1);
		sender.send(null, 0, ack, 0, 21, address);
		// then set up the stream and the tunnel
		PeerLink peerLink = LongToothCore.getOrCreatePeer(id,
				target.sourceId, target.targetId, address);
		// The body starts right after the name and the four bytes that follow it, at offset 59
		// plus the name length, and runs to len. The byte at offset 53 is the chunk count.
		Stream newStream = LongToothCore.createStream(streamId,
				streamId, tunnelId, 0, peerLink, handler, buffer,
				servicePos + 4 + 1 + serviceNameLen, len
						- (servicePos + 1 + 4 + serviceNameLen), 0xff & buffer[53], null);
		LongToothCore.createTunnel(tunnelId, streamId, 1, peerLink, handler.getName());
		int chunkCount = 0xff & buffer[53];
		// Counts of 0 and 255 request nothing. Otherwise chunks 0 to count-1 are all asked for at
		// sequence 0 with a bitmap of ones.
		if (chunkCount > 0 && chunkCount < 0xff) {
			byte[] bitmap = new byte[chunkCount];
			for (int i = 0; i < chunkCount; i++) {
				bitmap[i] = 1;
			}
			PacketCodec.sendDatagram(null, sender, target,
					source, streamId, 0, bitmap,
					chunkCount, address);
		}
		// Started only after the stream and tunnel exist, so the handler can find both.
		Thread rt = new Thread(new SessionRunner(newStream), "#100");
		rt.start();
	}

	// the peer acknowledges a request of ours
	private static void onConnectAck(Stream stream, byte[] buffer,
			int len, SocketAddress address) {
		// Ignores the ack unless the stream is waiting in state 1 and the packet is at least 30
		// bytes long.
		if (stream == null) {
			return;
		}
		if (stream.state != 1) {
			return;
		}
		if (len < 30) {
			return;
		}
		PeerLink link = stream.peer;
		// Confirms back to the peer with a 21-byte header before taking the body.
		byte[] data = PacketCodec.buildHeader(21, link.endpoint,
				LongToothCore.getLocalEndpoint(), stream.streamId, (byte) 4, (byte) -2,
				(byte) 1);
		sender.send(null, 0, data, 0, 21, address);
		int chunkCount = 0xff & buffer[25];
		int bodyOffset = 30;
		// The body starts at offset 30, and the byte at offset 25 is the chunk count passed to
		// initStream.
		LongToothCore.initStream(stream, buffer, bodyOffset,
				len - bodyOffset, chunkCount);
		if (chunkCount > 0 && chunkCount < 0xff) {
			byte[] bitmap = new byte[chunkCount];
			for (int i = 0; i < chunkCount; i++) {
				bitmap[i] = 1;
			}
			PacketCodec.sendDatagram(null, sender, link.endpoint,
					LongToothCore.getLocalEndpoint(),
					stream.streamId, 0, bitmap, chunkCount,
					address);
		}
		Thread rt = new Thread(new SessionRunner(stream), "#101");
		rt.start();
	}

	/**
	 * Stamps activity on a tunnel session under its lock. Sessions in arguments mode are closed
	 * with state 100; every other mode moves to state 7.
	 */
	private static void touchSession(TunnelSession session) {

		session.lock.lock();
		session.lastActive = BinaryUtil.nowMillis();
		if (session.mode == LongToothTunnel.LT_ARGUMENTS) {
			LongToothCore.findTunnel(session.tunnelId);
			session.closed = true;
			session.state = 100;
		} else {
			session.state = 7;
		}
		session.lock.unlock();
	}

	/**
	 * Stores one chunk in the stream's receive window and joins the window onto chunkQueue once it
	 * is complete. A len of 0 records an empty chunk from a type 8 packet.
	 */
	private static void onDataChunk(Stream stream, int sequence,
			int chunkNo, byte[] buffer, int len, SocketAddress address) {
		LongToothSendState window = stream.recvWindow;
		if (window == null) {
			return;
		}
		// Drops chunks for another sequence, chunks out of range, and chunks already held (length
		// not -1), so a repeat is counted once.
		if (window.sequence != sequence) {
			return;
		}
		if (chunkNo >= window.count) {
			return;
		}
		if (window.lengths[chunkNo] != -1) {
			return;
		}
		PacketCodec source = BinaryUtil.readShortKey(buffer, 2);
		PacketCodec target = BinaryUtil.readShortKey(buffer, 8);
		int chunkLen = 0;
		if (len > 0) {
			// Payload follows a 24-byte header. A data packet with no payload marks this chunk as
			// the last one by setting end.
			chunkLen = len - 24;
			if (chunkLen > 0) {
				// Rejects a payload larger than the preallocated chunk buffer.
				if (chunkLen > window.chunks[chunkNo].length) {
					return;
				}
				BinaryUtil.copyBytes(window.chunks[chunkNo], 0, buffer,
						24, chunkLen);
			} else {
				window.end = chunkNo + 1;
			}
		}
		window.lengths[chunkNo] = chunkLen;
		window.total = window.total + chunkLen;
		int totalChunks = window.count;
		LinkedBlockingQueue<Chunk> queue = stream.chunkQueue;
		// On the first chunk of a window, if fewer than 4 chunks are waiting in the queue, asks
		// for every chunk of the next sequence in advance.
		if (window.received == 0 && queue.size() < 4) {
			byte[] bitmap = new byte[totalChunks];
			for (int i = 0; i < totalChunks; i++) {
				bitmap[i] = 1;
			}
			PacketCodec.sendDatagram(null, sender, target,
					source, stream.streamId, window.sequence + 1, bitmap,
					totalChunks, address);
		}
		window.received = window.received + 1;
		// Ends early at the end marker. With end 3, after three chunks the bytes of chunks 0 to 2
		// are joined into one Chunk, then a Chunk of length -1 tells the reader the data is over.
		if (window.received == window.end) {
			if (window.total > 0) {
				Chunk chunk = new Chunk();
				chunk.address = address;
				chunk.length = window.total;
				chunk.offset = 0;
				chunk.data = new byte[window.total];
				int offset = 0;
				for (int i = 0; i < window.received; i++) {
					int chunkLength = window.lengths[i];
					if (chunkLength > 0) {
						byte[] chunkData = window.chunks[i];
						BinaryUtil.copyBytes(chunk.data, offset, chunkData, 0,
								chunkLength);
						offset = offset + chunkLength;
					}
					// Resets each used slot to -1 so it accepts chunks of the next sequence.
					window.lengths[i] = -1;
				}
				queue.add(chunk);
			}
			Chunk chunk = new Chunk();
			chunk.data = null;
			chunk.length = -1;
			queue.add(chunk);
			window.sequence = window.sequence + 1;
			window.received = 0;
			window.total = 0;
		} else if (window.received == totalChunks) {
			Chunk chunk = new Chunk();
			chunk.address = address;
			chunk.length = window.total;
			chunk.offset = 0;
			chunk.data = new byte[window.total];
			int offset = 0;
			for (int i = 0; i < window.received; i++) {
				int chunkLength = window.lengths[i];
				if (chunkLength > 0) {
					byte[] chunkData = window.chunks[i];
					BinaryUtil.copyBytes(chunk.data, offset, chunkData, 0,
							chunkLength);
					offset = offset + chunkLength;
				}
				window.lengths[i] = -1;
			}
			queue.add(chunk);
			window.sequence = window.sequence + 1;
			window.received = 0;
			window.total = 0;
		}
	}

	/**
	 * Answers a chunk-map request for the current sequence with a bitmap: 1 marks a slot still
	 * missing (length -1) and 0 marks one already held.
	 */
	private static void sendChunkMap(Stream stream, SocketAddress address) {
		PeerLink link = stream.peer;
		LongToothSendState window = stream.recvWindow;
		int totalChunks = window.count;
		byte[] bitmap = new byte[totalChunks];
		for (int i = 0; i < totalChunks; i++) {
			if (window.lengths[i] == -1) {
				bitmap[i] = 1;
			} else {
				bitmap[i] = 0;
			}
		}
		PacketCodec.sendDatagram(null, sender, link.endpoint,
				LongToothCore.getLocalEndpoint(),
				stream.streamId, window.sequence, bitmap, totalChunks, address);
	}

	/**
	 * Entry point for each received packet. Unknown ids, types and subtypes return without effect,
	 * so stale or foreign packets change nothing.
	 */
	static void dispatch(int type, int subType, int options,
			byte[] buffer, int len, SocketAddress address) {
		if (type == 6) {
			Stream stream = LongToothCore
					.getStream(BinaryUtil.readInt(buffer, 14));
			if (stream == null) {
				return;
			}
			int streamSequence = BinaryUtil.readInt(buffer, 19);
			int chunkNo = 0xff & buffer[23];
			onDataChunk(stream, streamSequence, chunkNo, buffer, len,
					address);
		} else if (type == 7) {
			int tunnelId = BinaryUtil.readInt(buffer, 14);
			TunnelSession session = LongToothCore.getTunnel(tunnelId);
			if (session == null) {
				return;
			}
			// Only stream-mode tunnels carry chunked data.
			if (session.mode != LongToothTunnel.LT_STREAM) {
				return;
			}
			int sendSequence = BinaryUtil.readInt(buffer, 19);
			LongToothSendState window = null;
			// A bitmap for the expected sequence means the last window arrived. The two windows
			// are swapped, and the one that was sendWindow is refilled from sendBuffer for this
			// sequence. If nothing is pending and the session is open, nothing is sent.
			if (sendSequence == session.sendSequence) {
				if (session.sendLength > 0 || session.closed) {
					session.lock.lock();
					window = session.sendWindow;
					session.sendWindow = session.ackWindow;
					session.ackWindow = window;
					int offset = 0;
					window.total = 0;
					window.sequence = sendSequence;
					session.sendSequence = session.sendSequence + 1;
					for (int i = 0; i < window.count; ++i) {
						// Chunks hold at most 1376 bytes. For example, 3000 pending bytes give
						// lengths 1376, 1376 and 248, then 0 for the rest, or -1 once the session
						// is closed.
						int chunkLength = session.sendLength - offset;
						if (chunkLength > 0) {
							if (chunkLength > 1376) {
								chunkLength = 1376;
							}
							BinaryUtil
									.copyBytes(window.chunks[i], 0,
											session.sendBuffer, offset,
											chunkLength);
							offset = offset + chunkLength;
							session.totalSent = session.totalSent
									+ chunkLength;
						} else if (session.closed) {
							chunkLength = -1;
						}
						window.lengths[i] = chunkLength;
					}
					// The pending count drops by the bytes copied, and the condition is signalled
					// before the lock is released.
					session.sendLength = session.sendLength - offset;
					session.condition.signal();
					session.lock.unlock();
				}
			} else {
				// A bitmap for an older sequence resends from whichever window still holds that
				// sequence; any other sequence is ignored.
				if (sendSequence == session.ackWindow.sequence) {
					window = session.ackWindow;
				} else if (sendSequence == session.sendWindow.sequence) {
					window = session.sendWindow;
				}
			}
			if (window != null) {
				PacketCodec source = BinaryUtil.readShortKey(buffer, 2);
				PacketCodec target = BinaryUtil.readShortKey(buffer, 8);
				for (int i = 0; i < window.count; i++) {
					// Bitmap bytes start at offset 23. Only slots marked 0x01 are sent, and the
					// loop stops at the end of the packet.
					if (i + 23 >= len) {
						break;
					}
					if (buffer[i + 23] != 0x01) {
						continue;
					}
					int chunkLength = window.lengths[i];
					if (chunkLength > 0) {
						PacketCodec.sendStreamData(null, sender,
								target, source, session.tunnelId,
								sendSequence, i, window.chunks[i],
								window.lengths[i], address);
					} else if (chunkLength == 0) {
						// An empty slot is sent as a 25-byte header with the sequence at offset 20
						// and the slot number at 24, the places the type 8, subtype -2 case reads
						// them from.
						byte[] data = PacketCodec.buildHeader(25, target,
								source, session.tunnelId, (byte) 8, (byte) -2, (byte) 0);
						BinaryUtil.writeInt(sendSequence, data, 20);
						data[24] = (byte) i;
						sender.send(null, 3, data, 0, 25,
								address);
					} else if (chunkLength == -1) {
						// A -1 slot sends the end marker with no payload and returns, so later
						// slots are not sent.
						PacketCodec.sendStreamData(null, sender,
								target, source, session.tunnelId,
								sendSequence, i, null, 0, address);
						LongToothCore.log("ltdsrc " + session.tunnelId
								+ " send total " + session.totalSent);
						return;
					}
				}
			}
		} else if (type == 10) {
			// Unwindowed data goes straight onto the stream queue: the bytes after offset 20, or a
			// length -1 end marker when no bytes follow.
			if (subType == 1) {
				int streamId = BinaryUtil.readInt(buffer, 14);
				Stream stream = LongToothCore.getStream(streamId);
				if (stream != null) {
					Chunk chunk = new Chunk();
					chunk.address = address;
					chunk.offset = 0;
					if (len > 20) {
						chunk.length = len - 20;
						chunk.data = new byte[chunk.length];
						BinaryUtil.copyBytes(chunk.data, 0, buffer, 20,
								chunk.length);
					} else {
						chunk.length = -1;
					}
					stream.chunkQueue.add(chunk);
				}
			}
		} else if (type == 8) {
			if (subType == -2) {
				int streamId = BinaryUtil.readInt(buffer, 14);
				Stream stream = LongToothCore.getStream(streamId);
				if (stream != null) {
					int streamSequence = BinaryUtil.readInt(buffer, 20);
					int chunkNo = 0xff & buffer[24];
					onDataChunk(stream, streamSequence, chunkNo, buffer, 0,
							address);
				}
			} else if (subType == 2) {
				int streamId = BinaryUtil.readInt(buffer, 14);
				Stream stream = LongToothCore.getStream(streamId);
				if (stream != null) {
					sendChunkMap(stream, address);
				}
			} else if (subType == 1) {
				// Closes the tunnel session under its lock, setting state 100 and the activity
				// time.
				int tunnelId = BinaryUtil.readInt(buffer, 14);
				TunnelSession session = LongToothCore.getTunnel(tunnelId);
				if (session != null) {
					LongToothCore.findTunnel(tunnelId);
					session.lock.lock();
					session.closed = true;
					session.lastActive = BinaryUtil.nowMillis();
					session.state = 100;
					session.lock.unlock();
				}
			}
		} else if (type == 5) {
		} else if (type == 4) {
			if (subType == 1) {
				if (options == 1) {
					onConnectRequest(buffer, len, address);
				}
			} else if (subType == -1) {
				if (options == 1) {
					int tunnelId = BinaryUtil.readInt(buffer, 14);
					TunnelSession session = LongToothCore.getTunnel(tunnelId);
					if (session != null) {
						touchSession(session);
					}
				}
			} else if (subType == 2) {
				if (options == 1) {
					int streamId = BinaryUtil.readInt(buffer, 14);
					Stream stream = LongToothCore.getStream(streamId);
					if (stream != null) {
						onConnectAck(stream, buffer, len, address);
					}
				}
			} else if (subType == -2) {
				if (options == 1) {
					int tunnelId = BinaryUtil.readInt(buffer, 14);
					TunnelSession session = LongToothCore.getTunnel(tunnelId);
					if (session != null) {
						touchSession(session);
					}
				}
			}
		} else if (type == 1) {
			if (subType == -1) {
				if (options == 1) {
				} else if (options == 2) {
					// Takes two ids at offsets 21 and 25 and asks the core to send a link request
					// with them.
					int sessionId = BinaryUtil.readInt(buffer, 21);
					int targetId = BinaryUtil.readInt(buffer, 25);
					LongToothCore.sendLinkRequest(sessionId, targetId);
				}
			} else if (subType == -2) {
				if (options == 1) {
				} else if (options == 2) {
					// Parses the body after the 21-byte header and passes it to the core's address
					// handling.
					PacketWriter reader = new PacketWriter();
					PacketWriter.init(reader);
					PacketWriter.read(reader, buffer, 21, len - 21);
					LongToothCore.handleAddressReply(reader);
				}
			}
		} else if (type == 2) {
			if (subType == -1) {
				if (options == 1) {
				} else if (options == 2) {
					// Parses the body after the 21-byte header and passes it to the core's login
					// handling.
					PacketWriter reader = new PacketWriter();
					PacketWriter.init(reader);
					PacketWriter.read(reader, buffer, 21, len - 21);
					LongToothCore.handleLoginReply(reader);
				}
			} else if (subType == -2) {
				if (options == 1) {
					LongKey id = BinaryUtil.readLongKey(buffer, 21);
					PacketCodec endpoint = BinaryUtil.readShortKey(
							buffer, 8);
					// Creates the peer if needed, then records the endpoint from the header, the
					// connect time and status 2.
					PeerLink link = LongToothCore.getOrCreatePeer(id, 0, 0, null);
					link.endpoint = endpoint;
					link.connectTime = BinaryUtil.nowMillis();
					link.status = 2;
				}
			} else if (subType == -3) {
				if (options == 1) {
					LongToothHub.resetKeepAliveTimer();
				}
			}
		} else if (type == 127) {
			if (subType == 1) {
			} else if (subType == 2) {
				LongKey key = BinaryUtil.readLongKey(buffer, 21);
				PeerLink peer = LongToothCore.getPeer(key.hash);
				if (peer != null) {
					peer.status = -1;
				}
			} else if (subType == 3) {
				int errorCode = 0xff & buffer[21];
				int originalType = 0xff & buffer[22];
				// Only error code 4 is handled. For originalType 1 the id at offset 14 is a tunnel
				// id; for 2 it is a stream id. The other id is its negation, and both stay 0 for
				// any other type.
				if (errorCode == 4) {
					int tunnelId = 0;
					int streamId = 0;
					if (originalType == 1) {
						tunnelId = BinaryUtil.readInt(buffer, 14);
						streamId = -tunnelId;
					} else if (originalType == 2) {
						streamId = BinaryUtil.readInt(buffer, 14);
						tunnelId = -streamId;
					}
					LongToothCore.closeStreamAndTunnel(tunnelId,
							streamId, LongToothEvent.EVENT_LONGTOOTH_OFFLINE);
				}
			} else if (subType == 4) {
				// Closes the stream with this id together with the tunnel under its negation.
				int streamId = BinaryUtil.readInt(buffer, 14);
				LongToothCore.closeStreamAndTunnel(-streamId, streamId,
						LongToothEvent.EVENT_SERVICE_NOT_EXIST);
			}
		} else if (type == 9) {
			if (subType == 2) {
				// Hashes the 8-byte nonce followed by the 12-byte local id and compares the result
				// with the int at offset 29. On a match, replies with a ping that carries the same
				// nonce.
				long nonce = BinaryUtil.readLong(buffer, 21);
				byte[] input = new byte[20];
				BinaryUtil.writeLong(nonce, input, 0);
				BinaryUtil.writeLongKey(LongToothCore.getLocalId(), input, 8);
				int hash = BinaryUtil.hashBytes(input, 0, input.length);
				if (hash == BinaryUtil.readInt(buffer, 29)) {
					int peerHash = BinaryUtil.readInt(buffer, 14);
					PacketCodec.sendPing(null, sender,
							LongToothCore.getLocalId(), nonce, peerHash, (byte) 0xfe,
							address);
					LongToothCore.log("LAN_LINK_NEGOTIATE SUCCESS "
							+ address);
				} else {
					LongToothCore.log("LAN_LINK_NEGOTIATE FAILED");
				}
			} else if (subType == -2) {
				int peerHash = BinaryUtil.readInt(buffer, 14);
				PeerLink link = LongToothCore.getPeer(peerHash);
				if (link != null) {
					// Same check, but using the peer's id. On a match the peer's address, link
					// state 2 and activity time are recorded and retries are reset.
					long nonce = BinaryUtil.readLong(buffer, 21);
					byte[] input = new byte[20];
					BinaryUtil.writeLong(nonce, input, 0);
					BinaryUtil.writeLongKey(link.id, input, 8);
					int hash = BinaryUtil.hashBytes(input, 0, input.length);
					if (hash == BinaryUtil.readInt(buffer, 29)) {
						link.lastActiveTime = BinaryUtil.nowMillis();
						link.linkState = 2;
						link.retryCount = 0;
						link.address = address;
						LongToothCore
								.log("LAN_LINK_NEGOTIATE_ACK SUCCESS");
					} else {
						LongToothCore.log("LAN_LINK_NEGOTIATE_ACK FAILED");
					}
				}
			} else if (subType == 4) {
				if (options == 1) {
					LongKey sourceKey = BinaryUtil.readLongKey(buffer, 21);
					// Broadcasts sent from this node are ignored.
					if (LongToothCore.isLocalId(sourceKey)) {
						return;
					}
					EventAttachment attach = new EventAttachment();
					attach.sourceId = BinaryUtil.readInt(buffer, 14);
					// The payload follows the 21-byte header and the 12-byte source key, so
					// packets shorter than 33 bytes are dropped.
					int payloadLength = len - (21 + 12);
					if (payloadLength < 0) {
						return;
					}
					byte[] payload = new byte[payloadLength];
					BinaryUtil.copyBytes(payload, 0, buffer, 33, payload.length);
					LongToothCore.enqueueEvent(LongToothEvent.EVENT_LONGTOOTH_BROADCAST, attach, sourceKey, payload);
				}
			}
		}
	}
}

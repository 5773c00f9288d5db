package xpod.longtooth;

import java.net.SocketAddress;
import java.util.concurrent.LinkedBlockingQueue;

final class PacketHandler {

	private static DefaultPacketSender sender = new DefaultPacketSender();

	static final class SessionRunner implements Runnable {
		private Stream session;

		SessionRunner(Stream session) {
			this.session = session;
		}

		public final void run() {
			ServiceHandler handler = this.session.handler;
			String serviceName = handler.getName();
			String tunnelId = BinaryUtil.formatLongKey(this.session.peer.id);
			int errorCode = this.session.resultCode;
			if (this.session.state == 0) {
				try {
					handler.handle(this.session.tunnelHandle, tunnelId, serviceName,
							errorCode, this.session.data, null);
				} catch (Throwable ee) {
					ee.printStackTrace();
				}
			} else if (this.session.state == 1) {
				try {
					handler.handle(this.session.tunnelHandle, tunnelId, serviceName,
							errorCode, this.session.data, this.session.attachment);
				} catch (Throwable ee) {
					ee.printStackTrace();
				}
			}
			if (errorCode == 0) {
				this.session.progress = 100;
				this.session.finishTime = BinaryUtil.nowMillis();
				LongToothCore.removeStream(this.session.streamId);
			}
		}
	}

	// 有一个连接请求
	private static void onConnectRequest(byte[] buffer, int len,
			SocketAddress address) {

		LongKey id = BinaryUtil.readLongKey(buffer, 33);
		PacketCodec stats = BinaryUtil.readShortKey(buffer, 2);
		PacketCodec linkStats = BinaryUtil.readShortKey(buffer, 8);
		int connectId = BinaryUtil.readInt(buffer, 14);
		int tunnelId = BinaryUtil.readInt(buffer, 45);
		if (buffer[20] != 0x01) {
			return;
		}
		int servicePos = 54;
		int serviceNameLen = 0xff & buffer[servicePos];
		if (len < servicePos + 1 + 4 + serviceNameLen) {
			return;
		}
		String serviceName = new String(buffer, servicePos + 1, serviceNameLen);
		ServiceHandler handler = LongToothCore.getServiceEntry(serviceName);
		if (handler == null) {
			byte originalType = 0x7f;
			byte errorCode = 4;
			int packetLen = serviceNameLen + 21;
			byte[] data = PacketCodec.buildHeader(packetLen,
					linkStats, stats, tunnelId, originalType, errorCode, (byte) 1);
			byte[] nameBytes = serviceName.getBytes();
			BinaryUtil.copyBytes(data, 21, nameBytes, 0, serviceNameLen);
			PacketSender packetSender = sender;
			packetSender.send(null, 0, data, 0, packetLen, address);
			return;
		}
		// 服务注册过
		Stream stream = LongToothCore.getStream(connectId);
		if (stream != null) {
			return;
		}
		// 以确认段收到
		byte[] ack = PacketCodec.buildHeader(21, linkStats,
				stats, connectId, (byte) 4, (byte) -1, (byte) 1);
		sender.send(null, 0, ack, 0, 21, address);
		// 开始下一步创建连接
		PeerLink peerLink = LongToothCore.getOrCreatePeer(id,
				linkStats.sourceId, linkStats.targetId, address);
		Stream stream1 = LongToothCore.createStream(connectId,
				connectId, tunnelId, 0, peerLink, handler, buffer,
				servicePos + 4 + 1 + serviceNameLen, len
						- (servicePos + 1 + 4 + serviceNameLen), 0xff & buffer[53], null);
		LongToothCore.createTunnel(tunnelId, connectId, 1, peerLink, handler.getName());
		int chunkCount = 0xff & buffer[53];
		if (chunkCount > 0 && chunkCount < 0xff) {
			byte[] bitmap = new byte[chunkCount];
			for (int i = 0; i < chunkCount; i++) {
				bitmap[i] = 1;
			}
			PacketCodec.sendDatagram(null, sender, linkStats,
					stats, connectId, 0, bitmap,
					chunkCount, address);
		}
		Thread rt = new Thread(new SessionRunner(stream1), "#100");
		rt.start();
	}

	// 对端确认连接连结
	private static void onConnectAck(Stream stream, byte[] buffer,
			int len, SocketAddress address) {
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
		byte[] data = PacketCodec.buildHeader(21, link.stats,
				LongToothCore.getLocalEndpoint(), stream.streamId, (byte) 4, (byte) -2,
				(byte) 1);
		sender.send(null, 0, data, 0, 21, address);
		int chunkCount = 0xff & buffer[25];
		int bodyOffset = 30;
		LongToothCore.initStream(stream, buffer, bodyOffset,
				len - bodyOffset, chunkCount);
		if (chunkCount > 0 && chunkCount < 0xff) {
			byte[] bitmap = new byte[chunkCount];
			for (int i = 0; i < chunkCount; i++) {
				bitmap[i] = 1;
			}
			PacketCodec.sendDatagram(null, sender, link.stats,
					LongToothCore.getLocalEndpoint(),
					stream.streamId, 0, bitmap, chunkCount,
					address);
		}
		Thread rt = new Thread(new SessionRunner(stream), "#101");
		rt.start();
	}

	private static void touchSession(TunnelSession session) {

		session.lock.lock();
		session.lastActive = BinaryUtil.nowMillis();
		if (session.mode == 0) {
			LongToothCore.findTunnel(session.tunnelId);
			session.closed = true;
			session.state = 100;
		} else {
			session.state = 7;
		}
		session.lock.unlock();
	}

	private static void onDataChunk(Stream stream, int sequence,
			int chunkNo, byte[] buffer, int len, SocketAddress address) {
		LongToothSendState stats = stream.sendState;
		if (stats == null) {
			return;
		}
		if (stats.state != sequence) {
			return;
		}
		if (chunkNo >= stats.count) {
			return;
		}
		if (stats.lengths[chunkNo] != -1) {
			return;
		}
		PacketCodec stats1 = BinaryUtil.readShortKey(buffer, 2);
		PacketCodec stats2 = BinaryUtil.readShortKey(buffer, 8);
		int chunkLen = 0;
		if (len > 0) {
			chunkLen = len - 24;
			if (chunkLen > 0) {
				if (chunkLen > stats.chunks[chunkNo].length) {
					return;
				}
				BinaryUtil.copyBytes(stats.chunks[chunkNo], 0, buffer,
						24, chunkLen);
			} else {
				stats.capacity = chunkNo + 1;
			}
		}
		stats.lengths[chunkNo] = chunkLen;
		stats.total = stats.total + chunkLen;
		int totalChunks = stats.count;
		LinkedBlockingQueue<Chunk> queue = stream.chunkQueue;
		if (stats.size == 0 && queue.size() < 4) {
			byte[] bitmap = new byte[totalChunks];
			for (int i = 0; i < totalChunks; i++) {
				bitmap[i] = 1;
			}
			PacketCodec.sendDatagram(null, sender, stats2,
					stats1, stream.streamId, stats.state + 1, bitmap,
					totalChunks, address);
		}
		stats.size = stats.size + 1;
		if (stats.size == stats.capacity) {
			if (stats.total > 0) {
				Chunk chunk = new Chunk();
				chunk.address = address;
				chunk.length = stats.total;
				chunk.offset = 0;
				chunk.data = new byte[stats.total];
				int offset = 0;
				for (int i = 0; i < stats.size; i++) {
					int chunkLength = stats.lengths[i];
					if (chunkLength > 0) {
						byte[] dset = stats.chunks[i];
						BinaryUtil.copyBytes(chunk.data, offset, dset, 0,
								chunkLength);
						offset = offset + chunkLength;
					}
					stats.lengths[i] = -1;
				}
				queue.add(chunk);
			}
			Chunk chunk = new Chunk();
			chunk.data = null;
			chunk.length = -1;
			queue.add(chunk);
			stats.state = stats.state + 1;
			stats.size = 0;
			stats.total = 0;
		} else if (stats.size == totalChunks) {
			Chunk chunk = new Chunk();
			chunk.address = address;
			chunk.length = stats.total;
			chunk.offset = 0;
			chunk.data = new byte[stats.total];
			int offset = 0;
			for (int i = 0; i < stats.size; i++) {
				int chunkLength = stats.lengths[i];
				if (chunkLength > 0) {
					byte[] dset = stats.chunks[i];
					BinaryUtil.copyBytes(chunk.data, offset, dset, 0,
							chunkLength);
					offset = offset + chunkLength;
				}
				stats.lengths[i] = -1;
			}
			queue.add(chunk);
			stats.state = stats.state + 1;
			stats.size = 0;
			stats.total = 0;
		}
	}

	private static void sendChunkMap(Stream stream, SocketAddress address) {
		PeerLink link = stream.peer;
		LongToothSendState stats = stream.sendState;
		int totalChunks = stats.count;
		byte[] bitmap = new byte[totalChunks];
		for (int i = 0; i < totalChunks; i++) {
			if (stats.lengths[i] == -1) {
				bitmap[i] = 1;
			} else {
				bitmap[i] = 0;
			}
		}
		PacketCodec.sendDatagram(null, sender, link.stats,
				LongToothCore.getLocalEndpoint(),
				stream.streamId, stats.state, bitmap, totalChunks, address);
	}

	static void dispatch(int type, int sequence, int level,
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
			if (session.mode != 1) {
				return;
			}
			int sendSequence = BinaryUtil.readInt(buffer, 19);
			LongToothSendState stats = null;
			if (sendSequence == session.sendSequence) {
				if (session.recvWrite > 0 || session.closed) {
					session.lock.lock();
					stats = session.sendWindow;
					session.sendWindow = session.ackWindow;
					session.ackWindow = stats;
					int offset = 0;
					stats.total = 0;
					stats.state = sendSequence;
					session.sendSequence = session.sendSequence + 1;
					for (int i = 0; i < stats.count; ++i) {
						int chunkLength = session.recvWrite - offset;
						if (chunkLength > 0) {
							if (chunkLength > 1376) {
								chunkLength = 1376;
							}
							BinaryUtil
									.copyBytes(stats.chunks[i], 0,
											session.recvBuffer, offset,
											chunkLength);
							offset = offset + chunkLength;
							session.totalSent = session.totalSent
									+ chunkLength;
						} else if (session.closed) {
							chunkLength = -1;
						}
						stats.lengths[i] = chunkLength;
					}
					session.recvWrite = session.recvWrite - offset;
					session.condition.signal();
					session.lock.unlock();
				}
			} else {
				if (sendSequence == session.ackWindow.state) {
					stats = session.ackWindow;
				} else if (sendSequence == session.sendWindow.state) {
					stats = session.sendWindow;
				}
			}
			if (stats != null) {
				PacketCodec stats1 = BinaryUtil.readShortKey(buffer, 2);
				PacketCodec stats2 = BinaryUtil.readShortKey(buffer, 8);
				for (int i = 0; i < stats.count; i++) {
					if (i + 23 >= len) {
						break;
					}
					if (buffer[i + 23] != 0x01) {
						continue;
					}
					int chunkLength = stats.lengths[i];
					if (chunkLength > 0) {
						PacketCodec.sendStreamData(null, sender,
								stats2, stats1, session.tunnelId,
								sendSequence, i, stats.chunks[i],
								stats.lengths[i], address);
					} else if (chunkLength == 0) {
						byte[] data = PacketCodec.buildHeader(25, stats2,
								stats1, session.tunnelId, (byte) 8, (byte) -2, (byte) 0);
						BinaryUtil.writeInt(sendSequence, data, 20);
						data[24] = (byte) i;
						sender.send(null, 3, data, 0, 25,
								address);
					} else if (chunkLength == -1) {
						PacketCodec.sendStreamData(null, sender,
								stats2, stats1, session.tunnelId,
								sendSequence, i, null, 0, address);
						LongToothCore.log("ltdsrc " + session.tunnelId
								+ " send total " + session.totalSent);
						return;
					}
				}
			}
		} else if (type == 10) {
			if (sequence == 1) {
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
			if (sequence == -2) {
				int streamId = BinaryUtil.readInt(buffer, 14);
				Stream stream = LongToothCore.getStream(streamId);
				if (stream != null) {
					int streamSequence = BinaryUtil.readInt(buffer, 20);
					int chunkNo = 0xff & buffer[24];
					onDataChunk(stream, streamSequence, chunkNo, buffer, 0,
							address);
				}
			} else if (sequence == 2) {
				int streamId = BinaryUtil.readInt(buffer, 14);
				Stream stream = LongToothCore.getStream(streamId);
				if (stream != null) {
					sendChunkMap(stream, address);
				}
			} else if (sequence == 1) {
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
			if (sequence == 1) {
				if (level == 1) {
					onConnectRequest(buffer, len, address);
				}
			} else if (sequence == -1) {
				if (level == 1) {
					int tunnelId = BinaryUtil.readInt(buffer, 14);
					TunnelSession session = LongToothCore.getTunnel(tunnelId);
					if (session != null) {
						touchSession(session);
					}
				}
			} else if (sequence == 2) {
				if (level == 1) {
					int streamId = BinaryUtil.readInt(buffer, 14);
					Stream stream = LongToothCore.getStream(streamId);
					if (stream != null) {
						onConnectAck(stream, buffer, len, address);
					}
				}
			} else if (sequence == -2) {
				if (level == 1) {
					int tunnelId = BinaryUtil.readInt(buffer, 14);
					TunnelSession session = LongToothCore.getTunnel(tunnelId);
					if (session != null) {
						touchSession(session);
					}
				}
			}
		} else if (type == 1) {
			if (sequence == -1) {
				if (level == 1) {
				} else if (level == 2) {
					int externalIp = BinaryUtil.readInt(buffer, 21);
					int externalPort = BinaryUtil.readInt(buffer, 25);
					LongToothCore.sendLinkRequest(externalIp, externalPort);
				}
			} else if (sequence == -2) {
				if (level == 1) {
				} else if (level == 2) {
					PacketWriter reader = new PacketWriter();
					PacketWriter.init(reader);
					PacketWriter.read(reader, buffer, 21, len - 21);
					LongToothCore.handleAddressReply(reader);
				}
			}
		} else if (type == 2) {
			if (sequence == -1) {
				if (level == 1) {
				} else if (level == 2) {
					PacketWriter reader = new PacketWriter();
					PacketWriter.init(reader);
					PacketWriter.read(reader, buffer, 21, len - 21);
					LongToothCore.handleLoginReply(reader);
				}
			} else if (sequence == -2) {
				if (level == 1) {
					LongKey id = BinaryUtil.readLongKey(buffer, 21);
					PacketCodec stats = BinaryUtil.readShortKey(
							buffer, 8);
					PeerLink link = LongToothCore.getOrCreatePeer(id, 0, 0, null);
					link.stats = stats;
					link.connectTime = BinaryUtil.nowMillis();
					link.status = 2;
				}
			} else if (sequence == -3) {
				if (level == 1) {
					LongToothHub.resetKeepAliveTimer();
				}
			}
		} else if (type == 127) {
			if (sequence == 1) {
			} else if (sequence == 2) {
				LongKey key = BinaryUtil.readLongKey(buffer, 21);
				PeerLink peer = LongToothCore.getPeer(key.hash);
				if (peer != null) {
					peer.status = -1;
				}
			} else if (sequence == 3) {
				int errorCode = 0xff & buffer[21];
				int originalType = 0xff & buffer[22];
				if (errorCode == 4) {
					int streamId1 = 0;
					int tunnelId = 0;
					if (originalType == 1) {
						streamId1 = BinaryUtil.readInt(buffer, 14);
						tunnelId = -streamId1;
					} else if (originalType == 2) {
						tunnelId = BinaryUtil.readInt(buffer, 14);
						streamId1 = -tunnelId;
					}
					LongToothCore.closeStreamAndTunnel(streamId1,
							tunnelId, 0x28004);
				}
			} else if (sequence == 4) {
				int streamId = BinaryUtil.readInt(buffer, 14);
				LongToothCore.closeStreamAndTunnel(-streamId, streamId,
						0x40001);
			}
		} else if (type == 9) {
			if (sequence == 2) {
				long nonce = BinaryUtil.readLong(buffer, 21);
				byte[] input = new byte[20];
				BinaryUtil.writeLong(nonce, input, 0);
				BinaryUtil.writeLongKey(LongToothCore.getLocalId(), input, 8);
				int v = BinaryUtil.hashBytes(input, 0, input.length);
				if (v == BinaryUtil.readInt(buffer, 29)) {
					int tunnelId = BinaryUtil.readInt(buffer, 14);
					PacketCodec.sendPing(null, sender,
							LongToothCore.getLocalId(), nonce, tunnelId, (byte) 0xfe,
							address);
					LongToothCore.log("LAN_LINK_NEGOTIATE SUCCESS "
							+ address);
				} else {
					LongToothCore.log("LAN_LINK_NEGOTIATE FAILED");
				}
			} else if (sequence == -2) {
				int tunnelId = BinaryUtil.readInt(buffer, 14);
				PeerLink link = LongToothCore.getPeer(tunnelId);
				if (link != null) {
					long nonce = BinaryUtil.readLong(buffer, 21);
					byte[] input = new byte[20];
					BinaryUtil.writeLong(nonce, input, 0);
					BinaryUtil.writeLongKey(link.id, input, 8);
					int v = BinaryUtil.hashBytes(input, 0, input.length);
					if (v == BinaryUtil.readInt(buffer, 29)) {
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
			} else if (sequence == 4) {
				if (level == 1) {
					LongKey tunnelId = BinaryUtil.readLongKey(buffer, 21);
					if (LongToothCore.isLocalId(tunnelId)) {
						return;
					}
					EventAttachment attach = new EventAttachment();
					attach.sourceId = BinaryUtil.readInt(buffer, 14);
					int bl = len - (21 + 12);
					if (bl < 0) {
						return;
					}
					byte[] trans = new byte[bl];
					BinaryUtil.copyBytes(trans, 0, buffer, 33, trans.length);
					LongToothCore.enqueueEvent(0x28005, attach, tunnelId, trans);
				}
			}
		}
	}
}

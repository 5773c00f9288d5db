package xpod.longtooth;

import java.net.SocketAddress;

class PacketCodec {

  int sourceId;
  int targetId;

  // Build the header structure of packets.
  static byte[] buildHeader(int size, final PacketCodec source, final PacketCodec target, int id, byte pkType, byte subType, byte options) {
    byte[] buf = new byte[size];

    // The first field holds size minus 2, for example 52 for a 54-byte ping.
    final int bufLast = size - 2;
    BinaryUtil.writeInt(bufLast, buf, 0);

    BinaryUtil.writeShortKey(source, buf, 2);
    BinaryUtil.writeShortKey(target, buf, 8);

    BinaryUtil.writeInt(id, buf, 14);

    buf[18] = pkType;
    buf[19] = subType;
    // The options byte is written only when the buffer has a 21st byte.
    if (size > 20) {
      buf[20] = options;
    }

    return buf;
  }

  static void sendMessage(PacketSender sender, PacketSender receiptSender, LongKey source,
      final PacketCodec snCodec, LongKey destLongId, final PacketCodec dtCodec, int id,
      String context, byte[] message, int flagValue, int flagMode,
      SocketAddress address) {
    // The context is encoded in the platform default charset. Its length is stored in one byte at
    // 54, so it reads back correctly only up to 255 bytes.
    byte[] contextBytes = context.getBytes();
    int contextBytesLength = contextBytes.length;

    final int sizeWithoutMessage = 55 + contextBytesLength;
    int messageSpaceLeft = 1400 - sizeWithoutMessage;

    int messageLength = 0;
    if (message != null) {
      messageLength = message.length;
    }
    // Caps the copied message so the packet stays within 1404 bytes. A 10-byte context leaves 1335
    // bytes, so a 2000-byte message gives size 1404.
    if (messageSpaceLeft >= messageLength) {
      messageSpaceLeft = messageLength;
    }
    final int size = sizeWithoutMessage + 4 + messageSpaceLeft;
    byte[] buf = buildHeader(size, snCodec, dtCodec, id, (byte)0x04, (byte)0x01, (byte)0x01);

    BinaryUtil.writeLongKey(source, buf, 21);
    BinaryUtil.writeLongKey(destLongId, buf, 33);

    // The receipt is the negated id, for example id 7 gives receipt -7.
    int receipt = -id;
    int resp = 0;

    BinaryUtil.writeInt(receipt, buf, 45);
    BinaryUtil.writeInt(resp, buf, 49);

    int flags = 0;

    // Mode 1 keeps the low byte of flagValue and mode 2 sets all eight bits. Any other mode writes
    // 0.
    if (flagMode == 1) {
      flags = flagValue;
    } else if (flagMode == 2) {
      flags = -1;
    }
    buf[53] = (byte)flags;

    buf[54] = (byte)contextBytesLength;

    BinaryUtil.copyBytes(buf, 55, contextBytes, 0, contextBytesLength);

    final int messageBufferStart = 4 + sizeWithoutMessage;

    // The full message length is recorded even when fewer bytes fit, so a receiver can tell the
    // copy was cut.
    BinaryUtil.writeInt(messageLength, buf, sizeWithoutMessage);
    if (messageSpaceLeft > 0) {
      BinaryUtil.copyBytes(buf, messageBufferStart, message, 0, messageSpaceLeft);
    }

    receiptSender.send(null, 0, buf, 0, size, address);
  }

  static void sendStreamData(
      PacketSender sender,
      PacketSender receiptSender,
      final PacketCodec snCodec,
      final PacketCodec dtCodec,
      int id,
      int receipt,
      int resp,
      byte[] data, final int length,
      SocketAddress address) {
    final int size = 24 + length;
    byte[] buf = buildHeader(size, snCodec, dtCodec, id, (byte)0x06, (byte)0x00, (byte)0x00);

    // The receipt starts at 19, over the bytes buildHeader used for subtype and options.
    BinaryUtil.writeInt(receipt, buf, 19);

    buf[23] = (byte)resp;

    BinaryUtil.copyBytes(buf, 24, data, 0, length);

    receiptSender.send(null, 3, buf, 0, size, address);
  }

  static void sendDatagram(
      PacketSender sender,
      PacketSender receiptSender,
      final PacketCodec snCodec,
      final PacketCodec dtCodec,
      int id,
      int receipt,
      byte[] data, final int length,
      SocketAddress address) {
    final int size = 23 + length;
    byte[] buf = buildHeader(size, snCodec, dtCodec, id, (byte)0x07, (byte)0x00, (byte)0x00);

    BinaryUtil.writeInt(receipt, buf, 19);

    BinaryUtil.copyBytes(buf, 23, data, 0, length);

    receiptSender.send(null, 0, buf, 0, size, address);
  }

  static void sendResponse(PacketSender sender, PacketSender receiptSender,
      final PacketCodec snCodec, final PacketCodec dtCodec, int id, int receipt,
      byte[] error, int status,
      SocketAddress address) {
    int response = 0;
    if (error != null) {
      response = error.length;
    }
    // Caps the error at 1370 bytes so size is at most 1400. A 2000-byte error copies 1370 bytes
    // but still records 2000 at offset 26.
    int errorSpaceLeft = 1370;
    if (errorSpaceLeft >= response) {
      errorSpaceLeft = response;
    }
    final int size = 30 + errorSpaceLeft;
    byte[] buf = buildHeader(size, snCodec, dtCodec, id, (byte)0x04, (byte)0x02, (byte)0x01);

    BinaryUtil.writeInt(0, buf, 21);
    buf[25] = (byte)status;
    BinaryUtil.writeInt(response, buf, 26);
    if (errorSpaceLeft > 0) {
      BinaryUtil.copyBytes(buf, 30, error, 0, errorSpaceLeft);
    }

    receiptSender.send(null, 0, buf, 0, size, address);
  }
  
  static void sendControl(PacketSender sender, PacketSender receiptSender,
      final PacketCodec snCodec, final PacketCodec dtCodec, int id,
      byte[] control, int start, int length,
      SocketAddress address) {
    final int size = 20 + length;
    byte[] buf = buildHeader(size, snCodec, dtCodec, id, (byte)0x0A, (byte)0x01, (byte)0x00);

    // The payload starts at 20, where buildHeader would place options.
    BinaryUtil.copyBytes(buf, 20, control, start, length);

    receiptSender.send(null, 3, buf, 0, size, address);
  }
  
  static void sendPing(PacketSender sender, PacketSender receiptSender,
      final LongKey snLongId, long timestamp,
      int id, byte subtype,
      SocketAddress address) {
    // The hash covers the 8-byte timestamp followed by the local long key, so the ping ties the
    // time to this node.
    byte[] tsBuf = new byte[20];
    BinaryUtil.writeLong(timestamp, tsBuf, 0);
    BinaryUtil.writeLongKey(snLongId, tsBuf, 8);
    
    // A fresh codec writes 0 for both the source and target ids.
    PacketCodec p = new PacketCodec();
    // Bytes 37 to 53 stay zero after the timestamp and hash are written.
    final int size = 20 + 34;
    byte[]buf = buildHeader(size, p, p, id, (byte)0x09, subtype, (byte)0x01);

    BinaryUtil.writeLong(timestamp, buf, 21);
    BinaryUtil.writeLong(BinaryUtil.hashBytes(tsBuf, 0, tsBuf.length), buf, 29);

    receiptSender.send(null, 3, buf, 0, size, address);
  }

}

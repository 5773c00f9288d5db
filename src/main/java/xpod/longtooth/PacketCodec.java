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

  static void sendMessage(PacketSender from, PacketSender sender, LongKey sourceKey,
      final PacketCodec source, LongKey targetKey, final PacketCodec target, int id,
      String serviceName, byte[] message, int window, int mode,
      SocketAddress address) {
    // The service name is encoded in the platform default charset. Its length is stored in one
    // byte at 54, so it reads back correctly only up to 255 bytes.
    byte[] nameBytes = serviceName.getBytes();
    int nameLength = nameBytes.length;

    final int sizeWithoutMessage = 55 + nameLength;
    int messageSpaceLeft = 1400 - sizeWithoutMessage;

    int messageLength = 0;
    if (message != null) {
      messageLength = message.length;
    }
    // Caps the copied message so the packet stays within 1404 bytes. A 10-byte name leaves 1335
    // bytes, so a 2000-byte message gives size 1404.
    if (messageSpaceLeft >= messageLength) {
      messageSpaceLeft = messageLength;
    }
    final int size = sizeWithoutMessage + 4 + messageSpaceLeft;
    byte[] buf = buildHeader(size, source, target, id, (byte)0x04, (byte)0x01, (byte)0x01);

    BinaryUtil.writeLongKey(sourceKey, buf, 21);
    BinaryUtil.writeLongKey(targetKey, buf, 33);

    // The receipt is the negated id, for example id 7 gives receipt -7.
    int receipt = -id;
    int resp = 0;

    BinaryUtil.writeInt(receipt, buf, 45);
    BinaryUtil.writeInt(resp, buf, 49);

    int flags = 0;

    // Mode 1 keeps the low byte of window and mode 2 sets all eight bits. Any other mode writes
    // 0.
    if (mode == 1) {
      flags = window;
    } else if (mode == 2) {
      flags = -1;
    }
    buf[53] = (byte)flags;

    buf[54] = (byte)nameLength;

    BinaryUtil.copyBytes(buf, 55, nameBytes, 0, nameLength);

    final int messageBufferStart = 4 + sizeWithoutMessage;

    // The full message length is recorded even when fewer bytes fit, so a receiver can tell the
    // copy was cut.
    BinaryUtil.writeInt(messageLength, buf, sizeWithoutMessage);
    if (messageSpaceLeft > 0) {
      BinaryUtil.copyBytes(buf, messageBufferStart, message, 0, messageSpaceLeft);
    }

    sender.send(null, 0, buf, 0, size, address);
  }

  static void sendStreamData(
      PacketSender from,
      PacketSender sender,
      final PacketCodec source,
      final PacketCodec target,
      int id,
      int sequence,
      int chunkNo,
      byte[] data, final int length,
      SocketAddress address) {
    final int size = 24 + length;
    byte[] buf = buildHeader(size, source, target, id, (byte)0x06, (byte)0x00, (byte)0x00);

    // The sequence starts at 19, over the bytes buildHeader used for subtype and options.
    BinaryUtil.writeInt(sequence, buf, 19);

    buf[23] = (byte)chunkNo;

    BinaryUtil.copyBytes(buf, 24, data, 0, length);

    sender.send(null, 3, buf, 0, size, address);
  }

  static void sendDatagram(
      PacketSender from,
      PacketSender sender,
      final PacketCodec source,
      final PacketCodec target,
      int id,
      int sequence,
      byte[] data, final int length,
      SocketAddress address) {
    final int size = 23 + length;
    byte[] buf = buildHeader(size, source, target, id, (byte)0x07, (byte)0x00, (byte)0x00);

    BinaryUtil.writeInt(sequence, buf, 19);

    BinaryUtil.copyBytes(buf, 23, data, 0, length);

    sender.send(null, 0, buf, 0, size, address);
  }

  static void sendResponse(PacketSender from, PacketSender sender,
      final PacketCodec source, final PacketCodec target, int id, int receipt,
      byte[] data, int window,
      SocketAddress address) {
    int dataLength = 0;
    if (data != null) {
      dataLength = data.length;
    }
    // Caps the data at 1370 bytes so size is at most 1400. With 2000 bytes of data, 1370 are
    // copied but 2000 is still recorded at offset 26.
    int dataSpaceLeft = 1370;
    if (dataSpaceLeft >= dataLength) {
      dataSpaceLeft = dataLength;
    }
    final int size = 30 + dataSpaceLeft;
    byte[] buf = buildHeader(size, source, target, id, (byte)0x04, (byte)0x02, (byte)0x01);

    BinaryUtil.writeInt(0, buf, 21);
    buf[25] = (byte)window;
    BinaryUtil.writeInt(dataLength, buf, 26);
    if (dataSpaceLeft > 0) {
      BinaryUtil.copyBytes(buf, 30, data, 0, dataSpaceLeft);
    }

    sender.send(null, 0, buf, 0, size, address);
  }
  
  static void sendControl(PacketSender from, PacketSender sender,
      final PacketCodec source, final PacketCodec target, int id,
      byte[] data, int offset, int length,
      SocketAddress address) {
    final int size = 20 + length;
    byte[] buf = buildHeader(size, source, target, id, (byte)0x0A, (byte)0x01, (byte)0x00);

    // The payload starts at 20, where buildHeader would place options.
    BinaryUtil.copyBytes(buf, 20, data, offset, length);

    sender.send(null, 3, buf, 0, size, address);
  }
  
  static void sendPing(PacketSender from, PacketSender sender,
      final LongKey localKey, long timestamp,
      int id, byte subtype,
      SocketAddress address) {
    // The hash covers the 8-byte timestamp followed by the local long key, so the ping ties the
    // time to this node.
    byte[] tsBuf = new byte[20];
    BinaryUtil.writeLong(timestamp, tsBuf, 0);
    BinaryUtil.writeLongKey(localKey, tsBuf, 8);
    
    // A fresh codec writes 0 for both the source and target ids.
    PacketCodec p = new PacketCodec();
    // Bytes 37 to 53 stay zero after the timestamp and hash are written.
    final int size = 20 + 34;
    byte[]buf = buildHeader(size, p, p, id, (byte)0x09, subtype, (byte)0x01);

    BinaryUtil.writeLong(timestamp, buf, 21);
    BinaryUtil.writeLong(BinaryUtil.hashBytes(tsBuf, 0, tsBuf.length), buf, 29);

    sender.send(null, 3, buf, 0, size, address);
  }

}

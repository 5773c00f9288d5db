package xpod.longtooth;

final class LongToothTunnelHandle implements LongToothTunnel {
    int streamId;
    int tunnelId;

    @Override
    public final int send(byte[] buf, int offset, int length) {
        return LongToothCore.writeTunnelData(this, buf, offset, length);
    }

    @Override
    public final int receive(byte[] buf, int offset, int length) {
        return LongToothCore.readStreamData(this, buf, offset, length);
    }

    @Override
    public final String serialize() {
        // Byte 0 stays zero, streamId is written from byte 1 and tunnelId from byte 5. Nine bytes
        // give 18 hex characters.
        byte[] buf = new byte[9];
        BinaryUtil.writeInt(this.streamId, buf, 1);
        BinaryUtil.writeInt(this.tunnelId, buf, 5);
        return BinaryUtil.toHex(buf, 0, 9);
    }
}

package xpod.longtooth;

/**
 * One window of a stream: count chunks of the window numbered sequence. On the receiving side
 * received counts the chunks in, and end is the chunk count once the empty last chunk is in.
 */
final class LongToothSendState {
    int sequence;
    int count;
    int received;
    int end;
    byte[][] chunks;
    int[] lengths;
    int total;
}

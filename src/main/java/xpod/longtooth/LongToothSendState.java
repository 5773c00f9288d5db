package xpod.longtooth;

/**
 * Holds fields only; nothing in this class sets or checks them.
 */
final class LongToothSendState {
    int state;
    int count;
    int size;
    int capacity;
    byte[][] chunks;
    int[] lengths;
    int total;
}

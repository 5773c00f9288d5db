package xpod.longtooth;

/**
 * A node's LongTooth id: "devId.appId.zone.bunit.cunit", where the last three pack into
 * machineHash. hash (BinaryUtil.hashLongKey) keys the peer table.
 */
final class LongKey {
	int devId;
	int appId;
	int machineHash;
	int hash;
}

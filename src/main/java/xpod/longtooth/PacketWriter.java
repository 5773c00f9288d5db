package xpod.longtooth;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads the field lists that register frames carry. Each field is one kind byte, then
 * its value in little-endian order: kind 1 an int (4 bytes), 2 a long (8 bytes), 3 a small int
 * (1 byte), 5 bytes (a 2-byte length, then the bytes).
 */
final class PacketWriter {

	private ByteArrayOutputStream out;
	private List<TimedPayload> fields;

	static void begin(PacketWriter w) {
		w.out = new ByteArrayOutputStream();
	}

	static void putField(PacketWriter w, int kind, long value, byte[] data, int len) {
		int size = kind == 1 ? 4 : kind == 2 ? 8 : kind == 3 ? 1 : 2;
		byte[] buf = new byte[size];
		for (int i = 0; i < size; i++) {
			buf[i] = (byte) ((kind == 5 ? len : value) >> (i * 8));
		}
		w.out.write(kind);
		w.out.write(buf, 0, size);
		if (kind == 5) {
			w.out.write(data, 0, len);
		}
	}

	static int size(PacketWriter w) {
		return w.out.size();
	}

	static void write(PacketWriter w, byte[] dest, int offset) {
		BinaryUtil.copyBytes(dest, offset, w.out.toByteArray(), 0, w.out.size());
	}

	static void init(PacketWriter r) {
		r.fields = new ArrayList<TimedPayload>();
	}

	/**
	 * Parses buf[offset, offset + len) into fields; a field cut short ends the list.
	 */
	static void read(PacketWriter r, byte[] buf, int offset, int len) {
		int pos = offset;
		int end = offset + len;
		while (pos < end) {
			int kind = buf[pos++];
			int size = kind == 1 ? 4 : kind == 2 ? 8 : kind == 3 ? 1 : kind == 5 ? 2 : -1;
			if (size < 0 || pos + size > end) {
				return;
			}
			long value = 0;
			for (int i = size - 1; i >= 0; i--) {
				value = (value << 8) | (buf[pos + i] & 0xff);
			}
			pos += size;
			TimedPayload field = new TimedPayload();
			if (kind == 1) {
				value = (int) value;
			} else if (kind == 5) {
				if (pos + value > end) {
					return;
				}
				field.data = new byte[(int) value];
				BinaryUtil.copyBytes(field.data, 0, buf, pos, (int) value);
				pos += (int) value;
			}
			field.value = value;
			r.fields.add(field);
		}
	}

	/**
	 * Copies field index into field; a missing field leaves it cleared.
	 */
	static void readField(PacketWriter r, int index, TimedPayload field) {
		clearField(field);
		if (index < r.fields.size()) {
			field.data = r.fields.get(index).data;
			field.value = r.fields.get(index).value;
		}
	}

	static void clearField(TimedPayload field) {
		field.data = null;
		field.value = 0;
	}
}

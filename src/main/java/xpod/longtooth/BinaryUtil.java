/*
 * Static helpers for the wire and text forms of keys. They read and write little-endian ints and
 * longs, and convert between bytes and hex. A long key (dev id, app id, machine hash packed from
 * zone, bunit and cunit) can be stored as 12 bytes or as dotted text. A short key packs a source
 * and a target id into one long. Both ways of reading a long key recompute its hash through
 * hashLongKey, so keys from bytes and from text hash alike. Hashing, MD5, random number and clock
 * helpers round out the class.
 */
package xpod.longtooth;

import java.security.MessageDigest;
import java.util.Random;

final class BinaryUtil
{
	/**
	 * One Random shared by all callers of nextRandomInt.
	 */
	private static Random r = new Random();
	
	private static final char[] digits = {
	    '0' , '1' , '2' , '3' , '4' , '5' ,
	    '6' , '7' , '8' , '9' , 'A' , 'B' ,
	    'C' , 'D' , 'E' , 'F' , 'G' , 'H' ,
	    'I' , 'J' , 'K' , 'L' , 'M' , 'N' ,
	    'O' , 'P' , 'Q' , 'R' , 'S' , 'T' ,
	    'U' , 'V' , 'W' , 'X' , 'Y' , 'Z'
	    } ;
	
	static int nextRandomInt()
	{
		return r.nextInt();
	}

	/**
	 * Writes one byte into dest for each pair of characters, so dest needs room for half the
	 * string length, rounded up. An odd trailing character gets a low nibble of 0. Example "1f":
	 * '1' gives 1 and 'f' gives 15, so dest gets 0x1F.
	 */
	static void hexToBytes(String str, byte[] dest)
	{
		byte[] bytes = str.getBytes();
		
		int len = bytes.length;
		for(int i=0; i<len; i+=2)
		{
			// Digits map to 0-9 and a-f or A-F map to 10-15.
			int value = bytes[i];
			if( value>0x60 && value<0x67 )
				value = bytes[i] - 87;
			else if( value>0x40 && value<0x47 )
				value = bytes[i] - 55;
			else if( value>0x2F && value<0x3A )
				value = bytes[i] - 48;
			
			int next = 0;
			if( i+1<len )
			{
				int next_v = bytes[i+1];
				// characters outside the hex ranges are taken as they are
				next = next_v;
				if( next_v>0x60 && next_v<0x67 )
					next = bytes[i+1] - 87;
				else if( next_v>0x40 && next_v<0x47 )
					next = bytes[i+1] - 55;
				else if( next_v>0x2F && next_v<0x3A )
					next = bytes[i+1] - 48;

			}
			
			value = (value << 4) | next;
			
			dest[i/2] = (byte)value;
		}
	}
	
	// renders size bytes from offset
	static String toHex(byte bytes[], int offset, int size)
	{
		// Each byte becomes two uppercase digits, high nibble first. The 0x0F masks keep indexes
		// within 0-F, so byte -1 gives "FF".
		char[] chars = new char[size * 2];
		
		int index = 0;
		
		for(int pos=offset; pos<offset + size; ++pos)
		{
			int key = bytes[pos];
			chars[index++] = digits[(key>>4) & 0x0F];
			chars[index++] = digits[(key) & 0x0F];
		}
		
		return new String(chars);
	}

	
	static PacketCodec readShortKey(byte[] bytes, int pos)
	{
		PacketCodec info = new PacketCodec();
		
		// low 28 bits: source id, next 20 bits: target id
		long num = readLong(bytes, pos);
		info.sourceId = (int)(num) & 0xFFFFFFF;
		info.targetId = (int)(num>>28) & 0xFFFFF;
		
		return info;
	}
	
	static void writeShortKey(PacketCodec info, byte[] bytes, int pos)
	{
		// Reverses readShortKey: the target id is masked to 20 bits and placed above the 28 source
		// bits, then stored as 8 little-endian bytes.
		long num = (((long)(info.targetId & 0xFFFFF)) << 28) | info.sourceId;
		
		writeLong(num, bytes, pos);
	}
	
	/**
	 * Takes 12 bytes, three little-endian ints. The hash is not stored; readLongKey recomputes it.
	 */
	static void writeLongKey(LongKey key, byte[] bytes, int pos)
	{
		writeInt(key.devId, bytes, pos+0);
		writeInt(key.appId, bytes, pos+4);
		writeInt(key.machineHash, bytes, pos+8);
	}
	
	static LongKey readLongKey(byte[] bytes, int pos)
	{
		LongKey key = new LongKey();
		
		key.devId = readInt(bytes, pos);
		key.appId = readInt(bytes, pos + 4);
		key.machineHash = readInt(bytes, pos + 8);
		key.hash = hashLongKey(key);
		
		return key;
	}
	
	static LongKey parseLongKey(String str)
	{
		LongKey key = new LongKey();
		
		str = str.trim();
		
		String[] parts = str.split("[.]");
		// Exactly five dot-separated parts are required. A part that is not a number makes
		// Integer.valueOf throw NumberFormatException instead of returning null.
		if( parts.length!=5 )
			return null;
		
		key.devId = Integer.valueOf(parts[0]);
		key.appId = Integer.valueOf(parts[1]);
		
		int zone = Integer.valueOf(parts[2]);
		int bunit = Integer.valueOf(parts[3]);
		int cunit = Integer.valueOf(parts[4]);
		// zone takes 12 bits, bunit and cunit 10 bits each
		if( zone>0xFFF || zone<0 || bunit>0x3FF || bunit<0 || cunit>0x3FF || cunit<=0 )
			return null;
		
		// Example "1.2.3.4.5" gives 3<<20 | 4<<10 | 5 = 3149829; formatLongKey unpacks the same
		// three fields.
		key.machineHash = (zone<<20) | (bunit<<10) | cunit;
		
		key.hash = hashLongKey(key);
		
		return key;
	}
	
	static int hashLongKey(LongKey key)
	{
		// The dev id and app id are folded into 32 bits by xoring the two halves, and that result
		// is folded with the machine hash the same way.
		long hash = ((long)key.devId<<32) | ((long)key.appId);
		hash = hash ^ (hash >>> 32);
		hash = (((long)(int)hash)<<32) | (long)key.machineHash;
		hash = hash ^ (hash >>> 32);
		return (int)hash;
	}
	
	static int readInt(byte[] bytes, int pos)
	{
		// Little-endian. The top byte needs no mask because its sign-extended bits shift out past
		// bit 31.
		return	( bytes[pos+0] & 0xff )	|
				( ( bytes[pos+1] & 0xff ) <<8 )	|
				( ( bytes[pos+2] & 0xff ) <<16 ) |
				( bytes[pos+3] <<24 );
	}
	
	static void writeInt(int num, byte[] bytes, int pos)
	{
		bytes[pos + 3] = (byte) (num >> 24);
		bytes[pos + 2] = (byte) (num >> 16);
		bytes[pos + 1] = (byte) (num >> 8);
		bytes[pos] = (byte) num;
	}
	
	static void writeLong(long num, byte[] bytes, int pos)
	{
		bytes[pos+7] = (byte)(num>>56);
		bytes[pos+6] = (byte)(num>>48);
		bytes[pos+5] = (byte)(num>>40);
		bytes[pos+4] = (byte)(num>>32);
		bytes[pos+3] = (byte)(num>>24);
		bytes[pos+2] = (byte)(num>>16);
		bytes[pos+1] = (byte)(num>>8);
		bytes[pos] = (byte)num;
	}
	
	static long readLong(byte[] bytes, int pos)
	{
		return	( (long)bytes[pos+0] & 0xffL)	|				
				(((long)bytes[pos+1] & 0xffL)<<8)	|
				(((long)bytes[pos+2] & 0xffL)<<16) |
				(((long)bytes[pos+3] & 0xffL)<<24) | 
				(((long)bytes[pos+4] & 0xffL)<<32) | 
				(((long)bytes[pos+5] & 0xffL)<<40) | 
				(((long)bytes[pos+6] & 0xffL)<<48) | 
				(((long)bytes[pos+7])<<56);
	}
	
	/**
	 * The same polynomial as String.hashCode, over signed byte values; len of zero or less gives
	 * 0.
	 */
	static int hashBytes(byte[] bytes, int pos, int len)
	{
		int hash = 0;
		if( len>0 )
		{
			for(int index=0; index<len; ++index)
				hash = 31 * hash + bytes[pos + index];
		}
		return hash;
	}
	
	static long nowMillis()
	{
		return System.currentTimeMillis();
	}
	
	static String formatLongKey(LongKey key)
	{
		int zone = ((key.machineHash >> 20) & 0xFFF);
		int bunit = ((key.machineHash >> 10) & 0x3FF);
		int cunit = (key.machineHash & 0x3FF);
		
		return new StringBuilder()
		.append(Integer.toString(key.devId))
		.append('.').append(Integer.toString(key.appId))
		.append('.').append(Integer.toString(zone))
		.append('.').append(Integer.toString(bunit))
		.append('.').append(Integer.toString(cunit))
		.toString();
	}
	
	static void copyBytes(byte[] dest, int offset, byte[] src, int pos, int count)
	{
		// Either array being null makes this a silent no-op.
		if( dest!=null && src!=null )
			System.arraycopy(src, pos, dest, offset, count);
	}
	
	static void md5Digest(byte[] bytes, byte[] buf, int offset)
	{
		try{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			
			md5.update(bytes);
			
			// buf must have room for 16 bytes from offset. If an exception is thrown, buf is left
			// untouched.
			md5.digest(buf, offset, 16);
		}
		catch(Exception ex)
		{
			// Failures are only printed, never passed to the caller.
			ex.printStackTrace();
		}
	}
}

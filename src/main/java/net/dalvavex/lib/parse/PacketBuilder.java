package net.dalvavex.lib.parse;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Very lightweight data structure to parse a large chunk of binary data into parse-able packets.
 * No support for bit fields, but can kinda handle floating point numbers if you convert them into
 * integers before inserting or after extracting them.
 */
public class PacketBuilder implements PacketParser {

	/**
	 * Packets are stored in insertion order, so a packet's seq equals its index in this list;
	 * next() relies on that to find the following packet.
	 */
	private final ArrayList<Packet> packets = new ArrayList<>();
	private       int               nextSeq = 0;
	
	// Contains the current packet we're navigating
	private       Packet            current = null;
	/**
	 * Byte offset into current.bytes of the next read; ranges from 0 to bytes.length inclusive,
	 * where bytes.length means the packet is fully consumed.
	 */
	private       int               cursor = 0;
	
	
	// --------------------------------------------------------------------------------------------
	/**
	 * Clears out all states of this parser but does not affect the instance.
	 */
	public void clear() {
		// Resetting nextSeq together with the list keeps seq equal to list index for packets added
		// afterwards.
		packets.clear();
		nextSeq = 0;
		current = null;
		cursor = 0;
	}

	// --------------------------------------------------------------------------------------------
	/**
	 * Adds a new packet to the kollection for processing and parsing. The kollection is freed and
	 * released using the regular GC so you don't need to explicitly memory manage.
	 * 
	 * @param kind Option to distinguish between multiple packet structures
	 * @param bytes Data of the packet.
	 */
	public void addPacket(int kind, @NotNull final byte[] bytes) {
		// The array is stored as given, not copied, so changes the caller makes to it later show
		// through when parsing.
		packets.add(new Packet(nextSeq++, kind, bytes));
	}
	
	// --------------------------------------------------------------------------------------------
	/**
	 * Utility function to see how many packets are available.
	 * 
	 * @return the total number of packets available.
	 */
	public int countPackets() { return packets.size(); }
	
	// --------------------------------------------------------------------------------------------
	/**
	 * @param kind to confirm. Usually a small enumeration to distinguish between packet structures. 
	 * @return true if you're currently on a packet and its 'kind' matches; otherwise false.
	 */
	public boolean assertKind(int kind) { return (current != null && current.kind == kind); }
	
	/**
	 * @param seq to confirm. Starts at 0 and increments for the next packet.
	 * @return true if you're currently on a packet and its 'seq' matches.
	 */
	public boolean assertSeq(int seq) { return (current != null && current.seq == seq); }
	
	/**
	 * @return true if you are on a packet and the cursor is at the beginning of it; otherwise false.
	 */
	public boolean assertPacketBeginning() { return (current != null && cursor == 0); }

	/**
	 * @return true if you are on a packet and the cursor is at the end of it; otherwise false.
	 */
	public boolean assertPacketEnd() { return (current != null && current.bytes.length == cursor); }
	
	/**
	 * @return true if you are on a packet and the the cursor at 'count' amount of bytes available.
	 */
	public boolean assertAvail(int count) { return (current != null && cursor + count <= current.bytes.length); }

	/**
	 * @return true if you are at the beginning of the first packet; otherwise false.
	 */
	public boolean assertBegin() { return (current != null && cursor == 0 && current.seq == 0); }
	
	/**
	 * @return true if you are at the end of the last packet; otherwise false. 
	 */
	public boolean assertEnd() { return (current != null && cursor == current.bytes.length && current.seq == packets.size() - 1); }

	// --------------------------------------------------------------------------------------------
	/**
	 * Moves same to the first packet (if it exists).
	 */
	public void begin() {
		// Throws IndexOutOfBoundsException when no packets have been added, rather than doing
		// nothing.
		current = packets.get(0);
		cursor = 0;
	}

	/**
	 * Moves same to the next packet (if it exists).
	 */
	public void next() {
		// With no current packet this starts at index 0; past the last packet packets.get throws
		// IndexOutOfBoundsException.
		current = packets.get(current != null ? (current.seq + 1) : 0);
		cursor = 0;
	}
	
	// --------------------------------------------------------------------------------------------
	/**
	 * Moves same to the packet at index 'at' (if it exists).
	 * @param at The index to move same to (0-based).
	 */
	public void seekPacket(int at) {
		// An out-of-range index throws from packets.get and leaves current and cursor unchanged.
		current = packets.get(at);
		cursor = 0;
	}

	/**
	 * Seeks from the cursor position forwards or backwards in the packet.
	 * 
	 * @param offset from the current cursor to move.
	 */
	public void seek(int offset) {
		// A negative offset moves backwards; the check keeps the cursor within 0..bytes.length,
		// and a failed check leaves it unchanged.
		availOrThrow(offset);
		cursor += offset;
	}
	
	// --------------------------------------------------------------------------------------------
	/**
	 * Parses one byte from the packet and returns the signed value represented (interpreted using two's complement).
	 * 
	 * @return a one-byte integer that's in the range of -128 to 127. Can be used as-is without casting.
	 */
	public int getSint8() {
		availOrThrow(1);
		// Java bytes are already signed, so widening to int gives -128..127 with no masking.
		return (current.bytes[cursor++]);
	}
	
	/**
	 * Parses one byte from the packet and returns the unsigned value represented.
	 *
	 * @return a one-byte integer that's in the range of 0 to 255.
	 */
	public int getUint8() {
		availOrThrow(1);
		// Masking drops the sign extension, so 0xFF becomes 255 rather than -1.
		return (current.bytes[cursor++] & 0xFF);
	}
	
	/**
	 * Parses two little-endian bytes from the packet and returns the signed value represented (interpreted using two's complement). 
	 *
	 * @return a two-byte integer that's in the range of -32,768 to 32,767. Can be used as-is without casting. 
	 */
	public int getSint16() {
		availOrThrow(2);
		
		int lo = (current.bytes[cursor++] & 0xFF);
		// The high byte is left unmasked so its sign extends through the int; bytes {0xFE, 0xFF}
		// give 0xFFFFFFFE = -2.
		return (current.bytes[cursor++] << 8 | lo);
	}
	
	/**
	 * Parses two little-endian bytes from the packet and returns the unsigned value represented.
	 *
	 * @return a two-byte integer that's in the range of 0 to 65,535.
	 */
	public int getUint16() {
		availOrThrow(2);
		
		int lo = (current.bytes[cursor++] & 0xFF);
		// Both bytes are masked, so {0xFE, 0xFF} give 65,534.
		return ((current.bytes[cursor++] & 0xFF) << 8 | lo);
	}
	
	/**
	 * Parses four little-endian bytes from the packet and returns the signed value represented (interpreted using two's complement). 
	 *
	 * @return a four-byte integer that's in the range of -2,147,483,648 to 2,147,483,647. Can be used as-is without casting.
	 */
	public long getSint32() {
		availOrThrow(4);
		
		int b0 = (current.bytes[cursor++] & 0xFF);
		int b1 = (current.bytes[cursor++] & 0xFF);
		int b2 = (current.bytes[cursor++] & 0xFF);
		
		// The shift happens on int, so a set top bit yields a negative int that the cast
		// sign-extends; {0, 0, 0, 0x80} gives -2,147,483,648.
		return ((long) (current.bytes[cursor++] << 24) | b2 << 16 | b1 << 8 | b0);
	}
	
	/**
	 * Parses four little-endian bytes from the packet and returns the unsigned value represented.
	 *
	 * @return a four-byte integer that's in the range of 0 to 4,294,967,295. The value may be truncated if you attempt to cast this into an integer.
	 */
	public long getUint32() {
		availOrThrow(4);
		
		int b0 = (current.bytes[cursor++] & 0xFF);
		int b1 = (current.bytes[cursor++] & 0xFF);
		int b2 = (current.bytes[cursor++] & 0xFF);
		
		// The high byte is widened to long before the shift, so the top bit cannot become a sign;
		// {0xFF, 0xFF, 0xFF, 0xFF} gives 4,294,967,295.
		return ((long) (current.bytes[cursor++] & 0xFF) << 24 | b2 << 16 | b1 << 8 | b0);
	}
	
	// --------------------------------------------------------------------------------------------
	private void availOrThrow(int offset) {
		// Every read and seek goes through this check before touching cursor, so a failed call
		// never moves the cursor.
		if (current == null) throw new IllegalStateException("No packet available. Did you call begin()?");
		
		int pos = cursor + offset;
		if (pos < 0) throw new IndexOutOfBoundsException("Tried to seek before the beginning of packet");
		// pos equal to length is allowed: it is the position just past the last byte.
		if (current.bytes.length < pos) throw new IndexOutOfBoundsException("Tried to seek past the end of packet");
	}
	
	// --------------------------------------------------------------------------------------------
	/**
	 * Data structure to wrap the data we're handling for a single packet of data.
	 */
	private static class Packet {
		public final int 			seq; 	// sequence of our packet. Starts at 0 and increments.
		public final int           	kind;  	// developer provides the value.
		public final byte[]         bytes;  // The bytes in this packet.
		
		private Packet(int seq, int kind, byte[] bytes) {
			this.seq = seq;
			this.kind = kind;
			this.bytes = bytes;
		}
	}

}

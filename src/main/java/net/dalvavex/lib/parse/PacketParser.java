package net.dalvavex.lib.parse;

/**
 * Very lightweight data structure to parse a large chunk of binary data into parse-able packets.
 * No support for bit fields, but can kinda handle floating point numbers if you convert them into
 * integers before inserting or after extracting them.
 */
public interface PacketParser {

	// --------------------------------------------------------------------------------------------
	/**
	 * Utility function to see how many packets are available.
	 *
	 * @return the total number of packets available.
	 */
	int countPackets();

	// --------------------------------------------------------------------------------------------
	/**
	 * @param kind to confirm. Usually a small enumeration to distinguish between packet structures.
	 * @return true if you're currently on a packet and its 'kind' matches; otherwise false.
	 */
	boolean assertKind(int kind);

	/**
	 * @param seq to confirm. Starts at 0 and increments for the next packet.
	 * @return true if you're currently on a packet and its 'seq' matches.
	 */
	boolean assertSeq(int seq);

	/**
	 * @return true if you are on a packet and the cursor is at the beginning of it; otherwise false.
	 */
	boolean assertPacketBeginning();

	/**
	 * @return true if you are on a packet and the cursor is at the end of it; otherwise false.
	 */
	boolean assertPacketEnd();

	/**
	 * @return true if you are on a packet and the the cursor at 'count' amount of bytes available.
	 */
	boolean assertAvail(int count);

	/**
	 * @return true if you are at the beginning of the first packet; otherwise false.
	 */
	boolean assertBegin();

	/**
	 * @return true if you are at the end of the last packet; otherwise false.
	 */
	boolean assertEnd();

	// --------------------------------------------------------------------------------------------
	/**
	 * Moves same to the first packet (if it exists).
	 */
	void begin();

	/**
	 * Moves same to the next packet (if it exists).
	 */
	void next();

	// --------------------------------------------------------------------------------------------
	/**
	 * Moves same to the packet at index 'at' (if it exists).
	 *
	 * @param at The index to move same to (0-based).
	 */
	void seekPacket(int at);

	/**
	 * Seeks from the cursor position forwards or backwards in the packet.
	 *
	 * @param offset from the current cursor to move.
	 */
	void seek(int offset);

	// --------------------------------------------------------------------------------------------
	/**
	 * Parses one byte from the packet and returns the signed value represented (interpreted using two's complement).
	 *
	 * @return a one-byte integer that's in the range of -128 to 127. Can be used as-is without casting.
	 */
	int getSint8();

	/**
	 * Parses one byte from the packet and returns the unsigned value represented.
	 *
	 * @return a one-byte integer that's in the range of 0 to 255.
	 */
	int getUint8();

	/**
	 * Parses two little-endian bytes from the packet and returns the signed value represented (interpreted using two's complement).
	 *
	 * @return a two-byte integer that's in the range of -32,768 to 32,767. Can be used as-is without casting.
	 */
	int getSint16();

	/**
	 * Parses two little-endian bytes from the packet and returns the unsigned value represented.
	 *
	 * @return a two-byte integer that's in the range of 0 to 65,535.
	 */
	int getUint16();

	/**
	 * Parses four little-endian bytes from the packet and returns the signed value represented (interpreted using two's complement).
	 *
	 * @return a four-byte integer that's in the range of -2,147,483,648 to 2,147,483,647. Can be used as-is without casting.
	 */
	long getSint32();

	/**
	 * Parses four little-endian bytes from the packet and returns the unsigned value represented.
	 *
	 * @return a four-byte integer that's in the range of 0 to 4,294,967,295. The value may be truncated if you attempt to cast this into an integer.
	 */
	long getUint32();
}

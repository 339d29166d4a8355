package util

// Reads big-endian values from a byte array, moving its position on.
class ParsableBytes(val data: ByteArray) {
    var position = 0

    fun bytesLeft() = data.size - position

    /**
     * Reading past the end throws.
     */
    fun readUnsignedByte() = data[position++].toInt() and 0xFF

    fun readUnsignedShort() = (readUnsignedByte() shl 8) or readUnsignedByte()

    /**
     * The bytes 0x47 0x41 0x39 0x34 give 0x47413934.
     */
    fun readInt() = (readUnsignedShort() shl 16) or readUnsignedShort()

    fun readBytes(length: Int): ByteArray {
        // Position moves before the copy, so a short read throws with the position already past
        // the end.
        position += length
        return data.copyOfRange(position - length, position)
    }
}

package extract

import subtitle.EncodedSample

import util.ParsableBytes

object CaptionUtil {
    private const val PAYLOAD_TYPE_CC = 4
    private const val COUNTRY_CODE = 0xB5
    private const val PROVIDER_CODE_ATSC = 0x31
    private const val PROVIDER_CODE_DIRECTV = 0x2F
    private const val USER_ID_GA94 = 0x47413934
    private const val USER_DATA_TYPE_CC = 3

    // Walks the SEI messages and hands the cc_data of each caption message to consumeCcData.
    fun consume(timeUs: Long, data: ParsableBytes, outputs: List<MutableList<EncodedSample>>) {
        // When only one byte is left it is not parsed as a message.
        while (data.bytesLeft() > 1) {
            val payloadType = readCodedValue(data)
            val payloadSize = readCodedValue(data)
            // Fixed before the payload is read, so each message is skipped by its stated size,
            // whatever the parse reads.
            val next = data.position + payloadSize
            if (payloadType == PAYLOAD_TYPE_CC) {
                val countryCode = data.readUnsignedByte()
                val providerCode = data.readUnsignedShort()
                var userIdentifier = 0
                if (providerCode == PROVIDER_CODE_ATSC) {
                    userIdentifier = data.readInt()
                } else if (providerCode == PROVIDER_CODE_DIRECTV) {
                    // This provider code has one byte before the data type instead of a four-byte
                    // user id.
                    data.position++
                }
                val userDataType = data.readUnsignedByte()
                // ATSC captions need the GA94 user id. The other provider code needs no user id.
                val atsc = providerCode == PROVIDER_CODE_ATSC && userIdentifier == USER_ID_GA94
                if (countryCode == COUNTRY_CODE && (atsc || providerCode == PROVIDER_CODE_DIRECTV) && userDataType == USER_DATA_TYPE_CC) {
                    consumeCcData(timeUs, data, outputs)
                }
            }
            // This also skips payloads that are not captions and caption payloads rejected above.
            data.position = next
        }
    }

    // Writes the cc_count triplets as one sample to every output when process_cc_data_flag is set.
    fun consumeCcData(timeUs: Long, data: ParsableBytes, outputs: List<MutableList<EncodedSample>>) {
        val flags = data.readUnsignedByte()
        // Without process_cc_data_flag, nothing is read past the flags byte.
        if (flags and 0x40 == 0) {
            return
        }
        // The low five bits, so up to 31 triplets.
        val ccCount = flags and 0x1F
        // Skips the byte between the flags and the triplets. A count of 2 then reads 6 bytes, and
        // fewer bytes left throws.
        data.position++
        val bytes = data.readBytes(ccCount * 3)
        for (output in outputs) {
            // Every output's sample holds the same array.
            output.add(EncodedSample(timeUs, bytes))
        }
    }

    // A value coded as a run of 0xFF bytes, each adding 255, and a last byte below 0xFF.
    private fun readCodedValue(data: ParsableBytes): Int {
        // 0xFF then 0x01 gives 256. A run of 0xFF up to the end of the data throws.
        var value = 0
        var b: Int
        do {
            b = data.readUnsignedByte()
            value += b
        } while (b == 0xFF)
        return value
    }
}

package encoding

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

object CueEncoding {
    // The duration, the cue count, then each cue's text.
    fun encode(cues: List<String>, durationUs: Long): ByteArray {
        val bytes = ByteArrayOutputStream()
        // use closes the stream, which flushes it before the bytes are taken.
        DataOutputStream(bytes).use { out ->
            out.writeLong(durationUs)
            out.writeInt(cues.size)
            // writeUTF puts a two-byte length before each text. A text over 65535 encoded bytes
            // throws UTFDataFormatException.
            cues.forEach(out::writeUTF)
        }
        return bytes.toByteArray()
    }
}

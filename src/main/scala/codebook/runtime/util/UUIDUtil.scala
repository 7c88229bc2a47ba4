/*
 * Implicit conversions between a UUID and 16 big-endian bytes, with the most significant long
 * first, so both directions round-trip.
 */
package codebook.runtime.util

import java.util.UUID
import java.nio.ByteBuffer

object UUIDUtil {
  implicit class UUIDConverter(uuid: UUID) {
    def asByteArray = {
      val bb = ByteBuffer.wrap(new Array[Byte](16))
      bb.putLong(uuid.getMostSignificantBits)
      bb.putLong(uuid.getLeastSignificantBits)
      bb.array
    }
  }

  implicit class ArrayConverter(bytes: Array[Byte]) {
    def asUuid: UUID = {
      // Reads only the first 16 bytes. Shorter arrays throw BufferUnderflowException.
      val bb = ByteBuffer.wrap(bytes)
      val firstLong = bb.getLong
      val secondLong = bb.getLong
      new UUID(firstLong, secondLong)
    }
  }
}

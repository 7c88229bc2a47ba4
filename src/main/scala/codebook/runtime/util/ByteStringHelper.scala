/*
 * Reads and writes binary values held in Akka ByteStrings. ByteStringReader walks a ByteString
 * with a private cursor, decoding bytes, shorts, ints, longs and IEEE floats in either byte order.
 * ByteStringBitsReader takes bit fields off such a reader, most significant bit first, and
 * ByteStringBitsWriter packs bit fields into bytes in the same order, with its companion apply
 * collecting the result. ByteStringHelper supplies implicit conversions from ByteString to a
 * reader and from primitives to little- or big-endian ByteStrings, chosen by importing LE or BE,
 * plus wrappers that encode a value or a VLong-length-prefixed list.
 */
package codebook.runtime.util

import akka.util.ByteString
import codebook.runtime.protocol.VLong

import scala.language.implicitConversions

case class ByteStringReader(val bytes: ByteString) {
  /**
   * Offset of the next unread byte; every read advances it by the bytes consumed, and nothing
   * resets it.
   */
  private var _pos: Int = 0

  def readByte: Byte = {
    val v = bytes(_pos)
    _pos += 1
    v
  }

  /**
   * Low byte first, so bytes 0x34 0x12 give 0x1234; masking with 0xff stops sign extension, and
   * toShort wraps results above 0x7fff to negative.
   */
  def readShortLE: Short = {
    val v = ((bytes(_pos) & 0xff) +
        ((bytes(_pos + 1) & 0xff) << 8)).toShort
    _pos += 2
    v
  }
  def readIntLE: Int = {
    val v = (bytes(_pos) & 0xff) +
      ((bytes(_pos + 1) & 0xff) << 8) +
      ((bytes(_pos + 2) & 0xff) << 16) +
      ((bytes(_pos + 3) & 0xff) << 24)
    _pos += 4
    v
  }
  def readLongLE: Long = {
    // The 0xffL masks make each shift happen in Long arithmetic; with Int masks, shifts of 32 or
    // more would wrap.
    val v: Long = (bytes(_pos) & 0xffL) +
      ((bytes(_pos + 1) & 0xffL) << 8) +
      ((bytes(_pos + 2) & 0xffL) << 16) +
      ((bytes(_pos + 3) & 0xffL) << 24) +
      ((bytes(_pos + 4) & 0xffL) << 32) +
      ((bytes(_pos + 5) & 0xffL) << 40) +
      ((bytes(_pos + 6) & 0xffL) << 48) +
      ((bytes(_pos + 7) & 0xffL) << 56)
    _pos += 8
    v
  }
  def readFloatLE: Float = {
    java.lang.Float.intBitsToFloat(readIntLE)
  }
  def readDoubleLE: Double = {
    java.lang.Double.longBitsToDouble(readLongLE)
  }

  /**
   * High byte first, so bytes 0x12 0x34 give 0x1234.
   */
  def readShortBE: Short = {
    val v = ((bytes(_pos + 1) & 0xff) +
      ((bytes(_pos) & 0xff) << 8)).toShort
    _pos += 2
    v
  }
  def readIntBE: Int = {
    val v = (bytes(_pos + 3) & 0xff) +
      ((bytes(_pos + 2) & 0xff) << 8) +
      ((bytes(_pos + 1) & 0xff) << 16) +
      ((bytes(_pos) & 0xff) << 24)
    _pos += 4
    v
  }
  def readLongBE: Long = {
    val v: Long = (bytes(_pos + 7) & 0xffL) +
      ((bytes(_pos + 6) & 0xffL) << 8) +
      ((bytes(_pos + 5) & 0xffL) << 16) +
      ((bytes(_pos + 4) & 0xffL) << 24) +
      ((bytes(_pos + 3) & 0xffL) << 32) +
      ((bytes(_pos + 2) & 0xffL) << 40) +
      ((bytes(_pos + 1) & 0xffL) << 48) +
      ((bytes(_pos) & 0xffL) << 56)
    _pos += 8
    v
  }
  def readFloatBE: Float = {
    java.lang.Float.intBitsToFloat(readIntBE)
  }
  def readDoubleBE: Double = {
    java.lang.Double.longBitsToDouble(readLongBE)
  }

  def readBytes(l: Int): ByteString = {
    // slice returns only the bytes that exist, yet _pos still advances by the full l.
    val v = bytes.slice(_pos, _pos + l)
    _pos += l
    v
  }

  /**
   * Count of bytes not yet read.
   */
  def length: Int = bytes.length - _pos

}
sealed trait BitMask {
  /**
   * Mask of the low `bits` bits, for 0 to 8 only; for example 3 gives 0x07, and any other count
   * throws.
   */
  protected def _bitMask(bits: Int): Int = bits match {
    case 1 => 0x1
    case 2 => 0x03
    case 3 => 0x07
    case 4 => 0x0f
    case 5 => 0x1f
    case 6 => 0x3f
    case 7 => 0x7f
    case 8 => 0xff
    case 0 => 0
    case _ => throw new IllegalArgumentException
  }
}

case class ByteStringBitsReader(val reader: ByteStringReader) extends BitMask {
  /**
   * Bits still unread in the held byte; with _lastByte empty, the next read fetches a fresh byte.
   */
  private var _bitLeft: Int = 0
  private var _lastByte: Option[Int] = None

  /**
   * Consumes bits from the top of each byte downwards. For byte 0xB4 (10110100), readBits(3)
   * returns 5, then readBits(5) returns 20 (10100) and drops the byte.
   */
  def readBits(bits: Int): Long = {
    if(bits > 64)
      throw new IllegalArgumentException

    var l = bits
    var v: Long = 0

    while (l > 0) {
      val b = _lastByte.getOrElse({
        val bb = reader.readByte
        _lastByte = Some(bb.toInt)
        _bitLeft = 8
        bb.toInt
      })
      // The request covers all remaining bits of this byte, so take them and release the byte.
      if (l >= _bitLeft) {
        v = (v << _bitLeft) + (b & _bitMask(_bitLeft))
        l -= _bitLeft
        _bitLeft = 0
        _lastByte = None
      } else { // l < _bitLeft
        // Take only the top l of the remaining bits, leaving the rest for the next call.
        v = (v << l) + ((b >>> (_bitLeft - l)) & _bitMask(l))
        _bitLeft -= l
        l = 0
      }
    }

    v
  }
}
class ByteStringBitsWriter extends BitMask {
  /**
   * Free bit slots in the byte being built; _lastByte holds its filled bits, and _bytes keeps
   * finished bytes newest first.
   */
  private var _bitLeft: Int = 8
  private var _lastByte: Int = 0
  private var _bytes: List[Byte] = Nil

  def writeBits(v: Long, l: Int) = {
    var bits = l
    while (bits > 0) {
      if (bits >= _bitLeft) {
        // Completes the byte by shifting pending bits up and adding the next _bitLeft bits of v.
        // After writeBits(5, 3), writeBits(20, 5) emits (5 << 5) + 20 = 0xB4.
        val b = ((_lastByte << _bitLeft) + ((v >>> (bits - _bitLeft)) & _bitMask(_bitLeft))).toByte
        _bytes = b :: _bytes
        bits -= _bitLeft
        _lastByte = 0
        _bitLeft = 8
      } else { // bits < _bitLeft
        // Appends the low `bits` bits of v below the pending ones.
        _lastByte = (_lastByte << bits) + (v & _bitMask(bits)).toInt
        _bitLeft -= bits
        bits = 0
      }
    }
  }

  def toArray = {
    // Flushes a partial byte left-aligned with zero padding, so a lone writeBits(5, 3) yields
    // 0xA0.
    if (_bitLeft < 8) {
      _bytes = ((_lastByte << _bitLeft) & 0xff).toByte :: _bytes
      _lastByte = 0
      _bitLeft = 8
    }
    // Bytes were prepended, so reverse to restore write order.
    _bytes.reverse.toArray
  }
}
object ByteStringBitsWriter {
  /**
   * Runs f on a fresh writer and returns the flushed bytes; f's own result is discarded.
   */
  def apply[T](f: ByteStringBitsWriter => T): ByteString = {
    val writer = new ByteStringBitsWriter
    f(writer)
    ByteString(writer.toArray)
  }
}
object ByteStringHelper {
  /**
   * Each conversion builds a new reader at offset 0, so separate implicit reads on the same
   * ByteString do not share a position.
   */
  implicit def byteStringToReader(bytes: ByteString): ByteStringReader =
    new ByteStringReader(bytes)

  implicit def byteToByteString(b: Byte): ByteString = ByteString(b)

  /**
   * Importing LE._ or BE._ chooses the byte order the conversions below produce.
   */
  object LE {
    /**
     * >> keeps the sign, but masking each byte with 0xff drops the extended bits.
     */
    implicit def shortToByteString(s: Short): ByteString =
      ByteString(Array((s & 0xff).toByte,
        ((s >> 8) & 0xff).toByte))
    implicit def intToByteString(i: Int): ByteString =
      ByteString(Array((i & 0xff).toByte,
        ((i >> 8) & 0xff).toByte,
        ((i >> 16) & 0xff).toByte,
        ((i >> 24) & 0xff).toByte))
    implicit def longToByteString(l: Long): ByteString =
      ByteString(Array((l & 0xff).toByte,
        ((l >> 8) & 0xff).toByte,
        ((l >> 16) & 0xff).toByte,
        ((l >> 24) & 0xff).toByte,
        ((l >> 32) & 0xff).toByte,
        ((l >> 40) & 0xff).toByte,
        ((l >> 48) & 0xff).toByte,
        ((l >> 56) & 0xff).toByte))
    implicit def floatToByteString(f: Float): ByteString = {
      intToByteString(java.lang.Float.floatToIntBits(f))
    }
    implicit def doubleToByteString(d: Double): ByteString = {
      longToByteString(java.lang.Double.doubleToLongBits(d))
    }
  }

  object BE {
    implicit def shortToByteString(s: Short): ByteString =
      ByteString(Array(((s >> 8) & 0xff).toByte,
        (s & 0xff).toByte))
    implicit def intToByteString(i: Int): ByteString =
      ByteString(Array(((i >> 24) & 0xff).toByte,
        ((i >> 16) & 0xff).toByte,
        ((i >> 8) & 0xff).toByte,
        (i & 0xff).toByte))
    implicit def longToByteString(l: Long): ByteString =
      ByteString(Array(((l >> 56) & 0xff).toByte,
        ((l >> 48) & 0xff).toByte,
        ((l >> 40) & 0xff).toByte,
        ((l >> 32) & 0xff).toByte,
        ((l >> 24) & 0xff).toByte,
        ((l >> 16) & 0xff).toByte,
        ((l >> 8) & 0xff).toByte,
        (l & 0xff).toByte))
    implicit def floatToByteString(f: Float): ByteString = {
      intToByteString(java.lang.Float.floatToIntBits(f))
    }
    implicit def doubleToByteString(d: Double): ByteString = {
      longToByteString(java.lang.Double.doubleToLongBits(d))
    }
  }

  case class ByteStringEncodable[T](val v: T) {
    /**
     * Uses whichever T => ByteString conversion is in implicit scope, such as one from LE or BE.
     */
    def toByteString(implicit f: T => ByteString): ByteString = f(v)
  }

  case class ByteStringEncodableList[T](val v: List[T]) {
    // length prefix as VLong, followed by each encoded element
    def toByteString(implicit f: T => ByteString): ByteString =
      // Starts from the VLong-encoded element count and appends each element's encoding in list
      // order.
      v.foldLeft(new VLong(v.length).toByteString)((b, e) => b ++ f(e))
  }
}

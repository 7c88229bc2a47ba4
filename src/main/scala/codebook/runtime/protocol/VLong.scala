/*
 * Variable-length Long codec: the first byte holds a sign flag and the low 6 bits, each later byte
 * 7 more, and the 0x80 bit marks the last byte.
 */
package codebook.runtime.protocol

import akka.util.ByteString
import codebook.runtime.util.ByteStringReader
import scala.collection.mutable.ArrayBuffer

object VLong {

  def decode(reader: ByteStringReader): Long = {
    val arr = ArrayBuffer[Byte]()
    var b = reader.readByte
    arr += b
    var i = 1
    // Reads up to the byte with the 0x80 end mark, at most 10 bytes; earlier bytes have that bit
    // clear, so need no masking.
    while ((b & 0x80) == 0 && i < 10) {
      b = reader.readByte
      arr += b
      i += 1
    }
    i -= 1
    val flag = (arr(0) & 0x40) == 0x40 // the second bit represent the sign
    val v: Long = if (i == 0) {
      (arr(0) & 0x3f).toLong
    } else {
      var v = (arr(i) & 0x7f).toLong
      i -= 1
      while (i > 0) {
        v = (v << 7) | arr(i).toLong
        i -= 1
      }
      (v << 6) | (arr(0) & 0x3f).toLong
    }
    // Negative values were written as ~v, so -1 is stored as 0 with the flag, the single byte
    // 0xC0.
    if (flag) {
      ~v
    } else {
      v
    }
  }

  def decode(bytes: ByteString): Long = decode(new ByteStringReader(bytes))

  def apply(reader: ByteStringReader) = new VLong(decode(reader))
}

final case class VLong(v: Long) {
  def this(reader: ByteStringReader) = {
    this(VLong.decode(reader))
  }

  def toByteString: ByteString = {
    val flag = v < 0
    val vv = if (flag) ~v else v
    val arr = new ArrayBuffer[Byte]
    arr += ((vv & 0x3f) | (if (flag) 0x40 else 0x00)).asInstanceOf[Byte]
    arr += ((vv >> 6) & 0x7f).asInstanceOf[Byte]
    arr += ((vv >> 13) & 0x7f).asInstanceOf[Byte]
    arr += ((vv >> 20) & 0x7f).asInstanceOf[Byte]
    arr += ((vv >> 27) & 0x7f).asInstanceOf[Byte]
    arr += ((vv >> 34) & 0x7f).asInstanceOf[Byte]
    arr += ((vv >> 41) & 0x7f).asInstanceOf[Byte]
    arr += ((vv >> 48) & 0x7f).asInstanceOf[Byte]
    arr += ((vv >> 55) & 0x7f).asInstanceOf[Byte]
    arr += ((vv >> 62) & 0x01).asInstanceOf[Byte]
    var i = 9
    // Drops high zero bytes, keeping one; 100 gives 0x24 0x01, and the end mark makes 0x24 0x81.
    while (arr(i) == 0x00 && i > 0) i -= 1
    arr(i) = (arr(i) + 0x80).asInstanceOf[Byte]
    ByteString(arr.slice(0, i + 1).toArray)
  }
}

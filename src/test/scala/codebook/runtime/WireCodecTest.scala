/*
 * Checks the runtime's wire encodings by writing values, comparing the output against fixed bytes
 * where the layout matters, and reading them back with the matching decoder. The encodings covered
 * are variable-length longs, character-limited strings, little- and big-endian primitives, bit
 * packing, UUIDs, integer positions and Float3 arithmetic. The tests share no state.
 */
package codebook.runtime

import java.util.UUID

import codebook.runtime.TestUtil.bs
import codebook.runtime.math.Float3
import codebook.runtime.protocol._
import codebook.runtime.util._
import net.liftweb.json.JsonAST.JString
import org.junit.Assert._
import org.junit.Test

class WireCodecTest {
  import ByteStringHelper.{LE, BE}

  @Test def vlongUsesItsLayoutAndRoundTrips(): Unit = {
    assertEquals(bs(0x24, 0x81), VLong(100).toByteString)
    assertEquals(bs(0x80), VLong(0).toByteString)
    assertEquals(bs(0xC0), VLong(-1).toByteString)
    // The list covers both Long extremes and the neighbours 63/64 and -64/-65. In each fixed
    // encoding above, the last byte has its top bit set (0x81, 0x80, 0xC0).
    for (v <- List(1L, 63L, 64L, -64L, -65L, 1L << 40, Long.MaxValue, Long.MinValue))
      assertEquals(v, VLong.decode(VLong(v).toByteString))
  }

  @Test def stringNCutsAtItsCharLimitOnBothSides(): Unit = {
    def sn(s: String, l: Int) = new StringN { val str = s; val limit = l }
    // With a limit of 3, only 'h', 'é' and 'l' are written. 'é' takes two UTF-8 bytes, so the
    // prefix is the byte count 4, not the character count.
    val wire = sn("héllo", 3).toByteString
    assertEquals(VLong(4).toByteString ++ bs('h', 0xC3, 0xA9, 'l'), wire)
    // Decoding with limit 2 yields "hé", so the read side also counts characters, not bytes.
    assertEquals("hé", StringN.decode(ByteStringReader(wire), 2))
    assertEquals("", StringN.decode(ByteStringReader(sn(null, 3).toByteString), 3))
    // The JSON form keeps the whole string even though the limit is 1.
    assertEquals(JString("abc"), sn("abc", 1).toJValue)
  }

  @Test def readerReadsWhatLEAndBEWrite(): Unit = {
    val le = LE.shortToByteString(-2) ++ LE.intToByteString(0x12345678) ++ LE.longToByteString(Long.MinValue + 5) ++
      LE.floatToByteString(1.5f) ++ LE.doubleToByteString(-2.25)
    // Little-endian puts the low byte first: -2 as a short is 0xFFFE, written FE FF.
    assertEquals(bs(0xFE, 0xFF, 0x78, 0x56, 0x34, 0x12), le.take(6))
    val r = ByteStringReader(le)
    assertEquals((-2: Short, 0x12345678, Long.MinValue + 5, 1.5f, -2.25),
      (r.readShortLE, r.readIntLE, r.readLongLE, r.readFloatLE, r.readDoubleLE))
    // A length of zero shows that the five reads consumed exactly the bytes written.
    assertEquals(0, r.length)
    val be = BE.shortToByteString(-2) ++ BE.intToByteString(0x12345678) ++ BE.longToByteString(Long.MinValue + 5) ++
      BE.floatToByteString(1.5f) ++ BE.doubleToByteString(-2.25)
    assertEquals(bs(0xFF, 0xFE, 0x12, 0x34, 0x56, 0x78), be.take(6))
    val b = ByteStringReader(be)
    assertEquals((-2: Short, 0x12345678, Long.MinValue + 5, 1.5f, -2.25),
      (b.readShortBE, b.readIntBE, b.readLongBE, b.readFloatBE, b.readDoubleBE))
    assertEquals(0x7FFF.toShort, ByteStringReader(bs(0xFF, 0x7F)).readShortLE)
  }

  @Test def bitsReaderReadsWhatTheWriterPacks(): Unit = {
    // 5 is 101 in binary, packed from the most significant bit of the byte, with zeros padding the
    // rest (10100000).
    assertEquals(bs(0xA0), ByteStringBitsWriter(_.writeBits(5, 3)))
    val bytes = ByteStringBitsWriter { w => w.writeBits(5, 3); w.writeBits(0x1FF, 9); w.writeBits(-1L, 64); w.writeBits(2, 2) }
    val r = ByteStringBitsReader(ByteStringReader(bytes))
    // A width of 0 reads nothing and returns 0.
    assertEquals(List(5L, 0x1FFL, -1L, 2L, 0L), List(r.readBits(3), r.readBits(9), r.readBits(64), r.readBits(2), r.readBits(0)))
    try { r.readBits(65); fail() } catch { case _: IllegalArgumentException => }
  }

  @Test def uuidTravelsAsSixteenBigEndianBytes(): Unit = {
    import UUIDUtil._
    val u = new UUID(0x0102030405060708L, -1L)
    // The most significant long comes first, in big-endian order.
    assertEquals(bs(1, 2, 3, 4, 5, 6, 7, 8), akka.util.ByteString(u.asByteArray.take(8)))
    assertEquals(u, u.asByteArray.asUuid)
    // An array shorter than 16 bytes underflows instead of being padded.
    try { Array[Byte](1, 2).asUuid; fail() } catch { case _: java.nio.BufferUnderflowException => }
  }

  @Test def positionsAndFloat3(): Unit = {
    import PositionConversion._
    val p = IntPosition3(1, -2, 3)
    assertEquals(LE.intToByteString(1) ++ LE.intToByteString(-2) ++ LE.intToByteString(3), p.toByteString)
    assertEquals(p.size, p.toByteString.length)
    assertTrue(p == IntPosition3(1, -2, 3) && p != IntPosition3(1, 2, 3))
    val f: Float3 = p
    assertEquals(Float3(1, -2, 3), f)
    assertEquals(Float3(1, 1, 0), Float3.min(Float3(1, 2, 0), Float3(2, 1, 0)))
    // The <= comparison is not total here, since neither vector is <= the other.
    assertFalse(Float3(1, 2, 0) <= Float3(2, 1, 0) || Float3(2, 1, 0) <= Float3(1, 2, 0))
    assertEquals(5.0, Float3(3, 4, 0).length, 0.0)
    // Dividing by zero gives infinite components rather than throwing.
    assertTrue((Float3(1, 1, 1) / 0).x.isInfinite)
  }
}

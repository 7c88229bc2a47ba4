/*
 * Checks packet framing: a varint length, the body, then a 16-bit little-endian CRC. PacketReader
 * keeps partial bytes between pickup calls and returns every complete packet so far, or None when
 * none is complete. Bad CRCs and lengths over MAX_PACKET_SIZE raise exceptions, and encoded
 * packets pass through the reader and decode back with both ciphers.
 */
package codebook.runtime

import akka.util.ByteString
import codebook.runtime.TestUtil.bs
import codebook.runtime.packet._
import codebook.runtime.protocol.VLong
import codebook.runtime.util.ByteStringHelper.LE
import org.junit.Assert._
import org.junit.Test

class PacketTest {
  /**
   * a is three bytes, b is 300 bytes, so b's frame is larger than a's slice in the split-read case
   * below.
   */
  private val a = Packet(bs(1, 2, 3))
  private val b = Packet(ByteString(Array.fill(300)(7.toByte)))

  @Test def framesBodyWithLengthAndCrc(): Unit = {
    assertEquals(-7.toShort, a.crc)
    assertEquals(VLong(3).toByteString ++ bs(1, 2, 3) ++ LE.shortToByteString(-7), a.toByteString)
  }

  @Test def readerCollectsPacketsOverSplitAndMergedReads(): Unit = {
    val wire = a.toByteString ++ b.toByteString
    assertEquals(Some(List(a, b)), new PacketReader().pickup(wire))
    val r = new PacketReader
    // Two bytes are not a complete frame for a, so the reader keeps them and answers None.
    assertEquals(None, r.pickup(wire.take(2)))
    // This slice completes a but stops one byte short of b's CRC, so only a comes out; the last
    // byte then yields b.
    assertEquals(Some(List(a)), r.pickup(wire.slice(2, wire.length - 1)))
    assertEquals(Some(List(b)), r.pickup(wire.drop(wire.length - 1)))
    val empty = Packet(ByteString.empty)
    // A zero-length body still produces a packet, and the packet after it is read from the same
    // buffer.
    assertEquals(Some(List(empty, a)), new PacketReader().pickup(empty.toByteString ++ a.toByteString))
  }

  @Test def readerThrowsOnBadCrcAndOverLongLength(): Unit = {
    // Replacing the last CRC byte with zero makes the checksum disagree with the body.
    val bad = a.toByteString.dropRight(1) ++ bs(0)
    try { new PacketReader().pickup(bad); fail() } catch { case e: RuntimeException => assertTrue(e.getMessage.contains("CRC")) }
    // The length prefix alone is enough to reject, before any body bytes arrive.
    try { new PacketReader().pickup(VLong(Packet.MAX_PACKET_SIZE + 1).toByteString); fail() }
    catch { case e: RuntimeException => assertTrue(e.getMessage.contains("Too Long")) }
  }

  @Test def encodedPacketsDecodeThroughTheReader(): Unit = {
    for (cipher <- List(new DummyPacketCipher, new AESPacketCipher(ByteString(Array.tabulate(16)(_.toByte))))) {
      val enc = b.encode(cipher)
      assertTrue(enc.encrypted)
      // Encoding a packet that is already encrypted returns the very same instance.
      assertSame(enc, enc.encode(cipher))
      val read = new PacketReader().pickup(enc.toByteString).get
      assertEquals(List(enc), read)
      assertEquals(Some(b), read.head.decode(cipher))
    }
    assertEquals(Some(a), a.decode(new DummyPacketCipher))
    // Bytes marked encrypted that the dummy cipher cannot decode give None rather than an
    // exception.
    assertEquals(None, Packet(bs(3, 1, 2), encrypted = true).decode(new DummyPacketCipher))
  }
}

/*
 * Frames a byte payload as a length-prefixed, checksummed packet and can wrap that whole frame in
 * a cipher. toByteString writes a VLong length, negated when the payload is encrypted, then the
 * bytes and a 16-bit checksum. encode encrypts that frame into a new encrypted packet, and decode
 * reverses it, checking length and checksum.
 */
package codebook.runtime.packet

import akka.event.slf4j.SLF4JLogging
import akka.util.ByteString

import codebook.runtime.util._
import codebook.runtime.protocol.VLong

trait PacketConversion {
  implicit def byteStringToPacket(bytes:ByteString):Packet =
            Packet(bytes)

  implicit def packetToByteString(pkt:Packet):ByteString =
            pkt.bytes
}

object Packet {
  final val MAX_PACKET_SIZE = 5000

  /**
   * Sums the bytes as signed values, keeps the low 16 bits and inverts them; for bytes 1,2,3 the
   * sum 6 gives 0xfff9, stored as -7.
   */
  def calcCRC(bytes:ByteString) =
    (((bytes.map(_.toInt).fold(0)(_+_) & 0xffff) ^ 0xffff) & 0xffff).toShort
}

case class Packet(bytes:ByteString, encrypted:Boolean=false) extends SLF4JLogging{
  
  def ==(other:Packet) =
    bytes == other.bytes && encrypted == other.encrypted

  private val _crc = Packet.calcCRC(bytes)
  def crc = _crc

  // Serialization
  import ByteStringHelper.LE._

  def encode(cipher:PacketCipher):Packet = if(encrypted) {
    this
  }else{
    Packet(cipher.encrypt(toByteString), true)
  }

  def decode(cipher:PacketCipher):Option[Packet] = if(encrypted) {
    try{
      val b = cipher.decrypt(bytes)
      val src = ByteStringReader(b)
      val pl = VLong(src).v.toInt

      // A negative length means the inner payload was itself encrypted.
      val enc = pl < 0
      val l = math.abs(pl)
      if(l+2 > src.length) throw new RuntimeException("Packet corrupted")
      val pkt = Packet(src.readBytes(l), enc)
      val crc = src.readShortLE

      if(crc != pkt.crc) 
        throw new RuntimeException("Invalid CRC")
      Some(pkt)
    }catch{
      case e:Throwable => 
        log.error(e.toString)
      None
    }
  }else{
    Some(this)
  }

  def toByteString:ByteString = 
    {if(encrypted) VLong(-bytes.length).toByteString else VLong(bytes.length).toByteString} ++ 
    bytes ++
    _crc

  def length = bytes.length

  override def toString = 
    {"Packet(" + bytes.toList.map("%02x".format(_)).mkString(",") + ")"}
}

/*
 * Reassembles packets from a stream of byte chunks that may split or merge frames, keeping unread
 * bytes and parse state between calls to pickup.
 */
package codebook.runtime.packet

import akka.event.slf4j.SLF4JLogging
import akka.util.ByteString

import codebook.runtime.util._
import codebook.runtime.protocol.VLong

//--------------------------------------------------------------------------
//           Codec
//--------------------------------------------------------------------------
class PacketReader() extends SLF4JLogging {
  /**
   * 0 means a length header is expected next, 1 means the body and checksum of _length bytes are
   * awaited.
   */
  private var _state = 0
  private var _length = 0
  private var _previousBytes = ByteString.empty
  private var _encrypted = false

  def pickup(bytes: ByteString): Option[List[Packet]] = {
    var buf = _previousBytes ++ bytes
    var packets: List[Packet] = Nil
    var loop = true

    while (loop) {
      loop = false
      _state match {
        case 0 =>
          try {
            val reader = ByteStringReader(buf);
            val vl = VLong.decode(reader).toInt
            // Drops only the header bytes the reader consumed; an incomplete header throws
            // IndexOutOfBoundsException before this, leaving buf intact for the next call.
            buf = buf.drop(buf.length - reader.length)

            _length = if(vl < 0) {
              _encrypted = true
              -vl
            }else{
              _encrypted = false
              vl
            }
            // This exception is not caught here and reaches the caller of pickup.
            if(_length > Packet.MAX_PACKET_SIZE) {
              log.warn(s"Invalid Packet Length:Too Long => ${_length}")
              throw new RuntimeException(s"Invalid Packet Length:Too Long => ${_length}")
            }
            _state = 1
            loop = true
          } catch {
            case ex: IndexOutOfBoundsException =>
          }
        case 1 =>
          // The body needs two more bytes for its checksum: a header of 3 waits until 5 bytes are
          // buffered.
          if (buf.length >= _length + 2) {
            val body = buf.slice(0, _length)
            buf = buf.drop(_length)
            val crc = ByteStringReader(buf).readShortLE
            buf = buf.drop(2)

            _state = 0
            val crc2 = Packet.calcCRC(body)
            if (crc != crc2) {
              log.warn(s"CRC unmatched:$crc <=> $crc2")
              throw new RuntimeException(s"CRC unmatched:$crc <=> $crc2")
            }
            packets = packets ++ List(Packet(body,_encrypted))
            loop = true
          }
      }
    }
    _previousBytes = buf
    if (packets.isEmpty)
      None
    else
      Some(packets)
  }

}

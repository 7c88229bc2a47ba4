/*
 * Decodes reservation-desk messages. It reads a little-endian short type code and builds the
 * matching request or response class from the rest of the reader. Codes with no listed case yield
 * `None`.
 */
package codebook.runtime.server.reservationdesk

import codebook.runtime.protocol._
import codebook.runtime.util.ByteStringReader

final class ProtocolDecoder extends Decoder {
  override def decodeRequest( reader: ByteStringReader ): Option[Request] = {
    // The type code is consumed first, so each request class gets the reader positioned at its
    // body.
    reader.readShortLE match {
      case 0 => Some(new MakeReservationRequest(reader))
      case 1 => Some(new CancelReservationRequest(reader))
      case 2 => Some(new CheckInRequest(reader))
      case 3 => Some(new CheckOutRequest(reader))
      case 4 => Some(new CheckStayingRequest(reader))
      case 16 => Some(new ExpandRoomRequest(reader))
      case 32 => Some(new GetVacancyRequest(reader))
      case _ => None
    }
  }

  /**
   * For codes 0 and 2, the timestamp (a long) and the status (a short) are read here. Status 0
   * selects the normal response class, and any other status selects the error class; both receive
   * the reader positioned after these two fields. For example, code 2 with status 0 gives
   * `CheckInResponse`, and code 2 with status 5 gives `CheckInErrorResponse`.
   */
  override def decodeResponse( reader: ByteStringReader ): Option[Response] = {
    reader.readShortLE match {
      case 0 => {
        val timestamp = reader.readLongLE
        val resultStatus = reader.readShortLE
        resultStatus match {
          case 0 => Some(new MakeReservationResponse(timestamp, resultStatus, reader))
          case _ => Some(new MakeReservationErrorResponse(timestamp, resultStatus, reader))
        }
      }
      case 1 => Some(new CancelReservationResponse(reader))
      case 2 => {
        val timestamp = reader.readLongLE
        val resultStatus = reader.readShortLE
        resultStatus match {
          case 0 => Some(new CheckInResponse(timestamp, resultStatus, reader))
          case _ => Some(new CheckInErrorResponse(timestamp, resultStatus, reader))
        }
      }
      case 3 => Some(new CheckOutResponse(reader))
      case 4 => Some(new CheckStayingResponse(reader))
      case 16 => Some(new ExpandRoomResponse(reader))
      case 32 => Some(new GetVacancyResponse(reader))
      case _ => None
    }
  }
}

/*
 * Defines the binary messages of a reservation desk protocol as request and response classes, each
 * tagged with a cmdId that a request shares with its matching responses. Every class writes its
 * own fields little-endian after whatever its Request or Response base writes, and its reader
 * constructor consumes fields in that same order, so the two must change together. Response
 * classes also take an already-read timestamp and status plus a reader, which lets only the body
 * be read once the header has been consumed. Token wraps a fixed 16-byte value, and ResultStatus
 * numbers the outcome codes 0 through 6.
 */
package codebook.runtime.server.reservationdesk

import akka.util.ByteString
import codebook.runtime.util.{ByteStringReader, ByteStringHelper}
import codebook.runtime.protocol.{Response, Request}

object ByteArrayHelper {

	/**
	 * Pulls exactly count bytes from the reader, one at a time and in order; a count of 0 gives an
	 * empty array.
	 */
	def decode(reader: ByteStringReader, count: Int) = {
		(0 until count).map { _ => reader.readByte }.toArray
	}

	/**
	 * Serialises exactly count bytes. A 20-byte array with count 16 keeps bytes 0 to 15, a 16-byte
	 * array passes through unchanged, and a 15-byte array throws.
	 */
	def encode(arr: Array[Byte], count: Int) = {
		val bs =
			if (arr.length == count) {
				arr
			}
			else if (arr.length > count) {
				arr.slice(0, count)
			}
			else {
				throw new RuntimeException("Array size too short")
			}
		// Starts from an empty ByteString and appends each byte in turn, so the output length
		// equals count.
		bs.foldLeft(ByteString()) { (b, e) =>
			b ++ ByteStringHelper.byteToByteString(e)
		}
	}
}

/**
 * Numeric outcome codes; responses carry these numbers as a Short resultStatus.
 */
object ResultStatus extends Enumeration {
	val Success = Value(0)
	val NotInitialized = Value(1)
	val NoRoom = Value(2)
	val AlreadyCheckedIn = Value(3)
	val NoReservation = Value(4)
	val TokenUnmatched = Value(5)
	val NotHere = Value(6)
}

/**
 * Arrays compare by reference, so equality and hashing below are redefined to use the byte
 * contents instead.
 */
final case class Token(bytes: Array[Byte]) {

	import ByteArrayHelper._

	/**
	 * Always consumes 16 bytes from the reader, matching the 16 bytes toByteString writes.
	 */
	def this(reader: ByteStringReader) = {
		this(ByteArrayHelper.decode(reader, 16))
	}

	/**
	 * Throws if the array holds fewer than 16 bytes and truncates it if it holds more.
	 */
	def toByteString: ByteString = encode(bytes, 16)

	def ==(other: Token): Boolean = {
		// Element-by-element comparison, so two tokens built from separate arrays with the same
		// bytes are equal.
		bytes.deep == other.bytes.deep
	}

	override def equals(other: scala.Any): Boolean = other match {
		case that: Token => this.==(that)
		case _ => false
	}

	/**
	 * Hashes the contents so that tokens equal by content also hash alike.
	 */
	override def hashCode: Int = java.util.Arrays.hashCode(bytes)

	override def toString: String = s"Token($bytes)"

}

/** Abstract request class for ReservationDesk */
abstract class ReservationRequest(timestamp: Long) extends Request(timestamp) {

	/**
	 * Reads only the timestamp, as a little-endian 8-byte long.
	 */
	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE
		)
	}

	override def equals(other: scala.Any): Boolean = other match {
		case that: ReservationRequest => this.==(that)
		case _ => false
	}

}

/** Abstract response class for ReservationDesk */
abstract class ReservationResponse(timestamp: Long, resultStatus: Short) extends Response(timestamp, resultStatus) {

	/**
	 * Reads the common response header: an 8-byte timestamp, then a 2-byte status.
	 */
	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE,
			reader.readShortLE
		)
	}

	override def equals(other: scala.Any): Boolean = other match {
		case that: ReservationResponse => this.==(that)
		case _ => false
	}

}

/** Concrete classes */
final class MakeReservationRequest(timestamp: Long, val uid: Long) extends ReservationRequest(timestamp) {

	/**
	 * The same cmdId 0x00 appears on both response variants below, which is how a request is
	 * paired with its reply.
	 */
	override def cmdId: Short = 0x00

	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE,
			reader.readLongLE
		)
	}

	/**
	 * Body layout: base bytes, then the uid as 8 little-endian bytes; the reader constructor reads
	 * the same two longs in this order.
	 */
	override def toByteString: ByteString = super.toByteString ++ ByteStringHelper.LE.longToByteString(uid)

	/**
	 * This is an overload rather than an override; equals reaches it only after the type match
	 * below.
	 */
	def ==(other: MakeReservationRequest): Boolean = {
		super.==(other) &&
			uid == other.uid
	}

	override def equals(other: scala.Any): Boolean = other match {
		case that: MakeReservationRequest => this.==(that)
		case _ => false
	}

	override def toString: String = s"MakeReservationRequest(${timestamp},${uid})"

}

/**
 * Success variant whose body is a 4-byte nodeId followed by a 16-byte token, so 20 bytes follow
 * the header.
 */
final class MakeReservationResponse(timestamp: Long, resultStatus: Short, val nodeId: Int, val token: Token) extends ReservationResponse(timestamp, resultStatus) {

	override def cmdId: Short = 0x00

	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE,
			reader.readShortLE,
			reader.readIntLE,
			new Token(reader)
		)
	}

	/**
	 * Expects the reader to be positioned just after the header, and reads only nodeId and then
	 * the token.
	 */
	def this (timestamp: Long, resultStatus: Short, reader: ByteStringReader) {
		this (
			timestamp,
			resultStatus,
			reader.readIntLE,
			new Token(reader)
		)
	}

	override def toByteString: ByteString = super.toByteString ++ ByteStringHelper.LE.intToByteString(nodeId) ++ token.toByteString

	/**
	 * Token comparison here goes through Token's content-based ==.
	 */
	def ==(other: MakeReservationResponse): Boolean = {
		super.==(other) &&
			nodeId == other.nodeId &&
			token == other.token
	}

	override def equals(other: scala.Any): Boolean = other match {
		case that: MakeReservationResponse => this.==(that)
		case _ => false
	}

	override def toString: String = s"MakeReservationResponse(${timestamp},${resultStatus},$nodeId,$token)"

}

/**
 * Error variant with the same cmdId 0x00 and no body beyond the header.
 */
final class MakeReservationErrorResponse(timestamp: Long, resultStatus: Short) extends ReservationResponse(timestamp, resultStatus) {

	override def cmdId: Short = 0x00

	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE,
			reader.readShortLE
		)
	}

	/**
	 * The body is empty, so the reader is not touched and no bytes are consumed.
	 */
	def this (timestamp: Long, resultStatus: Short, reader: ByteStringReader) {
		this (
			timestamp,
			resultStatus
		)
	}

	override def toByteString: ByteString = super.toByteString

	override def toString: String = s"MakeReservationErrorResponse(${timestamp},${resultStatus})"

}

/**
 * Same layout as MakeReservationRequest, told apart only by cmdId 0x01.
 */
final class CancelReservationRequest(timestamp: Long, val uid: Long) extends ReservationRequest(timestamp) {

	override def cmdId: Short = 0x01

	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE,
			reader.readLongLE
		)
	}
	override def toByteString: ByteString = super.toByteString ++ ByteStringHelper.LE.longToByteString(uid)

	def ==(other: CancelReservationRequest): Boolean = {
		super.==(other) &&
			uid == other.uid
	}

	override def equals(other: scala.Any): Boolean = other match {
		case that: CancelReservationRequest => this.==(that)
		case _ => false
	}

	override def toString: String = s"CancelReservationRequest(${timestamp},${uid})"

}

/**
 * Status-only reply with no body, so its encoding is just the base bytes.
 */
final class CancelReservationResponse(timestamp: Long, resultStatus: Short) extends ReservationResponse(timestamp, resultStatus) {

	override def cmdId: Short = 0x01

	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE,
			reader.readShortLE
		)
	}

	def this (timestamp: Long, resultStatus: Short, reader: ByteStringReader) {
		this (
			timestamp,
			resultStatus
		)
	}

	override def toByteString: ByteString = super.toByteString

	override def toString: String = s"CancelReservationResponse(${timestamp},${resultStatus})"

}

/**
 * Identifies the stay by a 16-byte token rather than a uid, so 16 bytes follow the timestamp.
 */
final class CheckInRequest(timestamp: Long, val token: Token) extends ReservationRequest(timestamp) {

	override def cmdId: Short = 0x02

	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE,
			new Token(reader)
		)
	}

	override def toByteString: ByteString = super.toByteString ++ token.toByteString

	def ==(other: CheckInRequest): Boolean = {
		super.==(other) &&
			token == other.token
	}

	override def equals(other: scala.Any): Boolean = other match {
		case that: CheckInRequest => this.==(that)
		case _ => false
	}

	override def toString: String = s"CheckInRequest(${timestamp},$token)"

}

/**
 * Success reply returning the uid as an 8-byte little-endian body.
 */
final class CheckInResponse(timestamp: Long, resultStatus: Short, val uid: Long) extends ReservationResponse(timestamp, resultStatus) {

	override def cmdId: Short = 0x02

	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE,
			reader.readShortLE,
			reader.readLongLE
		)
	}

	/**
	 * Reads the 8-byte uid from a reader already past the header.
	 */
	def this (timestamp: Long, resultStatus: Short, reader: ByteStringReader) {
		this (
			timestamp,
			resultStatus,
			reader.readLongLE
		)
	}

	override def toByteString: ByteString = super.toByteString ++ ByteStringHelper.LE.longToByteString(uid)

	def ==(other: CheckInResponse): Boolean = {
		super.==(other) &&
			uid == other.uid
	}

	override def equals(other: scala.Any): Boolean = other match {
		case that: CheckInResponse => this.==(that)
		case _ => false
	}

	override def toString: String = s"CheckInResponse(${timestamp},${resultStatus},$uid)"

}

/**
 * Error counterpart with the same cmdId 0x02 and no body, so a reply for this command may have
 * either length.
 */
final class CheckInErrorResponse(timestamp: Long, resultStatus: Short) extends ReservationResponse(timestamp, resultStatus) {

	override def cmdId: Short = 0x02

	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE,
			reader.readShortLE
		)
	}

	def this (timestamp: Long, resultStatus: Short, reader: ByteStringReader) {
		this (
			timestamp,
			resultStatus
		)
	}

	override def toByteString: ByteString = super.toByteString

	override def toString: String = s"CheckInErrorResponse(${timestamp},${resultStatus})"

}

/**
 * Carries a uid like the reservation requests, under cmdId 0x03.
 */
final class CheckOutRequest(timestamp: Long, val uid: Long) extends ReservationRequest(timestamp) {

	override def cmdId: Short = 0x03

	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE,
			reader.readLongLE
		)
	}

	override def toByteString: ByteString = super.toByteString ++ ByteStringHelper.LE.longToByteString(uid)

	def ==(other: CheckOutRequest): Boolean = {
		super.==(other) &&
			uid == other.uid
	}

	override def equals(other: scala.Any): Boolean = other match {
		case that: CheckOutRequest => this.==(that)
		case _ => false
	}

	override def toString: String = s"CheckOutRequest(${timestamp},${uid})"

}

/**
 * Status-only reply for cmdId 0x03; the reader overload consumes nothing.
 */
final class CheckOutResponse(timestamp: Long, resultStatus: Short) extends ReservationResponse(timestamp, resultStatus) {

	override def cmdId: Short = 0x03

	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE,
			reader.readShortLE
		)
	}

	def this (timestamp: Long, resultStatus: Short, reader: ByteStringReader) {
		this (
			timestamp,
			resultStatus
		)
	}

	override def toByteString: ByteString = super.toByteString

	override def toString: String = s"CheckOutResponse(${timestamp},${resultStatus})"

}

/**
 * Carries a uid under cmdId 0x04 and has the same wire layout as CheckOutRequest.
 */
final class CheckStayingRequest(timestamp: Long, val uid: Long) extends ReservationRequest(timestamp) {

	override def cmdId: Short = 0x04

	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE,
			reader.readLongLE
		)
	}

	override def toByteString: ByteString = super.toByteString ++ ByteStringHelper.LE.longToByteString(uid)

	def ==(other: CheckStayingRequest): Boolean = {
		super.==(other) &&
			uid == other.uid
	}

	override def equals(other: scala.Any): Boolean = other match {
		case that: CheckStayingRequest => this.==(that)
		case _ => false
	}

	override def toString: String = s"CheckStayingRequest(${timestamp},${uid})"

}

/**
 * Status-only reply for cmdId 0x04.
 */
final class CheckStayingResponse(timestamp: Long, resultStatus: Short) extends ReservationResponse(timestamp, resultStatus) {

	override def cmdId: Short = 0x04

	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE,
			reader.readShortLE
		)
	}

	def this (timestamp: Long, resultStatus: Short, reader: ByteStringReader) {
		this (
			timestamp,
			resultStatus
		)
	}

	override def toByteString: ByteString = super.toByteString

	override def toString: String = s"CheckStayingResponse(${timestamp},${resultStatus})"

}

/**
 * Carries n as a 4-byte little-endian int rather than a long, under cmdId 0x10.
 */
final class ExpandRoomRequest(timestamp: Long, val n: Int) extends ReservationRequest(timestamp) {

	override def cmdId: Short = 0x10

	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE,
			reader.readIntLE
		)
	}

	override def toByteString: ByteString = super.toByteString ++ ByteStringHelper.LE.intToByteString(n)

	def ==(other: ExpandRoomRequest): Boolean = {
		super.==(other) &&
			n == other.n
	}

	override def equals(other: scala.Any): Boolean = other match {
		case that: ExpandRoomRequest => this.==(that)
		case _ => false
	}

	override def toString: String = s"ExpandRoomRequest(${timestamp},${n})"

}

/**
 * Status-only reply for cmdId 0x10; the reader overload consumes nothing.
 */
final class ExpandRoomResponse(timestamp: Long, resultStatus: Short) extends ReservationResponse(timestamp, resultStatus) {

	override def cmdId: Short = 0x10

	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE,
			reader.readShortLE
		)
	}

	def this (timestamp: Long, resultStatus: Short, reader: ByteStringReader) {
		this (
			timestamp,
			resultStatus
		)
	}

	override def toByteString: ByteString = super.toByteString

	override def toString: String = s"ExpandRoomResponse(${timestamp},${resultStatus})"

}

/**
 * Has no body at all, so its encoding is only what the base class writes.
 */
final class GetVacancyRequest(timestamp: Long) extends ReservationRequest(timestamp) {

	override def cmdId: Short = 0x20

	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE
		)
	}

	override def toByteString: ByteString = super.toByteString

	override def toString: String = s"GetVacancyRequest(${timestamp})"

}

/**
 * Body is four 4-byte ints in the order rooms, free, reserved, checkedIn, which is 16 bytes after
 * the header.
 */
final class GetVacancyResponse(timestamp: Long, resultStatus: Short, val rooms: Int, val free: Int, val reserved: Int, val checkedIn: Int) extends ReservationResponse(timestamp, resultStatus) {

	override def cmdId: Short = 0x20

	def this (reader: ByteStringReader) {
		this (
			reader.readLongLE,
			reader.readShortLE,
			reader.readIntLE,
			reader.readIntLE,
			reader.readIntLE,
			reader.readIntLE
		)
	}

	/**
	 * Reads the four counts in the same order the primary constructor takes them; swapping two
	 * reads would silently exchange the values.
	 */
	def this (timestamp: Long, resultStatus: Short, reader: ByteStringReader) {
		this (
			timestamp,
			resultStatus,
			reader.readIntLE,
			reader.readIntLE,
			reader.readIntLE,
			reader.readIntLE
		)
	}

	/**
	 * The write order must match the reads above, or a round trip swaps counts without raising any
	 * error.
	 */
	override def toByteString: ByteString = super.toByteString ++ ByteStringHelper.LE.intToByteString(rooms) ++ ByteStringHelper.LE.intToByteString(free) ++ ByteStringHelper.LE.intToByteString(reserved) ++ ByteStringHelper.LE.intToByteString(checkedIn)

	/**
	 * Equal only when the base fields and all four counts match.
	 */
	def ==(other: GetVacancyResponse): Boolean = {
		super.==(other) &&
			rooms == other.rooms &&
			free == other.free &&
			reserved == other.reserved &&
			checkedIn == other.checkedIn
	}

	override def equals(other: scala.Any): Boolean = other match {
		case that: GetVacancyResponse => this.==(that)
		case _ => false
	}

	override def toString: String = s"GetVacancyResponse(${timestamp},${resultStatus},$rooms,$free,$reserved,$checkedIn)"

}

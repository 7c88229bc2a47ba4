/*
 * Checks the reservation wire format: every request and response type serialises with toByteString
 * and decodes through ProtocolDecoder to an equal object of the same class. Equality and hashing
 * compare field values, Token included. Unknown leading bytes decode to None, tokens are cut or
 * rejected by length, and the Akka serializers registered by both the desk and arranger configs
 * round-trip the same messages.
 */
package codebook.runtime

import akka.actor.ActorSystem
import akka.serialization.SerializationExtension
import codebook.runtime.TestUtil.bs
import codebook.runtime.protocol.{Request, Response}
import codebook.runtime.server._
import codebook.runtime.server.reservationdesk._
import codebook.runtime.util.{ByteStringReader, HasAkkaConfig}
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class ReservationProtocolTest {
  /**
   * A sixteen-byte token, the length the round trip needs.
   */
  private val token = Token(Array.tabulate(16)(i => (i * 17).toByte))
  /**
   * One instance of each request type, with distinct timestamps so a mix-up shows.
   */
  private val requests: List[Request] = List(new MakeReservationRequest(1, 10), new CancelReservationRequest(2, 11),
    new CheckInRequest(3, token), new CheckOutRequest(4, 12), new CheckStayingRequest(5, 13),
    new ExpandRoomRequest(6, 7), new GetVacancyRequest(7))
  private val responses: List[Response] = List(new MakeReservationResponse(1, 0, 3, token),
    new MakeReservationErrorResponse(1, 2), new CancelReservationResponse(2, 4), new CheckInResponse(3, 0.toShort, 12),
    new CheckInErrorResponse(3, 4), new CheckOutResponse(4, 6), new CheckStayingResponse(5, 0),
    new ExpandRoomResponse(6, 0), new GetVacancyResponse(7, 0, 10, 5, 3, 2))
  private val decoder = new ProtocolDecoder

  @Test def everyMessageDecodesToAnEqualObject(): Unit = {
    for (r <- requests) {
      val d = decoder.decodeRequest(ByteStringReader(r.toByteString)).get
      assertEquals(r.getClass, d.getClass)
      // Equality here is by field values, since d is a separate object built from bytes.
      assertEquals(r, d)
    }
    for (r <- responses) {
      val d = decoder.decodeResponse(ByteStringReader(r.toByteString)).get
      assertEquals(r.getClass, d.getClass)
      assertEquals(r, d)
    }
    assertNotEquals(new MakeReservationRequest(1, 10), new MakeReservationRequest(1, 11))
    // A token rebuilt from bytes hashes and compares equal to the original, so it can be used as a
    // set or map key.
    assertTrue(collection.mutable.HashSet(token).contains(new Token(ByteStringReader(token.toByteString))))
    assertNotEquals(new GetVacancyResponse(7, 0, 10, 5, 3, 2), new GetVacancyResponse(7, 0, 10, 4, 3, 2))
  }

  @Test def unknownOpcodesAndShortTokensAreRejected(): Unit = {
    // Byte pairs the decoder does not know as a request or response yield None rather than an
    // exception.
    assertEquals(None, decoder.decodeRequest(ByteStringReader(bs(5, 0))))
    assertEquals(None, decoder.decodeResponse(ByteStringReader(bs(0x21, 0))))
    // Bytes beyond the sixteenth are dropped on serialisation, so the longer token writes the same
    // bytes.
    assertEquals(token.toByteString, Token(token.bytes ++ Array[Byte](1)).toByteString)
    // A one-byte token cannot be written and throws.
    try { Token(Array[Byte](1)).toByteString; fail() } catch { case _: RuntimeException => }
  }

  @Test def serializersRoundTripUnderTheDeskAndArrangerConfigs(): Unit = {
    val desk = new ReservationDesk {}
    val arranger = new HasAkkaConfig with ReservationArranger { def serviceRole = "desk" }
    for (config <- List(desk.akkaConfig, arranger.akkaConfig)) {
      val system = ActorSystem("ser", ConfigFactory.parseString(config))
      try {
        val ser = SerializationExtension(system)
        for (m <- requests ++ responses) {
          val s = ser.findSerializerFor(m)
          // Both configs map every request to serializer 1001 and every response to 1002.
          assertEquals(if (m.isInstanceOf[Response]) 1002 else 1001, s.identifier)
          // The empty manifest works because the serializer tells types apart by the message
          // bytes.
          assertEquals(m, ser.deserialize(ser.serialize(m).get, s.identifier, "").get)
        }
        // Bytes the request serializer does not recognise throw with the message Unknown type.
        try { ser.serializerByIdentity(1001).fromBinary(Array[Byte](9, 0), None); fail() }
        catch { case e: RuntimeException => assertEquals("Unknown type", e.getMessage) }
      } finally Await.result(system.terminate(), 10.seconds)
    }
  }
}

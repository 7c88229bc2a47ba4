/*
 * Drives a reservation desk's front actor by ask and checks its counts and answers. Each test gets
 * a fresh actor system built from the desk's own config, and @After terminates it. Vacancy is read
 * as the tuple rooms, free, reserved, checked-in.
 */
package codebook.runtime

import akka.actor.ActorSystem
import akka.pattern.ask
import akka.util.Timeout
import codebook.runtime.TestUtil._
import codebook.runtime.server.ReservationDesk
import codebook.runtime.server.reservationdesk._
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.{After, Test}

import scala.concurrent.Await
import scala.concurrent.duration._

class ReservationDeskTest {
  implicit val system: ActorSystem = ActorSystem("desk", ConfigFactory.parseString(new ReservationDesk {}.akkaConfig).withFallback(quiet))
  implicit val timeout: Timeout = Timeout(5.seconds)

  @After def shutdown(): Unit = Await.result(system.terminate(), 10.seconds)

  private def st(v: ResultStatus.Value) = v.id.toShort
  /**
   * mapTo fails the wait if the front answers with something other than a ReservationResponse.
   */
  private def call(desk: ReservationDesk, r: ReservationRequest) = Await.result((desk.front.get ? r).mapTo[ReservationResponse], 5.seconds)
  private def make(desk: ReservationDesk, uid: Long) = call(desk, new MakeReservationRequest(0, uid))
  /**
   * Any answer other than a vacancy response throws a MatchError here.
   */
  private def vacancy(desk: ReservationDesk) = call(desk, new GetVacancyRequest(0)) match {
    case v: GetVacancyResponse => (v.rooms, v.free, v.reserved, v.checkedIn)
  }

  @Test def frontAnswersEveryRequest(): Unit = {
    val desk = new ReservationDesk { override def initialRoomSize = 2; override def nodeId = 4 }
    desk.start()
    val made = make(desk, 100).asInstanceOf[MakeReservationResponse]
    assertEquals((st(ResultStatus.Success), 4), (made.resultStatus, made.nodeId))
    // One reservation out of two rooms: rooms 2, free 1, reserved 1, none checked in.
    assertEquals((2, 1, 1, 0), vacancy(desk))
    assertEquals(Some(100L), desk.blockCheckIn(made.token.bytes))
    // A token is good for one check-in; the second use finds no reservation and gives None.
    assertEquals(None, desk.blockCheckIn(made.token.bytes))
    assertEquals(st(ResultStatus.Success), call(desk, new CheckStayingRequest(0, 100)).resultStatus)
    // Check-in moves the guest from reserved to checked in; the free count stays 1.
    assertEquals((2, 1, 0, 1), vacancy(desk))
    assertTrue(desk.blockCheckOut(100))
    assertFalse(desk.blockCheckOut(100))
    assertEquals(st(ResultStatus.NotHere), call(desk, new CheckStayingRequest(0, 100)).resultStatus)
    make(desk, 200)
    assertEquals(st(ResultStatus.Success), call(desk, new CancelReservationRequest(0, 200)).resultStatus)
    assertEquals(st(ResultStatus.NoReservation), call(desk, new CancelReservationRequest(0, 200)).resultStatus)
    make(desk, 300); make(desk, 301)
    // Rooms 300 and 301 fill both rooms, so 302 gets the error response carrying NoRoom.
    assertEquals(new MakeReservationErrorResponse(0, st(ResultStatus.NoRoom)), make(desk, 302))
    assertEquals(st(ResultStatus.Success), call(desk, new ExpandRoomRequest(0, 3)).resultStatus)
    // Growing to three rooms with two reserved leaves one free.
    assertEquals((3, 1, 2, 0), vacancy(desk))
    call(desk, new ExpandRoomRequest(0, 1))
    // Shrinking to one room keeps both reservations and leaves zero free rather than dropping a
    // guest.
    assertEquals((1, 0, 2, 0), vacancy(desk))
  }

  @Test def expiredReservationsGiveTheirRoomBack(): Unit = {
    val desk = new ReservationDesk { override def initialRoomSize = 3; override def maxReservationDuration = 1 }
    desk.start()
    Thread.sleep(400) // the sweep at 1 s then finds nothing old enough
    val made = make(desk, 1).asInstanceOf[MakeReservationResponse]
    Thread.sleep(1200) // expired, before the sweep at 2 s
    // The reservation is already over its one-second limit, so check-in refuses it even though no
    // sweep has run since it was made.
    assertEquals(None, desk.blockCheckIn(made.token.bytes))
    assertEquals((3, 3, 0, 0), vacancy(desk))
    make(desk, 2)
    assertEquals((3, 2, 1, 0), vacancy(desk))
    // Reservation 2 expires and a later sweep gives its room back within the four seconds.
    eventually(4)(vacancy(desk) == ((3, 3, 0, 0)))
    assertEquals(st(ResultStatus.NoReservation), call(desk, new CancelReservationRequest(0, 2)).resultStatus)
  }
}

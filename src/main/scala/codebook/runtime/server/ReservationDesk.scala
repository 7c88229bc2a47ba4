/*
 * Runs a room-reservation desk as one actor that hands a uid a UUID token, accepts that token at
 * check-in within maxReservationDuration seconds, and later checks the uid out. Front keeps every
 * count and map and answers one request message at a time, while a scheduled CleanUp message
 * prunes expired reservations. The trait's start methods fill _front exactly once, either with a
 * local Front (optionally registered with the cluster client receptionist) or with a
 * consistent-hashing router to desks on other nodes. blockCheckIn and blockCheckOut ask whatever
 * _front holds and wait for the reply.
 */
package codebook.runtime.server

import org.joda.time.DateTime
import java.util.UUID
import akka.actor._
import akka.pattern.ask
import akka.cluster.client.ClusterClientReceptionist
import akka.util.Timeout
import akka.cluster.Cluster
import akka.cluster.routing.ClusterRouterGroup
import akka.cluster.routing.ClusterRouterGroupSettings
import akka.routing.ConsistentHashingGroup
import akka.routing.ConsistentHashingRouter.ConsistentHashMapping
import codebook.runtime.protocol._
import codebook.runtime.util.{TimeLimits, HasAkkaConfig, UUIDUtil}
import scala.concurrent._
import scala.concurrent.duration._
import scala.language.implicitConversions
import org.slf4j.LoggerFactory

trait ReservationDesk extends ClusterService with HasAkkaConfig {
  private val _logger = LoggerFactory.getLogger("ReservationDesk")

  import reservationdesk._

  def reservationActorName = "ReservationDesk"
  def initialRoomSize: Int = 100
  /**
   * Measured in seconds; it is both a token's lifetime at check-in and the interval between
   * CleanUp runs.
   */
  def maxReservationDuration: Int = 60*2 // 2 mins
  def nodeId: Int = 0

  /**
   * Binds the request and response types to their serializers, and defines the pinned dispatcher
   * that start gives Front, so the desk runs on its own thread.
   */
  override def akkaConfig =
    s"""
akka {
  actor {
    serializers {
      resreqser = "codebook.runtime.server.ReservationRequestSerializer"
      resresser = "codebook.runtime.server.ReservationResponseSerializer"
    }
    serialization-bindings {
      "codebook.runtime.server.reservationdesk.ReservationRequest" = resreqser
      "codebook.runtime.server.reservationdesk.ReservationResponse" = resresser
    }
  }
}
reservation-desk-dispatcher {
  executor = "thread-pool-executor"
  type = PinnedDispatcher
}
"""
  override def akkaExtensions =
    Set("akka.cluster.client.ClusterClientReceptionist")

  /**
   * _currentReservedRooms always equals _reservationBook.size, and _roomLeft +
   * _currentReservedRooms + _usingRooms equals _maxRoomSize unless _expandRoom has had to clamp
   * _roomLeft to zero.
   */
  class Front(initialRoomSize: Int) extends Actor with ActorLogging {
    private var _maxRoomSize = initialRoomSize
    private var _currentReservedRooms = 0
    private var _roomLeft = initialRoomSize
    private var _usingRooms = 0
    private var _reservationBook = Map.empty[String, (Long, DateTime)] // token -> (uid, reserved time)
    /**
     * Maps each uid to its latest token; a second reservation overwrites it, so the older token is
     * left only in _reservationBook.
     */
    private var _tokenList = Map.empty[Long, String]
    private var _guestBook = Set.empty[Long]
    /**
     * Never later than any live reservation's time; check-ins and cancellations do not move it, so
     * it can be older than the real oldest entry, which only costs _cleanUp an extra scan.
     */
    private var _oldestReservedTime: Option[DateTime] = None

    private case object CleanUp

    /**
     * With the default 120 s, the first CleanUp comes 120 s after start and then every 120 s. A
     * reservation can therefore stay in the book almost 240 s, although _checkIn rejects it after
     * 120 s.
     */
    override def preStart() {
      val d = Duration(maxReservationDuration, "s")
      context.system.scheduler.schedule(d, d, self, CleanUp)(context.dispatcher)
    }

    /**
     * Lets a ResultStatus value be passed wherever a Short is expected, using its id.
     */
    implicit def resultStatusToShort(v: ResultStatus.Value): Short = v.id.toShort

    private def _createToken = UUID.randomUUID

    /**
     * The uid is not checked for an existing reservation; each call takes another room while any
     * are left.
     */
    private def _makeReservation(timestamp: Long, uid: Long): ReservationResponse = {
      if (_roomLeft > 0) {
        val token = _createToken
        val tokenStr = token.toString
        val now = DateTime.now
        _reservationBook = _reservationBook + (tokenStr -> (uid, now))
        _tokenList = _tokenList + (uid -> tokenStr)
        _currentReservedRooms += 1
        _roomLeft -= 1
        if (_oldestReservedTime.isEmpty) {
          _oldestReservedTime = Some(now)
        }
        log.info(s"Making reservation success for ${uid}")
        new MakeReservationResponse(timestamp, ResultStatus.Success, nodeId, Token(UUIDUtil.UUIDConverter(token).asByteArray))
      } else {
        log.info(s"Making reservation failure for ${uid}")
        new MakeReservationErrorResponse(timestamp, ResultStatus.NoRoom)
      }
    }

    /**
     * Returns false when the uid has no token or its token has already left the book through
     * check-in or cleanup; guests already checked in are not touched.
     */
    private def _unregister(uid: Long): Boolean = {
      (for (token <- _tokenList.get(uid);
           pair <- _reservationBook.get(token)) yield {
        _reservationBook -= token
        _tokenList -= uid
        _currentReservedRooms -= 1
        _roomLeft += 1
        true
      }).getOrElse(false)
    }

    private def _cancelReservation(timestamp: Long, uid: Long): ReservationResponse = {
      new CancelReservationResponse(timestamp, if (_unregister(uid)) {
        ResultStatus.Success
      } else {
        ResultStatus.NoReservation
      })
    }

    private def _checkStaying(timestamp: Long, uid: Long): ReservationResponse = {
      new CheckStayingResponse(timestamp, if (_guestBook.contains(uid)) {
        ResultStatus.Success
      } else {
        ResultStatus.NotHere
      })
    }

    /**
     * Can shrink as well as grow. Example: max 100, 30 in use and 20 reserved, new size 40, gives
     * 40 - 50 = -10, so _roomLeft becomes 0.
     */
    private def _expandRoom(timestamp: Long, newSize: Int): ReservationResponse = {
      _maxRoomSize = newSize
      _roomLeft = _maxRoomSize - (_usingRooms + _currentReservedRooms)
      if (_roomLeft < 0)
        _roomLeft = 0
      new ExpandRoomResponse(timestamp, ResultStatus.Success)
    }

    /**
     * The token's bytes are turned back into the UUID string used as the book key. The entry is
     * removed whether or not it has expired, and an expired token gets the same NoReservation
     * reply as an unknown one.
     */
    private def _checkIn(timestamp: Long, token: Token): ReservationResponse = {
      val uuid = UUIDUtil.ArrayConverter(token.bytes).asUuid.toString
      val r = (for (e <- _reservationBook.get(uuid)) yield {
        val uid = e._1
        _reservationBook -= uuid
        _tokenList -= uid
        _currentReservedRooms -= 1
        // FIXME: what if the oldestReservedTime is the one to be checked in?
        if (!DateTime.now.minusSeconds(maxReservationDuration).isBefore(e._2)) {
          log.info(s"Token for uid ${uid} has been expired")
          _roomLeft += 1
          None
        } else {
          log.info(s"Check in succeeded for uid ${uid}")
          _usingRooms += 1
          _guestBook += uid
          Some(new CheckInResponse(timestamp, ResultStatus.Success, uid))
        }
      }).flatten
      r.getOrElse({
        new CheckInErrorResponse(timestamp, ResultStatus.NoReservation)
      })
    }

    private def _checkOut(timestamp: Long, uid: Long): ReservationResponse = {
      val r = if (_guestBook contains uid) {
        _guestBook -= uid
        _usingRooms -= 1
        _roomLeft += 1
        ResultStatus.Success
      } else {
        ResultStatus.NotHere
      }
      new CheckOutResponse(timestamp, r)
    }

    private def _cleanUp() {
      // scan _reservationBook, recalculate the oldestReservedTime, remove expired reservation
      for (ot <- _oldestReservedTime) {
        // quick check by oldestReservedTime
        val d = DateTime.now.minusSeconds(maxReservationDuration)
        // The full scan runs only when the oldest known reservation is past the cutoff. Example:
        // entries made at t=0 and t=100, cleanup at t=180, cutoff 60: the t=0 entry is dropped,
        // the t=100 one kept and becomes the new oldest.
        if (ot.isBefore(d)) {
          val sz = _reservationBook.size
          var oldest: Option[DateTime] = None
          _reservationBook = _reservationBook.filter((e) => {
            val ed = e._2._2
            // An entry made exactly at the cutoff is dropped, which agrees with _checkIn's test.
            if (d isBefore ed) {
              oldest match {
                case Some(dd) => {
                  if (dd isAfter ed)
                    oldest = Some(ed)
                }
                case None => oldest = Some(ed)
              }
              true
            } else {
              // The uid index is pruned inside the filter so it stays in step with the book, unless
              // it already points to the uid's newer token.
              if (_tokenList.get(e._2._1).contains(e._1)) _tokenList -= e._2._1
              false
            }
          })
          _oldestReservedTime = oldest
          val sz2 = _reservationBook.size
          // Every dropped entry gives its room back.
          _roomLeft += (sz - sz2)
          _currentReservedRooms = sz2
        }
      }
    }

    /**
     * Each reply goes to the sender and carries the request's timestamp; CleanUp gets no reply.
     * The actor handles one message at a time, so the vars above are never touched concurrently.
     */
    def receive = {
      case d: MakeReservationRequest =>
        sender ! _makeReservation(d.timestamp, d.uid)
      case d: CancelReservationRequest =>
        sender ! _cancelReservation(d.timestamp, d.uid)
      case d: CheckInRequest =>
        sender ! _checkIn(d.timestamp, d.token)
      case d: CheckOutRequest =>
        sender ! _checkOut(d.timestamp, d.uid)
      case d: CheckStayingRequest =>
        sender ! _checkStaying(d.timestamp, d.uid)
      case d: ExpandRoomRequest =>
        sender ! _expandRoom(d.timestamp, d.n)
      case d: GetVacancyRequest =>
        sender ! new GetVacancyResponse(d.timestamp, ResultStatus.Success, _maxRoomSize, _roomLeft, _currentReservedRooms, _usingRooms)
      case CleanUp => _cleanUp()
    }
  }

  /**
   * Holds either the local Front or the router client; every start method does nothing once this
   * is set, so only the first call takes effect.
   */
  private var _front: Option[ActorRef] = None
  def front = _front

  def start()(implicit system: ActorSystem) {
    if (_front.isEmpty) {
      _logger.info("Starting ReservationDesk...")
      val front = system.actorOf(Props(new Front(initialRoomSize)).withDispatcher("reservation-desk-dispatcher"),
        name = reservationActorName)
       _front = Some(front)
    }
  }

  /**
   * Registration lets cluster clients reach the desk by its actor path.
   */
  override def startWithCluster(cluster: Cluster) {
    if (_front.isEmpty) {
      _logger.info("Starting ReservationDesk...")
      start()(cluster.system)
      _front.foreach { x => ClusterClientReceptionist(cluster.system).registerService(x) }
    }
  }

  def startAsLoadBalancedRouterClient(useRole: Option[String] = None)(implicit system: ActorSystem) {
    if (_front.isEmpty) {
      // Routees are the desks at /user/ReservationDesk on cluster nodes; this node's own is
      // excluded. Requests hash by their body after cmdId and timestamp, so those about one uid
      // reach the same desk.
      val hashMapping: ConsistentHashMapping = { case r: Request => r.toByteString.drop(10).toArray }
      // A consistent-hashing group with up to 1000 routees, looked up by path, none of them local.
      _front = Some(system.actorOf(ClusterRouterGroup(ConsistentHashingGroup(Nil, hashMapping = hashMapping), ClusterRouterGroupSettings(
        totalInstances = 1000, routeesPaths = List(s"/user/${reservationActorName}"),
        allowLocalRoutees = false, useRole = useRole)).props(),
        name = reservationActorName+"Client"))
    }
  }

  /**
   * Yields the checked-in uid only on a Success status. It yields None when there is no _front, on
   * a failure status, or when the ask or the wait times out; the timestamp is epoch milliseconds.
   */
  def blockCheckIn(token: Array[Byte])(implicit timeout: Timeout = TimeLimits.timeout5s.timeout,
       duration: Duration = TimeLimits._5s): Option[Long] = {
    import scala.concurrent.Await
    _front.flatMap{ f: ActorRef => {
      try {
        val res = Await.result((f ? new CheckInRequest(DateTime.now.toDate.getTime, Token(token))).mapTo[ReservationResponse], duration)
        if (res.resultStatus == ResultStatus.Success.id) {
          Some(res.asInstanceOf[CheckInResponse].uid)
        } else {
          None
        }
      } catch {
        case e: TimeoutException => None
      }
    }}
  }

  /**
   * True only on a Success reply; false when there is no _front or on a timeout.
   */
  def blockCheckOut(uid: Long)(implicit timeout: Timeout = TimeLimits.timeout5s.timeout,
                               duration: Duration = TimeLimits._5s): Boolean = {
    import scala.concurrent.Await
    _front.exists{ f: ActorRef => {
      try {
        val res = Await.result((f ? new CheckOutRequest(DateTime.now.toDate.getTime, uid)).mapTo[ReservationResponse], duration)
        res.resultStatus == ResultStatus.Success.id
      } catch {
        case e: TimeoutException => false
      }
    }}
  }
}

/**
 * Both serializers share the reservationdesk decoder and are bound to their message types in
 * akkaConfig.
 */
class ReservationRequestSerializer extends AkkaRequestSerializer {
  val decoder = new reservationdesk.ProtocolDecoder
}

class ReservationResponseSerializer extends AkkaResponseSerializer {
  val decoder = new reservationdesk.ProtocolDecoder
}

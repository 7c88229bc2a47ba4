/*
 * Routes reservation requests across a cluster. After startWithCluster runs, an Operator actor
 * treats each member with serviceRole as a reservation desk. It asks every desk for its vacancy
 * every ten seconds and forwards each reservation to the desk with the most free rooms.
 * makeReservation asks that actor, or returns a NotInitialized error if no operator exists yet.
 * The desk map and readiness flag live in the trait but are written only from the actor. The
 * appended config binds serializers for the request and response messages and defines the pinned
 * dispatcher the actor runs on.
 */
package codebook.runtime.server

import codebook.runtime.server.reservationdesk._
import codebook.runtime.util.{TimeLimits, HasAkkaConfig}

import scala.concurrent.Future
import akka.pattern.ask
import akka.util.Timeout
import akka.actor._
import akka.cluster.ClusterEvent.{InitialStateAsEvents, MemberRemoved, MemberEvent, MemberUp}
import akka.cluster.{Member, Cluster}

import org.joda.time.DateTime

trait ReservationArranger extends ClusterService with HasAkkaConfig
{
  def reservationActorName:String = "ReservationDesk"

  /**
   * abstract override stacks this text onto whatever super.akkaConfig yields, and the dispatcher
   * name here must match the one passed to withDispatcher in startWithCluster.
   */
  abstract override def akkaConfig:String = super.akkaConfig +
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
reservation-arranger-dispatcher {
  executor = "thread-pool-executor"
  type = PinnedDispatcher
}
"""

  def serviceRole:String
  /**
   * Keyed by member address; a Destination keeps lastUpdate as None until that desk's first
   * vacancy response arrives.
   */
  private var _reservationDesks:Map[Address,Destination] = Map.empty
  private var _operator:Option[ActorRef] = None
  def operator = _operator
  private var _ready = false

  private object CheckVacancies
  case class Destination(maxRooms:Int, freeRooms:Int, operator:ActorSelection, lastUpdate:Option[DateTime])
  /**
   * Counts only desks that have answered at least once, not every known desk.
   */
  def numReservationDesk = _reservationDesks.values.count(_.lastUpdate.isDefined)
  def isReady = _ready

  /**
   * Lets ResultStatus values be passed where a Short status code is expected, as in
   * MakeReservationErrorResponse.
   */
  private implicit def resultStatusToShort(v:ResultStatus.Value):Short = v.id.toShort

  class Operator(cluster:Cluster) extends Actor with ActorLogging
  {
    import TimeLimits._
    import context.dispatcher
    private var _timestamp:Long = 0
    /**
     * Returns the current value and then increments it, so successive vacancy requests carry 0, 1,
     * 2 and so on.
     */
    def timestamp = {
      val t = _timestamp
      _timestamp += 1
      t
    }

    override def preStart() {
      // Polls every ten seconds after a ten second delay, so an immediate check is also sent
      // below.
      context.system.scheduler.schedule(_10s,_10s,self,CheckVacancies)
      // Desks already in the cluster state are added at once; the subscription in startWithCluster
      // replays them as MemberUp too.
      cluster.state.members.foreach(member=>_addReservationDesk(member))
      self ! CheckVacancies
    }

    override def postStop(): Unit = {
      cluster.unsubscribe(self)
    }

    /**
     * Decides the reservation request should be forwarded to.
     * Now it just picks up the reservation actor which has most vacancy.
     */
    def pickUpDestination:Option[ActorSelection] = {
      // For free counts 3, 0 and 5, the order is 5 then 3, and the desk with 5 is chosen; desks
      // with no free rooms are never picked, including ones not yet updated.
      val reverseOrderedByVacancy =
        _reservationDesks.values
          .filter(d => d.freeRooms > 0).toSeq
          .sortWith((x,y) => x.freeRooms > y.freeRooms)
      if ( reverseOrderedByVacancy.isEmpty ) None
      else Some(reverseOrderedByVacancy.head.operator)
    }

    def updateVacancy(res:GetVacancyResponse, ref:ActorRef):Unit = {
      // A response from an address no longer in the map, such as a removed member, is dropped
      // rather than re-adding that desk.
      // A desk on this node answers from a local address, so it is keyed by this node's own address.
      val address = if (ref.path.address.hasLocalScope) cluster.selfAddress else ref.path.address
      _reservationDesks.get(address).foreach(d => {
        _reservationDesks = _reservationDesks + (address -> Destination(
          maxRooms = res.rooms, freeRooms = res.free, d.operator, Some(DateTime.now)
        ))
      })
      
      // Once every known desk has reported, _ready turns true and is never reset, even when a new
      // desk joins later.
      if (!_ready && _reservationDesks.values.forall(d=>d.lastUpdate.isDefined)){
        _ready = true
      }
    }

    def checkVacancies():Unit = for ( d <- _reservationDesks.values )
      d.operator ! new GetVacancyRequest(timestamp)

    /**
     * Add a new member if it is a ReservationDesk
     */
    private def _addReservationDesk(member:Member):Boolean = {
      if ( member.hasRole(serviceRole) ){
        log.info("Found new ReservationDesk")
        _reservationDesks = _reservationDesks + (
          (member.address,new Destination(
            0,
            0,
            context.actorSelection(ActorPath.fromString(s"${member.address.toString}/user/${reservationActorName}")),
            None))
          )
        true
      }
      else false
    }

    def receive = {
      case MemberUp(m) =>
        // A newly found desk is polled at once instead of waiting for the next scheduled check.
        if (_addReservationDesk(m)){
          self ! CheckVacancies
        }

      case MemberRemoved(m,_) =>
        if (m.hasRole(serviceRole)){
          _reservationDesks = _reservationDesks - m.address
        }

      case res:GetVacancyResponse =>
        log.info(s"Received vacancy information from${sender().path.address} (free:${res.free},reserved:${res.reserved},max:${res.rooms})")
        updateVacancy(res,sender())

      case CheckVacancies => checkVacancies()

      case req:MakeReservationRequest =>
        pickUpDestination match {
          // forward keeps the original asker as sender, so the desk answers the future created in
          // makeReservation directly.
          case Some(dest) => dest forward req
          case None =>
            log.warning("No room for reservation")
            sender ! new MakeReservationErrorResponse(req.timestamp, ResultStatus.NoRoom)
        }
    }
  }

  override def startWithCluster(cluster:Cluster):Unit = {
    cluster.system.log.info("Starting reservation arranger")
    val operator = cluster.system.actorOf(
      Props(
        new Operator(cluster)
      ).withDispatcher("reservation-arranger-dispatcher")
    )
    // Members already up are replayed as MemberUp events.
    cluster.subscribe(operator, initialStateMode = InitialStateAsEvents, classOf[MemberEvent])
    _operator = Some(operator)
  }

  def makeReservation(uid:Long)(implicit timeout:Timeout, sender:ActorRef = Actor.noSender):Future[ReservationResponse] = {
    // The request timestamp is the current time in epoch milliseconds, and the reply is cast to
    // ReservationResponse.
    _operator.map(ref =>
      ref.ask(new MakeReservationRequest(DateTime.now().toDate.getTime, uid)).mapTo[ReservationResponse]).getOrElse(
        Future.successful(new MakeReservationErrorResponse(DateTime.now().toDate.getTime,ResultStatus.NotInitialized)))
  }
}

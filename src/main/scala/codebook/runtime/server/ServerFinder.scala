/*
 * Tracks which peer servers are present by polling a registry and telling subscribed actors what
 * changed. Once start is called, a Worker actor wakes at once and then every pollingDuration
 * seconds. Each time it reads the servers, compares them with the previous snapshot and publishes
 * the differences on a shared bus. It then announces this node's signature through sendBeacon.
 */
package codebook.runtime.server

import akka.actor.{Actor, ActorLogging, ActorRef, ActorSystem, Props}
import akka.event.{EventBus, LookupClassification}

import scala.concurrent.duration.Duration

trait ServerAddressBase[T <: ServerAddressBase[T]] {
  def serialize: String
}

case class ServerList[T](incoming: Map[String, T], staying: Map[String, T], outgoing: Map[String, T])

trait ServerFinder[T <: ServerAddressBase[T]] {
  def key: String
  def myId: Int = 0
  def myAddress: Option[T] = None
  def pollingDuration: Int = 30
  /**
   * Built from key and myId, so a key of "game" with the default id gives "game:0"; servers uses
   * it to leave this node out of its own list.
   */
  lazy val signature = s"$key:$myId"

  protected var _worker: Option[ActorRef] = None

  /**
   * Workerが定期的にサーバー一覧を確認するためのメッセージ。
   */
  private case object Refresh
  class ServerFinderNotificationBus extends EventBus with LookupClassification {
    override type Event = ServerList[T]
    override type Classifier = Int
    override type Subscriber = ActorRef
    override protected def mapSize(): Int = 16
    override protected def compareSubscribers(a: ActorRef, b: ActorRef): Int = a.compareTo(b)
    /**
     * Every event gets classifier 0, and subscribe registers under 0, so each listener receives
     * every published list.
     */
    override protected def classify(event: ServerList[T]): Classifier = 0
    override protected def publish(event: ServerList[T], subscriber: ActorRef): Unit = {
      subscriber ! event
    }
  }

  object ServerFinderNotificationBus extends ServerFinderNotificationBus

  /**
   * サーバー情報をクエリする
   * @return Sequence of the tuple2 of signature to serialized address.
   */
  protected def queryServer(): List[(String,String)]
  protected def sendBeacon(sign: String): Unit
  /**
   * Entries whose address fails to deserialize are dropped; if a signature repeats, toMap keeps
   * the last one.
   */
  def servers: Map[String,T] = queryServer().flatMap{v => deserialize(v._2).map((v._1,_)).filter(_._1 != signature)}.toMap
  protected def deserialize(src: String): Option[T]

  class Worker extends Actor with ActorLogging {
    import context.dispatcher
    private var _previousServers: Map[String,T] = Map.empty

    override def preStart(): Unit = {
      context.system.scheduler.schedule(Duration.Zero,Duration(pollingDuration,"s"),self,Refresh)
    }

    private def _checkServers(): Unit = {
      val srvs = servers
      val now = srvs.keys.toList
      val prev = _previousServers.keys.toList
      // Example: previous {a,b} and now {b,c} give incoming c, staying b and outgoing a. Staying
      // addresses are taken from the previous snapshot.
      val stay = now.intersect(prev)
      val incoming = now.diff(stay)
      val outgoing = prev.diff(stay)
      log.info(s"incoming servers:${incoming.toString}")
      ServerFinderNotificationBus.publish(
        ServerList(incoming.flatMap(s => srvs.get(s).map((s,_))).toMap,
          stay.flatMap(s => _previousServers.get(s).map((s,_))).toMap,
          outgoing.flatMap(s => _previousServers.get(s).map((s,_))).toMap))
      _previousServers = srvs
    }

    def receive: Receive = {
      case Refresh =>
        // The check runs before the beacon, so a refresh only sees beacons sent before it.
        _checkServers()
        sendBeacon(signature)
    }
  }

  def start()(implicit system: ActorSystem): Unit = {
    // Creates at most one Worker per finder, however often start is called.
    if( _worker.isEmpty ){
      _worker = Some(system.actorOf(Props(new Worker)))
    }
  }

  def subscribe(listener: ActorRef): Unit = ServerFinderNotificationBus.subscribe(listener,0)
  def unsubscribe(listener: ActorRef): Unit = ServerFinderNotificationBus.unsubscribe(listener)

}

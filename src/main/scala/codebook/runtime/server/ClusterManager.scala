/*
 * Joins this process to an Akka cluster, using server addresses from the ServerFinder base as seed
 * nodes. ClusterServerAddress is the colon-separated record each node publishes. The
 * ClusterManager trait supplies the Akka config, the node's own address and the reachability
 * hooks. Calling start creates the inner actor once; its preStart joins the freshest known nodes
 * or itself, subscribes to cluster and remoting events, and starts the registered services.
 * Unreachable members go on a blacklist, and each address's error count there decides when that
 * node is downed.
 */
package codebook.runtime.server

import akka.actor.{Actor, ActorLogging, ActorRef, ActorSystem, Address, Props}
import akka.cluster.ClusterEvent._
import akka.cluster.{Cluster, Member}
import akka.remote.{AssociatedEvent, AssociationErrorEvent, DisassociatedEvent}
import codebook.runtime.util.HasAkkaConfig
import org.joda.time.DateTime

import scala.concurrent.Await
import scala.concurrent.duration.Duration

class ClusterServerAddress(val host: String, val port: Int, val systemName: String, val category: String, val lastUpdate: Long)
    extends ServerAddressBase[ClusterServerAddress] {

  override def serialize: String = s"$host:$port:$systemName:$category:$lastUpdate"
}

object ClusterServerAddress {
  def apply(host: String,
            port: Int,
            systemName: String,
            category: String,
            lastUpdate: Long): ClusterServerAddress = {
    new ClusterServerAddress(host, port, systemName, category, lastUpdate)
  }

  /**
   * Only exactly five parts give Some, so a host or name containing ":" yields None. A non-numeric
   * port or timestamp throws from toInt or toLong instead.
   */
  def deserialize(src: String): Option[ClusterServerAddress] = src.split(":").toList match {
    case host :: port :: systemName :: category :: lastUpdate :: Nil =>
      Some(ClusterServerAddress(host, port.toInt, systemName, category, lastUpdate.toLong))
    case _ => None
  }
}

trait ClusterManager extends ServerFinder[ClusterServerAddress] with HasAkkaConfig {

  override def key: String = "cluster_node"

  override def deserialize(src: String): Option[ClusterServerAddress] =
    ClusterServerAddress.deserialize(src)

  protected var _myAddress: Option[ClusterServerAddress] = None

  override def myAddress: Option[ClusterServerAddress] =
    // The stored address keeps lastUpdate 0; each read returns a copy stamped with the current
    // epoch milliseconds.
    _myAddress.map(a => ClusterServerAddress(a.host, a.port, a.systemName, a.category, DateTime.now().toDate.getTime))

  /**
   * An absent host becomes "" and an absent port becomes 0.
   */
  def setMyAddress(host: Option[String], port: Option[Int], systemName: String): Unit = {
    _myAddress = Some(
      ClusterServerAddress(host = host.getOrElse(""),
                           port = port.getOrElse(0),
                           systemName = systemName,
                           category = category,
                           lastUpdate = 0L))
  }

  def protocol: String = "akka.tcp"

  def host: String
  def port: Int
  def roles: List[String]
  def category: String

  override def akkaConfig: String = {
    // With roles List("a","b") this gives roles = [a,b]; with no roles the cluster block gets an
    // empty line.
    val rolesLine = if (roles.nonEmpty) {
      s"roles = [${roles.mkString(",")}]"
    } else {
      ""
    }
    s"""
akka {
  actor {
    provider = "cluster"
  }
  remote {
    log-remote-lifecycle-events = off
    netty.tcp {
      hostname = "$host"
      port = $port
    }
  }

  cluster {
    $rolesLine
    metrics {
      enabled=off
    }
  }
}
"""
  }

  override def akkaExtensions: Set[String] = Set("akka.cluster.metrics.ClusterMetricsExtension")

  private var _manager: Option[ActorRef] = None
  private var _blackList = Map.empty[Address, Int]

  def connectionRetryCount: Int = 3
  def onMemberUp(member: Member): Unit = {}
  def onMemberUnreachable(member: Member): Unit = {
    // Entering the blacklist with count 0 is what makes later association errors for this address
    // count at all.
    _blackList += (member.address -> 0)
  }
  def onMemberReachable(member: Member): Unit = {
    _blackList -= member.address
  }
  def onMemberRemoved(member: Member): Unit = {}
  // Counts failures of blacklisted nodes and downs them once the retry count is reached
  def onAssociationError(ev: AssociationErrorEvent): Unit = {
    // With connectionRetryCount 3, successive errors raise the count 0→1→2→3, and the fourth error
    // downs the node and drops its entry. A node reported reachable again is removed and its count
    // is lost.
    _blackList.get(ev.remoteAddress).foreach { n =>
      if (n >= connectionRetryCount) {
        cluster.foreach(c => c.down(ev.remoteAddress))
        _blackList -= ev.remoteAddress
      } else {
        _blackList += (ev.remoteAddress -> (n + 1))
      }
    }
  }

  class ClusterManager extends Actor with ActorLogging {

    /**
     * Recomputed on every call: the ten entries with the largest lastUpdate, newest first, turned
     * into remote addresses using protocol.
     */
    def seedNodes: List[Address] =
      servers
        .values
        .toList
        .sortWith((x, y) => x.lastUpdate > y.lastUpdate)
        .take(10)
        .map(srv => Address(protocol, srv.systemName, srv.host, srv.port))

    override def preStart(): Unit = {
      log.info("Starting up ClusterManager...")
      // cluster is set before anything else so that onAssociationError and the services can use
      // it.
      cluster = Some(Cluster(context.system))
      cluster.foreach { c =>
        val ua = c.selfUniqueAddress
        setMyAddress(ua.address.host, ua.address.port, context.system.name)
        // With no known servers the node joins its own address, founding a new cluster.
        if (seedNodes.nonEmpty) {
          log.info(s"Try to join $seedNodes")
          c.joinSeedNodes(seedNodes)
        } else {
          log.info("Booting as leader...")
          c.joinSeedNodes(List(Address(protocol, context.system.name, host, port)))
        }
        // InitialStateAsEvents replays the current membership as events, so members already up
        // also reach onMemberUp.
        c.subscribe(self, initialStateMode = InitialStateAsEvents, classOf[MemberEvent], classOf[ReachabilityEvent])
        context.system.eventStream.subscribe(self, classOf[AssociatedEvent])
        context.system.eventStream.subscribe(self, classOf[DisassociatedEvent])
        context.system.eventStream.subscribe(self, classOf[AssociationErrorEvent])
        services.foreach { s =>
          s.startWithCluster(c)
        }
      }
    }

    def receive = {
      // These specific member events must come before the generic MemberEvent case, which would
      // otherwise swallow them.
      case MemberUp(member) =>
        log.info("Member is Up: {}", member.address)
        onMemberUp(member)
      case UnreachableMember(member) =>
        log.info("Member detected as unreachable: {}", member)
        onMemberUnreachable(member)
      case ReachableMember(member) =>
        onMemberReachable(member)
      case MemberRemoved(member, previousStatus) =>
        log.info("Member is Removed: {} after {}", member.address, previousStatus)
        onMemberRemoved(member)
      case ev: MemberEvent =>
        log.info("MemberEvent:" + ev)
      // Association and disassociation events are subscribed to but ignored.
      case ev: AssociatedEvent =>
      case ev: DisassociatedEvent =>
      case ev: AssociationErrorEvent =>
        log.info("AssociationErrorEvent")
        onAssociationError(ev)
    }
  }

  def services: Set[ClusterService] = Set.empty

  var cluster: Option[Cluster] = None

  def terminationWaitingDuration: Duration = Duration.Inf

  override def start()(implicit system: ActorSystem) = {
    // The guard makes repeated start calls do nothing, so only one actor named ClusterManager is
    // created and only one hook is registered.
    if (_manager.isEmpty) {
      _manager = Some(system.actorOf(Props(new ClusterManager()), "ClusterManager"))
      super.start()

      // On JVM exit the actor system is terminated, and the hook blocks for up to
      // terminationWaitingDuration, which by default has no limit.
      sys.addShutdownHook({
        println("Bye!")
        system.terminate()
        Await.result(system.whenTerminated, terminationWaitingDuration)
      })
    }
  }

}

/**
 * Each service in services is started from the manager's preStart, after the join request and
 * event subscriptions.
 */
trait ClusterService {
  def startWithCluster(cluster: Cluster): Unit
}
